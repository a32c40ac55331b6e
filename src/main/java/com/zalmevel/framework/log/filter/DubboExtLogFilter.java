/*
 * Dubbo filter, active on both the provider and consumer sides, that carries trace data across a
 * call and writes one access log line per call. Before invoking, it fills the SLF4J MDC with the
 * trace id, sort and son ids, ASC tag, tenant and employee, appends the trace id and time to the
 * thread name, and builds a DubboLogBean. The consumer side pushes the trace id, ASC and trace
 * mode onto RpcContext attachments, and the provider side reads them back. In finally it records
 * timing, error and result, writes the line, then restores the ids and thread name.
 */
package com.zalmevel.framework.log.filter;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.client.RpcUtils;
import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.framework.log.constant.ApmConstant;
import com.zalmevel.framework.log.container.TraceMode;
import com.zalmevel.framework.log.context.GlobalWebContext;
import com.zalmevel.framework.log.properties.DubboExtProperties;
import com.zalmevel.framework.log4j2.bean.DubboLogBean;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 日志拦截
 */
@Activate(
        group = {"provider", "consumer"},
        order = -9001
)
public class DubboExtLogFilter implements Filter {

    // Used only for the filter's own errors, separate from the two access-log loggers below.
    private static Logger LOGGER = LoggerFactory.getLogger(DubboExtLogFilter.class);

    /**
     * 记录额外的异常信息
     */
    private static final String APPEND = "-APPEND-";

    // The consumer and provider access lines use distinct logger names, so logging configuration
    // can route them to separate outputs.
    private static final String ACCESS_LOG_KEY_CONSUMER = "sys.consumer.log";

    private static final String ACCESS_LOG_KEY_PROVIDER = "sys.provider.log";


    private static final Logger LOGGER_CONSUMER =
            LoggerFactory.getLogger(ACCESS_LOG_KEY_CONSUMER);

    private static final Logger LOGGER_PROVIDER =
            LoggerFactory.getLogger(ACCESS_LOG_KEY_PROVIDER);

    private static ConcurrentHashMap<String, Boolean> jvmReferMap = new ConcurrentHashMap<>();



    // SimpleDateFormat is not thread-safe, so every use is wrapped in synchronized (sdf).
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    // Stays null until setDubboExtProperties is called; while it is null, isAvailable is false and
    // every call passes straight through.
    private DubboExtProperties dubboExtProperties;


