/*
 * Keeps one process-wide ZkClient, built on the first getZkClient call and shared by every later
 * caller. All callers therefore use the same connection and the same UTF-8 string serializer. The
 * address property is read only when the client is first built.
 */
package com.zalmevel.framework.registrycenter.sdk.inner.adapter.zookeeper;

import java.nio.charset.StandardCharsets;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.ZkSerializer;

/**
 * <h1>用于管理zkClient</h1>
 * 连接 weaver.framework.registrycenter.address（host:port[,host:port]），首次使用时创建并复用。
 * 节点数据按 UTF-8 字符串读写：实例节点是 JSON，Dubbo 节点的数据是其 ip。
 */
public class ZookeeperUtil {

    private static final int SESSION_TIMEOUT = 30000;

    private static final int CONNECTION_TIMEOUT = 10000;

    /**
     * The field is volatile so that a thread skipping the lock on a non-null value also sees a
     * fully constructed client.
     */
    private static volatile ZkClient zkClient;

    public static ZkClient getZkClient() {
        if (zkClient == null) {
            synchronized (ZookeeperUtil.class) {
                if (zkClient == null) {
                    // Both timeouts are in milliseconds, giving a 30 s session and 10 s to
                    // connect. A change to the address property after this point has no effect on
                    // the client already built.
                    zkClient = new ZkClient(System.getProperty("weaver.framework.registrycenter.address"), SESSION_TIMEOUT,
                            CONNECTION_TIMEOUT, new ZkSerializer() {
                        @Override
                        public byte[] serialize(Object data) {
                            // String.valueOf turns a null data object into the four-character text
                            // "null" rather than an empty array.
                            return String.valueOf(data).getBytes(StandardCharsets.UTF_8);
                        }

                        @Override
                        public Object deserialize(byte[] bytes) {
                            // A node without data comes back as null, not as an empty string.
                            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                        }
                    });
                }
            }
        }
        return zkClient;
    }
}
