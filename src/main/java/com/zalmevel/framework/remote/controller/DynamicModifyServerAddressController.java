/*
 * Exposes HTTP endpoints under /sapi/framework that read and replace the discovery server address
 * list held in RestContextEnv. The POST handler parses a JSON body and splits its comma-separated
 * "ips" value into a list. It stores that list, then asks ServiceListManage to pull the path and
 * RPC service lists again. The GET handler only returns the stored list.
 */
package com.zalmevel.framework.remote.controller;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.common.entity.RemoteResponse;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * description:开放接口
 *
 */
@RestController
@RequestMapping("/sapi/framework")
public class DynamicModifyServerAddressController {
    private static final Logger log = LoggerFactory.getLogger(DynamicModifyServerAddressController.class);

    @Autowired
    private ServiceListManage serviceListManage;

    @PostMapping("/remote/discovery/server-addr")
    public RemoteResponse setDiscoveryServerAddr(@RequestBody String ip){
        // The body is a JSON object and only its "ips" key is read; for example "ips":"a,b"
        // becomes the list [a, b].
        HashMap ips=JSON.parseObject(ip, HashMap.class);
        List<String> monomerModeIps = StringUtils.isNotEmpty(ips.get("ips").toString()) ? Arrays.asList(ips.get("ips").toString().split(",")) : Collections.emptyList();
        // An empty value leaves the stored addresses untouched and returns success with no data.
        if (CollectionUtils.isEmpty(monomerModeIps)) {
            return RemoteResponse.success();
        }
        // The new list is stored first, then path-type and RPC-type service lists are pulled in
        // that order; the response echoes the list as it is now stored.
        RestContextEnv.setDiscoveryServerAddr(monomerModeIps);
        serviceListManage.pullPathServiceList();
        serviceListManage.pullRpcServiceList();
        return RemoteResponse.success(RestContextEnv.getDiscoveryServerAddr());
    }
    @GetMapping("/remote/discovery/server-addr")
    public RemoteResponse getDiscoveryServerAddr(){

        return RemoteResponse.success(RestContextEnv.getDiscoveryServerAddr());
    }

}
