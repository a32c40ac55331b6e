/*
 * Wraps a request so that code can set extra headers, which reads see in place of the request's
 * own. Added headers sit in a case-insensitive map, and each getter checks that map first before
 * falling back to the wrapped request.
 */
package com.zalmevel.framework.log.network;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可追加请求头的 request；追加的头优先于原请求的同名头（头名不区分大小写）
 */
public class HeaderHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HeaderHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public void addHeader(String name, String value) {
        // Adding the same name again, in any letter case, replaces the earlier added value.
        headers.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        String value = headers.get(name);
        return value != null ? value : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = headers.get(name);
        // An added header hides every original value of that name; only the one added value is
        // returned.
        return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // The case-insensitive set keeps one entry per name, so an added "x-id" and an original
        // "X-Id" are listed once.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(headers.keySet());
        Enumeration<String> original = super.getHeaderNames();
        if (original != null) {
            while (original.hasMoreElements()) {
                names.add(original.nextElement());
            }
        }
        return Collections.enumeration(names);
    }
}
