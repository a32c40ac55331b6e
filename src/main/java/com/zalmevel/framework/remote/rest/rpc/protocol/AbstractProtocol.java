/*
 * Holds the rpc-service registry that protocol implementations share. initRpcService fills two
 * maps keyed by service name, one to bean names and one to scopes. Unless lazy mode is on, it then
 * turns each entry into an RpcElement, lists it and passes it to the subclass's formatRpcService.
 * createProxyFactory either wraps the Spring bean in an in-JVM proxy, cached per service name, or
 * asks the subclass for a remote proxy. Both paths depend on initRpcService having registered the
 * service first.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol;

import cn.hutool.core.util.ClassUtil;

import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.rest.RestContext;
import com.zalmevel.framework.remote.utils.LogUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

public abstract class AbstractProtocol implements Protocol {
    private static final Logger log = LoggerFactory.getLogger(AbstractProtocol.class);

    /**
     * Static, so resolved beans are shared by every AbstractProtocol instance and keyed only by
     * rpc service name. Nothing ever removes an entry.
     */
    private static final Map<String, Object> BEAN_CACHE = new ConcurrentHashMap<>();
    /**
     * Maps each rpc service name to its Spring bean name. Both initRpcService and
     * publishRpcService(String) read this map.
     */
    private final Map<String, String> rpcServiceRefMap = new ConcurrentHashMap<>();
    /**
     * Maps each rpc service name to its scope. Only the exact value "remote" turns off in-JVM
     * reference.
     */
    private final Map<String, String> rpcServicesScopeMap = new ConcurrentHashMap<>();
    /**
     * 待发布的服务集合.
     */
    private final List<RpcElement> RPC_ELEMENT_LIST = Collections.synchronizedList(new ArrayList<>());

    /**
     * A missing scope entry, or any value other than "remote", gives true. For example "local"
     * gives true and "remote" gives false.
     */
    @Override
    public boolean shouldJvmRefer(String rpcService) {
        boolean isJvmRefer = false;
        if (!"remote".equals(rpcServicesScopeMap.get(rpcService))) {
            isJvmRefer = true;
        }
        return isJvmRefer;
    }

    /**
     * The local path needs three things: a mapped bean name, a non-remote scope and rest-rpc local
     * mode. Failing any of them sends the call to createProxyProtocolFactory with url, context and
     * headers.
     */
    @Override
    public <T> T createProxyFactory(Class<T> serviceType, URL url, RestContext restContext, HttpHeaders extraHttpHeaders, String rpcService) throws RemoteException {
        String beanName = rpcServiceRefMap.get(rpcService);
        if (!StringUtils.isEmpty(beanName) && shouldJvmRefer(rpcService) && RestContextEnv.isRestRpcLocalMode()) {
            printf(rpcService);
            Object targetBean = null;
            // The bean is looked up once per service name, and later calls reuse the cached
            // instance.
            if (BEAN_CACHE.containsKey(rpcService)) {
                targetBean = BEAN_CACHE.get(rpcService);
            } else {
                try {
                    targetBean = RemoteServiceSpringContextHolder.getBean(beanName);
                } catch (Throwable ex) {
                    throw new RemoteException("CreateProxyFactory Failed to get bean.beanName[" + beanName + "]");
                }
                BEAN_CACHE.put(rpcService, targetBean);
            }
            // A new factory is made per call, and it returns a JDK dynamic proxy that implements
            // serviceType over the target bean.
            LocalProxyFactory localProxyFactory = new LocalProxyFactory();
            localProxyFactory.setTargetBean(targetBean);
            return (T) localProxyFactory.create(serviceType);
        }
        return createProxyProtocolFactory(serviceType, url, restContext, extraHttpHeaders);
    }

    /**
     * Only logs and never throws. The service path and a stack trace are written only when both
     * the env flag and Spring's TransactionSynchronizationManager report an active transaction.
     */
    private void printf(String path) {
        if (!RestContextEnv.isActualTransactionActive()) {
            return;
        }
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            log.info("不是报错只是记录,忽略此信息 Transaction record invocation[restRpc]. path->[{}],stackTrace->[{}] ", path, LogUtils.printStackTrace(new RuntimeException()));
        }
    }

    @Override
    public void initRpcService(Map<String, String> rpcServicesRef, Map<String, String> rpcServicesScope) {
        // A null or empty ref map leaves the registry unchanged, and the scope map is ignored as
        // well.
        if (CollectionUtils.isEmpty(rpcServicesRef)) {
            return;
        }
        Assert.notEmpty(rpcServicesRef, "The initialized rpc service xml data cannot be empty");
        rpcServiceRefMap.putAll(rpcServicesRef);
        rpcServicesScopeMap.putAll(rpcServicesScope);
        rpcServiceRefMap.forEach((k, v) -> {
            // In lazy mode nothing is published here, so services wait for a call to
            // publishRpcService(String).
            if (!RestContextEnv.isRpcLazy()) {
                publishRpcService(parseRpcService(k, v));
            }
        });
    }

    @Override
    public HttpHandler getHttpHandler() {
        return getProtocolHandler();
    }

    /**
     * The element is appended before formatting, so it stays listed even if formatRpcService
     * throws.
     */
    public void publishRpcService(RpcElement rpcElement) {
        RPC_ELEMENT_LIST.add(rpcElement);
        formatRpcService(rpcElement);
    }

    /**
     * Names not registered through initRpcService are rejected with a RemoteException.
     */
    public void publishRpcService(String rpcService) {
        if (!rpcServiceRefMap.containsKey(rpcService)) {
            String msg = String.format("Unable to find the corresponding rpc service that needs to be published. rpcService[%s]", rpcService);
            throw new RemoteException(msg);
        }
        RpcElement rpcElement = parseRpcService(rpcService, rpcServiceRefMap.get(rpcService));
        publishRpcService(rpcElement);
    }


    public abstract HttpHandler getProtocolHandler();

    protected abstract void formatRpcService(RpcElement rpcElement);


    protected abstract <T> T createProxyProtocolFactory(Class<T> serviceType, URL url, RestContext restContext,
                                                        HttpHeaders extraHttpHeaders);

    /**
     * Looks up the bean first, so a missing bean fails before the name is parsed. The name then
     * splits into service, group/service, service/version or group/service/version, and the
     * service class is loaded.
     */
    private RpcElement parseRpcService(String rpcService, String beanName) {
        String service;
        String group = null;
        String version = null;
        Class<?> type;
        Object beanTarget;
        try {
            beanTarget = RemoteServiceSpringContextHolder.getBean(beanName);
        } catch (Exception ex) {
            String msg = String.format("Failed to initialize rpc bean. rpcService[%s] | beanName[%s]", rpcService, beanName);
            throw new RemoteException(msg);
        }
        try {
            if (rpcService.contains("/")) {
                // For example "demo/com.x.Foo" gives group demo and service com.x.Foo when
                // com.x.Foo loads. "com.x.Foo/1.0" gives service com.x.Foo and version 1.0.
                if (StringUtils.countMatches(rpcService, "/") == 1) {
                    service = StringUtils.substringAfter(rpcService, "/");
                    if (!ClassUtils.isPresent(service, Thread.currentThread().getContextClassLoader())) {
                        // "/"左侧并不一定都是group,所以再次进行判断.如果"/"右侧的字符串无法生成class,认定左侧是service,右侧是version
                        service = StringUtils.substringBefore(rpcService, "/");
                        version = StringUtils.substringAfter(rpcService, "/");
                    } else {
                        group = StringUtils.substringBefore(rpcService, "/");
                    }
                } else if (StringUtils.countMatches(rpcService, "/") == 2) {
                    // serviceCode中"group,service,version"都有定义
                    String[] arr = rpcService.split("/");
                    // For example "g/com.x.Foo/2" gives group g, service com.x.Foo and version 2.
                    service = arr[1];
                    group = arr[0];
                    version = arr[2];

                } else {
                    // Three or more slashes are rejected. The catch below turns this exception
                    // into the general conversion-failed message.
                    String msg = String.format("The rpc service definition is not standardized. rpcService[%s]", rpcService);
                    throw new RemoteException(msg);
                }
            } else {
                service = rpcService;
            }
            // This also fails when the chosen service string is not a loadable class name.
            type = ClassUtil.loadClass(service);
        } catch (Exception ex) {
            String msg = String.format("Rpc service conversion failed. rpcService[%s]", rpcService);
            throw new RemoteException(msg);
        }
        return RpcElement.builder().rpcService(rpcService).target(beanTarget).type(type).service(service).group(group).version(version).build();
    }


    @Override
    public List<RpcElement> getRpcElements() {
        // Returns the live synchronized list, not a copy, so anyone iterating it must synchronize
        // on it.
        return RPC_ELEMENT_LIST;
    }
}
