/*
 * Base for parsers that turn route configuration into a map from service name to one merged
 * ServicePathDto. doParse runs the subclass's doParseProperties and ignores its return value. The
 * subclasses here pass the result of convertServicePathRelation to a PathServiceRelation.
 */
package com.zalmevel.framework.remote.parser;

import com.google.common.collect.Maps;
import com.zalmevel.framework.remote.entity.ServicePathDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

abstract class AbstractPropertiesParser implements PropertiesParser {

    private Map<String, Object> aggreation() {

        return null;
    }

    protected abstract Map<String, Object> doParseProperties();

    @Override
    public void doParse() {
        doParseProperties();
    }

    protected Map<String, ServicePathDto> convertServicePathRelation(List<ServicePathDto> list) {

        // groupingBy keeps the list order inside each group and throws NullPointerException if any
        // server name is null.
        Map<String, List<ServicePathDto>> cMap = list.stream().collect(Collectors.groupingBy(ServicePathDto::getServerName));
        Map<String, ServicePathDto> resultMap = Maps.newHashMap();
        // Example: (svc, /a, 3) and (svc, /b, 1) merge into svc with order 1 and paths "/a,/b,".
        // The lowest order wins and every path is followed by a comma. An empty list gives an
        // empty map.
        cMap.forEach((k, v) -> {
            StringBuilder paths = new StringBuilder();
            int order = Integer.MAX_VALUE;
            for (ServicePathDto item : v) {
                if (item.getOrder() < order) {
                    order = item.getOrder();
                }
                paths.append(item.getPaths()).append(",");
            }
            ServicePathDto servicePathDto = new ServicePathDto();
            servicePathDto.setOrder(order);
            servicePathDto.setPaths(paths.toString());
            servicePathDto.setServerName(k);
            resultMap.put(k, servicePathDto);
        });

        return resultMap;


    }

}
