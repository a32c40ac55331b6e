/*
 * Assembles the rest client stack after the load-balancer and parser configurations have run. It
 * builds the rest context factory around the rest, rpc and path interceptors, and registers a
 * response filter, a service watch, an invoker and a servlet through which other services make
 * rest rpc calls. It also hooks context events: a listener added during context setup, the dynamic
 * context adapter passed to RestContextEnv on each refresh, and a two-step configuration reload.
 * In that reload, EnvironmentChangeEvent records which parsers the changed keys affect, and
 * RefreshScopeRefreshedEvent then hands them to ConfigChangeEventService. The whole class is
 * skipped when weaver.framework.rest.enabled is set to false.
 */
package com.zalmevel.framework.remote;

import com.google.common.collect.Lists;
import com.zalmevel.framework.remote.context.RemoteServiceApplicationListener;
import com.zalmevel.framework.remote.env.DynamicsContextAdapter;
import com.zalmevel.framework.remote.env.RestContextEnv;
import com.zalmevel.framework.remote.env.RestEnvironment;
import com.zalmevel.framework.remote.parser.CustomGateWayRoutePropertiesParser;
import com.zalmevel.framework.remote.parser.GateWayPropertiesParser;
import com.zalmevel.framework.remote.parser.PropertiesParser;
import com.zalmevel.framework.remote.parser.ServicePathPropertiesParser;
import com.zalmevel.framework.remote.properties.RestClientProperties;
import com.zalmevel.framework.remote.properties.ServiceDiscoveryProperties;
import com.zalmevel.framework.remote.register.RestClientRegister;
import com.zalmevel.framework.remote.register.RestContextRegister;
import com.zalmevel.framework.remote.rest.RestMvcSupport;
import com.zalmevel.framework.remote.rest.factory.DefaultRestContextFactory;
import com.zalmevel.framework.remote.rest.factory.DefaultRestInterceptorFactory;
import com.zalmevel.framework.remote.rest.factory.RestContextFactory;
import com.zalmevel.framework.remote.rest.factory.RestInterceptorFactory;
import com.zalmevel.framework.remote.rest.factory.RouteFactory;
import com.zalmevel.framework.remote.rest.factory.RouteRuleFactory;
import com.zalmevel.framework.remote.rest.filter.RestResponseFilter;
import com.zalmevel.framework.remote.rest.rpc.servlet.RestRpcDispatcherServlet;
import com.zalmevel.framework.remote.rest.sapi.DefaultRestInvoker;
import com.zalmevel.framework.remote.rest.sapi.RestInvoker;
import com.zalmevel.framework.remote.ribbon.discovery.ServiceListManage;
import com.zalmevel.framework.remote.ribbon.interceptor.PathClientInterceptor;
import com.zalmevel.framework.remote.ribbon.interceptor.RestClientInterceptor;
import com.zalmevel.framework.remote.ribbon.interceptor.RpcClientInterceptor;
import com.zalmevel.framework.remote.service.ConfigChangeEventService;
import com.zalmevel.framework.remote.web.ServiceWatch;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.handler.RequestMappingParser;

/**
 * Rest配置入口
 *
 */
@Configuration
@EnableConfigurationProperties({ RestClientProperties.class, ServiceDiscoveryProperties.class })
@ConditionalOnProperty(name = "weaver.framework.rest.enabled", matchIfMissing = true)
@Import({ RestClientRegister.class, RestContextRegister.class, DynamicsContextAdapter.class,
        RestEnvironment.class })
@AutoConfigureAfter(name = { "org.springframework.cloud.client.loadbalancer.LoadBalancerAutoConfiguration",
        "com.zalmevel.framework.remote.LoadBalancerAutoConfiguration",
        "com.zalmevel.framework.remote.PropertiesParserAutoConfiguration" })
public class RestAutoConfiguration implements ApplicationContextAware {

