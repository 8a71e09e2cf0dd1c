/*
 * Finds contacts whose lowercase first, middle and last names all match, and hands each such set
 * to the shared linking step. The SQL builds a key such as 'f=ann m= l=lee', with missing names as
 * empty text. It skips rows whose key is all empty, keeps only keys found on more than one
 * contact, and orders by key. handleResultSet groups consecutive equal keys into the groups field,
 * and process links them and then clears the field.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class ContactsAutoLinkNameQueryHandler extends ContactsAutoLinkQueryHandler 
{
	protected static final DebugLogger logger = new DebugLogger(Contact.class);
	
	List<List<QueryResult>> groups = new ArrayList<List<QueryResult>>();
	private static String nameQuery = "SELECT id, "
									+ "com_belraria_pim_Person_id, "
									+ "('f=' || ifnull(lower(firstName), '') || ' m=' || ifnull(lower(middleName), '') || ' l=' || ifnull(lower(lastName), '')) AS key, "
									+ "syncSource, "
									+ "flags, "
									+ "autoLinkable, "
									+ "com_belraria_accounts_ActiveRecordFolder_id, "
									+ "_mod_num FROM com_belraria_pim_Contact "
									+ "WHERE key IN (SELECT ('f=' || ifnull(lower(firstName), '') || ' m=' || ifnull(lower(middleName), '') || ' l=' || ifnull(lower(lastName), '')) AS key "
									+ "FROM com_belraria_pim_Contact "
									+ "WHERE key <> 'f= m= l=' "
									+ "GROUP BY"
									+ " key HAVING count(*) > 1) "
									+ "ORDER BY key";
		
	/* (non-Javadoc)
	 * @see com.belraria.pim.ContactsAutoLinkQueryHandler#getQuery()
	 */
	@Override
	public String getQuery() { return ContactsAutoLinkNameQueryHandler.nameQuery; }

	/* (non-Javadoc)
	 * @see com.belraria.oasis.activerecord.ResultSetHandler#handleResultSet(java.sql.ResultSet)
	 */
	@Override
	public void handleResultSet(ResultSet rs) {
		String currKey = null;
		List<QueryResult> currGroup = new ArrayList<QueryResult>();
		try {
			while (rs.next()) {
				QueryResult result = new QueryResult();
				// Column order differs from the email and phone queries: contact id comes first,
				// then person id.
				result.contactId = rs.getLong(1);
				result.personId = rs.getLong(2);
				result.key = rs.getString(3);
				result.syncSource = rs.getString(4);
				result.flags = rs.getInt(5);
				result.autoLinkable = rs.getBoolean(6);
				// Each row is one contact, so a kept group of two or more always holds distinct
				// contacts; the final group is closed after the loop.
				if ((currKey != null) && !currKey.equals(result.key)) {
					if (currGroup.size() > 1)
						this.groups.add(currGroup);
					currGroup = new ArrayList<QueryResult>();
					currGroup.add(result);
					currKey = result.key;
				} else {
					currGroup.add(result);
					if (currKey == null)
						currKey = result.key;
				}
			}
			if (currGroup.size() > 1) {
				this.groups.add(currGroup);
			}
		} catch (Exception e) {
			logger.warning("AUTO LINKING NAME QUERY FAILED", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.belraria.pim.ContactsAutoLinkQueryHandler#process(boolean)
	 */
	@Override
	public void process(boolean syncing) throws ActiveRecordException {
		for (List<QueryResult> g: this.groups) {
			this.processNameQueryGroup(g, syncing);
		}
		
		// Clearing lets a later handleResultSet start from an empty list instead of reprocessing
		// old groups.
		this.groups.clear();
	}
}
