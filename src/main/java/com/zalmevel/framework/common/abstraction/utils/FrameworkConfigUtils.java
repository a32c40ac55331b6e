/*
 * Loads a properties file from the user's home directory once, when the class is initialised, and
 * hands out that single shared Properties object.
 */
package com.zalmevel.framework.common.abstraction.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public final class FrameworkConfigUtils {
    private static final String FRAMEWORK_CONFIG_FILE = System.getProperty("user.home")
        + "/weaver/config/weaver-framework.properties";
    private static Properties frameworkConfigProp = new Properties();

    static {
        File file = new File(FRAMEWORK_CONFIG_FILE);
        // When the file is absent the properties stay empty. A read error prints its stack trace
        // and keeps whatever was loaded before the error.
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                frameworkConfigProp.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Properties getProperties() {
        return frameworkConfigProp;
    }
}
