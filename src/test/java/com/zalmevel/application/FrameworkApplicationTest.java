package com.zalmevel.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.application.dubbo.EchoService;

import org.apache.dubbo.config.spring.ServiceBean;
import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.annotation.DirtiesContext;

@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FrameworkApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ServiceBean<EchoService> echoServiceExport;

    @Autowired
    private EchoService echoService;

    @Test
    void startsAndAnswersHttp() {
        assertThat(rest.getForEntity("/no-such-route", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void exampleDubboServiceRoundTripsOverLoopback() {
        assertThat(echoServiceExport.isExported()).isTrue();
        assertThat(echoService.echo("hello")).isEqualTo("hello");
        assertThat(RpcContext.getContext().getRemoteAddressString())
                .isEqualTo("127.0.0.1:" + echoServiceExport.getExportedUrls().get(0).getPort());

        RpcContext.getContext().setAttachment("probe", "42");
        assertThat(echoService.attachments()).containsEntry("probe", "42");
        assertThatThrownBy(() -> echoService.fail("boom")).isInstanceOf(IllegalStateException.class).hasMessage("boom");
    }
}
