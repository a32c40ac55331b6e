/*
 * Holds the error-code switches and the application blacklist read from the config center file
 * weaver-monitor-platform.properties. init runs once after injection and returns at once unless
 * the JVM property weaver.framework.configcenter.enabled is true. Otherwise it registers this bean
 * as a listener and applies the current values, and onChange applies later updates through the
 * same parsing. Each switch starts false and changes only when its key has a non-empty value, and
 * the getters return the last value applied. The stack-trace and header getters also return true
 * for a Dubbo call carrying the monitor flow mark.
 */
package com.zalmevel.common.base.errorcode.config;

import com.google.common.collect.Sets;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.inner.adapter.ConfigCenterDataChangeListener;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.RpcContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 错误码配置
 *
 */
@Component("errorCodeConfig")
public class ErrorCodeConfig implements ConfigCenterDataChangeListener {

    /**
     * Injected from the application's own property and compared against the blacklist; it defaults
     * to unknown when unset.
     */
    @Value("${spring.application.name:unknown}")
    private String applicationName;

    private static final Logger log = LoggerFactory.getLogger(ErrorCodeConfig.class);

    /**
     * 是否开启error code
     */
    private boolean isErrorCodeOpen = false;
    /**
     * 是否开启rpc拦截
     */
    private boolean isOpenRpc = false;
    /**
     * 是否开启http拦截
     */
    private boolean isOpenHttp = false;
    /**
     * 是否开启sapi拦截
     */
    private boolean isOpenSapi = false;


    /**
     * 是否只返回错误码
     * 默认不开启
     * 开启后只返回错误码,不返回报警提示
     */
    private boolean isOnlyShowCode=false;

    /**
     * error code 应用黑名单
     */
    private static final Set<String> ERROR_CODE_APP_BLACKLIST = Sets.newConcurrentHashSet();

    private boolean isOpenReturnToWebsite = false;

    /**
     * error code 是否打印堆栈信息
     */
    private boolean isOpenErrorCodePrintStacktrace = false;
    /**
     * error code 是否打印header信息
     */
    private boolean isOpenErrorCodePrintHeader = false;

    /**
     * 流量标
     */
    private static final String MONITOR_FLOW = "3";

    /**
     * Keys looked up in the config center map; init and onChange both use them.
     */
    private static final String IS_OPEN_ERRORCODE = "weaver.errorcode.open";

    private static final String IS_OPEN_RPC = "weaver.errorcode.open.rpc";

    private static final String IS_OPEN_HTTP = "weaver.errorcode.open.http";

    private static final String IS_OPEN_SAPI = "weaver.errorcode.open.sapi";

    private static final String ERROR_CODE_APP_BLACK_LIST = "weaver.errorcode.app.blacklist";

    private static final String IS_RETURN_TO_WEBSITE = "weaver.errorcode.returnto.website";

    private static final String IS_PRINT_STACK_TRACE = "weaver.errorcode.print.stacktrace";

    private static final String IS_ONLY_SHOW_CODE = "weaver.errorcode.only.show.code";

    private static final String IS_PRINT_HEADER = "weaver.errorcode.print.header";

    /**
     * Blacklist entries are separated by commas, as in "app-a, app-b".
     */
    private static final String SPLIT_BLACK_LIST = ",";

    /**
     * 判断配置中心是否可用
     *
     * @return
     */
    public static boolean configCenterIsAvailable() {
        //获取启动参数
        String available = System.getProperty("weaver.framework.configcenter.enabled");
        // Only a value equal to true, ignoring case, enables the config center; a missing or blank
        // property, or any other text such as yes, gives false.
        return StringUtils.isBlank(available) ? Boolean.FALSE : Boolean.valueOf(available);
    }

