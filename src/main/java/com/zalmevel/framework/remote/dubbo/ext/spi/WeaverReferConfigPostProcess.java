/*
 * Consumer-side Dubbo config post-processor that can point a reference directly at fixed provider
 * URLs. It acts only when the system property weaver.framework.custom.dubbo.urls.enabled is true.
 * It then looks up the reference's service key in a properties file named by
 * weaver.dubbo.resolve.file (by default on the classpath), and again in an optional file under the
 * user's home directory. A value from the user-home file wins over the project file, and the
 * chosen value becomes the reference URL. When neither file has a value, the reference is left
 * unchanged.
 */
package com.zalmevel.framework.remote.dubbo.ext.spi;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.dubbo.common.BaseServiceMetadata;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.common.utils.StringUtils;
import org.apache.dubbo.config.ConfigPostProcessor;
import org.apache.dubbo.config.ReferenceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.util.CollectionUtils;

@Activate(group = "consumer")
public class WeaverReferConfigPostProcess implements ConfigPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(WeaverReferConfigPostProcess.class);
    private static final String DUBBO_URLS_PREFIX = "weaver.framework.custom.dubbo.urls.enabled";
    private static final String CLASS_PATH = "classpath:/dev/config/";
    private static final String FILE_NAME = "weaver-dubbo-resolve.properties";
    private static final String DEFAULT_LOCATIONS = CLASS_PATH + FILE_NAME;
    /**
     * dataMap keys: index 0 labels the value from the project or configured file, index 1 the
     * value from the user-home file.
     */
    private static final List<String> FILE_ARR = Lists.newArrayList("project-file", "system-file");

    /**
     * One instance is shared by all post-processor instances. The default resource loader resolves
     * classpath: and file: prefixes as well as plain paths.
     */
    private static final Loader loader = new Loader(new DefaultResourceLoader());

    /**
     * Post the {@link ReferenceConfig Reference Config} properties.
     *
     * @param referenceConfig the instance of {@link ReferenceConfig}
     */
    @Override
    public void postProcessReferConfig(ReferenceConfig referenceConfig) {
        // If the property is absent or holds any value other than true (case-insensitive), the
        // feature is off and the reference is untouched.
        boolean isLoadUrls = Boolean.parseBoolean(System.getProperty(DUBBO_URLS_PREFIX, "false"));
        if(isLoadUrls) {
            Map<String, String> dataMap = Maps.newHashMap();
            String resolveFile = System.getProperty("weaver.dubbo.resolve.file");
            // Dubbo service key built from interface, group and version. For interface
            // com.example.Foo, group g and version 1.0, it gives g/com.example.Foo:1.0, and a
            // property name must match it exactly.
            final String key = BaseServiceMetadata.buildServiceKey(referenceConfig.getInterface(), referenceConfig.getGroup(), referenceConfig.getVersion());
            if (StringUtils.isEmpty(resolveFile)) {
                setProperty(key, DEFAULT_LOCATIONS, dataMap, FILE_ARR.get(0));
            } else {
                setProperty(key, resolveFile, dataMap, FILE_ARR.get(0));
            }
            //读取用户自定义配置：/user/home
            File userResolveFile = new File(new File(System.getProperty("user.home") + "/weaver/config"), FILE_NAME);
            // The user-home file is optional. It is read as a file: location only when it exists
            // under user.home/weaver/config.
            if(userResolveFile.exists()) {
                setProperty(key, "file:" + userResolveFile.getAbsolutePath(), dataMap, FILE_ARR.get(1));
            }

            // The user-home value takes priority, with the project value as the fallback.
            if (checkDataMap(dataMap)) {
                String urls = dataMap.get(FILE_ARR.get(1));
                if (StringUtils.isEmpty(urls)) {
                    urls = dataMap.get(FILE_ARR.get(0));
                }
                referenceConfig.setUrl(urls);
            }
        }
    }


    /**
     * True when at least one entry has a non-empty value. The filtered copy is used only for this
     * test, and the caller's map is unchanged.
     */
    private boolean checkDataMap(Map<String, String> dataMap) {
        dataMap = dataMap.entrySet().stream().filter(item -> StringUtils.isNotEmpty(item.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1));
        if(CollectionUtils.isEmpty(dataMap)) {
            return false;
        }
        return true;
    }

    @SneakyThrows
    private void setProperty(String serviceKey, String resolveFile, Map<String, String> dataMap, String flag) {
        final File file = loader.getFile(resolveFile);
        // A file-system location is read directly. Otherwise, as with a classpath entry inside a
        // jar, the resource stream is read; a missing resource yields empty properties and so no
        // entry.
        Properties properties = (null != file && file.exists()) ? loader.load(file) : loader.loadResource(resolveFile);
        String value = properties.getProperty(serviceKey);
        if (StringUtils.isNotEmpty(value)) {
            // Only non-empty values are stored, so an empty property behaves like a missing one.
            dataMap.put(flag, value);
        }
    }

    /**
     * Reads properties files through Spring's resource abstraction; the property source loaders
     * are collected from spring.factories at construction.
     */
    private static class Loader {
        private final ResourceLoader resourceLoader;
        private final List<PropertySourceLoader> propertySourceLoaders;

        public Loader(ResourceLoader resourceLoader) {
            this.resourceLoader = resourceLoader;
            this.propertySourceLoaders = SpringFactoriesLoader.loadFactories(PropertySourceLoader.class, this.getClass().getClassLoader());
        }

        /**
         * Resolves only resources on the file system; a classpath resource packed inside a jar
         * yields null and is read through loadResource instead.
         */
        private File getFile(String location) throws IOException {
            Resource resource = resourceLoader.getResource(location);
            if (null != resource && resource.exists() && resource.isFile()) {
                return resource.getFile();
            }
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("WeaverReferConfigPostProcess resource is null,location=[" + location + "]");
            }
            return null;
        }

        private Properties load(File resolveFile) {
            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream(resolveFile)) {
                properties.load(fis);
            } catch (IOException e) {
                // An I/O error is rethrown as an IllegalStateException that names the file and
                // keeps the original cause.
                throw new IllegalStateException("Failed to load " + resolveFile + ", cause: " + e.getMessage(), e);
            }
            return properties;
        }

        private Properties loadResource(String location) throws IOException {
            Properties properties = new Properties();
            Resource resource = resourceLoader.getResource(location);
            if (null != resource && resource.exists()) {
                try (InputStream in = resource.getInputStream()) {
                    properties.load(in);
                }
            }
            return properties;
        }

    }

}
