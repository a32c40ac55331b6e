/*
 * Runs one REST call from start to end for subclasses that supply the target service name. Before
 * calling, `execute` sets a per-thread trace id, defaults the HTTP method, and normalizes the path
 * and substitutes its variables. It then looks up the `RestContext` by that path, builds headers
 * carrying its retry settings, asks `getServiceName` for the service, and builds the URL. The call
 * goes through `RestInvoker` between the `preHandle` and `afterCompletion` hooks. Every failure is
 * logged and rethrown as `RemoteException`, and the trace id is cleared in `finally`.
 */
package com.zalmevel.framework.remote.client.path;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.rest.RestSupport;
import com.zalmevel.framework.remote.rest.sapi.RestInvoker;
import com.zalmevel.framework.remote.utils.LogUtils;
import com.zalmevel.framework.remote.utils.RestUtils;
import com.zalmevel.framework.remote.utils.SnowFlakeUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 行为分为两类
 * 1. 通过业务特征ServiceName请求(即用户指定Rest服务名称)
 * 2. 通过请求路径Path请求(即通过实际Rest URL的路径)
 */
public abstract class AbstractRestClient extends RestSupport {

    /**
     * Performs the actual exchange. It receives the resolved context, service name, path, URL and
     * built entity.
     */
    @Autowired
    private RestInvoker restInvoker;

    /**
     * Receives the path after normalization and variable substitution, plus the headers already
     * filled in by `getHttpHeaders`.
     */
    protected abstract String getServiceName(String path, HttpHeaders headers, Object request);

    /**
     * Rest HTTP-GET/HTTP-POST/HTTP-DELETE/HTTP-PUT
     *
     * @param httpMethod       Rest HTTP-GET/HTTP-POST/HTTP-DELETE/HTTP-PUT
     * @param request          请求实体
     * @param headers          Headers
     * @param responseType     Response类型，以ParameterizedTypeReference的方式
     * @param path             请求路径
     * @param urlVariables     路径扩展变量
     * @param <T>
     * @return 请求响应
     */
    protected <T> T execute(HttpMethod httpMethod,
                            Object request,
                            HttpHeaders headers,
                            ParameterizedTypeReference<T> responseType,
                            String path,
                            Object... urlVariables) {
        String url = "";
        try {
            // Order matters: the context state is checked before anything else. The config lookup
            // and `getServiceName` use the substituted path. A null `httpMethod` becomes POST.
            super.checkInitContextState();
            // 创建追踪ID
            RestContextEnv.setRestTraceId(SnowFlakeUtil.getUniqueIdOfString());
            // 初始化HTTPMethod
            httpMethod = ObjectUtils.isEmpty(httpMethod) ? HttpMethod.POST : httpMethod;
            // 构建标准URL
            String convertPath = RestUtils.buildUrlPath(path);
            // 替换URI扩展实体
            String convertPathExt = RestUtils.replaceExtPath(convertPath, urlVariables);
            // 获取配置
            RestContext restContext = getRestContextByPath(convertPathExt);
            // 初始化Headers
            headers = getHttpHeaders(headers, restContext.getMaxRetry(), restContext.getTimeOutRetry(), null, null, RestModel.REST);
            // 获取服务名称
            String serviceName = getServiceName(convertPathExt, headers, request);
            // 构建完整URL
            url = super.buildUrl(serviceName, path, RestContextEnv.getScheme(), RestModel.REST);
            // 前置Handle
            preHandle(url, serviceName, request, headers, RestModel.REST);
            // 交互反馈
            T result = restInvoker.invoke(restContext, serviceName, convertPathExt, url, httpMethod, buildHttpEntity(headers, request), responseType, urlVariables);
            // 后置Handle
            afterCompletion(url, serviceName, request, headers, RestModel.REST, result);
            // `afterCompletion` runs only on this success path; it is skipped when any earlier
            // step throws.
            return result;
        } catch (RemoteException rex) {
            // `headers` is the caller's original (possibly null) if the failure came before
            // `getHttpHeaders` replaced it. The request is serialized with fastjson for the log
            // line.
            String msg = LogUtils.formatConsumerFailInfo("Rest", path, null == headers ? null : headers.toString(), JSON.toJSONString(request), rex.getMessage(), rex.getErrorCode());
            LogUtils.LOGGER_REST_CONSUMER.error(msg, rex);
            // Keeps the original error code but puts the formatted message in place of the
            // original message. The original exception appears only in the log entry above.
            throw new RemoteException(rex.getErrorCode(), msg);
        } catch (Throwable ex) {
            // Catches any other `Throwable`, including `Error`s, and wraps it so callers see only
            // `RemoteException`.
            String msg = LogUtils.formatConsumerFailInfo("Rest", path, null == headers ? null : headers.toString(), JSON.toJSONString(request), ex.getMessage());
            LogUtils.LOGGER_REST_CONSUMER.error(msg, ex);
            throw new RemoteException(msg, ex);
        } finally {
            // Clearing in `finally` keeps a pooled thread from carrying this call's trace id into
            // its next call.
            RestContextEnv.removeRestTraceId();
        }
    }

