package com.zalmevel.application;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the framework. Its own package keeps the component scan away from the framework's
 * classes: only what META-INF/spring.factories lists comes up.
 */
@SpringBootApplication
public class FrameworkApplication {

    public static void main(String[] args) {
        SpringApplication.run(FrameworkApplication.class, args);
    }
}
