/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Column: a projected column of a slice query.
 */
package com.belraria.oasis.activerecord;

public class Column {
	final String sqlName;
	final Class<?> javaType;
	String key;

	private Column(String sqlName, Class<?> javaType) {
		this.sqlName = sqlName;
		this.javaType = javaType;
		this.key = sqlName.substring(sqlName.lastIndexOf('.') + 1);
	}

	public static Column create(String sqlName, Class<?> javaType) {
		return new Column(sqlName, javaType);
	}

	public Column alias(String key) {
		this.key = key;
		return this;
	}
}