    public void setDubboExtProperties(DubboExtProperties dubboExtProperties) {
        this.dubboExtProperties = dubboExtProperties;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation inv) throws RpcException {

        // When disabled, the call runs with no MDC, attachment or thread-name changes and no log
        // line.
        if (!isAvailable()) {
            return invoker.invoke(inv);
        }

        //for dubbo jvmRefer don't print log
        if (RpcUtils.isInJvmRefer(invoker)) {
            return invoker.invoke(inv);
        }

        RpcContext rpcContext = RpcContext.getContext();

        // Taken from the current HTTP request headers, and null outside a web request; these
        // values are written back into MDC after the log line is written.
        String parentSortId = GlobalWebContext.getHeaderValue(ApmConstant.SORT_ID);
        String parentSonId = GlobalWebContext.getHeaderValue(ApmConstant.SON_ID);

        boolean isConsumer = rpcContext.isConsumerSide();

        // The consumer keeps the empty sortId and sonId and sends them on; the provider replaces
        // them with the received attachments.
        String traceId = "";
        String sortId = "";
        String sonId = "";

        if (isConsumer) {
            //traceModeDetail.get() 为true表示开启超级追踪模式全链路日志详细打印
            rpcContext.setAttachment("TRACE_MODE_DETAIL", TraceMode.traceModeDetail.get());
            // Passes the empty sortId and sonId, so the downstream provider receives empty strings
            // for both.
            traceId = addTraceIdToRpcContext(sortId, sonId);
        } else {
            //服务生成者在拦截器中的处理
            traceId = getTraceIdFromContext();
            // These are null when the consumer did not attach them, and MDC then gets null values.
            sortId = rpcContext.getAttachment(ApmConstant.SORT_ID);
            sonId = rpcContext.getAttachment(ApmConstant.SON_ID);
            // Only the exact string true turns detail mode on for this thread; the provider branch
            // of finally removes the flag again.
            if ("true".equals(rpcContext.getAttachment("TRACE_MODE_DETAIL"))) {
                TraceMode.traceModeDetail.set(true);
            }
        }

        //设置Dubbo sortId
        MDC.put(ApmConstant.SORT_ID, sortId);
        MDC.put(ApmConstant.SON_ID, sonId);

        //设置完ThreadName,然后使用完毕之后从进行还原
        String threadName = Thread.currentThread().getName();
        // The name is changed only when a trace id exists and is not already in the name, so
        // nested calls on one thread do not append it twice; e.g. DubboServerHandler-1 with trace
        // abc at 10:15:30 becomes DubboServerHandler-1&abc&10:15:30.
        if(null != traceId && traceId.length() != 0 && !threadName.contains(traceId)){
            String time;
            synchronized (sdf) {
                time = sdf.format(new Date());
            }
            Thread.currentThread().setName(threadName + "&"
                    + traceId + "&"
                    + time);
        }

        //设置traceId和asc等到MDC
        setLog4j2ExtParam(isConsumer, traceId);

        long startTime = System.currentTimeMillis();

        Result result = null;
        // Shared with fillForm, so errors from collecting fields and from the invocation end up in
        // one message.
        StringBuffer exceptionMsg = new StringBuffer();
        // Must run after setLog4j2ExtParam, because the bean's trace id is read from MDC;
        // startTime is taken first, so building the bean counts toward the elapsed time.
        DubboLogBean logBean = fillForm(startTime, rpcContext, invoker, inv, exceptionMsg);
        try {
            result = invoker.invoke(inv);
        } catch (Throwable e) {
            // A length of -1 keeps the whole trace; the exception is rethrown so the caller still
            // sees the failure.
            exceptionMsg.append(getStackTrace(e, -1));
            throw e;
        } finally {
            // The regex removes each newline-tab pair, so every "at" frame is joined to the line
            // before it and the message fits on one line.
            logBean.setExceptionMsg(exceptionMsg.toString().replaceAll("\n\t", ""));
            logBean.setEndTime(System.currentTimeMillis());
            logBean.setElapsedTime(logBean.getEndTime() - startTime);
            //设置返回值
            if (Objects.nonNull(result)) {
                try {
                    // The result value is serialized only when the log switch is on; if JSON
                    // conversion throws, the Result's own toString is used instead.
                    if (isDubboLog()) {
                        logBean.setResponse(JSON.toJSONString(result.getValue()));
                    }
                } catch (Exception e) {
                    logBean.setResponse(result.toString());
                }
            }

            try {
                asyncLog(logBean.isConsumer(), logBean.formatLog());
                //异步日志打印完毕之后，要将sortId和sonId重置为进入当前方法之前的值
                MDC.put(ApmConstant.SORT_ID, parentSortId);
                MDC.put(ApmConstant.SON_ID, parentSonId);
            } catch (Throwable e) {
                //日志异常，忽略
            }
            // Puts back the name read before it was changed, undoing the trace suffix.
            if (StringUtils.isNotEmpty(threadName)) {
                Thread.currentThread().setName(threadName);
            }

            // RpcContext is bound to the thread, so the ASC attachment is dropped to keep it out
            // of later calls made on this thread.
            rpcContext.removeAttachment(ApmConstant.ASC);

            String httpFlag = MDC.get("httpFlag");

            //非消费端清空log4j2参数
            if (!isConsumer) {
                //服务提供者请求结束回收threadLocal
                WeaverCommonContext.removeWid();
                //存在httpFlag时不在此处移除MDC值
                if(StringUtils.isBlank(httpFlag)) {
                    removeLog4j2ExtParam();
                }

                //移除超级追踪模式
                TraceMode.traceModeDetail.remove();
            }
        }
        return result;
    }

    private boolean isAvailable(){
        return (dubboExtProperties != null && dubboExtProperties.getEnabled());
    }

    private boolean isDubboLog(){
        // Controls whether arguments and results are serialized into the log bean.
        return (this.dubboExtProperties != null && dubboExtProperties.isLog());
    }


