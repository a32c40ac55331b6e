/*
 * Wraps each non-excluded HTTP request so it gets a trace id, timing and an optional JSON body in
 * an HttpLogBean, then restores the logging context afterwards. doFilterInternal builds the bean,
 * wraps the request, and fills MDC, the thread-locals and the thread name. It then runs the chain,
 * and its finally block times the call, writes the log line or hands off to writeAllOneLog, and
 * undoes the per-request state. MDC, WeaverCommonContext, WeaverTtlThreadLocal, TraceMode and
 * AllOneContainer are bound to the thread, so setup and cleanup must run on the same thread around
 * the chain call.
 */
package com.zalmevel.framework.log.filter;

import com.alibaba.ttl.WeaverTtlThreadLocal;
import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.framework.log.constant.LogConstant;
import com.zalmevel.framework.log.container.TraceMode;
import com.zalmevel.framework.log.matcher.WebPathMatcher;
import com.zalmevel.framework.log.network.HeaderHttpServletRequestWrapper;
import com.zalmevel.framework.log.network.HttpRequestUtils;
import com.zalmevel.framework.log.pool.PerformanceThread;
import com.zalmevel.framework.log.pool.PerformanceThreadPool;
import com.zalmevel.framework.log.utils.ExceptionUtil;
import com.zalmevel.framework.log.utils.ServletContextUtils;
import com.zalmevel.framework.log4j2.bean.HttpLogBean;
import com.zalmevel.framework.log4j2.bean.MonitorRedisBean;
import com.zalmevel.framework.log4j2.bean.MonitorSqlBean;
import com.zalmevel.framework.log4j2.container.AllOneContainer;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 对http请求进行监控打印
 */
@Order(LogConstant.DEFAULT_ORDER)
@Configuration
public class HttpLogFilter extends OncePerRequestFilter{

    /**
     * LOGGER gets the finished record with its timing; ALLHTTP_LOGGER gets the record as soon as
     * the request enters, before the chain runs.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("sys.http.log");
    private static final Logger ALLHTTP_LOGGER = LoggerFactory.getLogger("sys.allhttp.log");
    /**
     * Separator put before each stack trace appended to the bean's exception message, so an empty
     * message becomes "-APPEND-" followed by the trace.
     */
    private static final String APPEND = "-APPEND-";

    /**
     * Threshold in milliseconds for the finish log; it is never changed here, so with allinone off
     * every request whose measured time is not negative is logged.
     */
    private int monitorHttpTime = 0;

    @Value("${weaver.allinone:false}")
    private boolean allinone;
    /**
     * In allinone mode only requests lasting at least this many milliseconds (default 2000) are
     * handed to the performance pool.
     */
    @Value("${weaver.architecture.performance.http.time:2000}")
    private long allinoneHttpTimeLimit;
    @Value("${weaver.architecture.performance.http.param.flag:false}")
    private boolean httpParamFlag;
    /**
     * Maximum characters kept from a JSON body; with the default 1000, a 1500-character body keeps
     * only its first 1000.
     */
    @Value("${weaver.architecture.performance.http.param.length:1000}")
    private int httpParamLength;
    /**
     * When true, requests whose URI or employee id appears in the two strings below turn on
     * detailed tracing for this thread.
     */
    @Value("${weaver.monitor.trace.mode.simple:false}")
    private boolean traceMode=false;
    @Value("${weaver.monitor.trace.mode.api:}")
    private String traceModeApi="";
    @Value("${weaver.monitor.trace.mode.employee:}")
    private String traceModeEmployee="";

    /**
     * 用来全部记录http请求日志
     */
    @Value("${weaver.architecture.performance.http.logAllRequest.enable:true}")
    private boolean logAllRequest;

