package com.zalmevel.common.cas.context;

import lombok.Data;

/**
 * Stand-in for the sign-in (CAS) module's basic common context, which is not part of this
 * project: no user signs in here, so the info is always empty.
 */
public class BasicCommonContext {

    public static BasicCommonInfo getBasicCommonInfo() {
        return new BasicCommonInfo();
    }

    @Data
    public static class BasicCommonInfo {

        private String enableTrans;
    }
}
