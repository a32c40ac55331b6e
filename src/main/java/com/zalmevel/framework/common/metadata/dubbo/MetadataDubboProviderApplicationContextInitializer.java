/*
 * Collects the dubbo service declarations of the application and exposes them to the rest of the
 * framework. Every classpath resource matching applicationContext-*-dubbo.xml is parsed, and each
 * service element in a dubbo document becomes a MetadataDubbo with group, interface, version, ref,
 * scope, an md5 of its service key and timeout parameters. A default entry keyed by the
 * application name, carrying provider timeout and payload, is then added, and placeholders are
 * resolved. The list is handed to MetadataDubboClient, and each real service's ref and scope are
 * written to JVM system properties, which monitor() reports. Static flags make the work run on a
 * later initialize call, not the first, and stop it repeating once it has succeeded.
 */
package com.zalmevel.framework.common.metadata.dubbo;

import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;
import com.zalmevel.framework.common.constant.RegisterMode;
import com.zalmevel.framework.common.constant.RpcScope;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboClient.MetadataDubbo;
import com.alibaba.nacos.common.utils.MD5Utils;
import com.zalmevel.framework.common.constant.ApplicationContextInitializerOrder;
import com.zalmevel.framework.common.util.RpcServiceKeyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("___rpcservicesystem___")
@Slf4j
public class MetadataDubboProviderApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, IMonitoryService, Ordered {
    /**
     * One static reader is reused for every resource parsed by every instance.
     */
    private static final SAXReader saxReader = new SAXReader();

    // 首次调用跳过，第二次调用时才解析
    private static volatile boolean initialized;

    // 已解析完成
    private static volatile boolean parsed;

    /**
     * 已写入系统属性的条目，用于监控
     */
    private static Set<String> rpcServiceSystemPropertiesCacheSet = new TreeSet<>();

    /**
     * A scope is resolved only when it both starts and ends with these markers, while a group only
     * needs to contain both somewhere.
     */
    private static final String PLACEHOLDER_PREFIX = "${";

