/*
 * Names two request kinds, ajax and http, as plain enum constants.
 */
package com.zalmevel.teams.core.mvc;

public enum RequestType {

    ajax,

    http

}