    /**
     * Rest HTTP-GET/HTTP-POST/HTTP-DELETE/HTTP-PUT
     *
     * @param httpMethod       Rest HTTP-GET/HTTP-POST/HTTP-DELETE/HTTP-PUT
     * @param request          请求实体
     * @param headers          Headers
     * @param responseType     Response类型，以Java.Class类型的方式
     * @param path             请求路径
     * @param urlVariables     路径扩展变量
     * @param <T>
     * @return 请求响应
     */
    protected <T> T execute(HttpMethod httpMethod,
                            Object request,
                            HttpHeaders headers,
                            Class<T> responseType,
                            String path,
                            Object... urlVariables) {
        // Same sequence as the `ParameterizedTypeReference` overload; only the response type form
        // passed to `RestInvoker` differs.
        String url = "";
        try {
            super.checkInitContextState();
            // 创建追踪ID
            RestContextEnv.setRestTraceId(SnowFlakeUtil.getUniqueIdOfString());
            // 初始化HTTPMethod
            httpMethod = ObjectUtils.isEmpty(httpMethod) ? HttpMethod.POST : httpMethod;
            // 构建标准URL
            String convertPath = RestUtils.buildUrlPath(path);
            // 替换URI扩展实体
            String convertPathExt = RestUtils.replaceExtPath(convertPath, urlVariables);
            // 获取配置
            RestContext restContext = getRestContextByPath(convertPathExt);
            // 初始化Headers
            headers = getHttpHeaders(headers, restContext.getMaxRetry(), restContext.getTimeOutRetry(), null, null, RestModel.REST);
            // 获取服务名称
            String serviceName = getServiceName(convertPathExt, headers, request);
            // 构建完整URL
            url = super.buildUrl(serviceName, path, RestContextEnv.getScheme(), RestModel.REST);
            // 前置Handle
            preHandle(url, serviceName, request, headers, RestModel.REST);
            // 交互反馈
            T result = restInvoker.invoke(restContext, serviceName, convertPathExt, url, httpMethod, buildHttpEntity(headers, request),
                    responseType, urlVariables);
            // 后置Handle
            afterCompletion(url, serviceName, request, headers, RestModel.REST, result);
            return result;
        } catch (RemoteException rex) {
            String msg = LogUtils.formatConsumerFailInfo("Rest", path, null == headers ? null : headers.toString(), JSON.toJSONString(request), rex.getMessage(), rex.getErrorCode());
            LogUtils.LOGGER_REST_CONSUMER.error(msg, rex);
            throw new RemoteException(rex.getErrorCode(), msg);
        } catch (Throwable ex) {
            String msg = LogUtils.formatConsumerFailInfo("Rest", path, null == headers ? null : headers.toString(), JSON.toJSONString(request), ex.getMessage());
            LogUtils.LOGGER_REST_CONSUMER.error(msg, ex);
            throw new RemoteException(msg, ex);
        } finally {
            RestContextEnv.removeRestTraceId();
        }
    }
}
