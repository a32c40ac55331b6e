/*
 * Loads switch.properties from the classpath once, during class initialization, into a shared
 * Properties object that loadProperties reads by key.
 */
package org.springframework.weaver.constants;

import java.io.InputStream;
import java.util.Properties;

public class BootStrapProperties {

    public static Properties bootStarpProperties = new Properties();

    static {
        try {
            InputStream bootStrapStream = BootStrapProperties.class.getClassLoader().getResourceAsStream("switch.properties");
            // A missing resource or any error while loading is swallowed by the outer catch, so
            // startup goes on and lookups for unloaded keys return null.
            if(bootStrapStream != null){
                try {
                    bootStarpProperties.load(bootStrapStream);
                } finally {
                    bootStrapStream.close();
                }
            }
        }catch (Throwable ignored){ }

    }

    public static String loadProperties(String key){
        return bootStarpProperties.getProperty(key);
    }

}
