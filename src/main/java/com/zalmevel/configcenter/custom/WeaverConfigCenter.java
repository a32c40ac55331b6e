/*
 * Marks a type with the config-center data ids to load, each with its own group and refresh flag,
 * all sharing one priority.
 */
package com.zalmevel.configcenter.custom;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 旧版本的配置中心注解，与com.zalmevel.framework.client.annotation.WeaverConfigCenter同义，ConfigCenterDataIdScanner两者都读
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
     * Has no default, so each use must give the array, though it may be empty.
     */
    ConfigProperty[] sources();

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface ConfigProperty {

        String dataId();

        String group() default "DEFAULT_GROUP";

        // A String rather than a boolean, so readers must parse it; it defaults to "true".
        String refresh() default "true";
    }
}
