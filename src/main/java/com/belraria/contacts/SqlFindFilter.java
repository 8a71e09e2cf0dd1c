/*
 * Sizes a parameter array from the number of '?' placeholders in the SQL it is given, then lets
 * callers fill the leading filter slots from strings. Subclasses leave trailing slots unfilled by
 * expecting fewer filter values. A count statement sizes the array only when no find statement has
 * been set.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.SqlFindString;
import com.belraria.oasis.util.DebugLogger;

public class SqlFindFilter extends SqlFindString {
    public static final DebugLogger logger = new DebugLogger(SqlFindFilter.class);

    /**
     * With four '?' in the query, this variant expects two filter strings, which go into slots 0
     * and 1; slots 2 and 3 are not written.
     */
    public static class SqlFindOffsetLimitFilter extends SqlFindFilter {
        protected int getFilterParamLength() {
            return getParams().length - 2;
        }

        protected int getFilterParamStart() {
            return 0;
        }
    }

    public static class SqlFindSortKeyFilter extends SqlFindFilter {
        protected int getFilterParamLength() {
            return getParams().length - 3;
        }

        protected int getFilterParamStart() {
            return 0;
        }
    }

    public void setFilterParams(String[] filterParams) {
        Object[] params = getParams();
        // A count mismatch throws before any slot is written.
        if (filterParams.length != getFilterParamLength()) { throw new IllegalArgumentException(
                "assertion failed: filter param count != expected (" + filterParams.length + " != "
                        + getFilterParamLength() + ")"); }
        for (int src = 0, i = getFilterParamStart(), len = getFilterParamLength(); i < len + getFilterParamStart(); i++) {
            params[i] = filterParams[src++];
        }
    }

    protected int getFilterParamStart() {
        return 0;
    }

    protected int getFilterParamLength() {
        return getParams().length;
    }

    public void setFindStatement(String findStatement) {
        super.setFindStatement(findStatement);
        setParamsForQuery(findStatement);
    }

    public void setCountStatement(String countStatement) {
        super.setCountStatement(countStatement);
        // the params belong to the find statement where there is one
        if (getFindStatement() == null) {
            setParamsForQuery(countStatement);
        }
    }

    private void setParamsForQuery(String query) {
        int paramCount = countParams(query);
        // A query without placeholders leaves the existing array unchanged.
        if (paramCount > 0) {
            setParams(new Object[paramCount]);
        }
    }

    public static int countParams(String query) {
        int count = 0;
        for (char c : query.toCharArray()) {
            if (c == '?') {
                count++;
            }
        }
        return count;
    }
}
