/*
 * Shows the Dubbo filters for the provider and consumer sides as two table rows handed to
 * writeWeb. Every filter instance returned by the extension loader's getLoadedExtensionInstances
 * is wrapped in a FilterInfo holding its @Activate groups and order. The same list is then
 * filtered and sorted twice, once for each side.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import lombok.SneakyThrows;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.rpc.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * dubbo filters reference {@link Filter}
 */
@RestController
public class FrameworkStatsDubboController extends AbstractFrameworkController
{
    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsDubboController.class);

    @Override
    public List<String> getPaths()
    {
        List<String> paths = new ArrayList<>();
        paths.add("/stats/dubbo/filter");
        return paths;
    }

    @SneakyThrows
    @GetMapping("/stats/dubbo/filter")
    protected List<TableRowData> dubboFilter(HttpServletResponse response)
    {
        List<TableRowData> trdList      = new ArrayList<>();
        List<FilterInfo>   filterInfos  = new ArrayList<>();
        ExtensionLoader<Filter>    loader = ExtensionLoader.getExtensionLoader(Filter.class);

        for (Filter filter : loader.getLoadedExtensionInstances())
        {
            FilterInfo filterInfo = new FilterInfo();
            filterInfo.setFilter(filter);
            Activate activate = AnnotationUtils.findAnnotation(filter.getClass(), Activate.class);

            // Without @Activate, the filter keeps an empty group list and order 0.
            if (activate != null)
            {
                filterInfo.setGroups(Arrays.asList(activate.group()));
                filterInfo.setOrder(activate.order());
            }
            filterInfos.add(filterInfo);
        }
        TableRowData trd = new TableRowData();
        trd.setTitle("Dubbo Provider Filter");
        trd.setBody(new ArrayList<>());
        trdList.add(trd);
        // A filter with no groups counts for both sides. The sort is by ascending order and is
        // stable, so orders -10000, 0, 0 list the first filter, then the two zero-order filters in
        // load order.
        trd.getBody().addAll(filterInfos.stream().filter(it -> it.getGroups().isEmpty() || it.getGroups().contains("provider")).sorted(
                Comparator.comparingInt(FrameworkStatsDubboController.FilterInfo::getOrder)).map(it -> it.toString()).collect(Collectors.toList()));

        TableRowData trd2 = new TableRowData();
        trd2.setTitle("Dubbo Consumer Filter");
        trd2.setBody(new ArrayList<>());
        trdList.add(trd2);
        trd2.getBody().addAll(filterInfos.stream().filter(it -> it.getGroups().isEmpty() || it.getGroups().contains("consumer")).sorted(
                Comparator.comparingInt(FrameworkStatsDubboController.FilterInfo::getOrder)).map(it -> it.toString()).collect(Collectors.toList()));
        // The rows are passed to writeWeb, and its return value becomes this handler's result.
        return super.writeWeb(response, trdList);
    }

    @Data
    private class FilterInfo
    {
        private Filter       filter;
        private List<String> groups = Collections.emptyList();
        private int          order;

        @Override
        public String toString()
        {
            // Renders the filter's own text followed by, for example, "(
            // group=provider,consumer;order=-10000)".
            return filter + "( group=" + groups.stream().collect(Collectors.joining(",")) + ";" + "order=" + order + ")";
        }
    }
}
