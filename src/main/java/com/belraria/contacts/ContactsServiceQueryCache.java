/*
 * Builds fixed, parameterised SQL statements for paging through person records in sort-key order,
 * optionally narrowed by a text filter matched against contact rows. The constructor prebuilds
 * three sets of six statements: one for no filter, one for a single token and one for a filter
 * containing a space. applyFilter picks the active set and fills that set's shared parameter
 * array. The SqlFindQueryHelper getters then hand out statements from that set, writing the
 * caller's sort key into the keyed ones. applyFilter must run before any getter, because
 * currentQueries starts out null.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;

import org.json.JSONObject;

public class ContactsServiceQueryCache implements SqlFindQueryHelper {
    /**
     * Prebuilt once in the constructor and reused; applyFilter only rewrites their parameter
     * values, never their SQL text.
     */
    QuerySet emptyFilterQueries;
    QuerySet singleCharFilterQueries;
    QuerySet multiCharFilterQueries;

    /**
     * Points at one of the three sets above and is shared by every getter, so one instance serves
     * one filter at a time.
     */
    QuerySet currentQueries;

    /**
     * Groups the six statements that serve one filter shape; every statement in a set is built
     * from the same where clause, so their filter placeholders line up with one array.
     */
    private static class QuerySet {
        SqlFindFilter simpleQuery;
        SqlFindFilter countQuery;
        SqlFindFilter scrollUpQuery;
        SqlFindFilter scrollDownQuery;
        SqlFindFilter sameQuery;
        SqlFindFilter sameEndQuery;
        /**
         * The same array object is passed to all six statements by applyFilterParams, so writing
         * its slots changes the filter values for the whole set.
         */
        String[]	filterParams;

        /**
         * The array length must equal the number of filter placeholders in the set's where clause;
         * the constructor derives it with SqlFindFilter.countParams.
         */
        public QuerySet(int paramCount)
        {
            filterParams = new String[paramCount];
        }

        public String[] getParams()
        {
            return filterParams;
        }
        /**
         * Needs all six statement fields assigned first; applyFilter calls it only after filling
         * the array.
         */
        public void applyFilterParams()
        {
            simpleQuery.setFilterParams(filterParams);
            countQuery.setFilterParams(filterParams);
            scrollUpQuery.setFilterParams(filterParams);
            scrollDownQuery.setFilterParams(filterParams);
            sameQuery.setFilterParams(filterParams);
            sameEndQuery.setFilterParams(filterParams);
        }
    }

    /**
     * The sort key is aliased to sortKey so Person-only rows and joined rows expose the key under
     * the same column name.
     */
    private static final String selectFields = "id, firstName, middleName, lastName, prefix, suffix, companyName, nickname, pictureLoc, pictureLocSquare, isMe, displayText, imAvailability, contactCount, sortKeyIntl as sortKey";

    /**
     * Adds the matching contact's name and company columns, as match_ fields, to the person
     * columns.
     */
    private static final String joinSelectFields = "P.id, P.firstName, P.middleName, P.lastName, P.prefix, P.suffix, P.companyName, P.nickname, P.pictureLoc, P.pictureLocSquare, P.displayText, P.imAvailability, contactCount, sortKeyIntl as sortKey, C.firstName AS match_firstName, C.lastName AS match_lastName, C.companyName as match_companyName";
    private static final String SINGLE_CHAR_WHERE = "firstName LIKE ? or lastName LIKE ? or companyName LIKE ? or displayText LIKE ? or nickname LIKE ? or middleName LIKE ?";
    private static final String MULTI_CHAR_WHERE = "firstName LIKE ? or lastName LIKE ? or companyName LIKE ? or displayText LIKE ? or nickname LIKE ? or middleName LIKE ? or (firstName LIKE ? and lastName LIKE ?)"; 

    /**
     * UP statements sort DESC so the rows nearest below the key come first; DOWN statements sort
     * ascending from the key.
     */
    private static final int DIRECTION_UP = 0; // Up is decreasing
    private static final int DIRECTION_DOWN = 1; // Down is increasing

    public ContactsServiceQueryCache()
    {
        // Initialize the query sets
        emptyFilterQueries = new QuerySet(0);

        // Create the pre-defined query sets we need
        emptyFilterQueries.countQuery = createCountStatement(null);
        // The empty-filter statements query the person table directly and take no filter
        // parameters, so this set's array has length 0.
        emptyFilterQueries.scrollUpQuery = createSortKeyStatement(DIRECTION_UP, "<");
        emptyFilterQueries.scrollDownQuery = createSortKeyStatement(DIRECTION_DOWN, ">");
        emptyFilterQueries.simpleQuery = createSimpleStatement();
        emptyFilterQueries.sameQuery = createSortKeyStatement(DIRECTION_DOWN, ">=");
        emptyFilterQueries.sameEndQuery = createSortKeyStatement(DIRECTION_UP, "<=");

        // The single-token set matches one wildcard pattern against the pyIndex column of contact
        // rows.
        singleCharFilterQueries = new QuerySet(SqlFindFilter.countParams("pyIndex LIKE ?"));
        singleCharFilterQueries.countQuery = createCountFilterStatement("pyIndex LIKE ?");
        singleCharFilterQueries.scrollUpQuery = createSortKeyFilterStatement(DIRECTION_UP, "<", "pyIndex LIKE ?");
        singleCharFilterQueries.scrollDownQuery = createSortKeyFilterStatement(DIRECTION_DOWN, ">", "pyIndex LIKE ?");
        singleCharFilterQueries.sameQuery = createSortKeyFilterStatement(DIRECTION_DOWN, ">=", "pyIndex LIKE ?");
        singleCharFilterQueries.sameEndQuery = createSortKeyFilterStatement(DIRECTION_UP, "<=", "pyIndex LIKE ?");
        singleCharFilterQueries.simpleQuery = createSimpleFilterStatement("pyIndex LIKE ?");

        // The multi-token set has one or more slots for the whole filter, then two slots for the
        // split halves, which must both match.
        multiCharFilterQueries = new QuerySet(SqlFindFilter.countParams("pyIndex LIKE ? or (pyIndex LIKE ? and pyIndex LIKE ?)"));
        multiCharFilterQueries.countQuery = createCountFilterStatement("pyIndex LIKE ? or (pyIndex LIKE ? and pyIndex LIKE ?)");
        multiCharFilterQueries.scrollUpQuery = createSortKeyFilterStatement(DIRECTION_UP, "<", "pyIndex LIKE ? or (pyIndex LIKE ? and pyIndex LIKE ?)");
        multiCharFilterQueries.scrollDownQuery = createSortKeyFilterStatement(DIRECTION_DOWN, ">", "pyIndex LIKE ? or (pyIndex LIKE ? and pyIndex LIKE ?)");
        multiCharFilterQueries.sameQuery = createSortKeyFilterStatement(DIRECTION_DOWN, ">=", "pyIndex LIKE ? or (pyIndex LIKE ? and pyIndex LIKE ?)");
        multiCharFilterQueries.sameEndQuery = createSortKeyFilterStatement(DIRECTION_UP, "<=", "pyIndex LIKE ? or (pyIndex LIKE ? and pyIndex LIKE ?)");
        multiCharFilterQueries.simpleQuery = createSimpleFilterStatement("pyIndex LIKE ? or (pyIndex LIKE ? and pyIndex LIKE ?)");
    }

    /**
     * Returns this so a getter call can follow directly; any earlier filter's values are
     * overwritten.
     */
    ContactsServiceQueryCache applyFilter(String filter)
    {
        if (filter == null)
            filter = "";
        else {
            // Trimming guarantees a non-space last character, which the split test further down
            // relies on.
            filter = filter.trim();
        }

        // Check to see if we have no filter, if so, we don't care
        int len = filter.length();
        // An empty or blank filter selects the unfiltered statements and leaves no parameters to
        // set.
        if (len == 0)
        {
            currentQueries = emptyFilterQueries;
            return this;
        }

        int spaceIndex;
        // When len is 1 the indexOf is skipped, but the else branch is reached only when it did
        // run, so spaceIndex is always assigned there. For example, "a" and "jo" both contain no
        // space, so each becomes "%a%" or "%jo%" in every slot.
        if (len == 1 || (spaceIndex = filter.indexOf(' ')) < 1)
        {
            // For a single token, just do a one parameter substitution across all fields
            filter = "%" + filter + "%";
            currentQueries = singleCharFilterQueries;
            String[] params = currentQueries.getParams();
            for (int i = 0; i < params.length; i++)
                params[i] = filter;
            currentQueries.applyFilterParams();
        }
        else
        {
            // Several tokens: match the whole filter and also the two token halves
            currentQueries = multiCharFilterQueries;
            {
                // The whole trimmed filter, inner spaces included, is wrapped in wildcards for the
                // leading whole-filter slots.
                String prefixStr = "%" + filter + "%";
                String[] params = currentQueries.getParams();
                // The index just past the whole-filter slots, where the two split-token slots
                // start.
                int singleWhereLimit = SqlFindFilter.countParams("pyIndex LIKE ?");

                // Do wildcard on the whole name in case people are using weird characters in the firstName etc
                for (int i = 0; i < singleWhereLimit; i++)
                    params[i] = prefixStr;

                // Split at the first space only. For example, "mary ann lee" has spaceIndex 4, so
                // the slots become "%mary%" and "%ann lee%".
                if (spaceIndex > 0 && len > 2 && spaceIndex < len - 1)
                {
                    // We have a non-trivial first token, use it and the rest of the filter to get the name
                    params[singleWhereLimit] = "%" + filter.substring(0, spaceIndex) + "%";
                    params[singleWhereLimit + 1] = "%" + filter.substring(spaceIndex + 1) + "%";
                }
                else
                {
                    // Split after the first character instead of a two-token search
                    params[singleWhereLimit] = "%" + filter.substring(0, 1) + "%";
                    params[singleWhereLimit + 1] = "%" + filter.substring(1) + "%";
                }
                // Must follow the array writes so all six statements see the new values.
                currentQueries.applyFilterParams();
            }
        }
        return this;
    }

    /**
     * A null where clause counts every person row, which is how the empty-filter set calls it.
     */
    private SqlFindFilter createCountStatement(String whereStr)
    {
        SqlFindFilter sql = new SqlFindFilter();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(*) FROM com_belraria_pim_Person");
        if (whereStr != null)
        {
            sb.append(" WHERE ");
            sb.append(whereStr);
        }

        String stmt = sb.toString();
        sql.setCountStatement(stmt);

        return sql;
    }

    private SqlFindFilter createCountFilterStatement(String whereStr)
    {
        SqlFindFilter sql = new SqlFindFilter();

        StringBuilder sb = new StringBuilder();
        // Contacts are grouped by person id, so the outer count is the number of people with at
        // least one matching contact, not the number of contact rows.
        sb.append("SELECT COUNT(*) FROM (SELECT id FROM com_belraria_pim_Contact ");
        if (whereStr != null)
        {
            sb.append("WHERE ");
            sb.append(whereStr);
            sb.append(" ");
        }

        sb.append("GROUP BY com_belraria_pim_Person_id)");
        String stmt = sb.toString();
        sql.setCountStatement(stmt);

        return sql;
    }

    /**
     * The comparison operator decides which rows relative to the key are included: strict for
     * scrolling and inclusive for the same-position queries.
     */
    private SqlFindFilter.SqlFindSortKeyFilter createSortKeyStatement(int direction, String sortKeyOp)
    {
        SqlFindFilter.SqlFindSortKeyFilter sql = new SqlFindFilter.SqlFindSortKeyFilter();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(selectFields);
        sb.append(" FROM com_belraria_pim_Person WHERE sortKeyIntl ");

        sb.append(sortKeyOp);
        sb.append(" ? ");

        sb.append("ORDER BY sortKeyIntl ");
        // Descending order for UP makes LIMIT take the rows closest below the key first.
        if (direction == DIRECTION_UP) sb.append("DESC ");

        // LIMIT and OFFSET are always the last two placeholders, which the getters rely on when
        // they locate the key slot.
        sb.append("LIMIT ? OFFSET ?");
        String stmt = sb.toString();
        sql.setFindStatement(stmt);

        return sql;
    }

    private SqlFindFilter.SqlFindSortKeyFilter createSortKeyFilterStatement(int direction, String sortKeyOp, String whereStr)
    {	
        SqlFindFilter.SqlFindSortKeyFilter sql = new SqlFindFilter.SqlFindSortKeyFilter();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(joinSelectFields);
        // The inner query filters contact rows before joining, so the filter placeholders come
        // before the key placeholder in the final statement.
        sb.append(" FROM (SELECT id, com_belraria_pim_Person_id, firstName, middleName, lastName, displayText, companyName, pyIndex FROM com_belraria_pim_Contact ");
        if (whereStr != null)
        {
            sb.append("WHERE ");

            sb.append(whereStr);
        }

        // Grouping collapses several matching contacts into one row per person before the join, so
        // a person appears only once in a page.
        sb.append(" GROUP BY com_belraria_pim_Person_id) AS C join com_belraria_pim_Person as P on P.id = C.com_belraria_pim_Person_id ");

        // The key comparison applies to the joined person's sort key, after the filter.
        sb.append("WHERE sortKeyIntl ");

        sb.append(sortKeyOp);
        sb.append(" ? ");

        sb.append("ORDER BY sortKeyIntl ");
        if (direction == DIRECTION_UP) sb.append("DESC ");

        sb.append("LIMIT ? OFFSET ?");
        String stmt = sb.toString();
        sql.setFindStatement(stmt);

        return sql;
    }

    private SqlFindFilter.SqlFindOffsetLimitFilter createSimpleStatement()
    {
        SqlFindFilter.SqlFindOffsetLimitFilter sql = new SqlFindFilter.SqlFindOffsetLimitFilter();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(selectFields);
        sb.append(" FROM com_belraria_pim_Person ");

        // Offset-based paging with no key, in ascending sort-key order.
        sb.append("ORDER BY sortKeyIntl LIMIT ? OFFSET ?");
        String stmt = sb.toString();
        sql.setFindStatement(stmt);

        return sql;
    }

    private SqlFindFilter.SqlFindOffsetLimitFilter createSimpleFilterStatement(String whereStr)
    {
        SqlFindFilter.SqlFindOffsetLimitFilter sql = new SqlFindFilter.SqlFindOffsetLimitFilter();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(joinSelectFields);
        sb.append(" FROM (SELECT id, com_belraria_pim_Person_id, firstName, middleName, lastName, displayText, companyName, pyIndex FROM com_belraria_pim_Contact ");
        if (whereStr != null)
        {
            sb.append("WHERE ");
            sb.append(whereStr);
            sb.append(" ");
        }

        // Same grouping and join as the keyed filter statement, so the count and the rows agree on
        // which people match.
        sb.append(" GROUP BY com_belraria_pim_Person_id) AS C join com_belraria_pim_Person as P on P.id = C.com_belraria_pim_Person_id ");

        sb.append("ORDER BY sortKeyIntl LIMIT ? OFFSET ?");
        String stmt = sb.toString();
        sql.setFindStatement(stmt);

        return sql;
    }

    // SqlFindQueryHelper interface implementation
    // All the options will be passed in the JSONObject so concrete classes
    // can provide specific implementations if needed but not double the interface
    public SqlFindBase getCountStatement(JSONObject params)
    {	
        // The params object is ignored; the result depends only on the last applyFilter call.
        return currentQueries.countQuery;
    }

    // SqlFindQueryHelper interface implementation
    // All the options will be passed in the JSONObject so concrete classes
    // can provide specific implementations if needed but not double the interface
    public SqlFindBase getKeyedScrollUpFindStatement(JSONObject params, Object key)
    {
        // The key slot is third from the end, just ahead of the LIMIT and OFFSET placeholders, and
        // is rewritten in place on the shared statement before it is returned.
        Object[] queryParams = currentQueries.scrollUpQuery.getParams();
        queryParams[queryParams.length - 3] = key;
        return currentQueries.scrollUpQuery;
    }

    // SqlFindQueryHelper interface implementation
    // All the options will be passed in the JSONObject so concrete classes
    // can provide specific implementations if needed but not double the interface
    public SqlFindBase getKeyedScrollDownFindStatement(JSONObject params, Object key)
    {	
        // Same slot as scroll up; this statement returns rows strictly after the key in ascending
        // order.
        Object[] queryParams = currentQueries.scrollDownQuery.getParams();
        queryParams[queryParams.length - 3] = key;
        return currentQueries.scrollDownQuery;
    }

    // SqlFindQueryHelper interface implementation
    // All the options will be passed in the JSONObject so concrete classes
    // can provide specific implementations if needed but not double the interface
    public SqlFindBase getSimpleFindStatement(JSONObject params)
    {	
        // Needs no key, so the statement is returned with only the filter values applied.
        return currentQueries.simpleQuery;
    }

    // SqlFindQueryHelper interface implementation
    // All the options will be passed in the JSONObject so concrete classes
    // can provide specific implementations if needed but not double the interface
    public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key)
    {	
        // The inclusive >= ascending statement starts at the key itself, so a row whose sort key
        // equals the key is returned first.
        Object[] queryParams = currentQueries.sameQuery.getParams();
        queryParams[queryParams.length - 3] = key;
        return currentQueries.sameQuery;
    }

    public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key)
    {	
        // The inclusive <= descending counterpart, ending at the key and reading backwards from
        // it.
        Object[] queryParams = currentQueries.sameEndQuery.getParams();
        queryParams[queryParams.length - 3] = key;
        return currentQueries.sameEndQuery;
    }
}
