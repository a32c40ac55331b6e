/*
 * Declares on a type which config-center data ids to pull, with a group and refresh setting per
 * entry and one priority for the set.
 */
package com.zalmevel.framework.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明需要从配置中心拉取的dataId，由ConfigCenterDataIdScanner在com.zalmevel.custom.configcenter等包下扫描
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WeaverConfigCenter {

    /**
     * 值越小，优先级越高；作用于sources中的每一项
     */
    int priority() default 0;

    /**
     * Required on every use since it has no default; an empty array is still allowed.
     */
    ConfigProperty[] sources();

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface ConfigProperty {

        String dataId();

        String group() default "DEFAULT_GROUP";

        // Held as text, not a boolean; the default is "true".
        String refresh() default "true";
    }
}
