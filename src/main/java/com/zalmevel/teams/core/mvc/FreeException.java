/*
 * Unchecked exception that carries an ActionMessage, so a thrower can pass a code and message
 * upward. Its own exception message stays null.
 */
package com.zalmevel.teams.core.mvc;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 异常信息
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FreeException extends RuntimeException {

    private ActionMessage actionMessage;

    public FreeException(ActionMessage actionMessage) {
        super();
        this.actionMessage = actionMessage;
    }

    public ActionMessage getActionMessage() {
        return actionMessage;
    }

    public void setActionMessage(ActionMessage actionMessage) {
        this.actionMessage = actionMessage;
    }

}
