/*
 * Provider side of the example echo service: returns its input unchanged, throws on fail, and
 * reports the current call's RpcContext attachments as a key-sorted copy.
 */
package com.zalmevel.application.dubbo;

import java.util.Map;
import java.util.TreeMap;

import org.apache.dubbo.rpc.RpcContext;

public class EchoServiceImpl implements EchoService {

    @Override
    public String echo(String message) {
        return message;
    }

    @Override
    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public Map<String, String> attachments() {
        return new TreeMap<>(RpcContext.getContext().getAttachments());
    }
}
