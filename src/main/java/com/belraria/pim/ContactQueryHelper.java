package com.belraria.pim;

import java.util.List;

/**
 * A helper class for common queries against Contact stuff.
 */
public abstract class ContactQueryHelper
{
	
	/**
	 * Appends to WHERE clause appropriate restrictions based on filter.  Is SQL-injection safe,
	 * as the filter is passed as a bound parameter.
	 * 
	 * @param whereBuilder StringBuilder to append SQL WHERE clause components
	 * @param params List<Object> to append parameters for the WHERE clause
	 * @param filter string to be matched against
	 */
	public static void appendWhereForNameSearch(
			StringBuilder whereBuilder, List<Object> params, String filter)
	{
		appendWhereForNameSearch(null, whereBuilder, params, filter);
	}

	public static void appendWhereForNameSearch(
			String tableAlias, StringBuilder whereBuilder, List<Object> params, String filter)
	{
		filter = filter.trim();

		String beginWithFilter = new StringBuilder("%").append(filter).append("%").toString();

		if (tableAlias == null)
		{
			tableAlias = "";
		}
		whereBuilder.append('(');
		whereBuilder.append(tableAlias);
		whereBuilder.append("pyIndex LIKE ?");
		params.add(beginWithFilter);

		int len = filter.length();
		if (len > 1 && (filter.indexOf(' ')>0))
		{
			whereBuilder.append(" OR (");
			whereBuilder.append(tableAlias);
			whereBuilder.append("pyIndex LIKE ? AND ");
			whereBuilder.append(tableAlias);
			whereBuilder.append("pyIndex LIKE ?)");

			String[] names = new String[2];

			int space = filter.indexOf(' ');
			if (space > 0 && len > 2 && space < len - 1)
			{
				names[0] = filter.substring(0, space);
				names[1] = filter.substring(space + 1);
			}
			else
			{
				names[0] = (new StringBuilder()).append(filter.charAt(0)).toString();
				names[1] = filter.substring(1);
			}

			beginWithFilter = new StringBuilder("%").append(names[0]).append("%").toString();
			params.add(beginWithFilter);

			beginWithFilter = new StringBuilder("%").append(names[1]).append("%").toString();
			params.add(beginWithFilter);
		}

		whereBuilder.append(')');
	}
}
