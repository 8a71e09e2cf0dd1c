/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * SqlFindQueryHelper: gives the raw statements of a paged list (the last two parameters are LIMIT and OFFSET).
 */
package com.belraria.oasis.activerecord;

import org.json.JSONObject;

public interface SqlFindQueryHelper {
	SqlFindBase getCountStatement(JSONObject params);

	SqlFindBase getSimpleFindStatement(JSONObject params);

	SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object sortKey);

	SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object sortKey);
}
