/*
 * Exposes diagnostic views of the Spring context: all bean definitions, all request mappings,
 * beans of a few chosen infrastructure types, and a detailed dump of the beans of any named class.
 * Each view builds a list holding one TableRowData whose body has one text line per entry. That
 * list is returned as JSON, or passed to writeWeb for the page form. A short key in the path
 * selects the type through classItemMap, and getOrder appends each bean's ordering value where one
 * exists. Through @ConditionalOnClass, the controller is only registered when the listed web and
 * filter classes are on the class path.
 */
package com.zalmevel.framework.controller;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.abstraction.TableRowData;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.server.WebFilter;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@ConditionalOnClass({
        HandlerInterceptorAdapter.class
        , HttpMessageConverter.class
        , FilterRegistrationBean.class
        , HandlerInterceptor.class
        , Converter.class
        , WebFilter.class
        , HandlerInterceptorAdapter.class
        , OncePerRequestFilter.class
})
@RestController
public class FrameworkSpringController extends AbstractFrameworkController
{
    @Resource
    private ApplicationContext                           applicationContext;
    @Autowired(required = false)
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping                 mapping;
    // Keys are the lowercase path segments accepted by the classItem routes; the lookup is exact,
    // so /spring/DataSource/json finds no class and yields an empty list.
    private Map<String, Class>                           classItemMap = new HashMap<String, Class>()
    {
        {
            put("datasource", DataSource.class);
            put("converter", Converter.class);
            put("httpmessageconverter", HttpMessageConverter.class);
            put("filterregistrationbean", FilterRegistrationBean.class);
            put("handlerinterceptor", HandlerInterceptor.class);
            put("handlerinterceptoradapter", HandlerInterceptorAdapter.class);
            put("webfilter", WebFilter.class);
            put("onceperrequestfilter", OncePerRequestFilter.class);
        }
    };

    @Override
    public List<String> getPaths()
    {
        List<String> paths = new ArrayList<>();

        paths.add("/spring/bean/web");
        // The beanClass segment is listed literally; the actual route expects a fully qualified
        // class name in its place.
        paths.add("/spring/bean/web/beanClass");
        paths.add("/spring/requestmapping/web");
        classItemMap.keySet().forEach(it -> paths.add("/spring/" + it + "/web"));
        paths.add("/spring/bean/json");
        paths.add("/spring/requestmapping/json");
        classItemMap.keySet().forEach(it -> paths.add("/spring/" + it + "/json"));
        return paths;
    }

    // This literal route wins over /spring/{classItem}/web for the segment bean, since Spring
    // prefers the more specific pattern.
    @GetMapping("/spring/bean/web")
    protected void beanWeb(HttpServletResponse response)
    {
        // The page form reuses the JSON builder and hands its list to writeWeb.
        super.writeWeb(response, beanJson());
    }

    @ResponseBody
    @GetMapping("/spring/bean/json")
    protected List<TableRowData> beanJson()
    {
        return getTableRowDataList4Bean();
    }

    @GetMapping("/spring/requestmapping/web")
    protected void requestmappingWeb(HttpServletResponse response)
    {
        super.writeWeb(response, requestmappingJson());
    }

    @ResponseBody
    @GetMapping("/spring/requestmapping/json")
    protected List<TableRowData> requestmappingJson()
    {
        return getTableRowDataList4RequestMapping();
    }

    @GetMapping("/spring/{classItem}/web")
    protected void classItemWeb(HttpServletResponse response, @PathVariable("classItem") String classItem)
    {
        // The classItem segment goes straight to classItemJson, so the page and JSON routes share
        // the same map lookup.
        super.writeWeb(response, classItemJson(classItem));
    }

    @ResponseBody
    @GetMapping("/spring/{classItem}/json")
    protected List<TableRowData> classItemJson(@PathVariable("classItem") String classItem)
    {
        return getTableRowDataList(classItemMap.get(classItem));
    }

    @SneakyThrows
    @GetMapping("/spring/bean/web/{beanClass}")
    protected void beanWeb(HttpServletResponse response, @PathVariable("beanClass") String beanClass)
    {
        // Loads the class by name through the context's class loader without initializing it; an
        // unknown name raises ClassNotFoundException, which @SneakyThrows rethrows unchecked.
        super.writeWeb(response, getTableRowDataList4BeanDetail(Class.forName(beanClass, false, applicationContext.getClassLoader())));
    }

