/*
 * Two URL schemes; getScheme turns one into its prefix, defaulting to http.
 */
package com.zalmevel.framework.remote.enums;

public enum SchemeEnum {

    HTTP,

    HTTPS;


    public static String getScheme(SchemeEnum schemeEnum) {
        switch (schemeEnum) {
            case HTTPS: return "https://";
            default:return "http://";
        }
    }
}
