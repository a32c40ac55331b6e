/*
 * Equality assertion for in-JVM results, delegating to Spring's AssertionErrors, which throws
 * AssertionError naming expected and actual values.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

import org.springframework.test.util.AssertionErrors;

/**
 * JVM 内调用结果的断言, 不相等时抛出 AssertionError
 */
public abstract class InJvmAssertionErrors {

    public static void assertEquals(String message, Object expected, Object actual) {
        AssertionErrors.assertEquals(message, expected, actual);
    }
}
