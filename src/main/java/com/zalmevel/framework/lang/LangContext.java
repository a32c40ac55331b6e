/*
 * Holds the current language for each thread, and a language attachment from an incoming Dubbo
 * call takes priority over the thread-local value.
 */
package com.zalmevel.framework.lang;

import org.apache.dubbo.rpc.RpcContext;

/**
 * lang 语言
 */
public class LangContext {
    public static final String RPC_LANG = "lang_type";
    private static  ThreadLocal<String> LANG_TYPE_CONTEXT = new ThreadLocal<>();

    public static String getLangType() {
        // rpc下的Langtype
        String lang = RpcContext.getContext().getAttachment(LangContext.RPC_LANG);
        // Any non-null attachment wins, even an empty string.
        if (null != lang) {
            return lang;
        }
        return LANG_TYPE_CONTEXT.get();
    }

    /**
     * getLangType reads the attachment first, so the attachment is dropped here; otherwise it
     * would hide the value just set.
     */
    public static void setLangType(String type) {
        LANG_TYPE_CONTEXT.set(type);
        // 移除rpc下的Langtype，避免被直接转发
        RpcContext.getContext().removeAttachment(RPC_LANG);
    }

    /**
     * Clears only the thread-local; an attachment still present would keep being returned.
     */
    public static void removeLangType() {
        LANG_TYPE_CONTEXT.remove();
    }
}
