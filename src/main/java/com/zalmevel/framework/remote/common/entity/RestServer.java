/*
 * Adapts a Server to Spring Cloud's ServiceInstance so it can be handed to code that expects that
 * interface. Instance id, host, port and scheme are read from the wrapped Server on each call.
 * Service id and the secure flag stay fixed after construction.
 */
package com.zalmevel.framework.remote.common.entity;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

public class RestServer implements ServiceInstance {

    private final String serviceId;

    private final Server server;

    private final boolean secure;

    /**
     * Stored as the reference passed in; the class never copies or changes it.
     */
    private Map<String, String> metadata;

    public RestServer(String serviceId, Server server) {
        // Both shorter constructors pass secure as false; this one also uses an immutable empty
        // map for metadata.
        this(serviceId, server, false, Collections.<String, String>emptyMap());
    }

    public RestServer(String serviceId, Server server, Map<String, String> metadata) {
        this(serviceId, server, false, metadata);
    }

    public RestServer(String serviceId, Server server, boolean secure,
                      Map<String, String> metadata) {
        this.serviceId = serviceId;
        this.server = server;
        this.secure = secure;
        this.metadata = metadata;
    }

    @Override
    public String getInstanceId() {
        return this.server.getId();
    }

    @Override
    public String getServiceId() {
        return this.serviceId;
    }

    @Override
    public String getHost() {
        return this.server.getHost();
    }

    @Override
    public int getPort() {
        return this.server.getPort();
    }

    @Override
    public boolean isSecure() {
        return this.secure;
    }

    @Override
    public URI getUri() {
        return DefaultServiceInstance.getUri(this);
    }

    @Override
    public Map<String, String> getMetadata() {
        return this.metadata;
    }


    public Server getServer() {
        return server;
    }

    /**
     * Comes straight from the Server and is independent of the secure flag used by getUri.
     */
    public String getScheme() {
        return this.server.getScheme();
    }
}
