/*
 * Reads a flag from the Spring environment that turns server log printing on or off.
 */
package com.zalmevel.framework.remote.env;

import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;

public class RestApplicationEnv {

    public static final String PRINTF_SERVER_LOG = "weaver.framework.log.server.enabled";


    /**
     * check server log printf enabled
     * @return
     */
    public static boolean isPrintfServerLog() {
        // Returns false when the property is missing.
        return RemoteServiceSpringContextHolder.getProperty(PRINTF_SERVER_LOG, Boolean.class, false);
    }
}