    /**
     * rest 负载均衡拦截器
     */
    @Autowired
    private RestClientInterceptor restClientInterceptor;

    /**
     * rpc 负载均衡拦截器
     */
    @Autowired
    private RpcClientInterceptor rpcClientInterceptor;

    /**
     * 全路径 负载均衡拦截器
     */
    @Autowired
    private PathClientInterceptor pathClientInterceptor;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Only a ConfigurableApplicationContext accepts listeners this way; with any other context
        // type no RemoteServiceApplicationListener is registered.
        if (applicationContext instanceof ConfigurableApplicationContext) {
            ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
            RemoteServiceApplicationListener remoteServiceApplicationListener = new RemoteServiceApplicationListener(
                    applicationContext);
            context.addApplicationListener(remoteServiceApplicationListener);
        }
    }

    /**
     * @param restClientProperties rest 客户端配置
     */
    @Bean
    public RestContextFactory restContextFactory(RestClientProperties restClientProperties) {
        // The factory receives the interceptors as a list in rest, rpc, path order, all of them
        // singletons from LoadBalancerAutoConfiguration.
        return new DefaultRestContextFactory(restClientProperties, Lists.<ClientHttpRequestInterceptor>newArrayList(
                restClientInterceptor, rpcClientInterceptor, pathClientInterceptor));
    }

    @Bean
    public RouteFactory restRouteFactory() {
        return new RouteRuleFactory();
    }

    @Bean
    public RestInterceptorFactory restInterceptorFactory() {
        return new DefaultRestInterceptorFactory();
    }

    @Bean
    public RestResponseFilter restResponseFilter() {
        return new RestResponseFilter();
    }

    @Bean
    public FilterRegistrationBean<RestResponseFilter> restResponseFilterRegistrationBean() {
        FilterRegistrationBean<RestResponseFilter> registrationBean = new FilterRegistrationBean<>();
        // Through the configuration proxy this returns the registered restResponseFilter
        // singleton, not a second filter.
        registrationBean.setFilter(restResponseFilter());
        return registrationBean;
    }

    // Backs off when the application defines its own ServiceWatch; ServiceListManage is the
    // restServerListManage bean from LoadBalancerAutoConfiguration.
    @Bean
    @ConditionalOnMissingBean
    public ServiceWatch serviceWatch(ServiceDiscoveryProperties serviceDiscoveryProperties,
                                     ServiceListManage serviceListManage) {
        return new ServiceWatch(serviceDiscoveryProperties, serviceListManage);
    }

    // A nested static configuration, processed along with the outer class; the parser bean reaches
    // RestMvcSupport as a parameter.
    @Configuration
    public static class RestMvcConfiguration {

        @Bean
        public RequestMappingParser requestMappingParser() {
            return new RequestMappingParser();
        }

        @Bean
        public RestMvcSupport restMvcSupport(RequestMappingParser requestMappingParser) {
            return new RestMvcSupport(requestMappingParser);
        }
    }

    // Runs on every ContextRefreshedEvent that reaches this listener, and looks the adapter up by
    // its bean name in the context that published the event; getBean throws if no bean by that
    // name is found there.
    @EventListener
    public void dynamicsRestContextRefresh(ContextRefreshedEvent event) {
        DynamicsContextAdapter dynamicsContextAdapter = event.getApplicationContext()
                .getBean("framework_dynamicsContextAdapter", DynamicsContextAdapter.class);
        // Handed over through a static setter, so any code that reads the adapter from
        // RestContextEnv sees it only after this refresh event.
        RestContextEnv.setDynamicsContextAdapter(dynamicsContextAdapter);
    }

    @Bean
    public RestInvoker defaultRestInvoker() {
        return new DefaultRestInvoker();
    }

    /**
     * 构建一个服务来处理rest的rpc调用(其他服务可以通过这个服务来进行rest的rpc调用)
     *
     */
    @Configuration
    public static class RestRpcServletRegistrationConfiguration {

        /**
         * rest invoker
         */
        @Bean
        public RestRpcDispatcherServlet restRpcDispatcherServlet() {
            return new RestRpcDispatcherServlet();
        }

        @Bean
        public ServletRegistrationBean<RestRpcDispatcherServlet> restRpcDispatcherServletRegistrationBean(RestRpcDispatcherServlet restRpcDispatcherServlet) {
            // Created with no mappings, then given exactly one, so the servlet receives only
            // requests under /sapi/framework/server/rest/prc/invoke/; the trailing * matches any
            // remaining path.
            final ServletRegistrationBean<RestRpcDispatcherServlet> registration = new ServletRegistrationBean<>(
                    restRpcDispatcherServlet, new String[] {});
            registration.setEnabled(true);
            registration.setName("restRpcDispatcherServletRegistrationBean");
            registration.addUrlMappings("/sapi/framework/server/rest/prc/invoke/*");
            return registration;
        }
    }

    /**
     * 配置网关配置的修改的刷新
     *
     */
    @Configuration
    public static class RestPathServiceChangeConfig {

        private static final Logger log = LoggerFactory.getLogger(RestPathServiceChangeConfig.class);

        @Autowired
        private GateWayPropertiesParser gateWayPropertiesParser;

        @Autowired
        private ServicePathPropertiesParser servicePathPropertiesParser;

        @Autowired
        private CustomGateWayRoutePropertiesParser customGateWayRoutePropertiesParser;

        /**
         * Records parser names by substring match on each changed key; the else-if order means a
         * key picks at most one branch, and a weaver.services key selects both gateway parsers.
         */
        @EventListener
        public void restConfigChange(EnvironmentChangeEvent event) {
            // Drops names left over from an earlier event, so only keys of this event decide what
            // is reparsed.
            if (!CollectionUtils.isEmpty(ConfigChangeEventService.getParser())) {
                ConfigChangeEventService.cleanParser();
            }
            event.getKeys().forEach(item -> {
                // A key such as spring.cloud.gateway.runtime.routes[0].id does not contain
                // spring.cloud.gateway.routes, because runtime sits between gateway and routes, so
                // it reaches the third branch instead.
                if (item.contains("spring.cloud.gateway.routes")) {
                    ConfigChangeEventService.addParser("gateWayPropertiesParser");
                } else if (item.contains("weaver.service-path-ext.route")) {
                    ConfigChangeEventService.addParser("servicePathPropertiesParser");
                } else if (item.contains("spring.cloud.gateway.runtime.routes")) {
                    ConfigChangeEventService.addParser("customGateWayRoutePropertiesParser");
                } else if (item.contains("weaver.services")) {
                    ConfigChangeEventService.addParser("gateWayPropertiesParser");
                    ConfigChangeEventService.addParser("customGateWayRoutePropertiesParser");
                }
            });
        }

        /**
         * In a Spring Cloud refresh, EnvironmentChangeEvent is published before
         * RefreshScopeRefreshedEvent, so the names recorded by restConfigChange are in place when
         * this method runs.
         */
        @EventListener
        public void restConfigChangeRefresh(RefreshScopeRefreshedEvent event) {
            log.info("The current rest configuration refreshScopeRefreshedEvent,timestamp->[{}]", event.getTimestamp());
            // Keys must match the names recorded in restConfigChange exactly; a new parser needs
            // both an entry here and a key rule there.
            Map<String, PropertiesParser> parserMap = new HashMap<>(3);
            parserMap.put("gateWayPropertiesParser", gateWayPropertiesParser);
            parserMap.put("servicePathPropertiesParser", servicePathPropertiesParser);
            parserMap.put("customGateWayRoutePropertiesParser",
                    customGateWayRoutePropertiesParser);
            ConfigChangeEventService.updateRestPathConfig(parserMap);
        }

    }
}
