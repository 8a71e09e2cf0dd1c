/*
 * Builds parameterized SQL that lists contact points of chosen kinds (email, IM, phone) together
 * with their owning contact and person, sorted by sortKeyIntl and paged with LIMIT/OFFSET. Each
 * public method starts from the shared select text, lets buildBaseQuery append the type filter and
 * its parameters, adds its own bound or count wrapper, and then loads the SQL and parameters into
 * one of four statement objects. Those objects are created once in the constructor and reused, so
 * every call returns the same instance for its kind of query with its SQL and parameters replaced.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;
import com.belraria.oasis.activerecord.SqlFindString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetQueryHelper implements SqlFindQueryHelper {
	/**
	 * Fills every slot of the set with a fresh, empty SqlFindString; the getters later give each
	 * one its SQL and parameters.
	 */
	private static class EmptyFilterQuerySet extends QuerySet {
		private EmptyFilterQuerySet() {
			super();
		}

		@Override
		void setupQueries() {
			simpleQuery = new SqlFindString();
			countQuery = new SqlFindString();
			sameTopQuery = new SqlFindString();
			sameEndQuery = new SqlFindString();
		}
	}

	/**
	 * Holds the four reusable statement objects; a subclass must assign all of them in
	 * setupQueries before any getter runs, or the getters dereference null.
	 */
	private static abstract class QuerySet {
		SqlFindBase simpleQuery;
		SqlFindBase countQuery;
		SqlFindBase sameTopQuery;
		SqlFindBase sameEndQuery;
		abstract void setupQueries();
	}

	/**
	 * Opens a derived table that getCountStatement closes with ")", so the count runs over the
	 * full ordered select.
	 */
	private static String countSQL = "SELECT count(*) FROM (";
	
	/**
	 * Ends with "WHERE " so that buildBaseQuery's type clause must be appended directly after it.
	 */
	private static String simpleSQL = "SELECT CP.id AS id, CP.type AS type, CP.value AS value, CP.label AS label, CP.customLabel AS customLabel, CP.trailingDigits AS trailingDigits, CP.serviceName AS serviceName, Contact.firstName AS match_firstName, Contact.lastName AS match_lastName, Contact.companyName AS match_companyName, Contact.displayText AS match_displayText, Contact.nickname AS match_nickname, Contact.middleName AS match_middleName, Person.id AS Person_id, Person.firstName AS Person_firstName, Person.lastName AS Person_lastName, Person.companyName AS Person_companyName, Person.displayText AS Person_displayText, Person.nickname AS Person_nickname, Person.pictureLoc AS Person_pictureLoc, Person.pictureLocSquare AS Person_pictureLocSquare, sortKeyIntl AS sortKey FROM com_belraria_pim_ContactPoint AS CP "
			+ "INNER JOIN com_belraria_pim_Contact AS Contact ON Contact.id = CP.com_belraria_pim_Contact_contactPts_id "
			+ "INNER JOIN com_belraria_pim_Person AS Person ON Person.id = Contact.com_belraria_pim_Person_id "+
				"WHERE ";
	private static String simpleOrder = " ORDER BY sortKeyIntl ";
	/**
	 * LIMIT comes before OFFSET, so the limit parameter must be added to the list before the
	 * offset.
	 */
	private static String simpleLimit = " LIMIT ? OFFSET ? ";
	/**
	 * Starts with AND, so it is only valid after buildBaseQuery has written the first WHERE
	 * condition.
	 */
	private static String simpleEnd = " AND sortKeyIntl >= ? ";
	private static String simpleTop = " AND sortKeyIntl <= ? ";
	
	EmptyFilterQuerySet emptyFilterQueries = null;
	
	List<Class<? extends ActiveRecordBase>> classesToObserve = null;
	
	public WidgetQueryHelper() {
		initQueries();
	}
	
	/**
	 * Appends "type IN (...)" with one placeholder per enabled flag and adds the matching type
	 * names to params in the same order. For example, with includeEmails and includePhones true,
	 * it writes "type IN (?,?)" and adds ["EMAIL", "PHONE"]. If no flag is set, the clause is
	 * "type IN ()" and no parameter is added.
	 */
	private void buildBaseQuery(JSONObject args, StringBuilder query, List<Object> params) {
		String paramSubst = "?,";
		boolean emails = args.optBoolean("includeEmails", false);
		boolean ims = args.optBoolean("includeIMs", false);
		boolean phones = args.optBoolean("includePhones", false);
		query.append("type IN (");
		if (emails) {
			query.append(paramSubst);
			params.add("EMAIL");
		}
		if (ims) {
			query.append(paramSubst);
			params.add("IM");
		}
		if (phones) {
			query.append(paramSubst);
			params.add("PHONE");
		}
		// remove last comma
		if (query.charAt(query.length() - 1) == ',') {
			query.deleteCharAt(query.length() - 1);
		}
		query.append(")");
	}
	
	private void initQueries() {
		classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
		
		emptyFilterQueries = new EmptyFilterQuerySet();
		emptyFilterQueries.setupQueries();
	}
	
	/**
	 * Only the type values are bound here. There is no LIMIT or OFFSET, so the count covers every
	 * matching row.
	 */
	public SqlFindBase getCountStatement(JSONObject args) {
		List<Object> params = new ArrayList<Object>();

		StringBuilder query = new StringBuilder(countSQL);
		
		query.append(simpleSQL);
		buildBaseQuery(args, query, params);
		query.append(simpleOrder);
		
		query.append(")");

		// The shared count object is returned after its SQL and parameters are overwritten, so a
		// later call changes what an earlier caller holds.
		SqlFindBase countStmt = emptyFilterQueries.countQuery;
		countStmt.setParams(params.toArray());
		countStmt.setCountStatement(query.toString());

		return countStmt;
	}

	/**
	 * Selects rows whose sort key is at or after sortKeyValue in ascending order, then pages them
	 * with limit (default 45) and offset (default 0).
	 */
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject args,
			Object sortKeyValue) {
		final List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder(simpleSQL);
		final long limit = args.optLong("limit", 45);
		final long off = args.optLong("offset", 0);

		buildBaseQuery(args, query, params);

		query.append(simpleEnd);
		query.append(simpleOrder);
		query.append(" ASC ");
		query.append(simpleLimit);

		// The order matches the placeholder order: the type values first, then the sort-key bound,
		// then LIMIT, then OFFSET.
		params.add(sortKeyValue);
		params.add(limit);
		params.add(off);

		SqlFindBase keyedSameEndFind = emptyFilterQueries.sameEndQuery;
		keyedSameEndFind.setParams(params.toArray());
		keyedSameEndFind.setFindStatement(query.toString());

		return keyedSameEndFind;
	}

	/**
	 * Mirrors the ascending variant but keeps rows whose sort key is at or before sortKeyValue,
	 * walking them in descending order.
	 */
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject args,
			Object sortKeyValue) {
		final List<Object> params = new ArrayList<Object>();

		StringBuilder query = new StringBuilder(simpleSQL);
		final long limit = args.optLong("limit", 45);
		final long off = args.optLong("offset", 0);

		buildBaseQuery(args, query, params);

		
		query.append(simpleTop);
		query.append(simpleOrder);
		query.append(" DESC ");
		query.append(simpleLimit);

		params.add(sortKeyValue);
		params.add(limit);
		params.add(off);

		SqlFindBase keyedSameTopFind = emptyFilterQueries.sameTopQuery;
		keyedSameTopFind.setParams(params.toArray());
		keyedSameTopFind.setFindStatement(query.toString());
		return keyedSameTopFind;
	}

	/**
	 * Pages through all rows of the chosen types with no sort-key bound; the parameters are the
	 * type values, then the limit and the offset.
	 */
	public SqlFindBase getSimpleFindStatement(JSONObject args) {
		final List<Object> params = new ArrayList<Object>();

		StringBuilder query = new StringBuilder(simpleSQL);
		final long limit = args.optLong("limit", 45);
		final long off = args.optLong("offset", 0);

		buildBaseQuery(args, query, params);
		
		query.append(simpleOrder);
		query.append(simpleLimit);

		params.add(limit);
		params.add(off);

		SqlFindBase simpleFind = emptyFilterQueries.simpleQuery;
		simpleFind.setParams(params.toArray());
		simpleFind.setFindStatement(query.toString());
		return simpleFind;
	}
}
