/*
 * Picks the address listener adapter named by the weaver.framework.addresslistener.type system
 * property, with local as the default, and caches one instance per type name. Reflection maps a
 * type to the class in this package whose simple name is the capitalized type followed by
 * AddressListenerAdapter, so "remote" loads RemoteAddressListenerAdapter.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.springcloudregistry.addresslistener;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

public class AddressListenerAdapterFactory {

    private static ConcurrentHashMap<String, AddressListenerAdapter> adapterInstance = new ConcurrentHashMap<>(4);

    public static AddressListenerAdapter getAdapterInstance () {
        return getAdapterInstance(getAddressListenerType());
    }

    public static AddressListenerAdapter getAdapterInstance (String addressListenerType) {
        AddressListenerAdapter addressListenerAdapter = adapterInstance.get(addressListenerType);
        if (Objects.nonNull(addressListenerAdapter)) {
            return addressListenerAdapter;
        }

        init(addressListenerType);
        return adapterInstance.get(addressListenerType);
    }

    private static String getAddressListenerType() {
        String addressListenerType = System.getProperty("weaver.framework.addresslistener.type");
        if (addressListenerType == null) {
            addressListenerType = "local";
        }
        return addressListenerType;
    }

    // 首字母转大写
    private static String getAdapterName(String name) {
        char[] cs=name.toCharArray();
        // Subtracting 32 capitalizes only a lowercase ASCII letter, as 'l' (108) becomes 'L' (76);
        // an empty name throws ArrayIndexOutOfBoundsException.
        cs[0]-=32;
        return String.valueOf(cs);

    }

    // 按类型名加载同包下的 <Type>AddressListenerAdapter 实现
    @SneakyThrows
    private static synchronized void init(String addressListenerType) {
        // The check is repeated under the lock, so concurrent first calls for one type create a
        // single instance.
        if (adapterInstance.containsKey(addressListenerType)) {
            return;
        }
        Class<?> adapterClass =
                Class.forName(AddressListenerAdapter.class.getPackage().getName() + "." + getAdapterName(addressListenerType) + AddressListenerAdapter.class.getSimpleName());
        // SneakyThrows rethrows a missing class or a failed construction unchecked, and nothing is
        // cached for that type.
        adapterInstance.put(addressListenerType, (AddressListenerAdapter) adapterClass.newInstance());
    }


}
