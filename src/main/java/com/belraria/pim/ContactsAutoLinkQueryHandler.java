/*
 * Holds the linking step used by the name, email and phone handlers, which supply SQL, collect
 * groups of matching contacts and call processNameQueryGroup per group. That method acts only when
 * a group has a contact with no person. It then picks or creates one person and links the other
 * contacts to it.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.ResultSetHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class ContactsAutoLinkQueryHandler implements ResultSetHandler {

	static class QueryResult implements Comparable<QueryResult> {
		long contactId;
		long personId;
		String key;
		String syncSource;
		int getRank() { return Contact.getRank(syncSource); }
		int flags;
		boolean autoLinkable;
		/**
		 * Orders by Contact.getRank of syncSource, larger values first, and on equal rank puts
		 * rows without a person first; e.g. (rank, personId) pairs (3, 0), (1, 0), (1, 7) sort as
		 * listed.
		 */
		public int compareTo(QueryResult o) {
			// descending sort
			if (o == null)
				return 1;
			int thisRank = getRank();
			int thatRank = o.getRank();
			if (thisRank < thatRank)
				return 1;
			else if (thisRank > thatRank)
				return -1;
			if ((this.personId != 0) && (o.personId == 0))
				return 1;
			else if ((this.personId == 0) && (o.personId != 0))
				return -1;
			return 0;
		}
	}
	
	abstract String getQuery();
	
	abstract void process(boolean syncing) throws ActiveRecordException;
		
	protected void processNameQueryGroup(List<? extends QueryResult> currGroup, boolean syncing) throws ActiveRecordException {
		if ((currGroup == null) || currGroup.isEmpty())
			return;
		boolean hasNewContacts = false;
		for (QueryResult item: currGroup) {
			if (item.personId == 0) {
				hasNewContacts = true;
				break;
			}
		}
		if (hasNewContacts) {
			Collections.sort(currGroup);
			// Taking the last element selects the lowest rank as the target, preferring one that
			// already has a person; in the example above that is (1, 7). This also shrinks the
			// caller's list.
			QueryResult toLinkTo = currGroup.remove(currGroup.size() - 1);
			List<QueryResult> linkables = new ArrayList<QueryResult>();
			for (QueryResult item: currGroup) {
				if (item.autoLinkable || (item.personId == 0))
					linkables.add(item);
			}
			Person person;
			if (toLinkTo.personId != 0) {
				person = ActiveRecord.findById(Person.class, toLinkTo.personId);
			} else {
				Contact newPrimary = ActiveRecord.findById(Contact.class, toLinkTo.contactId);
				// Re-reading the contact catches a person assigned after the query ran, such as
				// one linked by an earlier group in the same pass.
				if (newPrimary.getPersonId() != 0)
					person = newPrimary.getPerson();
				else {
					// Creating the person, updating only isPrimary and pushing the contact into
					// the person's contacts all run in one batch.
					Batch batch = Batch.create();
					person = new Person();
					person.copyDetailsFromPrimary(newPrimary);
                    newPrimary.setPrimary(true);
					if (syncing)
						newPrimary.setSyncChange(true);
                    newPrimary.update(batch, new String[] {"isPrimary"});
                    person.getContacts().push(batch, newPrimary);
                    batch.execute();
				}
			}
			for (QueryResult toLink: linkables) {
				Contact contact = ActiveRecord.findById(Contact.class, toLink.contactId);
				if (syncing)
					contact.setSyncChange(true);
				contact.linkToPerson(person, false);
			}
			person.fixupPerson();
		}
	}	

}