    private <T> List<TableRowData> getTableRowDataList4BeanDetail(Class<T> cls)
    {
        if (cls == null)
        {
            return Collections.emptyList();
        }
        else
        {
            List<TableRowData> trdList = new ArrayList<>();
            TableRowData       trd     = new TableRowData();
            trd.setTitle("Spring Request Bean Detail");
            trd.setBody(new ArrayList<>());

            // Includes beans of subclasses and implementations, keyed by bean name.
            Map<String, T>   map   = applicationContext.getBeansOfType(cls);
            // The counter runs alongside the map iteration, so the numbering follows the map's
            // order.
            int              index = 0;
            for (Map.Entry<String, T> entry : map.entrySet())
            {
                String s = "";
                try
                {
                    // Any Throwable from JSON serialization falls back to the bean's toString, so
                    // one bean cannot abort the whole listing.
                    s = JSON.toJSONString(entry.getValue());
                }
                catch (Throwable e)
                {
                    s = entry.getValue().toString();
                }
                // A line reads, for example, "(1/3)dataSource(text)=json[0]"; the bracketed order
                // is absent when the bean has none.
                trd.getBody().add("(" + (++index) + "/" + map.size() + ")" + entry.getKey() + "(" + entry.getValue() + ")=" + s + getOrder(entry.getValue()));
            }
            trdList.add(trd);
            return trdList;
        }
    }

    private List<TableRowData> getTableRowDataList4RequestMapping()
    {
        if (mapping == null)
        {
            return Collections.emptyList();
        }
        else
        {
            List<TableRowData> trdList = new ArrayList<>();
            TableRowData       trd     = new TableRowData();
            trd.setTitle("Spring Request Mapping");
            trd.setBody(new ArrayList<>());

            Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : map.entrySet())
            {
                // Each line pairs the mapping's conditions with the handler method that serves
                // them.
                trd.getBody().add(entry.getKey().toString() + "=" + entry.getValue());
            }
            trdList.add(trd);
            return trdList;
        }
    }

    private List<TableRowData> getTableRowDataList4Bean()
    {
        List<TableRowData> trdList = new ArrayList<>();
        TableRowData       trd     = new TableRowData();
        trd.setTitle("Spring Bean");
        trd.setBody(new ArrayList<>());

        // Definition names include the infrastructure beans Spring registers itself, not only
        // application beans.
        String[] beanDefinitionNames = applicationContext.getBeanDefinitionNames();
        for (String beanName : beanDefinitionNames)
        {
            try
            {
                // Calling getBean for every definition name creates any lazy singleton not yet
                // built, and for a prototype bean it creates new instances on each call.
                trd.getBody().add(beanName + "=" + applicationContext.getBean(beanName) + getOrder(applicationContext.getBean(beanName)));
            }
            catch (Exception e)
            {
                /* not need trace ,it's ok, not affect use */
            }
        }
        trdList.add(trd);
        return trdList;
    }

    private <T> List<TableRowData> getTableRowDataList(Class<T> cls)
    {
        if (cls == null)
        {
            return Collections.emptyList();
        }
        else
        {
            List<TableRowData> trdList = new ArrayList<>();
            TableRowData       trd     = new TableRowData();
            // The title embeds the class's toString, for example "Spring interface
            // javax.sql.DataSource".
            trd.setTitle("Spring " + cls);
            trd.setBody(new ArrayList<>());

            Map<String, T>   map = applicationContext.getBeansOfType(cls);
            for (Map.Entry<String, T> entry : map.entrySet())
            {
                String s = entry.getKey() + "=" + entry.getValue();

                // For a FilterRegistrationBean, the wrapped filter is appended in parentheses, so
                // the line shows which filter is registered.
                if (entry.getValue() instanceof FilterRegistrationBean)
                {
                    FilterRegistrationBean frb = (FilterRegistrationBean) entry.getValue();
                    s = s + "(" + frb.getFilter() + ")";
                }
                s = s + getOrder(entry.getValue());
                trd.getBody().add(s);
            }
            trdList.add(trd);
            return trdList;
        }
    }

    private String getOrder(Object obj)
    {
        String order = "";

        // An Ordered implementation takes precedence over an @Order annotation on the class; a
        // bean with neither gets an empty suffix.
        if (obj instanceof Ordered)
        {
            order = order + ((Ordered) obj).getOrder();
        }
        else
        {
            Annotation annotation = AnnotationUtils.findAnnotation(obj.getClass(), Order.class);

            if (annotation != null)
            {
                // The value is read from the annotation's attribute map; with value 10 the suffix
                // becomes [10].
                order = order + AnnotationUtils.getAnnotationAttributes(annotation).get("value");
            }
        }
        if (order != "")
        {
            order = "[" + order + "]";
        }
        return order;
    }
}
