/*
 * Builds a ConfigCenterConfig in layers: defaults from a classpath JSON resource, then JVM system
 * properties, then non-blank values from the framework properties file, which are also pushed into
 * system properties. It checks that the selected type exists, fills in the address from a Nacos
 * setting when needed, and merges the global values into that type's customs. Finally, customs
 * that were not set externally and contain SpEL templates are evaluated against variables built
 * from the prefixed keys.
 */
package com.zalmevel.framework.configcenter;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.common.abstraction.utils.FrameworkConfigUtils;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class ConfigCenterConfigLoader {
    private static final String CONFIG_CENTER_DEFAULT_FILE = "/weaver-framework-configcenter-default.json";


    @SneakyThrows
    public static ConfigCenterConfig load() {

        //load default property
        ConfigCenterConfig config;
        // The resource is read from the classpath root, and try-with-resources closes the stream
        // after parsing.
        try (InputStream in = ConfigCenterConfigLoader.class.getResourceAsStream(CONFIG_CENTER_DEFAULT_FILE)) {
            config = JSON.parseObject(in, ConfigCenterConfig.class);
        }
        // Only keys already present in the defaults are overridden by system properties; other
        // system properties are ignored here.
        config.getByGlobal().keySet().forEach(k -> {
            if (System.getProperties().containsKey(k)) {
                config.getByGlobal().put(k, System.getProperty(k));
            }
        });

        //读取配置文件 替换默认值
        Properties frameworkConfigProp = FrameworkConfigUtils.getProperties();
        frameworkConfigProp.forEach((k, v) -> {
            // Blank values are skipped so an empty entry in the file cannot erase a default;
            // non-blank ones also become system properties, which later checks treat as explicit
            // settings.
            if (StringUtils.isNotBlank((String) v)) {
                config.getByGlobal().put((String) k, (String) v);
                System.setProperty((String) k, (String) v);
            }
        });


        // A null or unknown type fails fast, listing the supported types from the defaults.
        if (!config.getByType().containsKey(config.getConfigCenterType())) {
            throw new RuntimeException("The current registry center type : " + config.getConfigCenterType() + ", only support : " + config.getByType().keySet());
        }

        resetConfigCenterAddress(config, frameworkConfigProp);

        //合并全局配置
        Map<String, String> customs = config.getByType().get(config.getConfigCenterType()).getCustoms();
        config.getByGlobal().forEach((k, v) -> {
            // A global value replaces the type's own custom only when the key was set explicitly,
            // in the file or as a system property, or when the custom lacks it; otherwise the
            // type-specific default wins.
            if (frameworkConfigProp.containsKey(k) || System.getProperties().containsKey(k) || !customs.containsKey(k)) {
                customs.put(k, v);
            }
        });

        // System properties take precedence; because non-blank file values were copied into system
        // properties earlier, the file branch is reached only for keys whose file value is blank.
        customs.keySet().forEach(key -> {
            if (System.getProperties().containsKey(key)) {
                customs.put(key, System.getProperty(key));
            } else if (frameworkConfigProp.containsKey(key)) {
                customs.put(key, (String) frameworkConfigProp.get(key));
            }
        });

        //模板解析
        ExpressionParser parser = new SpelExpressionParser();
        EvaluationContext context = new StandardEvaluationContext();

        customs.keySet().forEach(key -> {
            if (key.startsWith(ConfigCenterConfig.PREFIX)) {
                // Each prefixed key becomes a variable without the prefix, so
                // weaver.framework.configcenter.address becomes #address.
                context.setVariable(key.replace(ConfigCenterConfig.PREFIX, ""), customs.get(key));
            }
        });
        ParserContext parserContext = new TemplateParserContext();
        customs.forEach((k, v) -> {
            // Only values not supplied externally are evaluated; explicit settings are kept
            // literally even if they contain #{.
            if (!frameworkConfigProp.containsKey(k) && !System.getProperties().containsKey(k)) {
                if (v.contains(parserContext.getExpressionPrefix())) {
                    // Variables were captured before any evaluation, so a template that refers to
                    // another templated key sees that key's unresolved text.
                    customs.put(k, parser.parseExpression(v, parserContext).getValue(context, String.class));
                }
            }
        });
        return config;
    }

    private static void resetConfigCenterAddress(ConfigCenterConfig config, Properties frameworkConfigProp) {
        // An address in the framework file takes precedence, so nothing is changed.
        if (StringUtils.isNotBlank(frameworkConfigProp.getProperty(ConfigCenterConfig.ADDRESS))) {
            return;
        }
        String configCenterAddress = System.getProperty(ConfigCenterConfig.ADDRESS);
        String originAddress = System.getProperty("spring.cloud.nacos.config.server-addr");
        if (StringUtils.isBlank(configCenterAddress) && StringUtils.isBlank(originAddress)) {
            return;
        }
        // The Nacos server-addr is copied only when no address system property exists, and it goes
        // into both the global map and the selected type's customs.
        if (StringUtils.isBlank(configCenterAddress)) {
            config.getByGlobal().put(ConfigCenterConfig.ADDRESS, originAddress);
            config.getByType().get(config.getConfigCenterType()).getCustoms().put(ConfigCenterConfig.ADDRESS, originAddress);
        }
    }
}
