/*
 * Limits Dubbo provider calls per service method, keyed as path#methodName followed by the
 * argument count. On every call it reads configuration and helper services from static fields of
 * WeaverLimitFilterBean. It steps aside when limiting is off, all-in-one mode is set or Dubbo
 * limiting is disabled. Enabled calls pass a whitelist, an optional token-window check through
 * AtomicLongLimiter and, for listed methods, the slow-request check of LimitDubboCurrentService.
 * Records are added before invoking, or on a slow-limit rejection, and removed in finally for
 * every outcome.
 */
package com.zalmevel.framework.limit;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Activate(group = "provider", order = 2147483540)
public class LimitCurrentDubboFilter implements Filter {

    @Autowired
    private WeaverLimitCondition limitCondition;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        WeaverLimitFilterConfig limitFilterConfig = WeaverLimitFilterBean.publicWeaverLimitFilterConfig;

        if (limitFilterConfig == null || !limitFilterConfig.isEnable() || limitFilterConfig.isAllinone() || !limitFilterConfig.isDubboEnable()) {
            return invoker.invoke(invocation);
        }

        LimitDubboCurrentService limitDubboCurrentService = WeaverLimitFilterBean.publicLimitDubboCurrentService;
        LimitCurrentSendNotice limitCurrentSendNotice = WeaverLimitFilterBean.publicLimitCurrentSendNotice;


        String requestPath = RpcContext.getContext().getUrl().getPath();
        String method = RpcContext.getContext().getMethodName();
        int argumentLength = RpcContext.getContext().getArguments().length;
        // Example: path com.x.UserService, method get and 2 arguments give the key
        // com.x.UserService#get2.
        requestPath = requestPath.concat("#").concat(method).concat(String.valueOf(argumentLength));
        //每次请求时间，主要限制dubbo同一个url重复
        long nowTime = System.nanoTime();
        // Appending System.nanoTime gives each call its own key, so concurrent calls to the same
        // method are tracked as separate entries.
        String uriEveryTime = requestPath.concat(String.valueOf(nowTime));
        if(uriEveryTime == null) {
            uriEveryTime = "null";
        }

        try{
            if (limitFilterConfig.isDubboWhiteList(requestPath)) {
                return invoker.invoke(invocation);
            }
            if (limitFilterConfig.isToeknEnable()) {
                String[] tokenApi = limitFilterConfig.getTokenLimitApi(requestPath);
                if (null != tokenApi && tokenApi.length == 2) {
                    // tokenApi holds the window in seconds, then the permit count. A non-numeric
                    // value makes parseLong throw NumberFormatException out of this method.
                    boolean pass = AtomicLongLimiter.isPass(requestPath, Long.parseLong(tokenApi[0]), Long.parseLong(tokenApi[1]));
                    if (!pass) {
                        String result = "system is busy,please try it later!  weaver_dubbo_token_Limit_performance";

                        limitCurrentSendNotice.sendNotice("dubbo", requestPath, String.format("Dubbo token 限流开始 环境=%s uri=%s app=%s", limitFilterConfig.getGatewayAddress(), requestPath, limitFilterConfig.getApplicationName()));
                        throw new RpcException(result +":----" + requestPath);
                    }
                }
            }
            if (isDubboLimitApi(requestPath)) {
                // The rejected call is counted before the exception is thrown. The finally block
                // removes that record again, so it lasts only for the rejection.
                if(limitDubboCurrentService.isLimit(requestPath)) {
                    limitDubboCurrentService.putRequestCount(requestPath);
                    limitDubboCurrentService.putRequestBean(requestPath, uriEveryTime, nowTime);
                    String result = "system is busy,please try it later!  dubbo_weaver_performance";
                    limitCurrentSendNotice.sendNotice("dubbo",
                                    requestPath,
                                    String.format("Dubbo慢请求限流,环境：%s,requestPath：%s app=%s",
                                    limitFilterConfig.getGatewayAddress(), requestPath, limitFilterConfig.getApplicationName()),
                            true);
                    throw new RpcException(result + ":----" + requestPath);
                }

            }

            limitDubboCurrentService.putRequestCount(requestPath);
            limitDubboCurrentService.putRequestBean(requestPath, uriEveryTime, nowTime);
            return invoker.invoke(invocation);
        } finally {

            // Removal also runs for the whitelist and token-rejection paths, which added no record
            // for this call.
            limitDubboCurrentService.removeRequestCount(requestPath);
            limitDubboCurrentService.removeRequestBean(requestPath, uriEveryTime);
        }
    }

    public boolean isDubboLimitApi(String requestPath) {
        WeaverLimitFilterConfig limitFilterConfig = WeaverLimitFilterBean.publicWeaverLimitFilterConfig;
        // An empty or missing list limits nothing. A single "*" entry limits every method.
        // Otherwise the key must equal an entry exactly.
        if(null == limitFilterConfig.getDubboLimitApi() || limitFilterConfig.getDubboLimitApi().isEmpty()) return false;
        if(limitFilterConfig.getDubboLimitApi().size() == 1 && "*".equals(limitFilterConfig.getDubboLimitApi().get(0))) return true;


        for(String dubboLimitApi : limitFilterConfig.getDubboLimitApi()){
            if(requestPath.equals(dubboLimitApi)) return true;
        }
        return false;
    }
}
