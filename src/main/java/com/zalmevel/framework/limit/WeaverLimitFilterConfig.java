/*
 * Holds the rate-limiting settings bound from weaver.limitCurrent.* properties, plus the gateway
 * address, the application name and the allinone flag, each falling back to the default written in
 * its placeholder. Because the bean is @RefreshScope, Spring Cloud rebuilds it on a configuration
 * refresh, so the values can change while the application runs. Most members are plain getters and
 * setters. A few derived getters turn second-based settings into nanoseconds or milliseconds and
 * split the "period-count" frequency string. Matching helpers check request or Dubbo paths against
 * the Dubbo white list, the token-limit entries and the no-warning list.
 */
package com.zalmevel.framework.limit;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * @ClassName WeaverLimitFilterConfig
 * @Description 限流控制
 **/
@RefreshScope
@Configuration
public class WeaverLimitFilterConfig {
    /**
     * Master switch exposed by isEnable; note it is bound from weaver.limitCurrentForce.enable,
     * not from a weaver.limitCurrent key like the other switches.
     */
    @Value("${weaver.limitCurrentForce.enable:false}")
    private boolean enable;
    @Value("${weaver.limitCurrent.dubbo.enable:false}")
    private boolean dubboEnable;
    /**
     * Comma-separated property values bind to each list field here, one element per item.
     */
    @Value("${weaver.limitCurrent.apiLimit:}")
    private List<String> apiLimit;
    @Value("${weaver.limitCurrent.qps.enable:false}")
    private boolean qpsEnable;
    @Value("${weaver.limitCurrent.qps.apiQps:}")
    private List<String> ApiQps;
    @Value("${weaver.limitCurrent.token.enable:false}")
    private boolean toeknEnable;
    /**
     * Entries take the form "api:first-second" and are matched by getTokenLimitApi.
     */
    @Value("${weaver.limitCurrent.token.api:}")
    private List<String> tokenApi;
    /**
     * Format is "period-count": getApiLimitPeriod reads the part before the dash as seconds, and
     * getApiLimitMaxCount reads the part after it; the default "1-5" yields 1000 ms and 5.
     */
    @Value("${weaver.limitCurrent.apiLimit.frequency:1-5}")
    private String apiLimitFrequency;

    @Value("${weaver.limitCurrent.apiLimit.apiQps:}")
    private List<String> apiLimitApiQps;
    //个体 最大值
    @Value("${weaver.limitCurrent.individual.httpTotalCount:200}")
    private int individualHttpTotalCount;
    //dubbo 限制的接口
    @Value("${weaver.limitCurrent.dubbo.limitApi:}")
    private List<String> dubboLimitApi;
    //限流控制
    @Value("${weaver.limitCurrent.individual.enable:false}")
    private boolean individualEnable;
    //个体失败次数限制 10次
    @Value("${weaver.limitCurrent.individual.httpCount:10}")
    private int individualHttpCount;
    //同一个接口的失败次数限制 5次
    @Value("${weaver.limitCurrent.individual.sameHttpCount:5}")
    private int individualSameHttpCount;
    /**
     * Seconds; getNanoIndividualOvertime converts it for comparisons in nanoseconds.
     */
    @Value("${weaver.limitCurrent.individual.overtime:5}")
    private int individualOvertime;
    //超过xxx秒
    @Value("${weaver.limitCurrent.overtime:5}")
    private int overtime;
    /**
     * Paired with overtime, whose nanosecond form comes from getNanoOvertime.
     */
    @Value("${weaver.limitCurrent.httpCount:20}")
    private int httpCount;
    //dubbo 超过xxx秒
    @Value("${weaver.limitCurrent.dubboOvertime:5}")
    private int dubboOvertime;
    @Value("${weaver.limitCurrent.dubboCount:20}")
    private int dubboCount;
    //dubbo 限流接口 设定的sleep数
    @Value("${weaver.limitCurrent.dubboSleepCount:20}")
    private int dubboSleepCount;
    /**
     * Bound to the same key as sleepTime below, so the Dubbo and HTTP sleep times start equal;
     * only the setters can make them differ.
     */
    @Value("${weaver.limitCurrent.sleepTime:5}")
    private int dubboSleepTime;

