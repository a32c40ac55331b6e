/*
 * Keeps two process-wide tables of server lists, one keyed by path and one by interface, shared
 * through static getters and setters. Getters hand out the live concurrent map rather than a
 * snapshot, so callers see later setter updates. Each setter overwrites matching keys, adds new
 * ones, then removes keys the new data lacks.
 */
package com.zalmevel.framework.remote.common.client;

import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.common.entity.Server;

import java.util.List;
import java.util.Map;

/**
 * 服务实例列表拉取
 *
 **/
@Deprecated
public class ServerInstanceClient {

    private static volatile Map<String, List<Server>> pullServerInstanceOfPath = Maps.newConcurrentMap();
    private static volatile Map<String, List<Server>> pullServerInstanceOfInterface = Maps.newConcurrentMap();

    public static Map<String, List<Server>> getServerListOfInterface() {
        return pullServerInstanceOfInterface;
    }

    public static void setServerListOfInterface(Map<String, List<Server>> data) {
        // Contents are replaced in place so handed-out references stay current; a null map throws
        // from putAll before the map is changed.
        pullServerInstanceOfInterface.putAll(data);
        // Drops keys missing from the new data: old keys {a, b} with new data {b, c} end as {b,
        // c}; until this runs, readers can briefly see a, b and c together.
        pullServerInstanceOfInterface.keySet().retainAll(data.keySet());
    }

    public static Map<String, List<Server>> getServerListOfPath() {
        return pullServerInstanceOfPath;
    }

    public static void setServerListOfPath(Map<String, List<Server>> data) {
        // Same replace-in-place steps as the interface setter, applied to the path table.
        pullServerInstanceOfPath.putAll(data);
        pullServerInstanceOfPath.keySet().retainAll(data.keySet());
    }
}
