/*
 * Decides which provider addresses a call may reach and whether this node should consume an MQ
 * message, using rules read from ServiceRouteClient. routeInstance and routeInvoker turn Spring
 * Cloud instances or Dubbo invokers into host:port strings, pass them to route, and keep only the
 * originals whose string survived. route applies gray rules when the caller supplies a non-empty
 * dimension value and gray configuration exists, and falls back to the normal include and exclude
 * rules when no gray rule yields an address. routeMq checks MQ gray rules against the local IP, or
 * else checks that the sender shares the local IP's first two segments.
 */
package com.zalmevel.framework.servicegovernance.route;

import com.zalmevel.framework.common.util.InetAddressUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;

/**
 * 服务治理/灰度 api
 */
public final class ServiceRouteAPI {

    private static final Logger log = LoggerFactory.getLogger(ServiceRouteAPI.class);

    /**
     * IP与端口的分隔符
     */
    private static final String SEPARATOR = ":";

    /**
     * 路径匹配工具
     */
    private static final PathMatcher matcher = new AntPathMatcher();

    public static boolean isAvailable() {
        return ServiceRouteClient.getEnable();
    }

    public static boolean isHttpAvailable() {
        return ServiceRouteClient.getHttpEnable();
    }

    public static boolean isMqAvailable() {
        return ServiceRouteClient.getMqEnable();
    }

    /**
     * Either configured gray rules or a gray header mapping alone switches route onto the gray
     * path; with only a mapping, no gray rule can match and route falls back to the normal rules.
     */
    public static boolean isGrayEnable() {
        return !CollectionUtils.isEmpty(ServiceRouteClient.getLocalGrayRuleMap())
                || !CollectionUtils.isEmpty(ServiceRouteClient.getLocalGrayHttpHeaderMap());
    }

    public static Map<String, String> getHttpHeaders() {
        return ServiceRouteClient.getLocalGrayHttpHeaderMap();
    }

    /**
     * 组装调用器IP
     *
     * @return 例如：127.0.0.1:8080
     */
    private static String buildInvokerIp(String host, String port) {
        return host + SEPARATOR + port;
    }

    /**
     * 获取调用器IP
     *
     * @param instance 例如：127.0.0.1:8080
     */
    private static String getIp(String instance) {
        return instance.split(SEPARATOR)[0];
    }

    /**
     * 获取调用器端口
     */
    private static String getPort(String instance) {
        return instance.split(SEPARATOR)[1];
    }

    /**
     * 匹配服务实例列表
     *
     * @param dimMap        维度Map对象
     * @param invokerIpList 服务实例列表
     * @return 匹配的服务实例列表
     */
    public static List<ServiceInstance> routeInstance(Map<String, String> dimMap, List<ServiceInstance> invokerIpList) {
        // An empty list, or routing switched off, returns the same list object unchanged.
        if (CollectionUtils.isEmpty(invokerIpList) || !isAvailable()) {
            return invokerIpList;
        }
        // Both this list and the filter below must build the key with buildInvokerIp, or no
        // instance would match its own routed address.
        final List<String> ips = invokerIpList.stream()
                .map(item -> buildInvokerIp(item.getHost(), String.valueOf(item.getPort())))
                .collect(Collectors.toList());
        final List<String> result = route(dimMap, ips);
        if (CollectionUtils.isEmpty(result)) {
            // An empty routed result gives the caller no instances at all rather than the full
            // list.
            return Collections.emptyList();
        } else {
            // 返回匹配后的服务实例列表
            return invokerIpList.stream()
                    .filter(item ->
                            result.contains(buildInvokerIp(item.getHost(), String.valueOf(item.getPort()))))
                    .collect(Collectors.toList());
        }
    }

    /**
     * 匹配调用器列表
     *
     * @param dimMap       维度Map对象
     * @param invokers     dubbo调用器列表
     * @return 匹配的Invoker列表
     */
    public static <T> List<Invoker<T>> routeInvoker(Map<String, String> dimMap, List<Invoker<T>> invokers) {
        // Same flow as routeInstance, with the host and port taken from each invoker's Dubbo URL.
        if (CollectionUtils.isEmpty(invokers) || !isAvailable()) {
            return invokers;
        }
        final List<String> invokerIpList = invokers.stream()
                .map(invoker -> {
                    final URL url = invoker.getUrl();
                    return buildInvokerIp(url.getHost(), Integer.toString(url.getPort()));
                })
                .collect(Collectors.toList());
        // 获取IP列表，这里获取的IP是服务提供侧IP
        final List<String> routedList = route(dimMap, invokerIpList);
        if (CollectionUtils.isEmpty(routedList)) {
            return Collections.emptyList();
        } else {
            // 返回匹配后的invokers对象列表
            return invokers.stream()
                    .filter(invoker -> {
                        final URL url = invoker.getUrl();
                        final String invokerIp = buildInvokerIp(url.getHost(), Integer.toString(url.getPort()));
                        return routedList.contains(invokerIp);
                    })
                    .collect(Collectors.toList());
        }
    }