    private static final String PLACEHOLDER_SUFFIX = "}";


    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        try {
            // The flags are static, so they span every instance in the JVM; the very first call
            // only sets this flag and returns, and parsing happens on the next call.
            if (!initialized) {
                initialized = true;
                return;
            }

            // If an earlier attempt threw, parsed is still false, so a later call tries again.
            if (parsed) {
                return;
            }

            Environment environment = applicationContext.getEnvironment();
            String appName = environment.getProperty("spring.application.name");
            List<MetadataDubbo> metadataDubbos = buildMetadataDubbos(environment, appName);

            // Marking the work done even when nothing was found stops later calls from rescanning
            // the classpath.
            if (CollectionUtils.isEmpty(metadataDubbos)) {
                parsed = true;
                return;
            }

            // buildMetadataDubbos has already published the list to MetadataDubboClient, so the
            // system properties are written after that.
            addToSystemProperties(appName, metadataDubbos);
            parsed = true;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Returns an empty list when no service was found; otherwise it returns every service plus the
     * default entry, all with placeholders resolved and the service name set.
     */
    private List<MetadataDubbo> buildMetadataDubbos(Environment environment, String appName) {
        List<MetadataDubbo> metadataDubbos = new ArrayList<>();

        Resource[] resources = null;
        try {
            // The classpath*: prefix searches every jar and directory on the classpath, and an I/O
            // failure aborts the whole initializer.
            resources = new PathMatchingResourcePatternResolver().getResources("classpath*:applicationContext-*-dubbo.xml");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        for (Resource resource : resources) {
            Document document = null;

            try {
                // The stream is closed after each read, and one unreadable file is logged by name
                // and rethrown, which stops the scan of the remaining files.
                try (InputStream inputStream = resource.getInputStream()) {
                    document = saxReader.read(inputStream);
                }
            } catch (Exception e) {
                log.error("Dubbo xml reader exception,resource={}", resource.getFilename());

                throw new RuntimeException(e);
            }

            // Files that are not dubbo documents are skipped, as are any children other than
            // direct service elements.
            if (isPrefix(document, "dubbo")) {
                Element root = document.getRootElement();

                root.elements().forEach(e -> {
                    if (!e.getName().equals("service")) {
                        return;
                    }

                    // Attributes that are missing become null, except scope, which falls back to
                    // the remote scope.
                    MetadataDubbo metadataDubbo = MetadataDubbo.builder()
                            .group(attr(e, "group"))
                            .interfaceName(attr(e, "interface"))
                            .version(attr(e, "version"))
                            .ref(attr(e, "ref"))
                            .scope(attr(e, "scope", RpcScope.REMOTE.getScope()))
                            .build();

                    // The md5 is computed here from the raw group and is recomputed below if the
                    // group holds a placeholder.
                    setMd5(metadataDubbo);

                    Map<String, String> parameters = getParameters(e);

                    // Parameters stay unset when the element has neither a timeout nor method
                    // children.
                    if (!CollectionUtils.isEmpty(parameters)) {
                        metadataDubbo.setParameters(parameters);
                    }

                    metadataDubbos.add(metadataDubbo);
                });
            }
        }

        // The default entry is added only when at least one service exists, so an application
        // without dubbo files publishes nothing.
        if (CollectionUtils.isEmpty(metadataDubbos)) {
            log.warn("No dubbo xml file or dubbo xml is null.");
            return Collections.emptyList();
        }

        MetadataDubbo defaultMetadataDubbo = getDefaultMetadataDubbo(environment, appName);

        if (defaultMetadataDubbo != null) {
            metadataDubbos.add(defaultMetadataDubbo);
        }

        // In no-register mode every entry, the default one included, gets the local scope, and
        // placeholders in a scope are left as they are. For example, a group of "${env}" with
        // env=test becomes "test", and the md5 is rehashed from the new service key.
        metadataDubbos.forEach(it -> {
            if (RegisterMode.isNone()) {
                it.setScope(RpcScope.LOCAL.getScope());
            } else if (Objects.nonNull(it.getScope()) && it.getScope().startsWith(PLACEHOLDER_PREFIX) && it.getScope().endsWith(PLACEHOLDER_SUFFIX)) {
                it.setScope(environment.resolvePlaceholders(it.getScope()));
            }

            String group = it.getGroup();

            if (StringUtils.isNotEmpty(group) && group.contains(PLACEHOLDER_PREFIX) && group.contains(PLACEHOLDER_SUFFIX)) {
                it.setGroup(environment.resolvePlaceholders(group));
                setMd5(it);
            }

            // Every entry, the default one included, gets the application name, which is null if
            // spring.application.name is unset.
            it.setServiceName(appName);
        });

        MetadataDubboClient.setCurrentMetadataDubboProviders(metadataDubbos);

        return metadataDubbos;
    }

    /**
     * The service key is hashed with the platform's default charset, and a missing MD5 algorithm
     * becomes an unchecked exception.
     */
    private void setMd5(MetadataDubbo metadataDubbo) {
        try {
            metadataDubbo.setMd5(MD5Utils.md5Hex(metadataDubbo.getServiceKey().getBytes()));
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The md5 field holds the plain application name instead of a hash, and addToSystemProperties
     * relies on this to recognise and skip the entry.
     */
    private MetadataDubbo getDefaultMetadataDubbo(Environment environment, String appName) {
        Map<String, String> parameterMap = new HashMap<>();

        String timeout = environment.getProperty("dubbo.provider.timeout");
        String payload = environment.getProperty("dubbo.provider.payload");

        // This only warns, and the defaults below are still applied.
        if (StringUtils.isAllBlank(timeout, payload)) {
            log.warn("Default metadata dubbo from environment is null");
        }

        // The defaults apply only when a property is absent; a property set to blank stays blank,
        // and setProperty then leaves that key out. For example, timeout="" stores no timeout,
        // while a missing payload stores 16777216.
        setProperty(parameterMap, "timeout", ObjectUtils.defaultIfNull(timeout, "10000"));
        setProperty(parameterMap, "payload", ObjectUtils.defaultIfNull(payload, "16777216"));

        MetadataDubbo defaultMetadataDubbo = MetadataDubbo.builder()
                .md5(appName)
                .build();

        defaultMetadataDubbo.setParameters(parameterMap);

        return defaultMetadataDubbo;
    }

    /**
     * The element-level timeout goes in first, followed by the method entries, in insertion order;
     * the method returns null instead of an empty map, and the caller checks for that.
     */
    private Map<String, String> getParameters(Element element) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String timeout = attr(element, "timeout");

        setProperty(parameters, "timeout", timeout);

        Map<String, String> methodParameters = getMethodParameters(element);

        if (!CollectionUtils.isEmpty(methodParameters)) {
            parameters.putAll(methodParameters);
        }

        if (parameters.isEmpty()) {
            return null;
        } else {
            return parameters;
        }
    }

    private void setProperty(Map<String, String> parameters, String name, String value) {
        if (StringUtils.isNotBlank(value)) {
            parameters.put(name, value);
        }
    }

    /**
     * Every method child adds "<name>.timeout", whose value is null when the method has no timeout
     * attribute, and the names are also joined into a "methods" entry.
     */
    private Map<String, String> getMethodParameters(Element element) {
        Map<String, String> methodParameters = new LinkedHashMap<>();
        /* 获得它内部的子节点并遍历 */
        Iterator<Element> subElementIterator = element.elementIterator();

        StringBuilder methods = new StringBuilder();
        while (subElementIterator.hasNext()) {
            Element subElement = subElementIterator.next();
            if ("method".equals(subElement.getQName().getName())) {
                String methodName = attr(subElement, "name");
                methodParameters.put(methodName + ".timeout", attr(subElement, "timeout"));
                methods.append(methodName + ",");
            }
        }

        if (StringUtils.isNotBlank(methods)) {
            // The trailing comma is dropped, so methods a and b give "a,b," and then "a,b".
            methodParameters.put("methods", methods.deleteCharAt(methods.length() - 1).toString());
        }

        return methodParameters;
    }

    @Override
    public int getOrder() {
        // The initializer's position among the initializers comes from the shared order constant.
        return ApplicationContextInitializerOrder.METADATA_DUBBO_PROVIDER;
    }

    /**
     * Only the ref and scope that are not blank are written, each under a key built from group,
     * interface and version. A later entry with the same key overwrites the system property, but
     * both "key=value" strings stay in the sorted cache.
     */
    private void addToSystemProperties(String appName, Collection<MetadataDubbo> metadataDubbos) {
        metadataDubbos.forEach(it -> {
            // 跳过以应用名作为md5的默认配置项
            if (Objects.equals(it.getMd5(), appName)) {
                return;
            }

            if (StringUtils.isNotBlank(it.getRef())) {
                String refKey = RpcServiceKeyUtils.buildServiceRefKey(it.getGroup(), it.getInterfaceName(), it.getVersion());

                rpcServiceSystemPropertiesCacheSet.add(refKey + "=" + it.getRef());
                System.setProperty(refKey, it.getRef());
            }

            if (StringUtils.isNotBlank(it.getScope())) {
                String scopeKey = RpcServiceKeyUtils.buildServiceScopeKey(it.getGroup(), it.getInterfaceName(), it.getVersion());

                rpcServiceSystemPropertiesCacheSet.add(scopeKey + "=" + it.getScope());
                System.setProperty(scopeKey, it.getScope());
            }
        });
    }

    /**
     * A present attribute is trimmed, so an empty attribute yields "" instead of the default; the
     * default is returned only when the attribute is absent.
     */
    private static String attr(Element element, String name, String defaultValue){
        Attribute attr = element.attribute(name);

        if(null != attr)
            return attr.getValue().trim();

        return defaultValue;
    }

    private static String attr(Element element, String name){
        return attr(element, name, null);
    }

    /**
     * When the root declares no extra namespaces, its local name is compared ignoring case;
     * otherwise only the declared prefixes are checked. For example, <beans xmlns:dubbo="...">
     * matches "dubbo".
     */
    private boolean isPrefix(Document document, String prefix){
        List<Namespace> namespaces = document.getRootElement().additionalNamespaces();
        if(CollectionUtils.isEmpty(namespaces)) {
            return prefix.equalsIgnoreCase(document.getRootElement().getName());
        }

        for(Namespace it : namespaces) {
            if (prefix.equalsIgnoreCase(it.getPrefix())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<MonitorResult> monitor() {
        MonitorResult mr = new MonitorResult();

        mr.setTitle("rpcservice-system.properties");
        // The body is a new list copied from the sorted cache, so it lists the entries in key
        // order.
        mr.setBody(rpcServiceSystemPropertiesCacheSet.stream().collect(Collectors.toList()));

        return Arrays.asList(mr);
    }
}