    // On the provider, ASC is copied from the attachment when the attachment holds an ASC value.
    private void setLog4j2ExtParam(boolean isConsumer,String traceId) {
        // Errors are logged and swallowed, so MDC setup never fails the call.
        try {
            MDC.put(ApmConstant.TRACE_ID, traceId);
            String asc = isConsumer ? dubboAscTracer() : RpcContext.getContext().getAttachment(ApmConstant.ASC);
            if (StringUtils.isNotEmpty(asc)) {
                 if (isConsumer) {
                     MDC.put(ApmConstant.ASC, asc);
                 } else {
                     MDC.put(ApmConstant.ASC,RpcContext.getContext().getAttachment(ApmConstant.ASC));
                 }
            }
            // Tenant and employee come from TenantRpcContext on both sides.
            MDC.put("tenantKey", TenantRpcContext.getTenantKey());
            MDC.put("employeeId", TenantRpcContext.getEmployeeId());
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }



    // Copies request metadata into a new bean. If reading any of it throws, the stack trace is
    // appended to exceptionMsg after the APPEND marker, and the partly filled bean is still
    // returned, so collecting log data never fails the call.
    private DubboLogBean fillForm(final long startTime,
                                  final RpcContext context,
                                  final Invoker<?> invoker,
                                  final Invocation inv,
                                  final StringBuffer exceptionMsg) {
        DubboLogBean dubboLogBean = new DubboLogBean();
        try {
            boolean isConsumer = context.isConsumerSide();
            dubboLogBean.setConsumer(isConsumer);
            dubboLogBean.setLaunchTime(startTime + "");
            // Addresses are swapped by side, so addressFrom is always the caller and addressTo is
            // always the callee.
            if (isConsumer) {
                dubboLogBean.setAddressTo(context.getRemoteAddressString());
                dubboLogBean.setAddressFrom(context.getLocalAddressString());
                dubboLogBean.setConsumerAppName(invoker.getUrl().getParameter("application"));
                dubboLogBean.setProviderAppName(invoker.getUrl().getParameter("remote.application"));
            } else {
                dubboLogBean.setAddressFrom(context.getRemoteAddressString());
                dubboLogBean.setAddressTo(context.getLocalAddressString());
                // The provider reads the consumer's application name from the dubboApplication
                // invocation attachment, not from the URL.
                dubboLogBean.setConsumerAppName(inv.getAttachment("dubboApplication"));
                dubboLogBean.setProviderAppName(invoker.getUrl().getParameter("application"));
            }

            String serviceName = invoker.getInterface().getName(); //dubbo接口名称
            String serviceVersion = invoker.getUrl().getParameter("version"); //  dubbo version
            String serviceGroup = invoker.getUrl().getParameter("group"); //  dubbo group
            String methodName = inv.getMethodName(); //  dubbo方法名称
            dubboLogBean.setServiceName(serviceName);
            dubboLogBean.setServiceVersion(serviceVersion);
            dubboLogBean.setServiceGroup(serviceGroup);
            dubboLogBean.setMethodName(methodName);
            dubboLogBean.setTraceId(MDC.get(ApmConstant.TRACE_ID));

            StringBuffer argsTypeSb = new StringBuffer();
            Class<?>[] types = inv.getParameterTypes();
            if (types != null && types.length > 0) {
                for (Class<?> type : types) {
                    argsTypeSb.append(type.getSimpleName());
                    argsTypeSb.append(",");
                }
            }

            if (argsTypeSb.length() > 0) {
                dubboLogBean.setArgsTypes(argsTypeSb.deleteCharAt(argsTypeSb.length() - 1).toString());
            }

            if (isDubboLog()) {
                // Arguments are serialized only when the log switch is on.
                Object[] argsOrigin = inv.getArguments();
                if (argsOrigin != null) {
                    dubboLogBean.setInvokeArgs(JSON.toJSONString(argsOrigin));
                }
            }

        } catch (Exception e) {
            exceptionMsg.append(APPEND).append(getStackTrace(e, -1));
        }
        return dubboLogBean;
    }

    /**
     * 先尝试从rpc参数中获取traceId
     * 若获取不到则尝试从请求头中获取
     * 若仍获取不到则返回null，否则设置为WeaverCommonContext的wid并返回
     * @return
     */
    private String getTraceIdFromContext() {
        RpcContext rpcContext = RpcContext.getContext();
        String traceId = rpcContext.getAttachment(ApmConstant.TRACE_ID);
        if (StringUtils.isBlank(traceId)) {
            traceId = GlobalWebContext.getHeaderValue(ApmConstant.TRACE_ID);
            if (StringUtils.isBlank(traceId)) {
                return null;
            }
        }
        // Storing the id as wid lets consumer calls made later on this provider thread reuse it;
        // invoke's finally removes it on the provider side.
        WeaverCommonContext.setWid(traceId);
        return traceId;
    }

    /**
     * WeaverCommonContext.getWid() 是全局的tracId
     * 依次从WeaverCommonContext、rpc参数、请求头中获取traceId，并携带到rpc参数中传递
     *
     * @param sortId
     * @param sonId
     * @return
     */
    private String addTraceIdToRpcContext(String sortId, String sonId) {
        String traceId = "";
        try {
            RpcContext rpcContext = RpcContext.getContext();
            // Lookup order is wid, then the incoming attachment, then the HTTP header; the first
            // non-blank value wins.
            traceId = WeaverCommonContext.getWid();
            if (StringUtils.isBlank(traceId)) {
                traceId = rpcContext.getAttachment(ApmConstant.TRACE_ID);
                if (StringUtils.isBlank(traceId)) {
                    traceId = GlobalWebContext.getHeaderValue(ApmConstant.TRACE_ID);
                    if (StringUtils.isBlank(traceId)) {
                        //未获取到traceId时标记asc为2
                        rpcContext.setAttachment("asc", "2");
                    }
                }
            }

            if(StringUtils.isNotEmpty(traceId)) {
                rpcContext.setAttachment(ApmConstant.TRACE_ID, traceId);
            }
            String asc = dubboAscTracer();
            if (StringUtils.isNotEmpty(asc) || StringUtils.isNotEmpty(traceId)) {
                rpcContext.setAttachment("asc", asc);
            }
            // invoke is the only caller, and it passes empty strings here.
            rpcContext.setAttachment(ApmConstant.SORT_ID, sortId);
            rpcContext.setAttachment(ApmConstant.SON_ID, sonId);

        } catch (Exception ignored) {
        }
        return traceId;
    }


    // Writes in the calling thread from this method's view; whether output is deferred depends on
    // the logging backend configuration.
    private void asyncLog(final boolean isConsumer,
                          final String dubboLogs) {
        if (isConsumer) {
            LOGGER_CONSUMER.info(dubboLogs);
        } else {
            LOGGER_PROVIDER.info(dubboLogs);
        }
    }

    // A length of zero or less returns the full trace; a positive length returns that many leading
    // characters, and substring throws if it exceeds the trace length.
    public String getStackTrace(Throwable throwable, int length) {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        throwable.printStackTrace(out);
        out.flush();
        String traceStr = buffer.toString();
        if (length <= 0) {
            return traceStr;
        } else {
            return traceStr.substring(0, length);
        }
    }

    /**
     * 清空MDC中的traceId、sonId、sortId、asc、tenantKey、employeeId
     */
    private void removeLog4j2ExtParam(){
        try {
            MDC.remove(ApmConstant.TRACE_ID);
            MDC.remove(ApmConstant.SON_ID);
            MDC.remove(ApmConstant.SORT_ID);
            MDC.remove(ApmConstant.ASC);
            MDC.remove("tenantKey");
            MDC.remove("employeeId");
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * 获取 ASC
     *
     * @return ASC
     */
    public String dubboAscTracer() {
        // e.g. "abc" becomes "abc-dubbo", while "abc-dubbo" stays unchanged, so repeated hops do
        // not stack the suffix; null or empty values are returned as they are.
        String asc = MDC.get(ApmConstant.ASC);
        if (StringUtils.isNotEmpty(asc)) {
            if (!asc.contains("-dubbo")) {
                asc = asc.concat("-dubbo");
            }
        }
        return asc;
    }
}
