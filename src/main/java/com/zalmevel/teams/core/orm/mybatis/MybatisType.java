/*
 * Contract for entities that expose a Long id through a getter and setter.
 */
package com.zalmevel.teams.core.orm.mybatis;

public interface MybatisType {

	Long getId();

	void setId(Long id);
}
