/*
 * Spring condition that matches only when RegisterMode.isInstance() is true, ignoring the context
 * and metadata it receives.
 */
package com.zalmevel.framework.registrycenter.springclouddubbo.ext.subscribe;

import com.zalmevel.framework.common.constant.RegisterMode;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DubboCloudSubscribeServiceCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return RegisterMode.isInstance();
    }
}
