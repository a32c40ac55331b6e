/*
 * Runs one Dubbo call as up to retries+1 attempts and lists the providers again before each retry.
 * Each pick goes through DubboSmartLoadBalance, which is given the invokers already tried so it
 * can avoid them. Business exceptions end the loop at once. Other throwables are kept as the last
 * error and retried. When every attempt fails, the final exception reports the tried addresses and
 * the last error's code and cause.
 */
package com.zalmevel.framework.remote.dubbo.ext.cluster;

import com.zalmevel.framework.remote.dubbo.ext.env.DynamicContextExtEnv;
import com.zalmevel.framework.remote.dubbo.ext.loadbalance.DubboSmartLoadBalance;
import com.zalmevel.framework.servicegovernance.sentinel.webmvc.config.SentinelRuleClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.dubbo.common.Version;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.common.utils.NetUtils;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Directory;
import org.apache.dubbo.rpc.cluster.LoadBalance;
import org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker;
import org.apache.dubbo.rpc.support.RpcUtils;

import static org.apache.dubbo.common.constants.CommonConstants.DEFAULT_RETRIES;
import static org.apache.dubbo.common.constants.CommonConstants.RETRIES_KEY;

/**
 * 失败自动切换（cluster=customfailover）：同 Dubbo 的 failover，调用失败时换一个提供者重试（retries 次），另外
 * 1. 提供者由 DubboSmartLoadBalance 选出：开启智能负载均衡时避开熔断时间窗内超时过的提供者；
 * 2. 开启智能负载均衡时，超时的提供者记入 DubboSmartLoadBalance；
 * 3. 超时只在开启超时重试（weaver.framework.dubbo.timeoutretry.enabled）时重试，否则直接抛出。
 */
public class CustomFailoverClusterInvoker<T> extends AbstractClusterInvoker<T> {

    private static final Logger logger = LoggerFactory.getLogger(CustomFailoverClusterInvoker.class);

    /**
     * 首次选择时还没有上一次的错误：所有提供者都在熔断时间窗内时，以此作为最后的错误
     */
    private static final RpcException ALL_BLOWN = new RpcException(RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER,
            "every provider timed out within its blow time window");

    public CustomFailoverClusterInvoker(Directory<T> directory) {
        super(directory);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Result doInvoke(Invocation invocation, final List<Invoker<T>> invokers, LoadBalance loadbalance) throws RpcException {
        // Starts as the list passed in and is replaced by a fresh directory listing on every
        // retry.
        List<Invoker<T>> copyInvokers = invokers;
        checkInvokers(copyInvokers, invocation);
        String methodName = RpcUtils.getMethodName(invocation);
        int len = calculateInvokeTimes(methodName);
        // Last failure seen. It is null until the first failure and feeds both the success warning
        // and the final exception.
        RpcException le = null;
        // Holds the invokers tried so far. They are excluded from selection and published to
        // RpcContext.
        List<Invoker<T>> invoked = new ArrayList<>(copyInvokers.size());
        // A set of addresses, so a provider picked twice counts once in the "x/y" tally of the
        // messages.
        Set<String> providers = new HashSet<>(len);
        for (int i = 0; i < len; i++) {
            // 重试前重新列出提供者
            if (i > 0) {
                // A retry after the directory has been destroyed throws here instead of listing
                // providers again.
                checkWhetherDestroyed();
                copyInvokers = list(invocation);
                checkInvokers(copyInvokers, invocation);
            }
            // Before any failure, ALL_BLOWN serves as the last error to report if every provider
            // is inside its blow window.
            Invoker<T> invoker = DubboSmartLoadBalance.select(this, loadbalance, invocation, copyInvokers, invoked,
                    le != null ? le : ALL_BLOWN, providers, directory.getUrl().getAddress(), len);
            invoked.add(invoker);
            // The context always shows every invoker tried so far, including the current one.
            RpcContext.getContext().setInvokers((List) invoked);
            try {
                Result result = invoker.invoke(invocation);
                // Logged only when an earlier attempt failed, so a first-try success stays silent.
                if (le != null && logger.isWarnEnabled()) {
                    logger.warn("Although retry the method " + methodName + " in the service " + getInterface().getName()
                            + " was successful by the provider " + invoker.getUrl().getAddress()
                            + ", but there have been failed providers " + providers
                            + " (" + providers.size() + "/" + copyInvokers.size() + ") from the registry "
                            + directory.getUrl().getAddress() + " on the consumer " + NetUtils.getLocalHost()
                            + " using the dubbo version " + Version.getVersion() + ". Last error is: " + le.getMessage(), le);
                }
                return result;
            } catch (RpcException e) {
                // Errors thrown by the provider's business code are never retried.
                if (e.isBiz()) {
                    throw e;
                }
                if (e.isTimeout()) {
                    if (SentinelRuleClient.isBlowAvailable()) {
                        DubboSmartLoadBalance.addData(invoker);
                    }
                    // When timeout retry is off, a timeout ends the call. It has already been
                    // recorded for smart balancing.
                    if (!DynamicContextExtEnv.isDubboTimeoutRetryEnabled()) {
                        throw e;
                    }
                }
                le = e;
            } catch (Throwable e) {
                // Non-Rpc throwables are wrapped with RpcException's default code and the loop
                // continues to the next attempt.
                le = new RpcException(e.getMessage(), e);
            } finally {
                // Runs on success, rethrow and failure alike, so even a provider that threw a
                // business error is listed.
                providers.add(invoker.getUrl().getAddress());
            }
        }
        // Every failing path either throws or sets le, so le is non-null here. For example,
        // retries=2 gives len 3, and three failures give "Tried 3 times". The cause of a wrapped
        // throwable is surfaced in place of its wrapper.
        throw new RpcException(le.getCode(), "Failed to invoke the method " + methodName + " in the service "
                + getInterface().getName() + ". Tried " + len + " times of the providers " + providers
                + " (" + providers.size() + "/" + copyInvokers.size() + ") from the registry "
                + directory.getUrl().getAddress() + " on the consumer " + NetUtils.getLocalHost()
                + " using the dubbo version " + Version.getVersion() + ". Last error is: " + le.getMessage(),
                le.getCause() != null ? le.getCause() : le);
    }

    /**
     * 负载均衡选择（排除已选过的提供者），供 DubboSmartLoadBalance 调用
     */
    @Override
    public Invoker<T> select(LoadBalance loadbalance, Invocation invocation, List<Invoker<T>> invokers,
                             List<Invoker<T>> selected) throws RpcException {
        // The base select is protected. This override makes it public so DubboSmartLoadBalance can
        // call it from its own package.
        return super.select(loadbalance, invocation, invokers, selected);
    }

    /**
     * 调用次数：方法的 retries + 1，本次调用的 retries 附件优先，至少一次
     */
    private int calculateInvokeTimes(String methodName) {
        // Reads the method-level retries from the URL, falling back to Dubbo's default retries,
        // and adds one for the first attempt.
        int len = getUrl().getMethodParameter(methodName, RETRIES_KEY, DEFAULT_RETRIES) + 1;
        RpcContext rpcContext = RpcContext.getContext();
        Object retry = rpcContext.getObjectAttachment(RETRIES_KEY);
        // Only a numeric attachment counts, so a String "5" is ignored. It is removed so that it
        // applies to this call alone.
        if (retry instanceof Number) {
            len = ((Number) retry).intValue() + 1;
            rpcContext.removeAttachment(RETRIES_KEY);
        }
        // A negative retries value such as -1 gives len 0, which is raised to one attempt.
        return Math.max(len, 1);
    }
}
