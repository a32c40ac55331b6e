/*
 * Sets system properties for the logging setup before the Spring context starts, using values from
 * the prepared environment and the JVM. It writes a masked host address ("host.ip") and the
 * application name ("app.name"). For private deployments it sets a console log level
 * ("log.console.level"), and it always sets a UTC offset label ("log.time.zone"). The static flag
 * turns later calls into no-ops once an application name has been found. Until then, each call
 * repeats every step and overwrites the earlier values.
 */
package com.zalmevel.framework.log;

import com.zalmevel.framework.common.constant.EnvironmentPostProcessorOrder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

/** 获取容器的EnvironmentPreparedEvent事件后, 环境已经准备完毕.
 * 此类作用在spring容器启动前, 这里可以获取加载的配置和环境等各种属性。
 */
@Order(EnvironmentPostProcessorOrder.LOG)
public class LogEnvironmentPostProcessor implements EnvironmentPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(LogEnvironmentPostProcessor.class);
    /**
     * Set only when "spring.application.name" has text. Environments without a name leave it
     * false, so the next call runs in full again.
     */
    private static volatile boolean handled = false;


    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {

        if(handled) {
            return;
        }
        try {
            String hostIp = InetAddress.getLocalHost().getHostAddress();
            System.setProperty("host.ip", mask(hostIp) );

        } catch (UnknownHostException e) {
            // If the local host cannot be resolved, the error is logged, "host.ip" stays unset,
            // and the remaining steps still run.
            log.error("", e);
        }

        String appName = environment.getProperty("spring.application.name");
        if(StringUtils.hasText(appName)) {
            System.setProperty("app.name", appName);
            //已经获取到应用程序名
            handled = true;
        }

        String consoleLogLevel = System.getProperty("log.console.level");
        // A console level already given as a system property always wins. OFF is applied only when
        // none is set and "weaver.deploy" is exactly "private".
        if(StringUtils.hasText(consoleLogLevel)) {
            //不修改日志的默认控制台输出
        } else {
            String weaverDeploy = System.getProperty("weaver.deploy");
            if("private".equals(weaverDeploy)) {
                //如果为私有化部署, 则关闭所有控制台输出
                System.setProperty("log.console.level", "OFF");
            }

        }

        //设置日志时区编码
        setLogTimeZone();
    }

    /** 设置日志时区编码 */
    private void setLogTimeZone(){
        try {
            TimeZone timeZone = null;

            // An explicit "user.time.zone" takes precedence over the JVM default. An unknown ID
            // makes TimeZone.getTimeZone fall back to GMT, giving "UTC0".
            String timeZoneId = System.getProperty("user.time.zone");
            if(StringUtils.hasText(timeZoneId)) {
                timeZone = TimeZone.getTimeZone(timeZoneId);
            } else {
                timeZone = TimeZone.getDefault();
            }

            StringBuilder localTimeZone = new StringBuilder("UTC");
            // The raw offset excludes daylight saving, and integer division drops minutes. For
            // example, +5:30 is 19800000 ms / 3600000 = 5, giving "UTC+5". A negative offset
            // already carries its minus sign ("UTC-5"), and zero gives "UTC0".
            int rawOffset = timeZone.getRawOffset()/3600000;
            if(rawOffset > 0 ) {
                //正值需要补上+号, 如 UTC+8
                localTimeZone.append("+");
            }
            localTimeZone.append(rawOffset);
            System.setProperty("log.time.zone", localTimeZone.toString());
        } catch (Exception e) {
            log.error("setLogTimeZone {}", e);
        }
    }


    private String mask (String hostIp) {
        try {
            StringBuilder maskHostIp = new StringBuilder("*.*.*.");
            // With no dot (for example an IPv6 address), lastIndexOf returns -1, so substring(0)
            // appends the whole address after the "*.*.*." prefix.
            maskHostIp.append(hostIp.substring(hostIp.lastIndexOf(".") + 1));
            return maskHostIp.toString();
        }catch (Exception e){
            log.error("parse host ip error {}", e);
        }
        return hostIp;
    }

}
