/*
 * Provides string helpers for REST URLs. They build placeholder URLs that carry a service key and
 * mode, split that key back apart, strip or add http schemes, fill {name} path variables, and
 * match a path against a slash-separated pattern. buildProtocolUrl joins key and mode with "&",
 * and the two resolve methods split on that same sign.
 */
package com.zalmevel.framework.remote.utils;

import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.common.utils.NetworkUtils;
import com.zalmevel.framework.remote.enums.SchemeEnum;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class RestUtils {

    private static final String REST_URL_CUT = "&";

    private final static String pathSeparator = "/";

    public static String getLocalHost() {
        return NetworkUtils.getLocalIp() + ":" + NetworkUtils.getHttpPort();
    }

    /**
     * 构建协议化url
     *
     * @param key
     * @param path
     * @param scheme
     * @return
     */
    public static String buildProtocolUrl(String key, String path, SchemeEnum scheme, RestModel restMode) {

        String schemePrefix;
        if (ObjectUtils.isEmpty(scheme)) {
            schemePrefix = "http://";
        } else {
            schemePrefix = SchemeEnum.getScheme(scheme);
        }
        return schemePrefix + "WEAVER-SUB-PREFIX-START-" + buildRestModeKey(key, restMode) + "-WEAVER-SUB-PREFIX-END" + path;
    }

    private static String buildRestModeKey(String key, RestModel restModel) {
        return key + REST_URL_CUT + restModel;
    }

    /**
     * Description Rest url resolve LeftKey
     *
     * @param key
     * @return
     */
    public static String resolveRestUrlLeftKey(String key) {
        // Splits at the first "&", so "svc&M" gives "svc"; a key with no "&" comes back whole.
        return StringUtils.substringBefore(key, REST_URL_CUT);
    }
    /**
     * Description Rest url resolve Rest Mode
     *
     * @param key
     * @return
     */
    public static String resolveRestUrlRightKey(String key) {
        // Returns the text after the first "&", or an empty string when there is no "&".
        return StringUtils.substringAfter(key, REST_URL_CUT);
    }

    private static String[] tokenizePath(String path) {
        // Tokens are not trimmed and empty tokens are dropped, so "/a//b/" becomes [a, b].
        return org.springframework.util.StringUtils.tokenizeToStringArray(path, pathSeparator, false,true);
    }

    /**
     * Matches segments from the left. A lone * or ** accepts all that follows it, "ab*" needs the
     * same prefix, "*ab" needs the same suffix, and any other segment must be equal. A path with
     * more segments than a wildcard-free pattern fails.
     */
    public static boolean matchPath(String sourcePath , String targetPath) {
        String[] pattArr = tokenizePath(targetPath);
        String[] pathArr = tokenizePath(sourcePath);
        boolean doMatch = true;
        int pathIdxStart = 0;
        int pathIdxEnd = pathArr.length - 1;
        int pattIdxStart = 0;
        int pattIdxEnd = pattArr.length - 1;

        while (pathIdxStart <= pathIdxEnd || pattIdxStart <= pattIdxEnd) {
            // The pattern is used up but path segments remain, so there is no match.
            if (pattIdxStart > pattIdxEnd && pathIdxStart <= pathIdxEnd) {
                doMatch = false;
                break;
            }

            if (pathIdxStart > pathIdxEnd) {
                if (pattIdxStart <= pattIdxEnd && !"**".equals(pattArr[pattIdxStart]) && !"*".equals(pattArr[pattIdxStart])) {
                    doMatch = false;
                }
                break;
            }

            if ("**".equals(pattArr[pattIdxStart]) || "*".equals(pattArr[pattIdxStart])) {
                break;
            }

            if (pattArr[pattIdxStart].endsWith("*")) {
                int index = pattArr[pattIdxStart].lastIndexOf("*");

                // Pattern ab* against segment abc gives index 2; both prefixes are ab, so the
                // segment matches.
                String pathSub = StringUtils.left(pathArr[pathIdxStart], index);
                String pattSub = StringUtils.left(pattArr[pattIdxStart], index);

                if (!pathSub.equals(pattSub))  {
                    doMatch = false;
                    break;
                }
            } else if (pattArr[pattIdxStart].startsWith("*")) {
                // length of the suffix after the last "*"
                int index = pattArr[pattIdxStart].length() - pattArr[pattIdxStart].lastIndexOf("*") - 1;
                // Pattern *.json against data.json gives index 5; both suffixes are .json, so the
                // segment matches.
                String pathSub = StringUtils.right(pathArr[pathIdxStart], index);
                String pattSub = StringUtils.right(pattArr[pattIdxStart], index);

                if (!pathSub.equals(pattSub))  {
                    doMatch = false;
                    break;
                }
            } else if (!pattArr[pattIdxStart].equals(pathArr[pathIdxStart])){
                doMatch = false;
                break;
            }

            // Path and pattern always advance one segment together, so no segment is skipped.
            pattIdxStart++;
            pathIdxStart++;
        }
        return doMatch;
    }

    public static String replaceExtPath(String path , Object... urlVariables) {
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            // Each {name} becomes %s, and String.format fills the slots in order from
            // urlVariables. For example, /u/{id}/{tab} with 7 and "x" gives /u/7/x.
            path = matcher.replaceAll("%s");
        }

        return String.format(path, urlVariables);
    }

    public static String buildUrlPath(String key) {

        // A null or blank key is returned as given.
        if (StringUtils.isBlank(key)) {
            return key;
        }

        key = removeScheme(key);

        if (key.contains("?")) {

            return StringUtils.substringBefore(key, "?");
        }
        return key;
    }


    /**
     * 补充Scheme协议头
     * @param url
     * @return
     */
    public static String additionalScheme(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "http://" + url;
        }
        return url;
    }

    /**
     * 移除url上的Scheme协议头
     * @return
     */
    public static String removeScheme(String url) {
        if (url.startsWith("http://")) {
            return StringUtils.substringAfter(url, "http://");
        }

        if (url.startsWith("https://")) {
            return StringUtils.substringAfter(url, "https://");
        }

        return url;
    }

    /**
     * Check whether the given throwable or one of its causes (up to 10 levels)
     * is an instance of any of the given throwable types.
     * @param throwableToSearchIn
     *        the exception to start looking from
     * @param throwableToSearchFor
     *        the nested exception types to search for
     * @return {@code true} if throwableToSearchIn or one of its causes is an
     *         instance of one of throwableToSearchFor, {@code false} otherwise
     */
    public static boolean isPresentAsCause(Throwable throwableToSearchIn,
                                           Collection<Class<? extends Throwable>> throwableToSearchFor) {
        // The loop checks at most ten throwables, the given one and nine causes, so a cyclic cause
        // chain cannot loop forever.
        int infiniteLoopPreventionCounter = 10;
        while (throwableToSearchIn != null && infiniteLoopPreventionCounter > 0) {
            --infiniteLoopPreventionCounter;
            for (Class<? extends Throwable> c : throwableToSearchFor) {
                // isAssignableFrom also accepts subclasses of each listed type.
                if (c.isAssignableFrom(throwableToSearchIn.getClass())) {
                    return true;
                }
            }
            throwableToSearchIn = throwableToSearchIn.getCause();
        }
        return false;
    }
}
