/*
 * Pairs a numeric result code with a user-facing message, which the constructor fills from a fixed
 * table of codes. The table covers -1 for session expiry, 0 for success, 100 to 106 for failures
 * and 900 to 904 for missing permissions. The setters change either field freely afterwards.
 */
package com.zalmevel.teams.core.mvc;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Null fields are left out of JSON, so an unknown code serializes with its code only and no
 * message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionMessage implements Serializable {
	private static final long serialVersionUID = -3738967019711538699L;
	public static final int PR_NO_CREATE = 903;
	public static final int PR_NO_READ = 900;
	public static final int PR_NO_UPDATE = 901;
	public static final int PR_NO_DELETE = 902;
	public static final int PR_NO_UNAUTHORIZED = 904;
	/**
	 * session超时
	 */
	public static final int SESSION_EXPIRED = -1;
	/**
	 * 成功
	 */
	public static final int SUCCESS = 0;
	/**
	 * 请求失败
	 */
	public static final int FAILED = 100;

	/**
	 * 删除失败
	 */
	public static final int DELETE_FAILED = 103;
	/**
	 * 创建失败
	 */
	public static final int CREATE_FAILED = 104;
	/**
	 * 更新失败
	 */
	public static final int UPDATE_FAILED = 105;
	/**
	 * 查询失败
	 */
	public static final int QUERY_FAILED = 106;

	/**
	 * 参数不正确
	 */
	public static final int WRONG_ARGUMENT = 101;

	/**
	 * 对象已被删除
	 */
	public static final int OBJECT_DELETED = 102;

	private int code;
	private String message;

	/**
	 * The switch picks a Chinese message for each known code. For example, new ActionMessage(101)
	 * gets the missing-or-wrong-argument text. Any code outside the table, such as 200, leaves the
	 * message null until setMessage is called.
	 */
	public ActionMessage(int code) {
		super();
		this.code = code;
		switch(code) {
		case SESSION_EXPIRED:
			this.message = "登录超时，当前会话已失效，请重新登录";
			break;
		case SUCCESS:
			this.message = "成功";
			break;
		case FAILED:
			this.message = "请求失败，请稍后再试";
			break;
		case WRONG_ARGUMENT:
			this.message = "缺少参数或者参数错误";
			break;
		case OBJECT_DELETED:
			this.message = "你访问的数据服务器不存在";
			break;
		case DELETE_FAILED:
			this.message = "删除失败，请稍后再试";
			break;
		case CREATE_FAILED:
			this.message = "创建失败，请稍后再试";
			break;
		case UPDATE_FAILED:
			this.message = "更新失败，请稍后再试";
			break;
		case QUERY_FAILED:
			this.message = "查询失败，请稍后再试";
			break;
		case PR_NO_CREATE:
			this.message = "没有创建权限";
			break;
		case PR_NO_READ:
			this.message = "没有读取权限";
			break;
		case PR_NO_UPDATE:
			this.message = "没有更新权限";
			break;
		case PR_NO_DELETE:
			this.message = "没有删除权限";
			break;
		case PR_NO_UNAUTHORIZED:
			this.message = "没有使用权限";
			break;
		default:
			break;
		}
	}

	public int getCode() {
		return code;
	}

	/**
	 * Changing the code does not refresh the message; the table is used only in the constructor.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public String toString() {
		// Returns an empty string rather than "null" when no message is set.
		return message == null ? "" : message;
	}

}
