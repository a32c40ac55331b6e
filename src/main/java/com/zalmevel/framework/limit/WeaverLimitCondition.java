/*
 * Answers rate-limit questions for the filter from the injected WeaverLimitFilterConfig: whether
 * the current employee or the request URI is whitelisted, whether limiting applies to an API, and
 * what QPS applies. Employee checks read the id from TenantRpcContext. QPS decisions go to
 * LimitUtil.isGo. init rebuilds the static LimitUtil.MAP after injection.
 */
package com.zalmevel.framework.limit;

import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class WeaverLimitCondition {
	
	@Autowired
    private WeaverLimitFilterConfig limitFilterConfig;
    
	@PostConstruct
	public void init() {
		// Replaces the shared LimitUtil.MAP with an expire-after-access cache, using the
		// configured expiry in minutes and the configured count.
		LimitUtil.MAP= LimitUtil.newExpireAfterAccess(limitFilterConfig.getApiLimitConfigFruExpireTime(), TimeUnit.MINUTES, limitFilterConfig.getApiLimitConfigFruCount()); 
	}
	
	/**
	 * 判断employeeId是否在白名单中
	 * @return true 不受流控影响  false 受流控影响
	 */
	public boolean isEmployeeWhiteList() {
		List<String> empWhiteList = limitFilterConfig.getEmployeeWhiteList();
		if (null == empWhiteList || empWhiteList.isEmpty()) {
			return false;
		}
		// A missing or empty employee id is never whitelisted, and ids are compared exactly.
		String currentEmployeeId = TenantRpcContext.getEmployeeId();
		
		if(!StringUtils.isEmpty(currentEmployeeId)){
			for(String empId:empWhiteList){
				if (empId.equals(currentEmployeeId)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * The exact check goes through the config value's contains; regex patterns are tried only
	 * after it fails.
	 */
	public boolean isApiWhiteList(String requestUri) {
		//对于完全匹配
		if (!StringUtils.isEmpty(limitFilterConfig.getWhiteList())
				&& !StringUtils.isEmpty(requestUri) && limitFilterConfig.getWhiteList().contains(requestUri)) {
			return true;
		}
		List<String> listPattern = limitFilterConfig.getWhiteListPattern();

		if (null == listPattern || listPattern.isEmpty()) {
			return false;
		}

		// A single "false" entry turns off pattern matching.
		if (listPattern.size() == 1 && "false".equals(listPattern.get(0))) {
			return false;
		}

		//遍历配置校验
		for (String pattern : listPattern) {
			// Pattern.matches needs the whole URI to match; a null URI reaching this line makes
			// matches throw.
			if (Pattern.matches(pattern, requestUri)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断流控开关是否是可用状态
	 */
	public boolean isEnableLimit() {
		return limitFilterConfig.isEnable();
	}

	public boolean isApiLimitEnable(String currentApi) {
		if (StringUtils.isEmpty(currentApi)) {
			return false;
		}
		List<String> apis = limitFilterConfig.getApiLimit();

		if (null == apis || apis.isEmpty()) {
			return false;
		}

		// "*" means every API only when it is the sole entry; mixed with others it must equal the
		// API name.
		if (apis.size() == 1 && "*".equals(apis.get(0))) {
			return true;
		}
		for (String api : apis) {
			if (api.equals(currentApi)) {
				return true;
			}
		}
		return false;
	}

	public boolean isApiQpsLimit(String limitId) {
		
		List<String> apiQps = limitFilterConfig.getApiLimitApiQps();
		
		if (null == apiQps || apiQps.isEmpty()) {
			
			return LimitUtil.isGo(limitId, limitFilterConfig.getApiLimitMaxCount(), limitFilterConfig.getApiLimitPeriod());
		}
		
		// Entries take the form "prefix:qps", and the first prefix that starts limitId wins.
		// Example: "/api/user:50" with "/api/user/list" calls isGo(limitId, 50, 1000). An entry
		// without ':' throws ArrayIndexOutOfBoundsException.
		for (String apiLimit : apiQps) {
			String[] apiStr = apiLimit.split(":");
			String api = apiStr[0];
			String qps = apiStr[1];
			if (limitId.startsWith(api)) {
				return LimitUtil.isGo(limitId, Integer.parseInt(qps), 1000L);
			}
		}
		
		// Without a matching prefix, the global max count and period apply.
		return LimitUtil.isGo(limitId, limitFilterConfig.getApiLimitMaxCount(), limitFilterConfig.getApiLimitPeriod());
		
	}
	
	
	/**
	 * Looks up an exact API name in "name:qps" entries. Long.MAX_VALUE is returned when the list
	 * is empty, no entry matches, or the number fails to parse. Example: "orderApi:200" returns
	 * 200 for "orderApi".
	 */
	public long getApiQps(String apiQpsConfig) {
		long qps = Long.MAX_VALUE;
		List<String> apiQps = limitFilterConfig.getApiQps();
		if (null == apiQps || apiQps.isEmpty()) {
			return qps;
		}
		
		for(String apiLimit:apiQps){
            String[] apiStr = apiLimit.split(":");
            String api = apiStr[0];
            String qpsLimit = apiStr[1];
            if(apiQpsConfig.equals(api)){
                try{
                    return Long.parseLong(qpsLimit);
                }catch(NumberFormatException e){ 
                    return qps;
                }
            }
        }
		
		return qps;
	}
}
