package com.zalmevel.support;

import com.zalmevel.framework.remote.client.rest.RestClient;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test endpoints added to the program with --spring.main.sources (peers) or @SpringBootTest classes:
 * /sapi/peer/{group}/{id}[?sleep=ms] answers who served the call (port, thread) and what arrived (method, query, body, headers);
 * /sapi/relay/{id} forwards to /sapi/peer/relay/{id} through the program's RestClient.
 */
@RestController
public class PeerEndpoints {

    private static final String[] HEADERS = {"x-test", "tenantKey", "employeeId", "timeZone", "rest-trace-id", "app-name", "error_code"};

    @Autowired
    private Environment environment;

    /** lazy: --spring.main.sources also reaches the Spring Cloud bootstrap context, which has no RestClient */
    @Autowired
    @Lazy
    private RestClient restClient;

    @RequestMapping("/sapi/peer/{group}/{id}")
    public Map<String, Object> peer(@PathVariable String group, @PathVariable String id,
                                    @RequestParam(required = false) Long sleep,
                                    @RequestBody(required = false) String body, HttpServletRequest request) throws InterruptedException {
        if (null != sleep) {
            Thread.sleep(sleep);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("port", environment.getProperty("local.server.port"));
        answer.put("thread", Thread.currentThread().getId());
        answer.put("method", request.getMethod());
        answer.put("id", id);
        answer.put("q", request.getParameter("q"));
        answer.put("body", body);
        for (String header : HEADERS) {
            answer.put(header, request.getHeader(header));
        }
        return answer;
    }

    @GetMapping("/sapi/relay/{id}")
    public Map<?, ?> relay(@PathVariable String id) {
        return restClient.getForObject("/sapi/peer/relay/{id}", null, Map.class, id);
    }
}
