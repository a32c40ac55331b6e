/*
 * Merges up to three weaver-env.properties sources into system properties during environment
 * setup, once per JVM. The first matching file on the classpath under the application's name wins.
 * Next comes the per-service file under the base directory, then the shared file there. A key
 * taken from an earlier source is never overwritten. Messages go to a DeferredLog because logging
 * is not set up yet at this stage, and they are replayed when an application event arrives.
 */
package com.zalmevel.framework.processor;

import com.zalmevel.framework.common.constant.EnvironmentPostProcessorOrder;
import com.zalmevel.framework.util.WeaverEnvFileUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @desc 读取文件 $home/weaver/config/weaver-env.properties添加到系统变量
 *
 */
public class WeaverEnvEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered, ApplicationListener<ApplicationEvent> {

	private static final String WEAVER_ENV_FILE = "/weaver/config/weaver-env.properties";

	private static final String SERVICE_WEAVER_ENV_FILE = "/weaver/config/{0}/weaver-env.properties";

	private static final DeferredLog LOGGER = new DeferredLog();

	/**
	 * Later calls, such as those for a second context in the same JVM, return at once. The flag is
	 * set only at the end, so a run that throws is attempted again on the next call.
	 */
	private static boolean initialized = false;

	@Override
	@SneakyThrows
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		if (initialized) {
			return;
		}

		String weaverEnvPath = getBaseDir() + WEAVER_ENV_FILE;
		// With user.home /home/app and spring.application.name demo, this gives
		// /home/app/weaver/config/demo/weaver-env.properties.
		String serviceWeaverEnvPath = getBaseDir() + MessageFormat.format(SERVICE_WEAVER_ENV_FILE, System.getProperty("spring.application.name"));
		// 类路径下的文件，只取第一个
		String classesWeaverEnvPath = "classpath*:" + MessageFormat.format(SERVICE_WEAVER_ENV_FILE, System.getProperty("spring.application.name"));

		// A null result here is treated below as a missing file.
		Properties weaverEnvProp = WeaverEnvFileUtil.getPropertiesByFile(weaverEnvPath);

		Properties serviceWeaverEnvProp = WeaverEnvFileUtil.getPropertiesByFile(serviceWeaverEnvPath);

		// The classpath* prefix searches every jar and directory, but only resources[0] is loaded
		// below.
		Resource[] resources = new PathMatchingResourcePatternResolver().getResources(classesWeaverEnvPath);

		Map<String, String> finalConfigMap = new HashMap<String, String>();
		Set<Object> effectiveKeySet = new HashSet<Object>();

		if (resources.length == 0) {
			LOGGER.info(classesWeaverEnvPath + " not exist");
		} else {
			Properties classesWeaverEnvPro = PropertiesLoaderUtils.loadProperties(resources[0]);
			// 1、config file in classes
			classesWeaverEnvPro.forEach((k, v) -> {
				finalConfigMap.put((String) k, (String) v);
				effectiveKeySet.add(k);
			});
			logEffectiveKeys(classesWeaverEnvPath, effectiveKeySet);
		}

		// 2、config file in servicePath
		if (Objects.isNull(serviceWeaverEnvProp)) {
			LOGGER.info(serviceWeaverEnvPath + " not exist");
		} else {
			serviceWeaverEnvProp.forEach((k, v) -> {
				// 已存在的键不覆盖
				if (finalConfigMap.containsKey(k)) {
					return;
				}
				finalConfigMap.put((String) k, (String) v);
				effectiveKeySet.add(k);
			});
			logEffectiveKeys(serviceWeaverEnvPath, effectiveKeySet);
		}

		// 3、config file in basePath
		if (Objects.isNull(weaverEnvProp)) {
			LOGGER.info(weaverEnvPath + " not exist");
		} else {
			weaverEnvProp.forEach((k, v) -> {
				if (finalConfigMap.containsKey(k)) {
					return;
				}
				finalConfigMap.put((String) k, (String) v);
				effectiveKeySet.add(k);
			});
			logEffectiveKeys(weaverEnvPath, effectiveKeySet);
		}

		setSystemProperties(environment, finalConfigMap);

		LOGGER.info("final weaver-env.properties config is:" + finalConfigMap);

		initialized = true;
	}

	@Override
	public int getOrder() {
		return EnvironmentPostProcessorOrder.WEAVER_ENV;
	}

	@Override
	public void onApplicationEvent(ApplicationEvent applicationEvent) {
		LOGGER.replayTo(WeaverEnvEnvironmentPostProcessor.class);
	}

	/**
	 * Logs the keys one source added, then clears the shared set so each source's line lists only
	 * its own new keys. An empty set, for example a file whose keys were all taken earlier, logs
	 * nothing.
	 */
	private static void logEffectiveKeys(String filePath, Set<Object> keySet) {
		if (CollectionUtils.isEmpty(keySet)) {
			return;
		}
		LOGGER.info(filePath + " effective keys:" + keySet);
		keySet.clear();
	}

	private static void setSystemProperties(ConfigurableEnvironment environment, Map<String, String> finalConfigMap) {
		if (CollectionUtils.isEmpty(finalConfigMap)) {
			return;
		}
		// Values are written to the environment's system-properties source so this run's
		// placeholders resolve. They are also written to the JVM's properties so later
		// System.getProperty calls see them.
		environment.getSystemProperties().putAll(finalConfigMap);
		finalConfigMap.forEach((k, v) -> System.setProperty(k, v));
	}

	/**
	 * An empty weaver.env.file.home counts as unset and falls back to user.home.
	 */
	private static String getBaseDir() {
		String weaverEnvFileHome = System.getProperty("weaver.env.file.home");
		if (!StringUtils.isEmpty(weaverEnvFileHome)) {
			return weaverEnvFileHome;
		}
		return System.getProperty("user.home");
	}

}