    /**
     * Passed unchanged to each PerformanceThread created in writeAllOneLog.
     */
    @Value("${weaver.monitor.trace.log.file.nfsPath:}")
    private String logFilePath = "";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        // Saved so the finally block can give the thread back its name after updateThreadName
        // changes it.
        String currentThreadName = Thread.currentThread().getName();
        String requestURI = request.getRequestURI();
        // 过滤静态资源相关的请求
        if(ServletContextUtils.isStaticResource(requestURI) ||
                WebPathMatcher.matchAny(HttpLogFilterConfig.getCommonExclusionSet(), requestURI) ||
                WebPathMatcher.matchAny(HttpLogFilterConfig.getExclusionSet(), requestURI)){
            // Excluded paths skip all tracing, MDC and logging work.
            filterChain.doFilter(request, response);
            return;
        }

        // Built from the raw request before any wrapping, so URI, referer and IP come from the
        // original request.
        HttpLogBean httpLogBean = createDefaultHttpLogBean(request);
        String contentType = request.getContentType();
        if(StringUtils.isNotEmpty(contentType)){
            contentType = contentType.toLowerCase();
        }
        WeaverBodyReaderRequestWrapper weaverBodyReaderRequestWrapper = null;
        // The body is captured only for JSON content when httpParamFlag is on; for other content
        // types requestBody stays unset.
        if(httpParamFlag){
            if(StringUtils.isNotEmpty(contentType) && contentType.contains("application/json")){
                try {
                    // This wrapper is read here and later passed downstream instead of request, so
                    // the chain reads the body through it.
                    weaverBodyReaderRequestWrapper = new WeaverBodyReaderRequestWrapper(request);
                    byte[] requestBody = weaverBodyReaderRequestWrapper.getRequestBody();
                    if(requestBody != null){
                        String requestBodyStr = new String(requestBody,Charset.defaultCharset());
                        if(StringUtils.isNotEmpty(requestBodyStr)){
                            // Strips CR, LF and double quotes so the body fits on one log line,
                            // e.g. {"a":1} is logged as {a:1}.
                            requestBodyStr = requestBodyStr.replace("\n", "").replace("\r", "").replace("\"","");
                        }
                        if(StringUtils.isNotBlank(requestBodyStr)){
                            if(requestBodyStr.length() > httpParamLength){
                                requestBodyStr = requestBodyStr.substring(0,httpParamLength);
                            }
                        }
                        httpLogBean.setRequestBody(requestBodyStr);
                    }
                }catch (Exception e){
                    logger.error("HttpLogFilter get requestBody error" , e);
                    // On failure the original request is wrapped and used downstream, as if no
                    // body had been read.
                    weaverBodyReaderRequestWrapper = null;
                }
            }
        }


        /**
         * web 请求开始时间
         */
        long startTime = System.currentTimeMillis();

        HeaderHttpServletRequestWrapper requestWrapper = null;
        if(weaverBodyReaderRequestWrapper == null){
            // 增加自定义的请求头数据
            requestWrapper = new HeaderHttpServletRequestWrapper(request);
        }else{
            requestWrapper = new HeaderHttpServletRequestWrapper(weaverBodyReaderRequestWrapper);
        }


        // 设置sortId
        String parentSortId = MDC.get("sortId");
        String parentSonId = MDC.get("sonId");
        // The caller's sonId becomes this request's sortId; when blank it is set to "" and also
        // exposed as a request header.
        String sortId = parentSonId;
        if(StringUtils.isBlank(sortId)){
            sortId = "";
            requestWrapper.addHeader("sortId",sortId);
        }
        // 设置sonId
        String sonId = "";
        // sonId always starts as "" for this request.
        requestWrapper.addHeader("sonId",sonId);


        //标记是否时第一次进入traceId
        Boolean firstFlag = true;
        // 获取上游请求头带过来的traceId
        String traceId = requestWrapper.getHeader("traceid");
        // A blank upstream traceid means this filter starts the trace: a new UUID is made and
        // firstFlag stays true. Otherwise firstFlag is false, which decides the MDC cleanup in the
        // finally block.
        if(StringUtils.isBlank(traceId)){
            traceId = UUID.randomUUID().toString();
            //设置一个新的traceId
            requestWrapper.addHeader("traceId", traceId);
        }else{
            firstFlag = false;
        }

        // The trace id goes into the common context and the tracer thread-local so code under the
        // chain can read it; both are cleared in the finally block.
        WeaverCommonContext.setWid(traceId);

