/*
 * Spring calls setEnvironment when it initializes this bean, and the method copies eight
 * properties into the static settings of RestContextEnv. It uses the key constants inherited from
 * SystemContextEnv, with fallbacks that mostly match the field initializers. Anything that reads a
 * setting before this bean is initialized sees the initializer instead.
 */
package com.zalmevel.framework.remote.env;

import com.zalmevel.framework.remote.enums.ExternalRestLimitStrategy;
import com.zalmevel.framework.remote.enums.ProtocolEnum;
import com.zalmevel.framework.remote.enums.SchemeEnum;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class RestEnvironment implements EnvironmentAware {

    @Override
    public void setEnvironment(Environment environment) {
        RestContextEnv.setRestProtocol(
          environment.getProperty(RestContextEnv.REST_PROTOCOL_KEY, ProtocolEnum.class, ProtocolEnum.HESSIAN));
        // An absent key stores an empty string, whereas before this runs the field is null.
        RestContextEnv.setDiscoveryAddr(
                environment.getProperty(RestContextEnv.REMOTE_DISCOVERY_ADDR_KEY, String.class, ""));
        RestContextEnv.setScheme(
                environment.getProperty(RestContextEnv.SCHEME_KEY, SchemeEnum.class, SchemeEnum.HTTP));
        RestContextEnv.setRpcLazy(
                environment.getProperty(RestContextEnv.RPC_LAZY_KEY, Boolean.class, false));

        RestContextEnv.setNetLocalHost(
                environment.getProperty(RestContextEnv.LOCAL_IP_MODEL, Boolean.class, false));
        // Defaults to true, so the RPC local mode stays on unless the property turns it off.
        RestContextEnv.setRestRpcLocalMode(
                environment.getProperty(RestContextEnv.RPC_LOCAL_MODEL, Boolean.class, true));

        RestContextEnv.setExternalRestLimitStrategy(
                environment.getProperty(RestContextEnv.EXTERNAL_REST_LIMIT_STRATEGY, ExternalRestLimitStrategy.class, ExternalRestLimitStrategy.WARMING));

        // Read as Double and unboxed into the double setter, giving 100 when the key is absent.
        RestContextEnv.setExternalRestLimitRefillTokens(
                environment.getProperty(RestContextEnv.EXTERNAL_REST_LIMIT_TOKENS, Double.class, 100d));
    }

}
