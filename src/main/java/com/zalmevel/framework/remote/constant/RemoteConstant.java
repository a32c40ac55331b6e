/*
 * Constants for the remote module: server-side paths for the JSON and REST RPC handlers, service
 * listing and API export, a discovery address path and a server prefix, plus HTTP header names for
 * app name, trace id, instance ip and REST mode, and two further keys.
 */
package com.zalmevel.framework.remote.constant;

public class RemoteConstant {

    /**
     * The two handler paths differ only by the rest segment, so each value must stay distinct for
     * the handlers to be told apart.
     */
    public static final String SERVICE_JSON_RPC_HANDLER = "/server/prc/invoke";

    public static final String SERVICE_REST_RPC_HANDLER = "/server/rest/prc/invoke";
    /** 接口列表 */
    public static final String SERVICE_LIST_INTERFACE = "/service/list/interface";
    /** 接口/方法列表 */
    public static final String SERVICE_RPC_API = "/service/list/rpcApi";
    /** 接口入参/结果数据列表 */
    public static final String EXPORT_RPC_API = "/service/export/rpcApi";

    public static final String SERVICE_LIST_PATH = "/service/list/path";

    @Deprecated
    public static final String SERVICE_RPC_REST_HANDLER = "/service/rpc/rest/handler";

    public static final String REMOTE_DISCOVERY_ADDR = "/remote/discovery/server-addr";

    public static final String SERVER_PREFIX = "/sapi/framework";

    /**
     * Header name strings used to carry call metadata between services.
     */
    public static final String HEADER_APP_NAME = "app-name";

    public static final String HEADER_TRACE_ID = "rest-trace-id";

    public static final String HEADER_REST_INSTANCE_IP = "rest-instance-ip";

    public static final String HEADER_REST_MODE = "rest-mode";


    public static final String INNER_RPC_KEY = "inner-rpc-key";

    public static final String MD5_METHOD = "w.f.method_md5";
}
