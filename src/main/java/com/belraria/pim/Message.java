/*
 * An abstract folder entry that owns a has-many association of Recipient records and derives
 * address lists and display names from it. Recipients go in through addAddress or setAddressList,
 * which push them onto the association. They are read back three ways: getAddressList goes through
 * the association's getAll, getAddressListFast runs the association's SQL query on every call, and
 * getAddressListCached runs that query once and reuses its result. Display names join recipient
 * names with "; ", using the To role for outgoing messages and the From role otherwise.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Message extends FolderEntry {
	
	static final long serialVersionUID = 1;
	/**
	 * These are codes, not an ordering: lowPriority is 4, numerically above emergencyPriority.
	 */
	public static final int normalPriority = 0;
	public static final int interactivePriority = 1;
	public static final int urgentPriority = 2;
	public static final int emergencyPriority = 3;
	public static final int lowPriority = 4;

	/**
	 * Every address list and display name below is read from this association.
	 */
	public Association.Many<Recipient> recipients = hasMany(Recipient.class, 3);
	/**
	 * Filled on the first getAddressListCached call and never reset here, so recipients pushed
	 * later do not appear in it; transient, so it is not serialized.
	 */
	private transient List<Recipient> cachedRecipients;

	public Message() {
	}

	public Message(ResultSet rs) throws SQLException {
		super(rs);
	}

	public static void handleMigration(Migration<Message> migration) throws ActiveRecordException {
		migration.getOldVersion();
	}
	
	public void addAddress(Recipient recipient) throws ActiveRecordException {
		addAddress(recipient, null);
	}

	public void addAddress(Recipient recipient, Batch b) throws ActiveRecordException {
			if (recipient != null) {
				String addr = recipient.getAddressString(false);
				// A null recipient, or one whose address string is null or empty, is dropped
				// without error.
				if (addr != null && addr.length() > 0) {
					// When both the message and the recipient are unsaved, the push goes without
					// the batch and b is ignored.
					if (isNewRecord() && recipient.isNewRecord())
						recipients.push(null, recipient);
					else
						recipients.push(b, recipient);
				}
			}
	}

	public void removeAddress(Recipient addr) {
		try {
			recipients.remove(addr);
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a List<Recipient>. Use cautiously. 
	 */
	public synchronized List<Recipient> getAddressListFast(int role) {
		List<Recipient> recips;
		try {
			// Queries on every call, so the result reflects the current rows; a query failure
			// returns null rather than an empty list.
			recips = ActiveRecord.find(recipients.sqlAll());
			
			List<Recipient> l = new ArrayList<Recipient>();
			for (Recipient r : recips) {
				if (r.getRole() == role)
					l.add(r);
			}
			return l;
		} catch (ActiveRecordException e) {
			return null;
		}
	}

	/**
	 *  Returns a List<Recipient>. Use cautiously. 
	 */
	public synchronized List<Recipient> getAddressListCached(int role) {

		try {
			if (cachedRecipients == null) {
				// Only a null cache triggers the query, so a failed first query is retried on the
				// next call.
				cachedRecipients = ActiveRecord.find(recipients.sqlAll());
			}
			List<Recipient> l = new ArrayList<Recipient>();
			for (Recipient r : cachedRecipients) {
				if (r.getRole() == role)
					l.add(r);
			}
			return l;
		} catch (ActiveRecordException e) {
			return null;
		}
	}

	public List<Recipient> getAddressList(int role) {
		List<Recipient> newAddressList = new ArrayList<Recipient>();
		Iterator<Recipient> iterator = getAddressList().iterator();
		Recipient currAddr;
		while (iterator.hasNext()) {
			currAddr = iterator.next();
			// Null entries are skipped; the result is a new list, never the association's own.
			if (currAddr != null && currAddr.getRole() == role)
				newAddressList.add(currAddr);
		}

		return newAddressList;
	}

	public List<Recipient> getAddressList() {
		try {
			return recipients.getAll();
		} catch (ActiveRecordException e) {
			logger.warning("", e);
			return null;
		}
	}

	public List<Recipient> getChatAddressList() {
       
        return getAddressList();
    }

	public List<Recipient> getFromAddressList() {
		return getAddressList(Recipient.ROLE_FROM);
	}

	public List<Recipient> getToAddressList() {
		return getAddressList(Recipient.ROLE_TO);
	}

	public List<Recipient> getCcAddressList() {
		return getAddressList(Recipient.ROLE_CC);
	}

	public List<Recipient> getBccAddressList() {
		return getAddressList(Recipient.ROLE_BCC);
	}
	
	public List<Recipient> getReplyToAddressList() {
		return getAddressList(Recipient.ROLE_REPLYTO);
	}
	
	public void setAddressList(ArrayList<Recipient> addressList) {
		Iterator<Recipient> iter = addressList.iterator();
		
		while (iter.hasNext()) {
			Recipient addr = iter.next();
			// Unlike addAddress, only a null address string is rejected, so an empty one is still
			// pushed, and no batch is used.
			if ((addr != null) &&
				(addr.getAddressString(false) != null)) {
				
				try {
					recipients.push(addr);
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public String getDisplayName() {
		if (this.isOutgoing())
			return getDisplayName(Recipient.ROLE_TO);
		else
			return getDisplayName(Recipient.ROLE_FROM);
	}

	public String getDisplayNameSaved() {
		if (this.isOutgoing())
			return getDisplayNameSaved(Recipient.ROLE_TO);
		else
			return getDisplayNameSaved(Recipient.ROLE_FROM);
	}
	
	public String getDisplayName(int role) {
		String displayName = new String();
		ArrayList<Recipient> recipList = (ArrayList<Recipient>) getAddressList(role);
		Iterator<Recipient> iter = recipList.iterator();
		while (iter.hasNext()) {
			Recipient addr = iter.next();
			// A separator goes before every name but the first: names A and B give "A; B".
			if (!displayName.equals(""))
				displayName += "; ";
			displayName += addr.getDisplayName();
		}

		return displayName;
	}

	public String getDisplayNameSaved(int role) {
		StringBuilder displayName = new StringBuilder();

		// Reads the cached list, so the names are those loaded on the first cached call.
		List<Recipient> recipList = getAddressListCached(role);
		for (Recipient addr : recipList) {
			if (displayName.length() > 0)
				displayName.append("; ");
			
			displayName.append(addr.getDisplayName());
		}
		return displayName.toString();
	}

	@Override
	public Object getProperty(String name) {
		// displayName uses the cached recipients, while senderDisplayName reloads the From
		// recipients through the association; any other name falls through to the superclass.
		if (name.equals("displayName"))
			return getDisplayNameSaved();
		else if (name.equals("senderDisplayName"))
			return getDisplayName(Recipient.ROLE_FROM);
		return super.getProperty(name);
	}
}
