/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * SqlFindBase: raw SQL, a find statement and a count statement with positional parameters.
 */
package com.belraria.oasis.activerecord;

public abstract class SqlFindBase extends Sql {
	private String findStatement;
	private String countStatement;
	private Object[] params = new Object[0];

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public void setFindStatement(String sql) {
		findStatement = sql;
	}

	public void setCountStatement(String sql) {
		countStatement = sql;
	}

	public String getFindStatement() {
		return findStatement;
	}

	public String getCountStatement() {
		return countStatement;
	}
}