    /**
     * Runs once after injection. When the config center is off, no listener is registered, so
     * every switch stays false and the blacklist stays empty for the life of the bean.
     */
    @PostConstruct
    public void init() {
        try {
            if (!configCenterIsAvailable()) {
                return;
            }
            // Registration happens before the first read and before the empty check, so the
            // listener stays registered even when no values are found.
            ConfigCenterClient.addListener("weaver-monitor-platform.properties", this);
            Map<String, String> propertyMap = ConfigCenterClient.getConfig("weaver-monitor-platform.properties");

            // An empty or missing map leaves all defaults in place.
            if (MapUtils.isEmpty(propertyMap)) {
                return;
            }

            String isErrorCodeOpen = propertyMap.get(IS_OPEN_ERRORCODE);
            // A missing or empty value leaves the switch unchanged. Otherwise CR and LF are
            // removed and the text is parsed, so "true\r\n" gives true and anything other than
            // true, ignoring case, gives false.
            if (StringUtils.isNotEmpty(isErrorCodeOpen)) {
                this.isErrorCodeOpen = Boolean.parseBoolean(isErrorCodeOpen.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenRpc = propertyMap.get(IS_OPEN_RPC);
            if (StringUtils.isNotEmpty(isOpenRpc)) {
                this.isOpenRpc = Boolean.parseBoolean(isOpenRpc.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenHttp = propertyMap.get(IS_OPEN_HTTP);
            if (StringUtils.isNotEmpty(isOpenHttp)) {
                this.isOpenHttp = Boolean.parseBoolean(isOpenHttp.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenSapi = propertyMap.get(IS_OPEN_SAPI);
            if (StringUtils.isNotEmpty(isOpenSapi)) {
                this.isOpenSapi = Boolean.parseBoolean(isOpenSapi.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenReturnToWebsite = propertyMap.get(IS_RETURN_TO_WEBSITE);
            if (StringUtils.isNotEmpty(isOpenReturnToWebsite)) {
                this.isOpenReturnToWebsite = Boolean.parseBoolean(isOpenReturnToWebsite.replaceAll("\n", "").replaceAll("\r", ""));
            }
            /**
             * 是否只返回错误码
             */
            String isOnlyShowCode = propertyMap.get(IS_ONLY_SHOW_CODE);
            if (StringUtils.isNotEmpty(isOnlyShowCode)) {
                this.isOnlyShowCode = Boolean.parseBoolean(isOnlyShowCode.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenErrorCodePrintStacktrace = propertyMap.get(IS_PRINT_STACK_TRACE);
            if (StringUtils.isNotEmpty(isOpenErrorCodePrintStacktrace)) {
                this.isOpenErrorCodePrintStacktrace = Boolean.parseBoolean(isOpenErrorCodePrintStacktrace.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenErrorCodePrintHeader = propertyMap.get(IS_PRINT_HEADER);
            if (StringUtils.isNotEmpty(isOpenErrorCodePrintHeader)) {
                this.isOpenErrorCodePrintHeader = Boolean.parseBoolean(isOpenErrorCodePrintHeader.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String errCodeAppBlackListStr = propertyMap.get(ERROR_CODE_APP_BLACK_LIST);
            if (StringUtils.isNotEmpty(errCodeAppBlackListStr)) {
                String[] errCodeAppBlackList = errCodeAppBlackListStr.replaceAll("\n", "").replaceAll("\r", "").split(SPLIT_BLACK_LIST);
                // At startup, entries are added to the static set without clearing it first.
                // Entries are trimmed: "a, b" stores "b", which matches an application named b.
                ERROR_CODE_APP_BLACKLIST.addAll(Arrays.asList(StringUtils.stripAll(errCodeAppBlackList)));
            }
        } catch (Throwable ex) {
            // Any failure is logged and swallowed so bean creation continues, and switches applied
            // before the failure keep their new values.
            log.error("init error code config is err, cause by [{}]", ex.getMessage(), ex);
        }
    }

    /**
     * Applies a changed property map with the same rules as init. A key absent from the map keeps
     * its previous value, so removing a key does not reset its switch to false.
     */
    @Override
    public void onChange(Map<String, String> propertyMap) {
        try {
            // An empty update changes nothing.
            if (MapUtils.isEmpty(propertyMap)) {
                return;
            }
            String isErrorCodeOpen = propertyMap.get(IS_OPEN_ERRORCODE);
            if (StringUtils.isNotEmpty(isErrorCodeOpen)) {
                this.isErrorCodeOpen = Boolean.parseBoolean(isErrorCodeOpen.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenRpc = propertyMap.get(IS_OPEN_RPC);
            if (StringUtils.isNotEmpty(isOpenRpc)) {
                this.isOpenRpc = Boolean.parseBoolean(isOpenRpc.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenHttp = propertyMap.get(IS_OPEN_HTTP);
            if (StringUtils.isNotEmpty(isOpenHttp)) {
                this.isOpenHttp = Boolean.parseBoolean(isOpenHttp.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenSapi = propertyMap.get(IS_OPEN_SAPI);
            if (StringUtils.isNotEmpty(isOpenSapi)) {
                this.isOpenSapi = Boolean.parseBoolean(isOpenSapi.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenReturnToWebsite = propertyMap.get(IS_RETURN_TO_WEBSITE);
            if (StringUtils.isNotEmpty(isOpenReturnToWebsite)) {
                this.isOpenReturnToWebsite = Boolean.parseBoolean(isOpenReturnToWebsite.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenErrorcodePrintStacktrace = propertyMap.get(IS_PRINT_STACK_TRACE);
            if (StringUtils.isNotEmpty(isOpenErrorcodePrintStacktrace)) {
                this.isOpenErrorCodePrintStacktrace = Boolean.parseBoolean(isOpenErrorcodePrintStacktrace.replaceAll("\n", "").replaceAll("\r", ""));
            }
            /**
             * 是否只返回纯code
             */
            String isOnlyShowCode = propertyMap.get(IS_ONLY_SHOW_CODE);
            if (StringUtils.isNotEmpty(isOnlyShowCode)) {
                this.isOnlyShowCode = Boolean.parseBoolean(isOnlyShowCode.replaceAll("\n", "").replaceAll("\r", ""));
            }

            String isOpenErrorCodePrintHeader = propertyMap.get(IS_PRINT_HEADER);
            if (StringUtils.isNotEmpty(isOpenErrorCodePrintHeader)) {
                this.isOpenErrorCodePrintHeader = Boolean.parseBoolean(isOpenErrorCodePrintHeader.replaceAll("\n", "").replaceAll("\r", ""));
            }

            // When the key is absent or empty, the blacklist keeps its current entries.
            String errCodeAppBlackListStr = propertyMap.get(ERROR_CODE_APP_BLACK_LIST);
            if (StringUtils.isNotEmpty(errCodeAppBlackListStr)) {
                String[] errCodeAppBlackList = errCodeAppBlackListStr.replaceAll("\n", "").replaceAll("\r", "").split(SPLIT_BLACK_LIST);
                // Entries are trimmed as in init, and duplicates collapse into one in the set.
                Set<String> newBlackList = Sets.newHashSet(StringUtils.stripAll(errCodeAppBlackList));
                // retainAll followed by addAll makes the shared set equal to the new list without
                // replacing the set object. Example: with old {a, b} and new {b, c}, retainAll
                // leaves {b} and addAll gives {b, c}.
                ERROR_CODE_APP_BLACKLIST.retainAll(newBlackList);
                ERROR_CODE_APP_BLACKLIST.addAll(newBlackList);
            }
        } catch (Throwable ex) {
            // As in init, errors are logged and swallowed, and switches applied earlier in this
            // call keep their values.
            log.error("init error code config is err, cause by [{}]", ex.getMessage(), ex);
        }
    }

    public boolean isErrorCodeOpen() {
        return isErrorCodeOpen;
    }

    public boolean isOpenRpc() {
        return isOpenRpc;
    }

    public boolean isOpenHttp() {
        return isOpenHttp;
    }

    public boolean isOpenReturnToWebsite() {
        return isOpenReturnToWebsite;
    }

    /**
     * True when the switch is on or when the current Dubbo call carries the monitor flow mark, so
     * marked traffic always gets stack traces.
     */
    public boolean isOpenErrorCodePrintStacktrace() {
        return isOpenErrorCodePrintStacktrace || isMonitorFlow();
    }

    public boolean isOnlyShowCode() {
        return isOnlyShowCode;
    }

    public boolean isOpenErrorCodePrintHeader() {
        // Same rule as the stack-trace getter: either the switch or the monitor flow mark.
        return isOpenErrorCodePrintHeader || isMonitorFlow();
    }

    /**
     * An empty application name counts as blacklisted; otherwise the name must match an entry
     * exactly, case included.
     */
    public boolean isAppNameInBlackList() {
        if (StringUtils.isEmpty(applicationName)) {
            return true;
        }
        return ERROR_CODE_APP_BLACKLIST.contains(applicationName);
    }

    public boolean isOpenSapi() {
        return isOpenSapi;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * 判断是否是流量标
     *
     * @return
     */
    public boolean isMonitorFlow() {
        // Reads the FLOW_MARK value from the current thread's Dubbo RpcContext and compares its
        // string form with "3", so both a String "3" and an Integer 3 match.
        try {
            RpcContext rpcContext = RpcContext.getContext();
            Object flowObj = rpcContext.get("FLOW_MARK");
            if (flowObj == null) {
                return false;
            }
            String flowMark = flowObj.toString();
            return MONITOR_FLOW.equals(flowMark);
        } catch (Throwable ex) {
            // Any failure reading the context counts as not marked.
            return false;
        }

    }

}
