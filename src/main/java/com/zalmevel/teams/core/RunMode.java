/*
 * Lists the run modes. Only production, develop and test have helper checks, and each check is an
 * identity comparison.
 */
package com.zalmevel.teams.core;

public enum RunMode {
	production, develop, test, release, beta, cd, third, fetion, wechattest, fetiontest, txproduction, andfx;

	public boolean isProduction() {
		return this.equals(production);
	}

	public boolean isDevelop() {
		return this.equals(develop);
	}

	public boolean isTest() {
		return this.equals(test);
	}
}
