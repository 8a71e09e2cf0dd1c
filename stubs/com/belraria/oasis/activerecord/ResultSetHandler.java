/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 */
package com.belraria.oasis.activerecord;

public interface ResultSetHandler {
	void handleResultSet(java.sql.ResultSet rs);
}