        WeaverTtlThreadLocal.WEAVER_TRACER_ID.set(traceId);

        if(StringUtils.isNotEmpty(requestURI)){
            updateThreadName(requestURI,traceId);
        }

        /**
         * http header 放入traceId
         */
        response.setHeader("traceId",traceId);
        /**
         * 设置MDC日志参数
         */
        setLog4j2ExtParam(traceId,sonId,sortId);
        httpAscTracer();
        /**
         * 先记录请求进来的traceId,防止发生异常时未记录
         */
        httpLogBean.setTraceId(traceId);
        // httpFlag stays in MDC until removeLog4j2ExtParam runs, which happens only for requests
        // that started the trace.
        MDC.put("httpFlag", "true");
        if(this.logAllRequest){
            ALLHTTP_LOGGER.info(httpLogBean.toJsonStringRemovingCRLF());
        }

        // tracemode：根据api或用户打印详细日志
        if(traceMode && StringUtils.isNotEmpty(this.traceModeApi) && this.traceModeApi.contains(requestURI)){
            TraceMode.traceModeDetail.set(Boolean.TRUE);
        }
        // The same substring test, applied to the current employee id from TenantRpcContext.
        if(traceMode && StringUtils.isNotEmpty(this.traceModeEmployee)
                && this.traceModeEmployee.contains(TenantRpcContext.getEmployeeId())){
            TraceMode.traceModeDetail.set(Boolean.TRUE);
        }


