package com.zalmevel.framework.remote.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * remote path service manage
 */
public class RemotePathServiceManage {

    /** 记录服务是否配置成功 */
    private static final List<String> PATH_SERVER_LIST = Collections.synchronizedList(new ArrayList<>());





    /**
     * get path server list
     * @return
     */

    public static List<String> getPathServerList() {
        // Returns the live synchronized list; iterating it needs a synchronized block on the list.
        return PATH_SERVER_LIST;
    }

    /**
     * set path server list
     */

    public static void setPathServerList(List<String> serverList) {
        // Only appends, so repeated calls keep duplicates and nothing is ever removed.
        PATH_SERVER_LIST.addAll(serverList);
    }






}
