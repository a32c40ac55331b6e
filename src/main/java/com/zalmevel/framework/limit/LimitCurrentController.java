/*
 * Exposes REST endpoints under papi/limit that show limiter state. One endpoint returns a summary
 * from the HTTP and Dubbo services, another returns their raw static maps, and a third resets the
 * per-employee map. The services are optional beans, so the summary reports null for any that is
 * absent. The detail endpoint reads static fields and works either way.
 */
package com.zalmevel.framework.limit;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("papi/limit")
public class LimitCurrentController {
    @Autowired(required = false)
    private LimitCurrentService limitCurrentService;

    @Autowired(required = false)
    private LimitDubboCurrentService limitDubboCurrentService;



    @RequestMapping(value = "/getCurrentLimit", method = RequestMethod.GET)
    public Object getCurrentLimit(){
        HashMap res = new HashMap();
        res.put("http",limitCurrentService == null ? null : limitCurrentService.getCacheMap());
        res.put("dubbo",limitDubboCurrentService == null ? null : limitDubboCurrentService.getCountMap());
        return res;
    }

    @RequestMapping(value = "/getCurrentLimitDetail", method = RequestMethod.GET)
    public Object getCurrentLimitDetail() {
        Map res = new HashMap();
        res.put("limitDetail",LimitCurrentService.cacheMap);
        res.put("individualLimitDetail", LimitCurrentService.individualCacheMap);
        res.put("dubboLimitDetail",LimitDubboCurrentService.cacheMap);
        return res;
    }

    @RequestMapping(value = "/clearAll", method = RequestMethod.GET)
    public Object clearAll() {
        // Only the per-employee map is cleared; the global HTTP and Dubbo maps are left as they
        // are.
        LimitCurrentService.individualCacheMap.clear();
        return "success";
    }
}