        try {
            // The chain gets requestWrapper, so downstream code sees the headers added above.
            filterChain.doFilter(requestWrapper, response);
        } catch (Throwable e) {
            // 添加http的异常信息
            httpLogBean.setExceptionMsg(httpLogBean.getExceptionMsg() + APPEND + ExceptionUtil.getStackTrace(e));
            // The error is rethrown unchanged after its stack trace is appended; the finally block
            // still logs the record.
            throw e;
        }finally {
            WeaverCommonContext.removeWid();

            // Response time runs from startTime, taken after body capture, to here, so reading the
            // body is not counted.
            long endTime = System.currentTimeMillis();

            /**
             * clear threadLocal data
             */
            WeaverTtlThreadLocal.WEAVER_TRACER_ID.remove();

            httpLogBean.setRequestEnd(endTime);
            long responseTime = endTime - startTime;
            httpLogBean.setResponseTime(responseTime);

            if (!this.allinone && responseTime >= monitorHttpTime) {
                // 清理掉回车换行等字符
                LOGGER.info(httpLogBean.toJsonStringRemovingCRLF());
            }

            MDC.remove("asc");

            // A request that created the trace clears all its MDC keys; one that joined an
            // upstream trace restores the sonId and sortId it found on entry.
            if ( firstFlag ) {
                removeLog4j2ExtParam();
            } else {
                MDC.put("sonId", parentSonId);
                MDC.put("sortId", parentSortId);
            }

            if( this.allinone ){
                // Runs after MDC cleanup, and always clears the SQL and Redis thread-local
                // containers.
                writeAllOneLog(httpLogBean);
            }

            // 清空 tracemode 样式
            if(traceMode){TraceMode.traceModeDetail.remove();}

            Thread.currentThread().setName(currentThreadName);
        }
    }
    /**
     * AllinOne样式输出日志
     */
    private void writeAllOneLog(HttpLogBean httpLogBean){
        // Example: with a limit of 2000, a 2500 ms response queues a PerformanceThread holding
        // copies of this thread's SQL and Redis records, while a 1500 ms response queues nothing.
        if(httpLogBean.getResponseTime() >= allinoneHttpTimeLimit){
            /**
             * Sql日志
             */
            List<MonitorSqlBean> monitorSqlBeans = new ArrayList<>();
            // Copied into new lists because the thread-local lists are removed right after
            // submission, while the pool thread reads them later.
            List<MonitorSqlBean> monitorSqlBeansThreadLocal = AllOneContainer.monitorSqlContainer.get();
            if(monitorSqlBeansThreadLocal != null && !monitorSqlBeansThreadLocal.isEmpty()){
                monitorSqlBeans.addAll(monitorSqlBeansThreadLocal);
            }
            //Redis日志
            List<MonitorRedisBean> monitorRedisBeans = new ArrayList<>();
            List<MonitorRedisBean> monitorRedisBeansThreadLocal = AllOneContainer.monitorRedisContainer.get();
            if(monitorRedisBeansThreadLocal != null && !monitorRedisBeansThreadLocal.isEmpty()){
                monitorRedisBeans.addAll(monitorRedisBeansThreadLocal);
            }
            // 线程池异步输出
            PerformanceThreadPool.monitorThreadPool.submit(new PerformanceThread(httpLogBean,monitorSqlBeans,monitorRedisBeans,this.logFilePath));
        }
        // Removed whether or not the threshold is met, so records never carry over into the next
        // request on this thread.
        AllOneContainer.monitorSqlContainer.remove();
        AllOneContainer.monitorRedisContainer.remove();
    }

    /**
     * Exceptions from reading request data are recorded in the bean instead of failing the
     * request.
     */
    private HttpLogBean createDefaultHttpLogBean(HttpServletRequest httpServletRequest){
        final HttpLogBean httpLogBean = new HttpLogBean();
        httpLogBean.setExceptionMsg("");
        // Overwritten with the real trace id in doFilterInternal once it is known.
        httpLogBean.setTraceId(MDC.get("traceId"));
        try {
            httpLogBean.setRequestTs(new Date());
            httpLogBean.setRequestUri(httpServletRequest.getRequestURI());
            httpLogBean.setRequestUriReferer(httpServletRequest.getHeader("referer"));
            httpLogBean.setRequestIp(HttpRequestUtils.getRealIp(httpServletRequest));
        } catch (Exception e) {
            httpLogBean.setExceptionMsg(httpLogBean.getExceptionMsg() + APPEND + ExceptionUtil.getStackTrace(e));
        }
        return httpLogBean;
    }

    /**
     * 设置ext log4j2参数,traceId,sonId,sortId,tenantKey,employeeId 在每次http请求时设置
     */
    private void setLog4j2ExtParam(String traceId,String sonId,String sortId){
        // Errors here are logged and swallowed so MDC setup cannot stop the request.
        try {
            MDC.put("traceId",traceId);
            MDC.put("sonId",sonId);
            MDC.put("sortId",sortId);
            MDC.put("tenantKey",TenantRpcContext.getTenantKey());
            MDC.put("employeeId",TenantRpcContext.getEmployeeId());
        } catch (Throwable e) {
            LOGGER.error("",e);
        }
    }
    /**
     * 移除log4j2参数,如果第一次进来请求 那么就需要移除所有, 不是第一次进来 就设置回上一级
     *
     */
    private void removeLog4j2ExtParam(){
        try {
            MDC.remove("traceId");
            MDC.remove("sonId");
            MDC.remove("sortId");
            MDC.remove("tenantKey");
            MDC.remove("employeeId");
            MDC.remove("httpFlag");
        } catch (Exception e) {
            LOGGER.error("",e);
        }
    }


    /**
     * 简化时间格式的format,方便线程名称记录
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    /**
     * 线程名规范 WeaverHttp&时间&requestURI&traceId
     *
     * @param requestURI 请求地址
     * @param traceId traceId
     */
    private void updateThreadName(String requestURI, String traceId) {
        Date startTime = new Date();
        String startStr;
        // SimpleDateFormat 非线程安全
        synchronized (sdf) {
            startStr = sdf.format(startTime);
        }
        // Example name: WeaverHttp&14:03:22&/api/user&<traceId>.
        Thread.currentThread().setName("WeaverHttp&" + startStr + "&" + requestURI + "&" + traceId);
    }

    /**
     * asc 有值且不含 -http 时追加 -http 后返回, 不写回MDC
     */
    private String httpAscTracer(){
        // Example: asc "svc" yields "svc-http"; "svc-http", empty and null values come back
        // unchanged.
        String asc = MDC.get("asc");
        if(StringUtils.isNotEmpty(asc)){
            if(!asc.contains("-http")){
                asc = asc.concat("-http");
            }
        }
        return asc;
    }
}
