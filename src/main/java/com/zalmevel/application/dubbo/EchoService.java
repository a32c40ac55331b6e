package com.zalmevel.application.dubbo;

import java.util.Map;

/**
 * Example Dubbo service of the start program, exported and referred on loopback
 * (applicationContext-example-dubbo.xml).
 */
public interface EchoService {

    /**
     * Returns the message unchanged.
     */
    String echo(String message);

    /**
     * Always throws IllegalStateException carrying the message.
     */
    String fail(String message);

    /**
     * The RpcContext attachments the provider received with this call.
     */
    Map<String, String> attachments();
}
