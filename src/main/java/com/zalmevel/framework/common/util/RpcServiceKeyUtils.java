/*
 * Builds service identity strings of the form group/path/version, with group and version omitted
 * when null or empty. The ref and scope keys wrap that string in a fixed template, and the
 * Official variant separates the version with a colon instead.
 */
package com.zalmevel.framework.common.util;

public final class RpcServiceKeyUtils {

    private static final String SERVICE_REF_KEY_FORMAT = "rpcservice.%s.ref";
    private static final String SERVICE_SCOPE_KEY_FORMAT = "rpcservice.%s.scope";

    public static String buildServiceRefKey(String group, String path, String version) {
        return String.format(SERVICE_REF_KEY_FORMAT, buildServiceKey(group, path, version));
    }

    public static String buildServiceScopeKey(String group, String path, String version) {
        return String.format(SERVICE_SCOPE_KEY_FORMAT, buildServiceKey(group, path, version));
    }

    /**
     * For ("g", "com.x.Svc", "1.0") this returns "g/com.x.Svc/1.0", and for (null, "com.x.Svc",
     * "") it returns "com.x.Svc"; path is appended unchecked, so a null path becomes "null".
     */
    public static String buildServiceKey(String group, String path, String version) {
        StringBuilder buf = new StringBuilder();
        if (group != null && !"".equals(group)) {
            buf.append(group).append("/");
        }
        buf.append(path);
        if (version != null && !"".equals(version)) {
            buf.append("/").append(version);
        }
        return buf.toString();
    }

    /**
     * Gives "g/com.x.Svc:1.0" for the same inputs.
     */
    public static String buildServiceKeyByOfficial(String group, String path, String version) {
        StringBuilder buf = new StringBuilder();
        if (group != null && !"".equals(group)) {
            buf.append(group).append("/");
        }
        buf.append(path);
        if (version != null && !"".equals(version)) {
            buf.append(":").append(version);
        }
        return buf.toString();
    }
}
