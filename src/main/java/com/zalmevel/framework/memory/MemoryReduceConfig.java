/*
 * Reads two JVM system properties once, at class load, into public static low-memory flags and
 * prints their values.
 */
package com.zalmevel.framework.memory;

public class MemoryReduceConfig {
    public static boolean isMybatisLowMemMode = false;
    public static boolean isSpringLowMemMode = false;

    static {
        String isMybatisLowMemModeStr = System.getProperty("isMybatisLowMemMode", "false");
        // Only the exact lowercase string "true" enables a mode, so "TRUE" or "yes" leave it
        // false.
        if("true".equals(isMybatisLowMemModeStr)){
            isMybatisLowMemMode = true;
        }

        String isSpringLowMemModeStr = System.getProperty("isSpringLowMemMode", "false");
        if("true".equals(isSpringLowMemModeStr)){
            isSpringLowMemMode = true;
        }

        System.out.println("MemoryReduceConfig:isMybatisLowMemMode=" + isMybatisLowMemMode + ";isSpringLowMemMode=" + isSpringLowMemMode);
    }
}
