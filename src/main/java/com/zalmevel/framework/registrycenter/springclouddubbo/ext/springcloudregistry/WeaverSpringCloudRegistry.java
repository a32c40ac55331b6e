/*
 * Dubbo registry that performs no registration and serves consumer subscriptions from
 * registry-center instances. In instance register mode, a consumer subscription records its
 * listener, resolves the provider applications through ServiceManageUtil, builds their URLs and
 * notifies the listener. The last list sent to each listener is kept, so a repeated lookup with
 * identical results sends no notification.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry;

import cn.hutool.core.collection.CollectionUtil;

import com.zalmevel.framework.common.constant.RegisterMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.NotifyListener;
import org.apache.dubbo.registry.support.FailbackRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeaverSpringCloudRegistry extends FailbackRegistry {


	private static Logger logger = LoggerFactory.getLogger(WeaverSpringCloudRegistry.class);


	/**
	 * First consumer URL each listener subscribed with; later subscriptions by the same listener
	 * keep the stored URL.
	 */
	private final ConcurrentHashMap<NotifyListener, URL> notifyListeners = new ConcurrentHashMap<>();

	/**
	 * Last URL list sent to each listener; filter replaces its contents in place.
	 */
	private final ConcurrentHashMap<NotifyListener, List<URL>> subscribedUrlMap = new ConcurrentHashMap<>();

	/**
	 * 存储下线的地址
	 */
	private final ConcurrentHashMap<NotifyListener, List<URL>> removeURLs = new ConcurrentHashMap<>();

	public WeaverSpringCloudRegistry(URL url) {
		super(url);
	}


	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Register, unregister and unsubscribe do nothing in this class.
	 */
	@Override
	public void doRegister(URL url) {
	}

	@Override
	public void doUnregister(URL url) {
	}

	@Override
	public void doSubscribe(URL url, NotifyListener listener) {
		// 只有在服务发现时走spring cloud 发现模式
		if (RegisterMode.isInstance()) {
			// Only consumer subscriptions are served; other protocols, and every subscription
			// outside instance mode, return without notifying.
			if (!"consumer".equals(url.getProtocol())) {
				return;
			}

			if (!notifyListeners.containsKey(listener)) {
				notifyListeners.put(listener, url);
			}

			Set<String> serviceNames = ServiceManageUtil.getServiceNames(url);
			doSubscribe(url, listener, serviceNames);
		}
	}

	/**
	 * Synchronized so that the compare-and-replace in filter cannot interleave with another
	 * subscription. An empty lookup returns before filter, which leaves the listener's previous
	 * list untouched and sends no notification.
	 */
	public synchronized void doSubscribe(final URL url, final NotifyListener listener,
											final Set<String> serviceNames) {
		// 获取url的所有地址，也即服务的provider的所有地址
		List<URL> exportedURLs = ServiceManageUtil.getExportedURLs(url, serviceNames);
		if (exportedURLs.size() == 0) {
			logger.debug(
					"[No found provider] consumerUrl:{},serviceNames:{}, notifyListener:{}",
					url, serviceNames, listener);
			return;
		}
		List<URL> filteredURLs = filter(listener, exportedURLs);
		if (filteredURLs.size() > 0) {
			notifySubscriber(url, listener, filteredURLs);
		}
	}

	private List<URL> filter(NotifyListener listener, List<URL> exportedURLs) {
		List<URL> subscribedURLs = subscribedUrlMap
				.computeIfAbsent(listener, k -> new ArrayList<>());
		// Equal lists, compared element by element in order, mean nothing changed, so the listener
		// is not notified again.
		if (CollectionUtil.isEqualList(subscribedURLs, exportedURLs)) {
			logger.debug(
					"[SubscribedURLs is contained.] notifyListener:{},subscribedURLs:{}, exportedURLs:{}",
					listener, subscribedURLs, exportedURLs);
			return Collections.emptyList();
		}
		subscribedURLs.clear();
		subscribedURLs.addAll(exportedURLs);
		return subscribedURLs;
	}

	private void notifySubscriber(URL url, NotifyListener listener, List<URL> urls) {
		notify(url, listener, urls);
	}

	@Override
	public void doUnsubscribe(URL url, NotifyListener listener) {
	}

	public ConcurrentHashMap<NotifyListener, URL> getNotifyListeners() {
		return notifyListeners;
	}
}
