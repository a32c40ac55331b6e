package com.zalmevel.framework.log4j2.bean;

import java.io.Serializable;

/**
 * The RpcContext of a logged Dubbo call, kept on {@link DubboLogBean}; nothing here fills it yet.
 */
public class RpcContextRecord implements Serializable {

    private static final long serialVersionUID = 1L;
}
