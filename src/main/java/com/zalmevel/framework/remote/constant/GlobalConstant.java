/*
 * Shared names for the remote module: two default REST client names, the inner heartbeat REST
 * client name, and parameter keys for the inner REST maximum retry count and timeout retry.
 */
package com.zalmevel.framework.remote.constant;

public class GlobalConstant {

    public static final String DEFAULT_REST_PATH_CLIENT = "default-rest-path-client";

    public static final String DEFAULT_REST_RPC_CLIENT = "default-rest-rpc-client";

    public static final String INNER_REST_BEAT_CLIENT = "inner-beat-rest-client";

    public static final String INNER_REST_PARAMS_MAX_RETRY = "inner-rest-maxRetry";

    public static final String INNER_REST_PARAMS_TIME_OUT_RETRY = "inner-rest-timeOutRetry";
}
