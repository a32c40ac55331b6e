/*
 * Provides read-only HTTP endpoints under /sapi/framework that report the services this
 * application publishes, all read from ServiceListManage. One further endpoint has
 * ExportRpcApiService write an RPC API file. Each listing endpoint returns success with no data
 * when its collection is empty, and success with the collection otherwise.
 */
package com.zalmevel.framework.remote.controller;

import com.zalmevel.framework.remote.common.entity.RemoteResponse;
import com.zalmevel.framework.remote.rest.rpc.protocol.RpcElement;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;
import com.zalmevel.framework.remote.service.ExportRpcApiService;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sapi/framework")
public class ExposeServiceController {
    private static final Logger log = LoggerFactory.getLogger(ExposeServiceController.class);

    @Autowired
    private ExportRpcApiService exportRpcApiService;
    @Autowired
    private ServiceListManage serviceListManage;

    @GetMapping("/service/list/path")
    public RemoteResponse exposePathService() {
        // 当前应用对外发布的所有 path 类型服务
        List<String> serverList = serviceListManage.groupServiceName();
        if (CollectionUtils.isEmpty(serverList)) {
            return RemoteResponse.success();
        }
        return RemoteResponse.success(serverList);
    }

    @GetMapping("/service/list/interface")
    public RemoteResponse exposeInterfaceService() {
        // 当前应用对外发布的所有 interface 类型的服务
        List<RpcElement> rpcElementList = serviceListManage.getAllRpcElement();
        // Reduces RPC elements to their distinct service names, so several elements of one service
        // appear once; the resulting set keeps no particular order.
        Set<String> rpcServices = rpcElementList.stream().map(RpcElement::getRpcService).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(rpcServices)) {
            return RemoteResponse.success();
        }
        return RemoteResponse.success(rpcServices);
    }

    @GetMapping("/service/list/rpcApi")
    public RemoteResponse exposeRpcApi() {
        // getAllRpcElement is called twice, once for the empty check and once for the body, and
        // the response carries whole RpcElement objects rather than just service names.
        if (CollectionUtils.isEmpty(serviceListManage.getAllRpcElement())) {
            return RemoteResponse.success();
        }
        return RemoteResponse.success(serviceListManage.getAllRpcElement());
    }

    @GetMapping("/service/export/rpcApi")
    public void exportRpcApi() throws IOException {
        // Nothing is returned to the caller; an IOException from the export propagates out of the
        // handler.
        exportRpcApiService.exportRpcApiFile();
    }

    @GetMapping("retry/server/list")
    public RemoteResponse retryPullSerList() {
        return null;
    }
}
