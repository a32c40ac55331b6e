package com.zalmevel.application;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;

/**
 * Starts the framework. Its own package keeps the component scan away from the framework's
 * classes: only what META-INF/spring.factories lists comes up. It also declares the example Dubbo
 * service (applicationContext-example-dubbo.xml).
 */
@SpringBootApplication
@ImportResource("classpath:applicationContext-example-dubbo.xml")
public class FrameworkApplication {

    public static void main(String[] args) {
        SpringApplication.run(FrameworkApplication.class, args);
    }
}