    //httpClient最大连接数
    @Value("${weaver.limitCurrent.connCount:-1}")
    private int connCount;

    @Value("${weaver.limitCurrent.sleepCount:50}")
    private int sleepCount;
    //sleep
    @Value("${weaver.limitCurrent.sleepTime:5}")
    private int sleepTime;
    /**
     * Default 503 is the HTTP status value returned by getResponseStatus.
     */
    @Value("${weaver.limitCurrent.response.status:503}")
    private int responseStatus;

    /**
     * Defaults to four parameter names when the property is absent.
     */
    @Value("${weaver.limitCurrent.requestid:requestId,conditionId,passid,formId}")
    private List<String> requestid;
    /**
     * Bound as arrays rather than lists, unlike most other multi-value settings here.
     */
    @Value("${weaver.limitCurrent.workFlowGetUri:}")
    private String[] workFlowGetUri;

    @Value("${weaver.limitCurrent.workFlowPostUri:}")
    private String[] workFlowPostUri;
    @Value("${weaver.limitCurrent.jvmMonitor.frequency:5}")
    private int jvmMonitorFrequency;
    @Value("${weaver.limitCurrent.jvmMonitor.tUsedPercent:90}")
    private int jvmMonitorTUsedPercent;
    @Value("${weaver.limitCurrent.recUserStr:}")
    private String recUserStr;
    /**
     * Kept as one raw String, unlike the list-typed white lists; any splitting is left to the
     * caller.
     */
    @Value("${weaver.limitCurrent.whiteList:}")
    private String whiteList;
    @Value("${weaver.limitCurrent.whiteListPattern:}")
    private List<String> whiteListPattern;
    @Value("${weaver.limitCurrent.employeeWhiteList:}")
    private List<String> employeeWhiteList;

    /**
     * Compared by exact string equality in isDubboWhiteList.
     */
    @Value("${weaver.limitCurrent.dubbo.whiteList:}")
    private List<String> dubboWhiteList;

    //gateway地址
    @Value("${weaver.cache.gateway.cominfocache.address:}")
    public String gatewayAddress;

    /**
     * Has no default in the placeholder, so spring.application.name must resolve or the bean
     * cannot be created.
     */
    @Value("${spring.application.name}")
    public String applicationName;

    @Value("${weaver.allinone:false}")
    private boolean allinone;

    @Value("${weaver.limitCurrent.openForceLimit:false}")
    private boolean openForceLimit;
    /**
     * Default level 3, read together with openForceLimit and forceLimitReverse.
     */
    @Value("${weaver.limitCurrent.forceLimitLevel:3}")
    private int forceLimitLevel;
    @Value("${weaver.limitCurrent.forceLimitReverse:false}")
    private boolean forceLimitReverse;
    @Value("${weaver.limitCurrent.msg.frequency:180000}")
    private long msgFrequency;

    /**
     * Both private settings default to 800000 and 120 respectively and are passed through
     * unchanged by their getters.
     */
    @Value("${weaver.limitCurrent.private.apiLimitConfigFruCount:800000}")
    private long apiLimitConfigFruCount;
    @Value("${weaver.limitCurrent.private.apiLimitConfigFruExpireTime:120}")
    private long apiLimitConfigFruExpireTime;
    /**
     * Entries are path prefixes, or a single "*", as interpreted by isNoWarningApi.
     */
    @Value("${weaver.limitCurrent.noWarningApi:}")
    private List<String> noWarningApi;
    @Value("${weaver.limitCurrent.jstackFrequency:180000}")
    private long jstackFrequency;

    @Value("${weaver.limitCurrent.pushWarningFrequency:600000}")
    private long pushWarningFrequency;


    public int getConnCount() {
        return connCount;
    }

    public void setConnCount(int connCount) {
        this.connCount = connCount;
    }

    public int getHttpCount() {
        return httpCount;
    }

    public void setHttpCount(int httpCount) {
        this.httpCount = httpCount;
    }

    public int getSleepCount() {
        return sleepCount;
    }

    public void setSleepCount(int sleepCount) {
        this.sleepCount = sleepCount;
    }

