/*
 * Finds contacts that share an email address, ignoring case, and hands each set of such contacts
 * to the shared linking step. getQuery supplies SQL whose rows come back ordered by the lowercase
 * address. handleResultSet folds consecutive rows with equal addresses into groups held in the
 * groups field. process then passes each group to processNameQueryGroup and empties the field, so
 * handleResultSet must run before process.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ContactsAutoLinkEmailQueryHandler extends ContactsAutoLinkQueryHandler
{
	protected static final DebugLogger logger = new DebugLogger(Contact.class);
	/**
	 * Adds the id of the matching contact point to the common row fields.
	 */
	private static class EmailQueryResult extends QueryResult {
		long contactPtId;
	}
	
	/**
	 * Groups gathered by handleResultSet, each holding two or more rows that share one key;
	 * process clears it.
	 */
	List<List<EmailQueryResult>> groups = new ArrayList<List<EmailQueryResult>>();
	private static String emailQuery = "SELECT Contact.com_belraria_pim_Person_id, "
									+ "Contact.id, "
									+ "CP.id, "
									+ "CP.lower_value, "
									+ "Contact.syncSource, "
									+ "Contact.flags, "
									+ "Contact.autoLinkable, "
									+ "Contact.com_belraria_accounts_ActiveRecordFolder_id "
									+ "FROM "
									+ "( "
									+ "SELECT id, lower(value) AS lower_value, com_belraria_pim_Contact_contactPts_id "
									+ "FROM com_belraria_pim_ContactPoint "
									+ "WHERE lower_value IN "
									+ "( "
									+ "SELECT lower(value) AS lower_value "
									+ "FROM com_belraria_pim_ContactPoint "
									+ "WHERE type = 'EMAIL' "
									+ "AND value <> '' "
									+ "GROUP BY lower_value HAVING count(*) > 1 "
									+ ") "
									+ ") AS CP "
									+ "JOIN com_belraria_pim_Contact AS Contact ON Contact.id = CP.com_belraria_pim_Contact_contactPts_id "
									+ "GROUP BY Contact.id, "
									+ "CP.lower_value "
									+ "ORDER BY CP.lower_value";
									
	/* (non-Javadoc)
	 * @see com.belraria.pim.ContactsAutoLinkQueryHandler#getQuery()
	 */
	@Override
	public String getQuery() { return ContactsAutoLinkEmailQueryHandler.emailQuery; }

	/* (non-Javadoc)
	 * @see com.belraria.oasis.activerecord.ResultSetHandler#handleResultSet(java.sql.ResultSet)
	 */
	@Override
	public void handleResultSet(ResultSet rs) {
		String currKey = null;
		List<EmailQueryResult> currGroup = new ArrayList<EmailQueryResult>();
		try {
			while (rs.next()) {
				EmailQueryResult result = new EmailQueryResult();
				result.personId = rs.getLong(1);
				result.contactId = rs.getLong(2);
				result.contactPtId = rs.getLong(3);
				result.key = rs.getString(4);
				result.syncSource = rs.getString(5);
				result.flags = rs.getInt(6);
				result.autoLinkable = rs.getBoolean(7);
				// A new key closes the current group, which is kept only if it has two or more
				// rows. The SQL groups by contact id, so each contact and address gives one row,
				// and an address found twice on a single contact yields a one-row group that is
				// dropped here.
				if ((currKey != null) && !currKey.equals(result.key)) {
					if (currGroup.size() > 1)
						this.groups.add(currGroup);
					currGroup = new ArrayList<EmailQueryResult>();
					currGroup.add(result);
					currKey = result.key;
				} else {
					currGroup.add(result);
					if (currKey == null)
						currKey = result.key;
				}
			}
			// The loop never closes the last group; e.g. keys a, a, b keep group [a, a] when b
			// arrives, and the final [b] is dropped here.
			if (currGroup.size() > 1) {
				this.groups.add(currGroup);
			}
		} catch (Exception e) {
			logger.warning("AUTO LINKING EMAIL QUERY FAILED", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.belraria.pim.ContactsAutoLinkQueryHandler#process(boolean)
	 */
	@Override
	public void process(boolean syncing) throws ActiveRecordException {
		for (List<EmailQueryResult> g: this.groups) {
			this.processNameQueryGroup(g, syncing);
		}

		this.groups.clear();
	}
}
