/*
 * Lookups of error-code data by name. The public methods read CustomErrorCodeSchema and fall back
 * to fixed defaults when a name is not registered. getProperty instead reads a properties file
 * from the classpath.
 */
package com.zalmevel.common.base.errorcode.utils;

import com.zalmevel.common.base.errorcode.builder.ErrorCodeBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class PropertiesUtil {

    private static final ClassLoader THIS_CLASSLOADER = PropertiesUtil.class.getClassLoader();

    private static final Logger log = LoggerFactory.getLogger(PropertiesUtil.class);

    public static String getCodeNameMapping(String codeName) {
        String errCode = CustomErrorCodeSchema.getErrorCodeByName(codeName);
        if (errCode == null) {
            return "000000000";
        }
        return errCode;
    }

    public static String getCodeContext(String codeName) {
        String context = CustomErrorCodeSchema.getErrorContextByName(codeName);
        if (context == null) {
            return "未知错误";
        }
        return context;
    }

    /**
     * Reloads the resource named applicationName plus suffix on every call. A missing file, an I/O
     * error or a blank value all yield null, and failures are only logged. The key is trimmed
     * before the lookup and the value after it.
     */
    private static String getProperty(String key, String suffix) {
        try {
            Properties props = new Properties();
            String fileName = ErrorCodeBuilder.applicationName + suffix;
            try (InputStream in = Objects.requireNonNull(THIS_CLASSLOADER.getResourceAsStream(fileName))) {
                // InputStreamReader without a charset decodes with the platform default.
                props.load(new InputStreamReader(in));
            }
            String value = props.getProperty(key.trim());
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            return value.trim();
        } catch (Throwable e) {
            log.error("get properties err, cause by {}", e.getMessage());
        }
        return null;
    }
}
