/*
 * Describes one published rpc service: the name as registered, the parsed service class name, an
 * optional group and version, the loaded interface type and the Spring bean that serves it.
 * AbstractProtocol builds these through the builder, and Lombok adds getters and setters for every
 * field.
 */
package com.zalmevel.framework.remote.rest.rpc.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RpcElement {
    /**
     * The registration key as written, for example "g/com.x.Foo/2".
     */
    private String rpcService;
    /**
     * The fully qualified class name taken from rpcService.
     */
    private String service;
    /**
     * Null unless the name carried a group segment.
     */
    private String group;
    /**
     * Null unless the name carried a version segment.
     */
    private String version;

    public static RpcElementBuilder builder() {
        return new RpcElementBuilder();
    }

    /**
     * All-args constructor that build() calls.
     */
    public RpcElement(final String rpcService, final String service, final String group, final String version, final Class<?> type, final Object target) {
        this.rpcService = rpcService;
        this.service = service;
        this.group = group;
        this.version = version;
        this.type = type;
        this.target = target;
    }

    /**
     * A mutable builder whose setters return this so calls chain. Each build() makes a new element
     * from the current values.
     */
    public static class RpcElementBuilder {
        private String rpcService;
        private String service;
        private String group;
        private String version;
        private Class<?> type;
        private Object target;

        RpcElementBuilder() {
        }

        public RpcElementBuilder rpcService(final String rpcService) {
            this.rpcService = rpcService;
            return this;
        }

        public RpcElementBuilder service(final String service) {
            this.service = service;
            return this;
        }

        public RpcElementBuilder group(final String group) {
            this.group = group;
            return this;
        }

        public RpcElementBuilder version(final String version) {
            this.version = version;
            return this;
        }

        public RpcElementBuilder type(final Class<?> type) {
            this.type = type;
            return this;
        }

        public RpcElementBuilder target(final Object target) {
            this.target = target;
            return this;
        }

        public RpcElement build() {
            return new RpcElement(rpcService, service, group, version, type, target);
        }

        /**
         * Includes type and target, which the serialized forms of RpcElement leave out.
         */
        public String toString() {
            return "RpcElement.RpcElementBuilder(rpcService=" + this.rpcService + ", service=" + this.service + ", group=" + this.group + ", version=" + this.version + ", type=" + this.type + ", target=" + this.target + ")";
        }
    }


    /**
     * transient, so Java serialization drops the class and the bean (@JsonIgnore: JSON answers too).
     * A deserialized element has both fields null.
     */
    @JsonIgnore
    private transient Class<?> type;
    @JsonIgnore
    private transient Object target;

    /**
     * A no-arg constructor for deserializers such as Jackson. It leaves every field null.
     */
    public RpcElement() {
    }
}
