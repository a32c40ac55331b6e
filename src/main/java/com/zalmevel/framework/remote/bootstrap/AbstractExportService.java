/*
 * Turns a service key and a bean name into a JSON-RPC endpoint. The bean is looked up in the
 * context a subclass supplies, an interface class is derived from the key, and a jsonrpc4j
 * JsonRpcServer wrapping both is stored in RemoteRpcServiceManage under the unchanged key.
 * Failures are logged rather than thrown, and nothing is stored unless both the bean and the class
 * were found.
 */
package com.zalmevel.framework.remote.bootstrap;

import com.googlecode.jsonrpc4j.JsonRpcServer;
import com.zalmevel.framework.remote.config.RemoteRpcServiceManage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

public abstract class AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(AbstractExportService.class);

    abstract protected ApplicationContext getApplicationContext();

    /**
     * 注册 JSON 方式请求路由
     *
     * @param rpcKey
     * @param beanName
     */
    @SuppressWarnings("unchecked")
    public void addJsonRpc(String rpcKey, String beanName) {
        try {

            // 根据beanId 获取实例对象
            Object beanEntity = null;

            Class<?> serInterface = null;

            try {
                // A missing bean is only logged; beanEntity stays null, which later blocks
                // registration.
                beanEntity = getApplicationContext().getBean(beanName);
            } catch (Exception ex) {
                log.error("exportInterfaceService getBean is fail,beanName ->[{}],key->[{}]",beanName,rpcKey,ex);
            }

            // 获取服务接口类型
            try {
                String convertSerKey = null;
                // With one slash, the part after it is used if the context class loader can load
                // it, else the part before it, so "grp/com.x.UserService" gives
                // "com.x.UserService". With two slashes the middle part is used, as in
                // "a/com.x.UserService/1.0". With three or more, convertSerKey stays null and
                // Class.forName fails into the catch below.
                if (rpcKey.contains("/")) {
                    //包含1个
                    if(StringUtils.countMatches(rpcKey,"/") ==1){
                        //取第二个
                        convertSerKey = StringUtils.substringAfter(rpcKey, "/");
                        if(!ClassUtils.isPresent(convertSerKey, Thread.currentThread().getContextClassLoader())){
                            //取第一个
                            convertSerKey = StringUtils.substringBefore(rpcKey, "/");
                        }
                    }else if(StringUtils.countMatches(rpcKey,"/") ==2){
                        //取中间的
                        convertSerKey =StringUtils.substringBetween (rpcKey,"/","/");
                    }else{
                        log.error("exportInterfaceService substr uniqueServiceKey is fail,uniqueServiceKey->[{}]", rpcKey);
                    }
                }else{
                    convertSerKey = rpcKey;
                }

                serInterface = Class.forName(convertSerKey);

            } catch (Exception ex) {
                log.error("exportInterfaceService getClass by interface is fail,uniqueServiceKey->[{}]", rpcKey);
            }

            // 启动 rpc服务
            if (null != beanEntity && null != serInterface) {
                RemoteRpcServiceManage.setJsonRpcServerList(rpcKey, new JsonRpcServer(beanEntity, (Class<Object>) serInterface));
            }


        } catch (Exception ex) {
            log.error("exportInterfaceService exec is fail", ex);
        } finally {
            log.info("exportInterfaceService, serviceKey->[{}],value->[{}]", rpcKey, beanName);
        }
    }
}
