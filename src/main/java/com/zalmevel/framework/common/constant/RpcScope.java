/*
 * Names call scopes by their strings and tests a scope string against them. The supportRemote and
 * supportLocal checks let "all" count for both sides.
 */
package com.zalmevel.framework.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 服务作用域
 */
public enum RpcScope {

    /**
     * 本地调用
     */
    LOCAL("local"),

    /**
     * 远程调用
     */
    REMOTE("remote"),

    /*
    全局
     */
    ALL("all");

    private String scope;

    RpcScope(String scope) {
        this.scope = scope;
    }

    public static boolean isRemote(String scope) {
        // Null, empty or blank input counts as remote, so remote is the default. Trim applies only
        // to the blank test, so " remote" is not remote.
        return scope == null || "".equals( scope.trim() ) || REMOTE.getScope().equals(scope);
    }

    public static boolean isLocal(String scope) {
        return LOCAL.getScope().equals(scope);
    }

    public static boolean isAll(String scope) {
        return ALL.getScope().equals(scope);
    }

    private static List<String> SUPPORT_REMOTES = Arrays.asList(REMOTE.getScope(), ALL.getScope());

    public static boolean supportRemote(String scope) { return isRemote(scope) || SUPPORT_REMOTES.contains(scope); }

    private static List<String> SUPPORT_LOCALS = Arrays.asList(LOCAL.getScope(), ALL.getScope());

    /**
     * Null or blank input gives false here, unlike supportRemote.
     */
    public static boolean supportLocal(String scope) { return SUPPORT_LOCALS.contains(scope); }

    public String getScope() {
        return scope;
    }
}
