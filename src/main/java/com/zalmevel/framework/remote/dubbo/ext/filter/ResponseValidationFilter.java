/*
 * Provider-side filter that checks the size of a result against a limit sent by the caller. After
 * the invocation, validateLength reads the rpcAcceptedSize attachment (in kilobytes), serializes
 * the result value to JSON and compares its byte length with the limit. A non-blank message means
 * the limit was exceeded, and the real result is then replaced by an async result carrying a
 * ResponseValidationException with code 11. A missing limit, a null result, blank JSON or any
 * error during the check lets the original result through.
 */
package com.zalmevel.framework.remote.dubbo.ext.filter;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.dubbo.ext.context.WeaverDubboRpcContext;
import com.zalmevel.framework.remote.dubbo.ext.exception.ResponseValidationException;

import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * provider返回校验
 *
 */
@Activate(group = "provider", order = -7001)
public class ResponseValidationFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ResponseValidationFilter.class);



    @Override
    public Result invoke(Invoker<?> invoker, Invocation inv) throws RpcException {
        Result result = invoker.invoke(inv);
        String validateResult = validateLength(result);

        if (StringUtils.isNotBlank(validateResult)) {
            ResponseValidationException responseValidationException = new ResponseValidationException(11, validateResult);
            // The exception becomes the returned result, so the caller receives it in place of the
            // value.
            return AsyncRpcResult.newDefaultAsyncResult(responseValidationException, inv);
        } else {
            return result;
        }

    }

    /**
     * 结果长度校验
     *
     * @param result 接口返回值
     * @return 返回空串即可通过校验，否则不能通过
     */
    private String validateLength(Result result) {
        String rpcAcceptedSizeStr = WeaverDubboRpcContext.getAttachment("rpcAcceptedSize");
        // An absent or blank attachment means the caller set no limit, and the check is skipped
        // without serializing the result.
        if (StringUtils.isBlank(rpcAcceptedSizeStr)) {
            return "";
        }
        if (result == null) {
            return "";
        }

        try {
            // 返回值json化，计算长度
            String resultStr = JSON.toJSONString(result.getValue());
            if (StringUtils.isBlank(resultStr)) {
                return "";
            }
            // The size is measured in bytes of the platform default charset, so a multi-byte
            // character counts as more than one.
            int resultSize = resultStr.getBytes(Charset.defaultCharset()).length;
            // The attachment is in kilobytes: "64" gives 65536 bytes, and a 70000-byte result then
            // fails. A non-numeric value throws NumberFormatException, which is caught below.
            int rpcAcceptedSize = 1024 * Integer.valueOf(rpcAcceptedSizeStr);

            if (resultSize <= rpcAcceptedSize) {
                return "";
            } else {
                String exceptionMsg = "Rpc result size => " + resultSize + " over Invoker accept size => " + rpcAcceptedSize;
                log.warn("rpc result size {}, invoker accept size {}", resultSize, rpcAcceptedSize);
                return exceptionMsg;
            }
        } catch (Exception e) {
            // Any failure here, including JSON serialization or number parsing, is logged and
            // treated as passing the check.
            log.error("rpc result validation exception {}", e);
            return "";
        }
    }


}
