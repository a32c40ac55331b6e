/*
 * Builds a URL with a query string from a parameter map by joining key=value pairs with '&'. Each
 * value is URL-encoded as UTF-8. A null or empty map returns the url unchanged.
 */
package com.zalmevel.common.base.http.util;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class BaseHttpUtil {
    /**
     * Pair order follows the map's iteration order. For example, ("/a", {x="b c", n=5}) gives
     * "/a?x=b+c&n=5", because URLEncoder writes a space as '+' and 5 becomes the JSON text "5".
     */
    public static String urlConcatenation(String url, Map<String,Object> params){
        if ( CollectionUtils.isEmpty(params) ){
            return  url;
        }

        StringBuilder paramBuilder = new StringBuilder();
        for ( Map.Entry<String,Object> entry : params.entrySet() ){
            paramBuilder.append(entry.getKey());
            // A null value writes only the key, so {a=null} gives "url?a".
            if ( entry.getValue() != null ){
                paramBuilder.append("=");
                if ( entry.getValue() instanceof String) {
                    paramBuilder.append(encodeValue(entry.getValue().toString()));
                }else{
                    // Non-String values are written as JSON text.
                    paramBuilder.append(encodeValue(JSON.toJSONString(entry.getValue())));
                }
            }
            paramBuilder.append("&");
        }

        if ( paramBuilder.length() > 0 ){
            // Cuts the trailing '&': {a=1} gives "url?a=1".
            return url + "?" + paramBuilder.substring(0, paramBuilder.length() - 1);
        }
        return url;
    }

    /**
     * Every JVM supports UTF-8, so the checked exception is rethrown as an unchecked one instead
     * of being declared.
     */
    private static String encodeValue(String value){
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