    public int getOvertime() {
        return overtime;
    }

    /**
     * 过载时间（纳秒）
     */
    public long getNanoOvertime() {
        // The cast to long must happen before the multiplication: for the default 5 the result is
        // 5,000,000,000, which exceeds Integer.MAX_VALUE (2,147,483,647), so an int product would
        // overflow for any value of 3 or more.
        return (long) overtime * 1000000000;
    }

    public void setOvertime(int overtime) {
        this.overtime = overtime;
    }

    public boolean isEnable() {
        return enable;
    }


    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getJvmMonitorFrequency() {
        return jvmMonitorFrequency;
    }

    public void setJvmMonitorFrequency(int jvmMonitorFrequency) {
        this.jvmMonitorFrequency = jvmMonitorFrequency;
    }

    public int getJvmMonitorTUsedPercent() {
        return jvmMonitorTUsedPercent;
    }

    public void setJvmMonitorTUsedPercent(int jvmMonitorTUsedPercent) {
        this.jvmMonitorTUsedPercent = jvmMonitorTUsedPercent;
    }

    public List<String> getRequestid() {
        return requestid;
    }

    public void setRequestid(List<String> requestid) {
        this.requestid = requestid;
    }

    public int getSleepTime() {
        return sleepTime;
    }


    public long getMillisSleepTime() {
        // Seconds to milliseconds, also widened to long first; the default 5 gives 5000.
        return (long) sleepTime * 1000;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public String[] getWorkFlowGetUri() {
        return workFlowGetUri;
    }

    public void setWorkFlowGetUri(String[] workFlowGetUri) {
        this.workFlowGetUri = workFlowGetUri;
    }

    public String[] getWorkFlowPostUri() {
        return workFlowPostUri;
    }

    public void setWorkFlowPostUri(String[] workFlowPostUri) {
        this.workFlowPostUri = workFlowPostUri;
    }

    public String getRecUserStr() {
        return recUserStr;
    }

    public void setRecUserStr(String recUserStr) {
        this.recUserStr = recUserStr;
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(String gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(String whiteList) {
        this.whiteList = whiteList;
    }


    public boolean isAllinone() {
        return allinone;
    }

    public void setAllinone(boolean allinone) {
        this.allinone = allinone;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public boolean isDubboEnable() {
        return dubboEnable;
    }

    public void setDubboEnable(boolean dubboEnable) {
        this.dubboEnable = dubboEnable;
    }

    public boolean isIndividualEnable() {
        return individualEnable;
    }

    public void setIndividualEnable(boolean individualEnable) {
        this.individualEnable = individualEnable;
    }

    public int getIndividualHttpCount() {
        return individualHttpCount;
    }

    public void setIndividualHttpCount(int individualHttpCount) {
        this.individualHttpCount = individualHttpCount;
    }

    public int getIndividualSameHttpCount() {
        return individualSameHttpCount;
    }

    public void setIndividualSameHttpCount(int individualSameHttpCount) {
        this.individualSameHttpCount = individualSameHttpCount;
    }

    public List<String> getDubboLimitApi() {
        return dubboLimitApi;
    }

    public void setDubboLimitApi(List<String> dubboLimitApi) {
        this.dubboLimitApi = dubboLimitApi;
    }

    public long getNanoDubboOvertime() {
        // Same long widening as getNanoOvertime; the default 5 gives 5,000,000,000 ns.
        return (long) dubboOvertime * 1000000000;
    }

    public int getDubboOvertime() {
        return dubboOvertime;
    }

    public void setDubboOvertime(int dubboOvertime) {
        this.dubboOvertime = dubboOvertime;
    }

    public int getDubboCount() {
        return dubboCount;
    }

    public void setDubboCount(int dubboCount) {
        this.dubboCount = dubboCount;
    }

    public long getMillisDubboSleepTime() {
        // Seconds to milliseconds for the Dubbo sleep; the default 5 gives 5000.
        return (long) dubboSleepTime * 1000;
    }

    public int getDubboSleepCount() {
        return dubboSleepCount;
    }

    public void setDubboSleepCount(int dubboSleepCount) {
        this.dubboSleepCount = dubboSleepCount;
    }

    public int getDubboSleepTime() {
        return dubboSleepTime;
    }

    public void setDubboSleepTime(int dubboSleepTime) {
        this.dubboSleepTime = dubboSleepTime;
    }

    public boolean isOpenForceLimit() {
        return openForceLimit;
    }

    public void setOpenForceLimit(boolean openForceLimit) {
        this.openForceLimit = openForceLimit;
    }

    public int getForceLimitLevel() {
        return forceLimitLevel;
    }

    public void setForceLimitLevel(int forceLimitLevel) {
        this.forceLimitLevel = forceLimitLevel;
    }


    public boolean isForceLimitReverse() {
        return forceLimitReverse;
    }

    public void setForceLimitReverse(boolean forceLimitReverse) {
        this.forceLimitReverse = forceLimitReverse;
    }


    public long getMsgFrequency() {
        return msgFrequency;
    }

    public void setMsgFrequency(long msgFrequency) {
        this.msgFrequency = msgFrequency;
    }

    public List<String> getEmployeeWhiteList() {
        return employeeWhiteList;
    }

    public void setEmployeeWhiteList(List<String> employeeWhiteList) {
        this.employeeWhiteList = employeeWhiteList;
    }

    public int getIndividualOvertime() {
        return individualOvertime;
    }

    public long getNanoIndividualOvertime() {
        // Widened to long before multiplying so values of 3 seconds or more do not overflow int.
        return (long) individualOvertime * 1000000000;
    }

    public void setIndividualOvertime(int individualOvertime) {
        this.individualOvertime = individualOvertime;
    }

    public List<String> getApiLimit() {
        return apiLimit;
    }

    public void setApiLimit(List<String> apiLimit) {
        this.apiLimit = apiLimit;
    }

    public String getApiLimitFrequency() {
        return apiLimitFrequency;
    }

    public void setApiLimitFrequency(String apiLimitFrequency) {
        this.apiLimitFrequency = apiLimitFrequency;
    }

    public int getIndividualHttpTotalCount() {
        return individualHttpTotalCount;
    }

    public void setIndividualHttpTotalCount(int individualHttpTotalCount) {
        this.individualHttpTotalCount = individualHttpTotalCount;
    }

    public int getApiLimitMaxCount() {
        try {
            // Takes the segment after the first dash: "1-5" gives 5 and "10-100" gives 100;
            // segments past the second are ignored, so "10-100-3" still gives 100.
            return Integer.parseInt(this.getApiLimitFrequency().split("-")[1]);
        } catch (Exception e) {
            // Any failure falls back to 5, matching the count in the default "1-5". This covers a
            // null frequency, a string with no dash (index out of bounds) and a non-numeric count.
            return 5;
        }
    }

    public long getApiLimitPeriod() {
        try {
            // The first segment is seconds multiplied by 1000, so "2-5" gives 2000 ms; a leading
            // dash such as "-5" leaves an empty first segment, which fails to parse.
            return Long.parseLong(this.getApiLimitFrequency().split("-")[0]) * 1000;
        } catch (Exception e) {
            // The fallback of 1000 ms matches the period in the default "1-5".
            return 1000l;
        }

    }

    public List<String> getWhiteListPattern() {
        return whiteListPattern;
    }

    public void setWhiteListPattern(List<String> whiteListPattern) {
        this.whiteListPattern = whiteListPattern;
    }

    public long getApiLimitConfigFruCount() {
        return apiLimitConfigFruCount;
    }

    public void setApiLimitConfigFruCount(long apiLimitConfigFruCount) {
        this.apiLimitConfigFruCount = apiLimitConfigFruCount;
    }

    public long getApiLimitConfigFruExpireTime() {
        return apiLimitConfigFruExpireTime;
    }

    public void setApiLimitConfigFruExpireTime(long apiLimitConfigFruExpireTime) {
        this.apiLimitConfigFruExpireTime = apiLimitConfigFruExpireTime;
    }

    public List<String> getApiLimitApiQps() {
        return apiLimitApiQps;
    }

    public void setApiLimitApiQps(List<String> apiLimitApiQps) {
        this.apiLimitApiQps = apiLimitApiQps;
    }

    public boolean isQpsEnable() {
        return qpsEnable;
    }

    public void setQpsEnable(boolean qpsEnable) {
        this.qpsEnable = qpsEnable;
    }

    public List<String> getApiQps() {
        return ApiQps;
    }

    public void setApiQps(List<String> apiQps) {
        ApiQps = apiQps;
    }

    public List<String> getTokenApi() {
        return tokenApi;
    }

    public void setTokenApi(List<String> tokenApi) {
        this.tokenApi = tokenApi;
    }

    public boolean isToeknEnable() {
        return toeknEnable;
    }

    public void setToeknEnable(boolean toeknEnable) {
        this.toeknEnable = toeknEnable;
    }

    public List<String> getDubboWhiteList() {
        return dubboWhiteList;
    }

    public void setDubboWhiteList(List<String> dubboWhiteList) {
        this.dubboWhiteList = dubboWhiteList;
    }

    public long getJstackFrequency() {
        return jstackFrequency;
    }

    public void setJstackFrequency(long jstackFrequency) {
        this.jstackFrequency = jstackFrequency;
    }

    public long getPushWarningFrequency() {
        return pushWarningFrequency;
    }

    public void setPushWarningFrequency(long pushWarningFrequency) {
        this.pushWarningFrequency = pushWarningFrequency;
    }

    /**
     * 是否为白名单的dubbo接口 不限流
     */
    public boolean isDubboWhiteList(String dubboPath) {
        // An empty or null path counts as white-listed, so it is not limited.
        if (StringUtils.isEmpty(dubboPath)) {
            return true;
        }
        List<String> dubboWhiteList = this.getDubboWhiteList();
        // With no white list configured, every non-empty path is subject to limiting.
        if (null == dubboWhiteList || dubboWhiteList.isEmpty()) {
            return false;
        }
        for (String path : dubboWhiteList) {
            // Exact, case-sensitive match; unlike isNoWarningApi there is no prefix or "*"
            // handling.
            if (path.equals(dubboPath)) {
                return true;
            }
        }
        return false;

    }

    public String[] getTokenLimitApi(String apiQpsConfig) {
        // Returns null both when no token entries exist and when none match, so callers cannot
        // tell the two cases apart.
        List<String> tokenApi = this.getTokenApi();
        if (null == tokenApi || tokenApi.isEmpty()) {
            return null;
        }
        for (String apiLimit : tokenApi) {
            // An entry "/api/a:10-20" splits into "/api/a" and "10-20". Only the text before the
            // first colon is compared, and the first matching entry wins.
            String[] apiStr = apiLimit.split(":");
            String api = apiStr[0];
            if (apiQpsConfig.equals(api)) {
                String apiQpsConfigStr = apiStr[1];
                try {
                    // Returns the raw dash-split strings, e.g. ["10","20"], with no numeric
                    // parsing; interpreting them is left to the caller.
                    return apiQpsConfigStr.split("-");
                } catch (NumberFormatException e) {
                    return null;
                }

            }
        }
        return null;
    }

    public List<String> getNoWarningApi() {
        return noWarningApi;
    }

    public void setNoWarningApi(List<String> noWarningApi) {
        this.noWarningApi = noWarningApi;
    }

    /**
     * 是否为不告警的接口（"*" 表示全部）
     */
    public boolean isNoWarningApi(String api) {
        // An empty or null api is treated as exempt from warnings.
        if (StringUtils.isEmpty(api)) {
            return true;
        }
        List<String> warningApi = this.getNoWarningApi();
        if (null == warningApi || warningApi.isEmpty()) {
            return false;
        }
        // "*" acts as a wildcard only when it is the sole entry; mixed with other entries it is
        // compared as a literal prefix.
        if (warningApi.size() == 1 && "*".equals(warningApi.get(0))) {
            return true;
        }
        for (String path : warningApi) {
            // Prefix match: an entry "/api/hrm" exempts "/api/hrm/user" and also "/api/hrmx",
            // since no path separator is checked.
            if (api.startsWith(path)) {
                return true;
            }
        }


        return false;

    }
}
