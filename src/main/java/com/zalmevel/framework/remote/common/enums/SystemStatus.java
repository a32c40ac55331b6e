/*
 * Status codes used by the remote layer, each with a string code, a Series family and an English
 * reason phrase. RemoteResponse takes the SUCCESS code for its success factories. RemoteException
 * can be built from a status, taking its code as the error code and its reason phrase as the
 * message. Apart from SUCCESS, every constant is in SERVER_ERROR.
 */
package com.zalmevel.framework.remote.common.enums;

/**
 * 系统状态码
 *
 *
 */
public enum SystemStatus {

    SUCCESS("200", Series.SUCCESSFUL, "Success"),
    SYSTEM_FAIL("555", Series.SERVER_ERROR, "System error"),

    UNKNOWN_SERVER_FAIL("540", Series.SERVER_ERROR, "unknown server fail"),
    /** 远程服务不存在 **/
    @Deprecated RPC_SER_NOT_FIND("50001", Series.SERVER_ERROR, "Server not found!"),

    /** rest 服务没有可提供的服务内容 **/
    REST_SERVER_NO_PROVIDER("5010", Series.SERVER_ERROR, "Server not found!"),

    INIT_SER_LIST_EMPTY("5015", Series.SERVER_ERROR, "Init server list is empty"),

    /** 获取服务列表为空 **/
    GET_SER_LIST_EMPTY("50101", Series.SERVER_ERROR, "Get server instance is empty"),

    /** rest 请求参数为不能为空 **/
    RPC_REST_PARAMS_NO_NULL("50200", Series.SERVER_ERROR, "Rest rpc params is empty"),
    /** rest 请求执行失败 **/
    RPC_REST_INVOKE_FAIL("50201", Series.SERVER_ERROR, "Rest rpc do invoke is fail"),

    REST_RPC_SERVER_PARSE_PARAMS("5020", Series.SERVER_ERROR, "Rest rpc parse params is fail"),

    Rest_RPC_JSON_FAIL("50203", Series.SERVER_ERROR, "Rest rpc json serialization failed"),

    /**
     * 无提供者
     */
    REST_NO_PROVIDER("50301", Series.SERVER_ERROR, "rest no provider");

    /**
     * Codes are plain strings of three to five digits; nothing here checks that they are unique or
     * well formed.
     */
    private final String code;

    private final Series series;

    private final String reasonPhrase;

    SystemStatus(String code, Series series, String reasonPhrase) {
        this.code = code;
        this.series = series;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Return the code of this status.
     */
    public String code() {
        return this.code;
    }

    /**
     * Return the series of this status.
     */
    public Series series() {
        return this.series;
    }

    /**
     * Return the reason phrase of this status code.
     */
    public String reasonPhrase() {
        return this.reasonPhrase;
    }

    /**
     * Enumeration of family of statuses.
     */
    public enum Series {

        /**
         * The values follow the HTTP status classes 1xx to 5xx, plus 6 for business statuses.
         */
        INFORMATIONAL(1),
        SUCCESSFUL(2),
        REDIRECTION(3),
        CLIENT_ERROR(4),
        SERVER_ERROR(5),
        BUSINESS(6);

        private final int value;

        Series(int value) {
            this.value = value;
        }

    }

}