    /**
     * 匹配调用器IP列表
     *
     * @param dimMap       维度值Map对象
     * @param invokerIpList 调用器IP列表
     * @return 匹配的调用器IP列表
     */
    public static List<String> route(Map<String, String> dimMap, List<String> invokerIpList) {
        // Starts as the input so the log in finally still has a value when the early path returns
        // the input.
        List<String> matchInvokerIpList = invokerIpList;
        try {
            if (CollectionUtils.isEmpty(invokerIpList) || !isAvailable()) {
                // 若invokerIpList为空，直接返回
                // 服务治理/灰度未开启，直接返回
                return invokerIpList;
            }
            boolean isRouteNormal = false;
            // Normal rules apply when every dimension value is null or empty, or when no gray
            // configuration exists; otherwise gray rules are tried first.
            if (isEmptyOfDim(dimMap) || !isGrayEnable()) {
                // 无维度值或无灰度规则时，进入普通规则匹配
                isRouteNormal = true;
            }
            if (isRouteNormal) {
                matchInvokerIpList = doRouteNormalRules(invokerIpList);
                return matchInvokerIpList;
            }
            // 进入灰度规则匹配
            matchInvokerIpList = doRouteGrayRules(dimMap, invokerIpList);
            // Gray matching gives null when no rule's dimensions match and an empty list when the
            // matched rule selects no address; both fall back to the normal rules.
            if (CollectionUtils.isEmpty(matchInvokerIpList)) {
                // 灰度规则没有匹配对象，转入普通规则匹配
                if (ServiceRouteClient.getLog()) {
                    log.info("Route Gray rules match fail, dimMap : {}, invokerIpList : {}", dimMap, invokerIpList);
                }
                matchInvokerIpList = doRouteNormalRules(invokerIpList);
            }
        } catch (Exception e) {
            // Any routing failure returns the unfiltered input, so a bad rule degrades to no
            // routing instead of failing the call; the finally block still runs.
            log.error("dimMap : {}, invokerIpList : {}", dimMap, invokerIpList, e);
            return invokerIpList;
        } finally {
            // Logging has its own catch so an error here cannot replace the value already being
            // returned.
            try {
                if (isAvailable() && ServiceRouteClient.getLog()) {
                    log.info("dimMap : {}, invokerIpList : {}, matchInvokerIpList : {}, ServiceRouteProperties : {},",
                            dimMap, invokerIpList, matchInvokerIpList, ServiceRouteClient.print());
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return matchInvokerIpList;
    }

    /**
     * 是否维度值为空
     *
     * @return 所有维度值都为空，则返回true，否则返回false
     */
    private static boolean isEmptyOfDim(Map<String, String> dimMap) {
        // A null or empty map, or one whose values are all null or "", counts as empty; a value of
        // only spaces counts as present.
        if (CollectionUtils.isEmpty(dimMap)) {
            return true;
        }
        for (String value : dimMap.values()) {
            if (!StringUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 普通规则匹配
     *
     * @param invokerIpList 调用器列表
     * @return 匹配的调用器列表
     */
    private static List<String> doRouteNormalRules(List<String> invokerIpList) {
        // Keeps the input order; each address is judged on its own.
        final List<String> ipList = new ArrayList<>();
        for (String invokerIp : invokerIpList) {
            // 普通规则匹配
            if (doRouteNormalRule(invokerIp)) {
                ipList.add(invokerIp);
            }
        }
        return ipList;
    }

    /**
     * 普通规则匹配
     *
     * @param invokerIp 调用器IP
     * @return 可调用则返回true，否则返回false
     */
    private static boolean doRouteNormalRule(String invokerIp) {
        // 普通规则配置
        Set<String> normalIncludeRule = ServiceRouteClient.getNormalIncludeRule();
        boolean include = normalIncludeRule.isEmpty();
        for (String inclusionIp : normalIncludeRule) {
            if (matcher.match(inclusionIp, invokerIp)) {
                include = true;
                break;
            }
        }
        // 不可调用
        if (!include && !matcher.match("127.0.0.1:*", invokerIp)) {
            return false;
        }
        // Shared exclusion patterns come first, then the local exclusion map, where entries with
        // an empty key or pattern are ignored; any match rejects the address.
        for (String exclusionIp : ServiceRouteClient.getNormalExcludeRule()) {
            if (matcher.match(exclusionIp, invokerIp)) {
                return false;
            }
        }
        final Map<String, String> localExclusionRuleMap = ServiceRouteClient.getLocalNormalExclusionRuleMap();
        for (Map.Entry<String, String> entry : localExclusionRuleMap.entrySet()) {
            final String key = entry.getKey();
            String exclusionIp = entry.getValue();
            if (!StringUtils.isAnyEmpty(key, exclusionIp) && matcher.match(exclusionIp, invokerIp)) {
                return false;
            }
        }
        // 可调用规则
        return true;
    }

    /**
     * 灰度规则匹配
     *
     * @param dimMap        维度值Map对象
     * @param invokerIpList 调用器IP列表
     * @return 匹配的调用器IP列表
     */
    private static List<String> doRouteGrayRules(Map<String, String> dimMap, List<String> invokerIpList) {
        // 灰度规则配置
        final Map<String, Set<String>> localGrayRuleMap = ServiceRouteClient.getLocalGrayRuleMap();
        // The first entry, in the map's iteration order, whose dimensions match decides the
        // result; later rules are not tried even if it selects no address.
        for (Map.Entry<String, Set<String>> grayRuleEntry : localGrayRuleMap.entrySet()) {
            // 获取维度值Map对象
            String key = grayRuleEntry.getKey();
            // 维度分隔符、key-value的分隔符
            final Map<String, String> patternDimMap = getPatternDimMap(key, "&", ">");
            // 判断是否和dimMap匹配，
            // 若匹配则返回匹配的灰度结果，否则跳转下一个灰度规则对比
            if (!matchDim(patternDimMap, dimMap)) {
                continue;
            }
            // 若维度值和灰度规则的维度值匹配，则灰度规则匹配成功，直接返回IP列表
            return doRouteGrayRule(grayRuleEntry.getValue(), invokerIpList);
        }
        // 灰度规则未匹配返回空
        return null;
    }

    /**
     * 灰度规则匹配
     *
     * @param patternIpCollection 灰度规则IP集合，通配符匹配
     * @param invokerIpList        调用器IP列表
     * @return 匹配的调用器IP列表
     */
    private static List<String> doRouteGrayRule(Collection<String> patternIpCollection, List<String> invokerIpList) {
        // An empty address set selects nothing, which sends route to the normal rules.
        if (CollectionUtils.isEmpty(patternIpCollection)) {
            return Collections.emptyList();
        }
        final List<String> grayIpList = new ArrayList<>();
        for (String patternGrayIp : patternIpCollection) {
            if (!patternGrayIp.contains(SEPARATOR)) {
                patternGrayIp = patternGrayIp + SEPARATOR + "*";
            }
            // An address matching several patterns is added once per pattern; the two callers in
            // this class only test membership, so the repeats do not multiply invokers.
            for (String invokerIp : invokerIpList) {
                // 与灰度规则匹配的IP，计入匹配集合
                if (matcher.match(patternGrayIp, invokerIp)) {
                    grayIpList.add(invokerIp);
                }
            }
        }
        return grayIpList;
    }

    /**
     * 维度值匹配
     *
     * @return 维度值都匹配，返回true，否则返回false
     */
    private static boolean matchDim(Map<String, String> patternDimMap, Map<String, String> dimMap) {
        // An empty pattern map, from a blank or malformed rule key, never matches.
        if (CollectionUtils.isEmpty(patternDimMap)) {
            return false;
        }
        for (Map.Entry<String, String> patternDimEntry : patternDimMap.entrySet()) {
            // Every dimension named by the rule must be present in dimMap and match its pattern;
            // extra dimensions in dimMap are ignored. Example: {userId:100*} matches dimMap
            // {userId:1001, tenant:t}.
            final String dimValue = dimMap.get(patternDimEntry.getKey());
            String dimPattern = patternDimEntry.getValue();
            if (dimValue == null || (dimPattern != null && !matcher.match(dimPattern, dimValue))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取灰度规则的维度值Map对象
     *
     * @param dimKeyStr    灰度规则的维度值key字符串
     * @param dimSeparator 灰度规则的维度分隔符
     * @param dimKvSeparator kv的分隔符
     * @return 维度值Map对象，
     * key为灰度规则的维度值key
     * value为灰度规则的维度值
     */
    private static Map<String, String> getPatternDimMap(String dimKeyStr, String dimSeparator, String dimKvSeparator) {
        if (StringUtils.isEmpty(dimKeyStr)) {
            return Collections.emptyMap();
        }
        // split takes a regular expression, in which & and > are literal. Pairs without exactly
        // two parts are dropped: a>1&b&c> yields {a:1}, since c> splits to one part once the
        // trailing empty string is removed.
        final String[] dimKeyArr = dimKeyStr.split(dimSeparator);
        if (dimKeyArr == null || dimKeyArr.length == 0) {
            return Collections.emptyMap();
        }
        final Map<String, String> patternDimMap = new HashMap<>();
        for (String dimKey : dimKeyArr) {
            String[] dimKeyEntryArr = dimKey.split(dimKvSeparator);
            if (dimKeyEntryArr == null || dimKeyEntryArr.length != 2) {
                continue;
            }
            // Names and patterns are trimmed, and a repeated name keeps its last pattern.
            patternDimMap.put(dimKeyEntryArr[0].trim(), dimKeyEntryArr[1].trim());
        }
        return patternDimMap;
    }

    /**
     * The message is consumed when MQ routing is off or the message carries no dimensions.
     */
    public static boolean routeMq(Map<String, String> dimMap) {
        if (!isMqAvailable()) {
            return true;
        }
        if (CollectionUtils.isEmpty(dimMap)) {
            return true;
        }
        return doMqRouteGrayRules(dimMap);
    }

    private static boolean doMqRouteGrayRules(Map<String, String> dimMap) {
        final Map<String, Set<String>> localMqGrayRuleMap = ServiceRouteClient.getLocalMqGrayRuleMap();
        // Without MQ gray rules, only the network check on the sender IP applies.
        if (CollectionUtils.isEmpty(localMqGrayRuleMap)) {
            return isMatchNetwork(dimMap.get("senderIp"));
        }
        if (ServiceRouteClient.getMqLog()) {
            log.info("[Mq Gray]dimMap:{}, mqGrayRules:{}", dimMap, localMqGrayRuleMap);
        }
        for (Map.Entry<String, Set<String>> grayRuleEntry : localMqGrayRuleMap.entrySet()) {
            // 获取灰度维度值Map对象
            String key = grayRuleEntry.getKey();
            // 维度分隔符、key-value的分隔符
            final Map<String, String> patternDimMap = getPatternDimMap(key, "&", ">");
            // 判断是否和MQ消息的dimMap匹配，
            // 若匹配，则返回匹配的灰度结果，否则跳转下一个灰度规则对比
            if (!matchDim(patternDimMap, dimMap)) {
                continue;
            }
            // 若维度值和灰度规则的维度值匹配，则灰度规则匹配成功，直接返回匹配结果
            return doMqRouteGrayRule(grayRuleEntry.getValue());
        }
        // 若无灰度，则使用网段策略
        return isMatchNetwork(dimMap.get("senderIp"));
    }

    /**
     * An empty rule set accepts the message; otherwise the local IP must match one of the
     * patterns.
     */
    private static boolean doMqRouteGrayRule(Collection<String> grayRules) {
        if (CollectionUtils.isEmpty(grayRules)) {
            return true;
        }
        final String consumerIp = getLocalIp();
        if (ServiceRouteClient.getMqLog()) {
            log.info("[Mq Gray]consumerIp:{}, grayRules:{}", consumerIp, grayRules);
        }
        for (String grayIp : grayRules) {
            // consumerIp是普通的IP，grayIp可能是通配符
            if (matcher.match(grayIp, consumerIp)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMatchNetwork(String senderIp) {
        if (StringUtils.isEmpty(senderIp) || StringUtils.isEmpty(getLocalIp())) {
            return true;
        }
        // 通配符，匹配前两段IP地址，例如：10.100.*.*
        final String consumerIp = getFirstTwoSegIp();
        if (ServiceRouteClient.getMqLog()) {
            log.info("[Mq Gray] consumerIp:{}, senderIp:{}", consumerIp, senderIp);
        }
        // consumerIp是通配符，senderIp是普通IP
        return matcher.match(consumerIp, senderIp);
    }


    private static String getLocalIp() {
        // The weaver.local.ip system property overrides the address found on the network
        // interfaces; null results when neither yields one.
        String ip = System.getProperty("weaver.local.ip");
        // 未配置时从本地网卡获取IP
        if (StringUtils.isEmpty(ip)) {
            ip = Optional.ofNullable(InetAddressUtils.findFirstNonLoopbackAddress())
                    .map(address -> address.getHostAddress())
                    .orElse(null);
        }
        return ip;
    }

    // 获取本机所在网段的地址（保留前两段，后两段任意，例如：10.100.*.*）
    private static String getFirstTwoSegIp() {
        final String localIp = getLocalIp();
        final String append = ".*.*";
        // 通配符，将后两段替换为*
        final String[] hostArr = localIp.split("\\.");
        return hostArr[0] + "." + hostArr[1] + append;
    }
}
