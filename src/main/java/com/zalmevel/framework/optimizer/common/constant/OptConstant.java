/*
 * Declares no constants or methods, so implementing it adds nothing.
 */
package com.zalmevel.framework.optimizer.common.constant;

public interface OptConstant {

}
