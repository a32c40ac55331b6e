/*
 * Decides for each HTTP request whether to serve it or answer with a JSON busy response. After the
 * master switch and the employee and API whitelists, it builds a limit key from the URI, the first
 * configured request-id parameter found and any method-md5 header. It then runs checks in order:
 * URI QPS, token window, per-employee QPS, forced limiting by employee id, per-employee slow
 * requests and global slow requests. A request that passes is recorded in LimitCurrentService
 * before the chain runs, and its records are removed in finally. Each rejection goes through
 * returnLimit, and most also send a notice.
 */
package com.zalmevel.framework.limit;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Order(2147483640)
public class LimitCurrentFilter extends AbstractHttpLimitFilter {
    private static Logger LOGGER = LoggerFactory.getLogger(LimitCurrentFilter.class);
    @Autowired
    private LimitCurrentService limitCurrentService;

    @Autowired
    private WeaverLimitFilterConfig limitFilterConfig;

    @Autowired
    private LimitCurrentSendNotice limitCurrentSendNotice;

    @Autowired
    private WeaverLimitCondition limitCondition;

    @Autowired
    private RestRpcClient restRpcClient;

    @Override
    protected void doFilter(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                            FilterChain filterChain) throws ServletException, IOException{

        // Disabled or whitelisted requests skip every check and leave no record in the service.
        if (!limitCondition.isEnableLimit()) {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }

        if(limitCondition.isEmployeeWhiteList()) {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }
        if(limitCondition.isApiWhiteList(httpServletRequest.getRequestURI())){
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }

        String requestUri = httpServletRequest.getRequestURI();
        //根据系统参数配置获取请求ID
        List<String> requests = limitFilterConfig.getRequestid();
        // Only the first non-empty configured parameter is used. With ids requestId and rid and a
        // request to /a/b?rid=7, the key becomes /a/b?7.
        if(null != requests && !requests.isEmpty()){
            for(String request:requests){
                String requestid = httpServletRequest.getParameter(request);
                if(!StringUtils.isEmpty(requestid)){
                    requestUri = requestUri.concat("?").concat(requestid);
                    break;
                }
            }
        }

        // 如果是sapi的接口带了这个md5参数
        String sapiDubboMethodMd5 = httpServletRequest.getHeader("w.f.method_md5");
        if (!StringUtils.isEmpty(sapiDubboMethodMd5)) {
            // A method-md5 header is appended after any request id, giving keys like /a/b?7?abc.
            requestUri = requestUri.concat("?").concat(sapiDubboMethodMd5);
        }

        if (limitFilterConfig.isQpsEnable()) {
            long qps = LimitUtil.getCurrentQps(requestUri);
            // The URI is rejected only when its current QPS is strictly above the configured limit
            // for the key. With a limit of 100, a reading of 100 passes and 101 is refused.
            boolean isQpsLimit = qps > limitCondition.getApiQps(requestUri);
            if(isQpsLimit){
                String result = "system is busy,please try it later!  weaver_qps_Limit_performance";
                returnLimit(httpServletRequest, httpServletResponse, result);

                limitCurrentSendNotice.sendNotice("http", requestUri, String.format("单人api-QPS-限流,环境=%s uri=%s app=%s", limitFilterConfig.getGatewayAddress(), requestUri, limitFilterConfig.getApplicationName()));
                return;
            }
        }


        // 单个接口令牌限流
        if (limitFilterConfig.isToeknEnable()) {
            String[] tokenApi = limitFilterConfig.getTokenLimitApi(requestUri);
            if (null != tokenApi && tokenApi.length == 2) {
                // This uses the same static limiter map as the Dubbo filter, keyed here by the
                // HTTP limit key. tokenApi holds the window in seconds, then the permit count.
                boolean pass = AtomicLongLimiter.isPass(requestUri, Long.parseLong(tokenApi[0]), Long.parseLong(tokenApi[1]));
                if (!pass) {
                    String result = "system is busy,please try it later!  weaver_token_Limit_performance";
                    returnLimit(httpServletRequest, httpServletResponse, result);

                    limitCurrentSendNotice.sendNotice("http", requestUri, String.format("Http token 限流开始 环境=%s uri=%s app=%s", limitFilterConfig.getGatewayAddress(), requestUri, limitFilterConfig.getApplicationName()));
                    return;
                }
            }
        }

        // The employee id comes from the tenant RPC context, and an empty id skips every
        // per-employee check below.
        String employeeId = TenantRpcContext.getEmployeeId();


        //单人接口总量超过后，检测是否单人接口单风险接口qps超限
        if (limitCondition.isApiLimitEnable(requestUri) && org.apache.commons.lang3.StringUtils.isNotEmpty(employeeId)) {
            try {
                long qps = LimitUtil.getCurrentQps(requestUri);
                boolean isOverApiTotalCount = qps >= limitFilterConfig.getIndividualHttpTotalCount();
                if (isOverApiTotalCount) {
                    String limitId = requestUri + employeeId;
                    boolean isPass = limitCondition.isApiQpsLimit(limitId);
                    if (!isPass) {
                        String result = "system is busy,please try it later!  weaver_api_qps_Limit_performance";
                        returnLimit(httpServletRequest, httpServletResponse, result);

                        limitCurrentSendNotice.sendNotice("http",
                                requestUri,
                                String.format("单人api-QPS-限流 环境=%s uri=%s app=%s", limitFilterConfig.getGatewayAddress(), limitId, limitFilterConfig.getApplicationName()));
                        return;
                    }
                }
            } catch (Exception e) {
                // Any error in this check is logged, and the request continues as if it had
                // passed.
                LOGGER.error("fre limit error", e);
            }
        }


        // The nanoTime suffix keeps concurrent requests for one key apart in the request maps.
        long nowTime = System.nanoTime();
        //每次请求的唯一标识，区分同一url的并发请求
        String uriEveryTime = requestUri.concat(String.valueOf(nowTime));
        if(uriEveryTime == null) {
            uriEveryTime = "null";
        }

        try {
            if (limitFilterConfig.isOpenForceLimit()) {
                try {
                    if (!StringUtils.isEmpty(employeeId)) {
                        Long employeeIdLong = Long.valueOf(employeeId);
                        int forceLimitLevel = limitFilterConfig.getForceLimitLevel();
                        // An employee whose id is a multiple of forceLimitLevel is refused unless
                        // the reverse flag is set. With level 10, id 120 is refused and id 123
                        // passes. A non-numeric id or a level of 0 throws, and the request goes
                        // through after the error is logged.
                        long luckyValue = employeeIdLong % forceLimitLevel;
                        // luckyValue不为0就放行
                        if (luckyValue == 0 && !limitFilterConfig.isForceLimitReverse()) {
                            String result = "system is busy,please try it later!  force_individualWeaver_performance";
                            returnLimit(httpServletRequest, httpServletResponse, result);
                            return;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("force limit error!", e);
                }
            }
            //单个用户的限流
            if (limitFilterConfig.isIndividualEnable() && !org.apache.commons.lang3.StringUtils.isEmpty(employeeId)) {
                // A refused employee request is still entered in the per-employee map, and the
                // finally block removes it right after.
                if (limitCurrentService.isIndividualLimit(employeeId + requestUri)) {
                    limitCurrentService.putIndividualRequestBean(employeeId + requestUri, uriEveryTime, nowTime);
                    String result = "system is busy,please try it later!  individualWeaver_performance";
                    returnLimit(httpServletRequest, httpServletResponse, result);

                    limitCurrentSendNotice.sendNotice("http", requestUri, String.format("Http单人慢请求过多 限流开始 环境=%s empId=%s uri=%s app=%s", limitFilterConfig.getGatewayAddress(), TenantRpcContext.getEmployeeId(), requestUri, limitFilterConfig.getApplicationName()),
                            true
                    );
                    return;
                }
            }

            // 全局限流
            if(limitCurrentService.isLimit(requestUri)){
                // The rejected request is recorded before the busy response is written and removed
                // again in finally, as on the Dubbo rejection path.
                limitCurrentService.putRequestCount(requestUri);
                limitCurrentService.putRequestBean(requestUri,uriEveryTime,nowTime);
                String result = "system is busy,please try it later!  weaver_performance";
                returnLimit(httpServletRequest, httpServletResponse, result);

                limitCurrentSendNotice.sendNotice("http",
                                requestUri,
                                String.format("Http慢请求限流,环境=%s,uri=%s,app=%s", limitFilterConfig.getGatewayAddress(), requestUri, limitFilterConfig.getApplicationName()),
                        true
                );
                return;
            }

            //统计并发
            limitCurrentService.putRequestCount(requestUri);
            //统计全局耗时
            limitCurrentService.putRequestBean(requestUri,uriEveryTime,nowTime);

            // Per-employee timing is kept only when individual limiting is on and an employee id
            // exists. The finally block uses the same condition, so each add has a matching
            // remove.
            if (limitFilterConfig.isIndividualEnable() && !org.apache.commons.lang3.StringUtils.isEmpty(employeeId)) {
                //统计单个用户耗时
                limitCurrentService.putIndividualRequestBean(employeeId + requestUri, uriEveryTime, nowTime);
            }

            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } finally {
            //去除并发
            limitCurrentService.removeRequestCount(requestUri);
            //去除全局耗时
            limitCurrentService.removeRequestBean(requestUri,uriEveryTime);
            if (limitFilterConfig.isIndividualEnable() && !org.apache.commons.lang3.StringUtils.isEmpty(employeeId)) {
                //去除单个用户耗时
                limitCurrentService.removeIndividualRequestBean(employeeId + requestUri, uriEveryTime);
            }
        }
    }


    /**
     * Builds the busy body, using the configured response status as code and the given message. It
     * tags the response with a weaverLimit header and passes the status and body to
     * RestRpcClient.checkRestRpcFailResponse.
     */
    private void returnLimit(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String msg) {
        JSONObject limitRes = new JSONObject();
        limitRes.put("code", limitFilterConfig.getResponseStatus());
        limitRes.put("isLimit", true);
        limitRes.put("msg", "此功能繁忙, 请稍后再试");
        limitRes.put("message", msg);
        limitRes.put("status", false);
        httpServletResponse.addHeader("weaverLimit", "weaver_performance");
        restRpcClient.checkRestRpcFailResponse(httpServletRequest, httpServletResponse, limitFilterConfig.getResponseStatus(), limitRes.toJSONString());
    }
}
