/*
 * A check on an in-JVM MVC result that reports failure by throwing.
 */
package com.zalmevel.framework.remote.rest.injvm.mvc;

@FunctionalInterface
public interface InJvmResultMatcher {
    /**
     * Perform the match.
     */
    void match(InJvmMvcResult result) throws Exception;


    /**
     * Runs the matchers in array order; the first one that throws stops the rest, and an empty
     * array matches anything.
     */
    static InJvmResultMatcher matchAll(InJvmResultMatcher... matchers) {
        return result -> {
            for (InJvmResultMatcher matcher : matchers) {
                matcher.match(result);
            }
        };
    }
}
