/*
 * Serves one GET endpoint that lists the JVM system properties whose names match the rpc-service
 * reference pattern, as one titled table written through the inherited writeWeb helper. getPaths
 * returns the same path string.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkStatsDubboProviderController extends AbstractFrameworkController {

    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsDubboProviderController.class);


    /**
     * Used with String.matches, which must match the whole name, and the dots are regex wildcards.
     * So "rpcservice.orders.ref" matches, and so does "rpcserviceXref" (".*" empty, "." matching
     * X).
     */
    private static final String RPC_SERVICE_REGEX = "rpcservice.*.ref";


    @Override
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        paths.add("/stats/dubbo/provider");
        return paths;
    }

    @GetMapping("/stats/dubbo/provider")
    protected List<TableRowData> dubboProvider(HttpServletResponse response) {
        try {
            List<TableRowData> tableRowDataList = new ArrayList<>();
            TableRowData tableRowData = new TableRowData();
            tableRowData.setTitle("Dubbo Provider");

            // A HashSet holds the matching names, so rows come out in hash order, not sorted.
            Set<String> rpcServiceKey = new HashSet<>();
            Properties properties = System.getProperties();

            Set<String> propertyNames = properties.stringPropertyNames();
            propertyNames.forEach(name -> {
                if (name.matches(RPC_SERVICE_REGEX)) {
                    rpcServiceKey.add(name);
                }
            });
            List<String> result = new ArrayList<>();
            rpcServiceKey.forEach(key -> {
                // Each row is "key=value", with the value read again from the same Properties
                // object.
                result.add(key + "=" + properties.getProperty(key));
            });

            tableRowData.setBody(result);
            tableRowDataList.add(tableRowData);
            return super.writeWeb(response, tableRowDataList);
        } catch (Throwable e) {
            throw e;
        }
    }
}
