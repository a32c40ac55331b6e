/*
 * Common servlet filter base that holds a global, mutable static hotSwitch flag.
 */
package com.zalmevel.framework.limit;

import org.springframework.web.filter.OncePerRequestFilter;

public abstract class AbstractLimitFilter extends OncePerRequestFilter {

    public static boolean hotSwitch = true;
    
}
