package com.zalmevel.application;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FrameworkApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswersHttp() {
        assertThat(rest.getForEntity("/no-such-route", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
