package com.zalmevel.framework.remote.rest;

import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.enums.RetryRule;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OK HTTP重试机制 拦截器
 */
@Deprecated
public class OkHttpRetryInterceptor implements Interceptor {

    private int maxRetry;

    private boolean isTimeOutRetry;

    public OkHttpRetryInterceptor(int maxRetry, boolean isTimeOutRetry) {
        this.maxRetry = maxRetry;
        this.isTimeOutRetry = isTimeOutRetry;
    }

    /**
     * 拦截器模式， 具有拦截传递的链路；
     *
     * @param chain
     * @return
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        return retry(chain, 0, null);
    }

    /**
     * Retries by recursion, and retryCount counts earlier attempts, so a request is sent at most
     * maxRetry + 1 times. With maxRetry 2, attempts run at retryCount 0, 1 and 2.
     */
    Response retry(Chain chain, int retryCount, RetryRule retryRule) throws IOException {
        Request request = chain.request();
        Response response = null;
        boolean isCloseTimeOut = false;
        boolean isRethrown = false;
        try {
            response = chain.proceed(request);
        } catch (SocketTimeoutException ste) {
            // Timeouts are retried only when isTimeOutRetry is set.
            if (isTimeOutRetry && maxRetry > (retryCount)) {
                retryRule = RetryRule.TIME_OUT;
                response = retry(chain, retryCount + 1, RetryRule.TIME_OUT);
            } else {
                // 记录默认超时状态
                isCloseTimeOut = true;
            }
        } catch (ConnectException ce) {
            retryRule = RetryRule.CONNECT_EXCEPTION;
            if (maxRetry > (retryCount)) {
                response = retry(chain, retryCount + 1, RetryRule.CONNECT_EXCEPTION);
            }
        } catch (Exception ex) {
            isRethrown = true;
            throw ex;
        } finally {
            // This throws from finally, except when an exception was rethrown above. The
            // message follows the rule of this attempt or the previous one. A refused
            // attempt with maxRetry 0 therefore reports a refused connection.
            if (null == response && !isRethrown) {
                if (null != retryRule && retryRule.equals(RetryRule.CONNECT_EXCEPTION)) {
                    throw new RemoteException("Remote connection refused. Maximum number of times is " + maxRetry);
                } else if (!isCloseTimeOut && null != retryRule && retryRule.equals(RetryRule.TIME_OUT)) {
                    throw new RemoteException("Remote read timeout. Maximum number of times is " + maxRetry);
                } else if (isCloseTimeOut) {
                    throw new RemoteException("Remote read timeout. Default timeout does not retry");
                } else {
                    throw new RemoteException("Remote response is null.");
                }
            }
        }
        return response;
    }
}
