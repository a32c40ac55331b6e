/*
 * Static factories that return a new request-matcher or status-matcher set on each call, for
 * checking in-JVM results.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

public class InJvmMvcResultMatchers {


    public static InJvmRequestResultMatchers request() {
        return new InJvmRequestResultMatchers();
    }



    public static InJvmStatusResultMatchers status() {
        return new InJvmStatusResultMatchers();
    }
}
