/*
 * Finds contacts whose phone contact points with label 3 share the same trailing digits and hands
 * each set of such contacts to the shared linking step. Rows come back ordered by trailing digits,
 * which serve as the grouping key. handleResultSet collects consecutive rows with equal keys into
 * the groups field and keeps only groups of two or more. process passes each group to
 * processNameQueryGroup and clears the field, so the two calls must run in that order.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ContactsAutoLinkMobileQueryHandler extends ContactsAutoLinkQueryHandler {
	protected static final DebugLogger logger = new DebugLogger(Contact.class);

	private static class MobileQueryResult extends QueryResult {
		long contactPtId;
		/**
		 * Full stored phone value, kept beside the trailing digits used as the key.
		 */
		String mobile;
	}
	
	List<List<MobileQueryResult>> groups = new ArrayList<List<MobileQueryResult>>();
	private static String mobileQuery = "SELECT Contact.com_belraria_pim_Person_id, "
									+ "Contact.id, "
									+ "CP.id, "
									+ "CP.trailingDigits, "
									+ "CP.value, "
									+ "Contact.syncSource, "
									+ "Contact.flags, "
									+ "Contact.autoLinkable, "
									+ "Contact.com_belraria_accounts_ActiveRecordFolder_id "
									+ "FROM ( "
									+ "SELECT id, value, trailingDigits, com_belraria_pim_Contact_contactPts_id "
									+ "FROM com_belraria_pim_ContactPoint "
									+ "WHERE trailingDigits IN "
									+ "( "
									+ "SELECT trailingDigits "
									+ "FROM com_belraria_pim_ContactPoint "
									+ "WHERE type = 'PHONE' "
									+ "AND label = 3 "
									+ "AND trailingDigits <> '' "
									+ "GROUP BY trailingDigits HAVING count(*) > 1 "
									+ ") "
									+ ") AS CP "
									+ "JOIN com_belraria_pim_Contact AS Contact ON Contact.id = CP.com_belraria_pim_Contact_contactPts_id "
									+ "GROUP BY Contact.id, "
									+ "CP.trailingDigits "
									+ "ORDER BY CP.trailingDigits";

	/* (non-Javadoc)
	 * @see com.belraria.pim.ContactsAutoLinkQueryHandler#getQuery()
	 */
	@Override
	public String getQuery() { return ContactsAutoLinkMobileQueryHandler.mobileQuery; }

	/* (non-Javadoc)
	 * @see com.belraria.oasis.activerecord.ResultSetHandler#handleResultSet(java.sql.ResultSet)
	 */
	@Override
	public void handleResultSet(ResultSet rs) {
		String currKey = null;
		List<MobileQueryResult> currGroup = new ArrayList<MobileQueryResult>();
		try {
			while (rs.next()) {
				MobileQueryResult result = new MobileQueryResult();
				result.personId = rs.getLong(1);
				result.contactId = rs.getLong(2);
				result.contactPtId = rs.getLong(3);
				result.key = rs.getString(4);
				result.mobile = rs.getString(5);
				result.syncSource = rs.getString(6);
				result.flags = rs.getInt(7);
				result.autoLinkable = rs.getBoolean(8);
				// A changed key closes the current group; e.g. digits 1234, 1234, 5678 keep group
				// [1234, 1234] when 5678 arrives. A one-row group is dropped: the SQL groups by
				// contact, so such a group holds a single contact.
				if ((currKey != null) && !currKey.equals(result.key)) {
					if (currGroup.size() > 1)
						this.groups.add(currGroup);
					currGroup = new ArrayList<MobileQueryResult>();
					currGroup.add(result);
					currKey = result.key;
				} else {
					currGroup.add(result);
					if (currKey == null)
						currKey = result.key;
				}
			}
			// Closes the final group, which the loop leaves open.
			if (currGroup.size() > 1) {
				this.groups.add(currGroup);
			}
		} catch (Exception e) {
			logger.warning("AUTO LINKING MOBILE QUERY FAILED", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.belraria.pim.ContactsAutoLinkQueryHandler#process(boolean)
	 */
	@Override
	public void process(boolean syncing) throws ActiveRecordException {
		for (List<MobileQueryResult> g: this.groups) {
			this.processNameQueryGroup(g, syncing);
		}

		this.groups.clear();
	}

}
