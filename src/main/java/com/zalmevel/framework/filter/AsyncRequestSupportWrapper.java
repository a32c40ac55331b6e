/*
 * Lets parameter reads on a request succeed only on the thread that owns it. The filter sets the
 * owning thread id and fills the parameter cache before handing the wrapper on. Each of the four
 * parameter getters then checks the calling thread. On a mismatch the getter publishes an
 * AsyncRequestEvent with a stack trace and throws. Logging of the offending stack is off unless
 * the system property is set to true.
 */
package com.zalmevel.framework.filter;

import com.zalmevel.framework.remote.context.RemoteServiceSpringContextHolder;
import com.zalmevel.framework.util.StackUtils;

import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 只允许在请求主线程读取request参数，
 * 在其他线程读取时记录日志、发布AsyncRequestEvent并抛出异常
 *
 */
public class AsyncRequestSupportWrapper extends HttpServletRequestWrapper {

	private static final Logger log = LoggerFactory.getLogger(AsyncRequestSupportWrapper.class);

	/**
	 * 是否打印非同步提示，若非同步太多則設置為false
	 */
	private static boolean isPrintfLog = Boolean.parseBoolean(System.getProperty("weaver.framework.async.request.log.enabled", "False"));

	/**
	 * 快取请求参数
	 */
	private final Map<String, String[]> parameterMapCache = new ConcurrentHashMap<>();

	/**
	 * 主线程id
	 */
	private volatile Long mainId;

	public AsyncRequestSupportWrapper(HttpServletRequest request) {
		super(request);
	}

	public void setParameterMapCache(Map<String, String[]> map) {
		this.parameterMapCache.putAll(map);
	}

	public void setMainId(long id) {
		this.mainId = id;
	}

	/**
	 * Returns true when no owner id was set and when the caller's thread differs. For example,
	 * owner 12 read from pool thread 47 counts as async.
	 */
	private boolean isAsync() {
		// 未设置主线程id时视为异步
		if (null == mainId) {
			if (isPrintfLog) {
				printfLog();
			}
			return true;
		}
		long currentThreadId = Thread.currentThread().getId();
		// mainId is unboxed here, so the ids compare by value, not by reference.
		if (mainId != currentThreadId) {
			if (isPrintfLog) {
				printfLog();
			}
			return true;
		}
		return false;
	}

	@Override
	public String getParameter(final String name) {
		if (isAsync()) {
			pushMessage();
			throw new RuntimeException("不允许异步使用HttpServlet.getParameter!");
		}
		return super.getParameter(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (isAsync()) {
			pushMessage();
			throw new RuntimeException("不允许异步使用HttpServlet.getParameter!");
		}
		return super.getParameterMap();
	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (isAsync()) {
			pushMessage();
			throw new RuntimeException("不允许异步使用HttpServlet.getParameter!");
		}
		return super.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		if (isAsync()) {
			pushMessage();
			throw new RuntimeException("不允许异步使用HttpServlet.getParameter!");
		}
		return super.getParameterValues(name);
	}

	private void printfLog() {
		log.error("不允许异步使用HttpServlet.getParameter!,stackTrace->{}", StackUtils.printStackTrace());
	}

	private String getCacheValue(String name) {
		String[] value = parameterMapCache.get(name);
		if (value == null) {
			return null;
		}
		return value[0];
	}

	private void pushMessage() {
		// A missing context only logs an error, and the calling getter still throws afterwards.
		ApplicationContext applicationContext = RemoteServiceSpringContextHolder.getApplicationContext();
		if (null == applicationContext) {
			log.error("Async request get context is null");
			return;
		}
		applicationContext.publishEvent(new AsyncRequestEvent(this, StackUtils.printStackTrace()));
	}

}
