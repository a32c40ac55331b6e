/*
 * Lists the Dubbo references created by ReferenceAnnotationBeanPostProcessor as two MonitorResults
 * built from that one processor. The "ReferenceBean" result gives each reference's unique service
 * name and the protocol service key of its provider, read reflectively from the bean's private
 * invoker. The "InjectedBean" result gives, for each injected element, the class declaring the
 * field, the reference it received and its timeout and retries. Each entry block ends with an
 * empty line that separates it from the next.
 */
package com.zalmevel.framework.remote.dubbo.ext.statistics;

import com.zalmevel.framework.abstraction.IMonitoryService;
import com.zalmevel.framework.abstraction.MonitorResult;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.apache.dubbo.config.spring.ReferenceBean;
import org.apache.dubbo.config.spring.beans.factory.annotation.ReferenceAnnotationBeanPostProcessor;
import org.apache.dubbo.rpc.Invoker;
import org.springframework.beans.factory.annotation.InjectionMetadata;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * 获取注入的Reference
 */
@ConditionalOnClass(ReferenceAnnotationBeanPostProcessor.class)
@Component("___referenceConfig___")
public class ReferenceConfigMonitor implements IMonitoryService {

    private static final String DUBBO_REFERENCE_BEAN = "ReferenceBean";
    private static final String DUBBO_INJECTED_BEAN = "InjectedBean";

    @Resource
    ReferenceAnnotationBeanPostProcessor referenceAnnotationBeanPostProcessor;

    @Override
    public List<MonitorResult> monitor() {
        // The order is fixed: reference beans first, injected fields second.
        List<MonitorResult> body = new ArrayList<>();
        body.add(getReferenceBeans());
        body.add(getInjectedBeanAndReferenceBean());
        return body;
    }

    private MonitorResult getReferenceBeans() {
        MonitorResult mr = new MonitorResult();
        mr.setTitle(DUBBO_REFERENCE_BEAN);
        List<String> lines = new ArrayList<>();
        Collection<ReferenceBean<?>> referenceBeans = referenceAnnotationBeanPostProcessor.getReferenceBeans();
        referenceBeans.forEach(referenceBean -> {
            String uniqueServiceName = referenceBean.getUniqueServiceName();

            // Reads the private "invoker" field. It is null while the reference is not yet
            // initialised, and the provider URL is then reported as null.
            Invoker<?> invoker = (Invoker<?>) findFieldValue(referenceBean,"invoker");

            lines.add("[consumerUrl]="+uniqueServiceName);
            // A null invoker prints the literal text "null" through string concatenation.
            lines.add("[providerUrl]="+(invoker == null ? null : invoker.getUrl().getProtocolServiceKey()));
            lines.add("");
        });
        mr.setBody(lines);
        return mr;
    }

    private MonitorResult getInjectedBeanAndReferenceBean() {
        MonitorResult mr = new MonitorResult();
        mr.setTitle(DUBBO_INJECTED_BEAN);
        List<String> lines = new ArrayList<>();
        Map<InjectionMetadata.InjectedElement, ReferenceBean<?>> injectedFieldReferenceBeanMap = referenceAnnotationBeanPostProcessor
                .getInjectedFieldReferenceBeanMap();
        injectedFieldReferenceBeanMap.forEach((injectedElement, referenceBean) -> {
            Member member = injectedElement.getMember();
            // Only the declaring class is reported, not the field name, so two injected fields in
            // one class give two blocks with the same injectedBeanName.
            Class<?> declaringClass = ((Field)member).getDeclaringClass();

            String name = declaringClass.getName();

            lines.add("[injectedBeanName]="+name);
            lines.add("[consumerUrl]="+referenceBean.getUniqueServiceName());
            lines.add("[referenceParam]="+getReferenceParam(referenceBean));
            lines.add("");

        });

        mr.setBody(lines);
        return mr;
    }

    /**
     * The result is List.toString of the collected parts, e.g. timeout 3000 and retries 2 give
     * "[timeout=3000;, retries=2;]", and a bean with neither set gives "[]".
     */
    private String getReferenceParam(ReferenceBean referenceBean) {
        List<String> param = new ArrayList<>();
        if(referenceBean.getTimeout() != null) {
            param.add("timeout="+referenceBean.getTimeout()+";");
        }
        if(referenceBean.getRetries() != null) {
            param.add("retries="+referenceBean.getRetries()+";");
        }
        return param.toString();
    }

    @SneakyThrows
    @SuppressWarnings("all")
    private Object findFieldValue(Object obj, String fieldName) {
        Field field = ReflectionUtils.findField(obj.getClass(), fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }
}
