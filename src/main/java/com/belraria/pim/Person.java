/*
 * Holds one person record that merges several linked Contact rows, and stores a derived sort key
 * used to order people in lists. When a contact is added, removed or rechecked, the name, pictures
 * and IM availability are copied from the primary contact and then filled in from the other
 * contacts. The sort key is then recomputed and the record is saved. Static helpers build a sort
 * key from name fields for a chosen order, rewrite every stored key when the order changes, and
 * upgrade older table layouts through a chain of version checks.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public final class Person extends ActiveRecordBase implements Annotation.Backup {

	private static final long serialVersionUID = 5L;

	/**
	 * The four recognised sort-order values that getSortKeyForValues compares against; any other
	 * value adds no name part to the key.
	 */
	public static final String SORT_FIRST_LAST = "FIRST_LAST";
	public static final String SORT_LAST_FIRST = "LAST_FIRST";
	public static final String SORT_COMPANY_FIRST_LAST = "COMPANY_FIRST_LAST";
	public static final String SORT_COMPANY_LAST_FIRST = "COMPANY_LAST_FIRST";

	public static final DebugLogger logger = new DebugLogger(Person.class);

	public static interface PersonPictureUpdater {
		void updatePersonPicture(String launchId, String pictureName);
	}

	/**
	 * Optional static hook that setPictureLoc calls when a person with a launcherId gets a new
	 * picture; it stays null until something assigns it.
	 */
	public static PersonPictureUpdater pictureUpdater = null;

	public static final String[] whitelist = {
			"ringtoneLoc", "messagingRingtoneLoc", "ringtoneName", "messagingRingtoneName",
			"reminder", "launcherId"
		};

	private String prefix;
	private String firstName;
	private String middleName;
	private String lastName;
	private String nickname;
	private String suffix;
	private String companyName;
	private String pictureLoc;
	private String pictureLocSquare;
	private String pictureLocBig;
	private String ringtoneLoc;
	private String messagingRingtoneLoc;
	private String ringtoneName;
	private String messagingRingtoneName;
	/**
	 * A new person starts with one contact; the count is rewritten from the association by
	 * fixupPerson and decrementContactCount.
	 */
	private int contactCount = 1;
	private String displayText;
	private String pyIndex;
	private boolean isVIP;
	private boolean isMe;
	private String launcherId;

	// Marks backupID as synced
	static Annotation._Sync _sync_backupID;
	private long backupID;

	/**
	 * Two-character key written when a person has no name, company or display text to sort by.
	 */
	private String sortKey = "\uFAD7\uFAD7";
	static final String DEFAULT_SORT_KEY = "\uFAD7\uFAD7";
	/**
	 * Prefix that getSortKeyForValues puts in front of keys that do not begin with a letter.
	 */
	static final String NUMERIC_SORT_KEY = "\uFAD7";
	/**
	 * Follows every part of a key, so "Lee" then "Ann" becomes "Lee\tAnn\t" and parts stay
	 * separate when compared.
	 */
	static final String SORT_KEY_SEPARATOR = "\t";

	private String sortKeyIntl = "\uFAD7\uFAD7";
	// Marks sortKeyIntl as using the localized secondary collation
	static Annotation._LocalizedSecondary _localized_secondary_sortKeyIntl;

	/**
	 * Starting value that updateDetails lowers to the smallest availability found among the
	 * person's contacts.
	 */
	private int imAvailability = 6;

	private String reminder;
	
	private Association.Many<Contact> contacts = hasMany(Contact.class);

	/**
	 * Set while a migration from below version 2 is running, so a nested call to handleMigration
	 * returns at once instead of repeating the steps.
	 */
	private static boolean handlingMigration = false;
	
	public Person() {
		backupID = 0; // no backup ID on a new Person
	}

	/**
	 * Reads each column by name, so the result set must include every listed column; JDBC throws
	 * SQLException for a missing one.
	 */
	public Person(ResultSet rs) throws SQLException {
		this.firstName = rs.getString("firstName");
		this.middleName = rs.getString("middleName");
		this.lastName = rs.getString("lastName");
		this.nickname = rs.getString("nickname");
		this.prefix = rs.getString("prefix");
		this.suffix = rs.getString("suffix");
		this.companyName = rs.getString("companyName");
		this.pictureLoc = rs.getString("pictureLoc");
		this.pictureLocSquare = rs.getString("pictureLocSquare");
		this.pictureLocBig = rs.getString("pictureLocBig");
		this.ringtoneLoc = rs.getString("ringtoneLoc");
		this.messagingRingtoneLoc = rs.getString("messagingRingtoneLoc");
		this.ringtoneName = rs.getString("ringtoneName");
		this.messagingRingtoneName = rs.getString("messagingRingtoneName");
		this.contactCount = rs.getInt("contactCount");
		this.displayText = rs.getString("displayText");
		this.pyIndex = rs.getString("pyIndex");
		this.isVIP = rs.getBoolean("isVIP");
		this.isMe = rs.getBoolean("isMe");
		this.launcherId = rs.getString("launcherId");
		this.backupID = rs.getLong("backupID");
		this.sortKey = rs.getString("sortKey");
		this.sortKeyIntl = rs.getString("sortKeyIntl");
		this.imAvailability = rs.getInt("imAvailability");
		this.reminder = rs.getString("reminder");
	}

	/**
	 * Changes the caller's JSON object: imAvailability is always dropped because it is derived
	 * from contacts. contactCount is also dropped while restoring, so the restored value is not
	 * taken from the backup.
	 */
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if (jsonObject == null) { return; }
		jsonObject.remove("imAvailability");
		if (this.creatingOnRestore) {
			jsonObject.remove("contactCount");
		}
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
	}

	/**
	 * Leaves out the derived sort keys, the isMe and isVIP flags and the backup ID, so these are
	 * not carried in the exported JSON.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		json.remove("sortKey");
		json.remove("sortKeyIntl");
		json.remove("isMe");
		json.remove("isVIP");
		json.remove("backupID");
		return json;
	}
	
	/**
	 * Steps run in version order and each applies only when the old version is below its number.
	 * For example, with oldVersion 3 the pictureLocSquare column is not added again; pictureLoc is
	 * copied into it, and then the version-5 sortKeyIntl steps run.
	 */
	public static void handleMigration(Migration<Person> migration) throws ActiveRecordException {
		long oldVersion = migration.getOldVersion();

		if (oldVersion < 2L) {
			if (Person.handlingMigration) {
				return;
			}
			handlingMigration = true;
		}

		if (oldVersion < 3L) {
			final Database database = migration.getDatabase();
			final String tableName = ActiveRecord.tableName(Person.class);

			final Batch batch = Batch.create(database);
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN pictureLocSquare TEXT");
			batch.execute();
		}

		// Fills the new square-picture column from the existing picture so older rows have a
		// value.
		if (oldVersion < 4L) {
			String updateSquare = "UPDATE com_belraria_pim_Person SET pictureLocSquare = pictureLoc";
	        Batch b = Batch.create();
	        b.sqlWrite(updateSquare);
	        b.execute();
		}

		if (oldVersion >= 5L) {
			return;
		}

		final Batch batch = Batch.create();
		// The localized collation is requested only when not hosted; hosted databases get a plain
		// TEXT column.
		if (!(ConfigRoot.isHosted())) {
			batch.sqlWrite("ALTER TABLE com_belraria_pim_Person ADD COLUMN sortKeyIntl TEXT COLLATE LOCALIZED_SECONDARY");
		} else {
			batch.sqlWrite("ALTER TABLE com_belraria_pim_Person ADD COLUMN sortKeyIntl TEXT");
		}

		batch.sqlWrite("UPDATE com_belraria_pim_Person SET sortKeyIntl = sortKey");
		// Rows whose old key starts with the three-character marker get that prefix replaced by
		// DEFAULT_SORT_KEY. The next statement does the same for a single leading marker, and its
		// NOT LIKE keeps rows already handled here from being rewritten twice.
		batch.sqlWrite("UPDATE com_belraria_pim_Person SET sortKeyIntl = '\uFAD7\uFAD7' || substr(sortKey, 4) WHERE sortKey LIKE '\uFFFD\uFFFD\uFFFD%'");
		batch.sqlWrite("UPDATE com_belraria_pim_Person SET sortKeyIntl = '\uFAD7' || substr(sortKey, 2) WHERE sortKey LIKE '\uFFFD%' AND sortKey NOT LIKE '\uFFFD\uFFFD\uFFFD%'");
		// The index moves from sortKey to sortKeyIntl, which matches the column listed by
		// getIndices.
		batch.sqlWrite("DROP INDEX sortKey_idx_com_belraria_pim_Person");
		batch.sqlWrite("CREATE INDEX sortKeyIntl_idx_com_belraria_pim_Person ON com_belraria_pim_Person (sortKeyIntl)");
		batch.execute();

		// the sort keys are reset once the sortKeyIntl column (version 5) is there
		if (oldVersion < 2L) {
			resetSortOrder(ContactsPrefs.getInstance().getAppSortOrder());
			Person.handlingMigration = false;
		}
	}

	public static List<String> getIndices() {
		List<String> l = new ArrayList<String>();
		l.add("sortKeyIntl");
		return l;
	}

	/**
	 * Returns the first stored person flagged isMe, or null when none is flagged.
	 */
	public static Person getMe() throws ActiveRecordException {
		return ActiveRecord.findFirst(Sql.all(Person.class).where("isMe"));
	}

	/**
	 * Before a person flagged isMe is saved, every other stored person flagged isMe is cleared one
	 * at a time until getMe finds none. This keeps at most one such record.
	 */
	@Override
	public void beforeSave() throws ActiveRecordException {
		if (!(this.isMe)) {
			return;
		}
		Person prevMe = getMe();
		while (prevMe != null) {
			prevMe.isMe = false;
			prevMe.update(new String[] { "isMe" });
			prevMe = getMe();
		}
	}

	@Override
	public void beforeCreate() throws ActiveRecordException {
		updateSortKey();
	}

	/**
	 * Inputs are trimmed and nulls are treated as empty. In the two company orders the company, or
	 * DEFAULT_SORT_KEY if there is none, always comes first. With no first or last name, the
	 * company, then the display text, then the default key is used. Example: FIRST_LAST with no
	 * names and company "3M" gives "3M\t", which does not start with a letter and so becomes
	 * NUMERIC_SORT_KEY + "3M\t". LAST_FIRST with "Ann " and "Lee" gives "LEE\tANN\t". An
	 * unrecognised order with a name present gives an empty key.
	 */
	public static String getSortKeyForValues(String sortOrder, String firstName, String lastName, String companyName, String displayText) {
		StringBuilder sortKey = new StringBuilder();
		boolean companyAppended = false;
		String trimmedFirst = firstName == null ? "" : firstName.trim();
		String trimmedLast = lastName == null ? "" : lastName.trim();
		String trimmedCompany = companyName == null ? "" : companyName.trim();
		String trimmedDisplayText = displayText == null ? "" : displayText.trim();

		if (SORT_COMPANY_FIRST_LAST.equals(sortOrder) || SORT_COMPANY_LAST_FIRST.equals(sortOrder)) {
			if (trimmedCompany.length() == 0) {
				sortKey.append(DEFAULT_SORT_KEY);
				sortKey.append(SORT_KEY_SEPARATOR);
			} else {
				sortKey.append(trimmedCompany);
				sortKey.append(SORT_KEY_SEPARATOR);
			}
			companyAppended = true;
		}

		// Reached whenever both trimmed names are empty, whatever the sort order.
		if (!(trimmedFirst.length() > 0 || trimmedLast.length() > 0)) { // no name
			if (trimmedCompany.length() > 0) { // company name
				if (!companyAppended) {
					sortKey.append(trimmedCompany);
					sortKey.append(SORT_KEY_SEPARATOR);
					companyAppended = true;
				}
			} else {
				if (trimmedDisplayText.length() > 0) {
					sortKey.append(trimmedDisplayText);
					sortKey.append(SORT_KEY_SEPARATOR);
				} else { // No name, no company, no display text: use the default key
					sortKey.append(DEFAULT_SORT_KEY);
					sortKey.append(SORT_KEY_SEPARATOR);
				}
			}
		} else if (SORT_FIRST_LAST.equals(sortOrder) || SORT_COMPANY_FIRST_LAST.equals(sortOrder)) {
			if (trimmedFirst.length() > 0) {
				sortKey.append(trimmedFirst);
				sortKey.append(SORT_KEY_SEPARATOR);
			}

			if (trimmedLast.length() > 0) {
				sortKey.append(trimmedLast);
				sortKey.append(SORT_KEY_SEPARATOR);
			}
		} else if (SORT_LAST_FIRST.equals(sortOrder) || SORT_COMPANY_LAST_FIRST.equals(sortOrder)) {
			if (trimmedLast.length() > 0) {
				sortKey.append(trimmedLast);
				sortKey.append(SORT_KEY_SEPARATOR);
			}

			if (trimmedFirst.length() > 0) {
				sortKey.append(trimmedFirst);
				sortKey.append(SORT_KEY_SEPARATOR);
			}
		}

		String candidate = sortKey.toString();

		// Prepend the NUMERIC_SORT_KEY to a non-empty, non-default key
		// that doesn't start with a letter.
		if (candidate.length() > 0 && !(DEFAULT_SORT_KEY.equals(candidate)) && !(Character.isLetter(candidate.codePointAt(0)))) {
			candidate = NUMERIC_SORT_KEY + candidate;
		}
		// Uppercasing is done last so the NUMERIC_SORT_KEY test above sees the original first
		// character.
		candidate = candidate.toUpperCase();
		return candidate;
	}

	/**
	 * Reads only the five fields needed, 100 rows at a time, and recomputes each key. An update is
	 * queued only when the key differs from the stored one. The batch runs automatically as it
	 * fills and once more at the end. Returns the number of people counted at the start.
	 */
	public static int resetSortOrder(String order) throws ActiveRecordException {
		SqlFind baseQuery = Sql.all(Person.class);
		SqlFind sliceQuery = baseQuery.slices(
			new Object[] { "firstName", "lastName", "companyName", "displayText", "sortKeyIntl"});
		int count = ActiveRecord.count(baseQuery);
		int offset = 0;
		int chunkSize = 100;
		Batch b = new Batch();
		b.autoExecute(true);
		while (offset < count) {
			List<ActiveRecordSlice> people = ActiveRecord.find(sliceQuery.limit(offset, chunkSize));
			for (ActiveRecordSlice personSlice : people) {
				String old = (String) personSlice.getField("sortKeyIntl");
				String newKey = getSortKeyForValues(order,
						(String) personSlice.getField("firstName"),
						(String) personSlice.getField("lastName"),
						(String) personSlice.getField("companyName"),
						(String) personSlice.getField("displayText"));
				if (!newKey.equals(old)) {
					ActiveRecord.update(b, Sql.all(Person.class).where("id = ?", personSlice.getId()),
							"sortKeyIntl = ?", new Object[] {newKey});
				}
			}
			// Advances by the number of rows actually returned, so the last partial chunk ends the
			// loop once offset reaches count.
			offset += people.size();
		}
		b.execute();
		return count;
	}

	/**
	 * Uses the app's current sort order. If reading that preference throws, the stack trace is
	 * printed and the old sortKeyIntl is kept.
	 */
	private boolean updateSortKey() {
		boolean update = true;

		if (update) {
			try {
				sortKeyIntl = getSortKeyForValues(ContactsPrefs.getInstance().getAppSortOrder(), this.firstName, this.lastName, this.companyName, this.displayText);
			} catch (ActiveRecordException e) {
				e.printStackTrace();
			}
		}

		return update;
	}

	/**
	 * For pictureLoc and pictureLocSquare, an empty or null value on the primary falls back to the
	 * primary's IM avatar. The big picture has no fallback here.
	 */
	void copyDetailsFromPrimary(Contact primary) {
		setFirstName(primary.getFirstName());
		setMiddleName(primary.getMiddleName());
		setLastName(primary.getLastName());
		setNickname(primary.getNickname());
		setPrefix(primary.getPrefix());
		setSuffix(primary.getSuffix());
		setCompanyName(primary.getCompanyName());
		String pictureLoc = primary.getPictureLoc();
		if (pictureLoc == null || pictureLoc.length() == 0) {
			pictureLoc = primary.getImAvatarLoc();
		}
		setPictureLoc(pictureLoc);
		String pictureLocSquare = primary.getPictureLocSquare();
		if (pictureLocSquare == null || pictureLocSquare.length() == 0) {
			pictureLocSquare = primary.getImAvatarLoc();
		}
		setPictureLocSquare(pictureLocSquare);
		setPictureLocBig(primary.getPictureLocBig());
		imAvailability = primary.getIMAvailability();

		setDisplayText(primary.getDisplayText());
		setPyIndex(primary.getPyIndex());
	}

	public int getIMAvailability() {
		return this.imAvailability;
	}

	public String getFirstName() {
		return firstName;
	}

	void setFirstName(String firstname) {
		this.firstName = firstname;
	}

	public String getLastName() {
		return lastName;
	}

	void setLastName(String lastname) {
		this.lastName = lastname;
	}

	public String getCompanyName() {
		return companyName;
	}

	void setCompanyName(String company) {
		this.companyName = company;
	}

	public String getPictureLoc() {
		// We actually return the square picture in the name of the public field "PictureLoc".
		return getPictureLocSquare();
	}
	
	public String getActualPictureLoc() {
		return pictureLoc;
	}

	public String getPictureLocSquare() {
		return pictureLocSquare;
	}

	void setPictureLocSquare(String pictureloc) {
		this.pictureLocSquare = pictureloc;
	}

	/**
	 * Returns early when the value is unchanged, whether both are null or both are equal.
	 * Otherwise the picture updater is told about the new value before the field is stored.
	 */
	void setPictureLoc(String pictureloc) {
		if (pictureloc == null && this.pictureLoc == null) {
			return;
		}
		if ((pictureloc != null) && (this.pictureLoc != null) && (this.pictureLoc.equals(pictureloc))) {
			return;
		}
		if ((this.launcherId != null) && (pictureUpdater != null)) {
			pictureUpdater.updatePersonPicture(this.launcherId, pictureloc);
		}
		this.pictureLoc = pictureloc;
	}

	public String getPictureLocBig() {
		return pictureLocBig;
	}

	void setPictureLocBig(String pictureloc) {
		this.pictureLocBig = pictureloc;
	}

	public boolean isVIP() {
		return this.isVIP;
	}

	public void setVIP(boolean isVIP) {
		this.isVIP = isVIP;
	}

	public boolean isMe() {
		return this.isMe;
	}

	/**
	 * Does nothing if already flagged; otherwise writes only the isMe column.
	 */
	void setMe() throws ActiveRecordException {
		if (this.isMe) {
			return;
		}
		this.isMe = true;
		update(new String[] { "isMe" });
	}

	public String getRingtoneLoc() {
		return this.ringtoneLoc;
	}

	void setRingtoneLoc(String ringtoneLoc) {
		this.ringtoneLoc = ringtoneLoc;
	}

	public String getMessagingRingtoneLoc() {
		return this.messagingRingtoneLoc;
	}

	void setMessagingRingtoneLoc(String ringtoneLoc) {
		this.messagingRingtoneLoc = ringtoneLoc;
	}

	void setRingtoneName(String ringtoneName) {
		this.ringtoneName = ringtoneName;
	}

	public String getRingtoneName() {
		return this.ringtoneName;
	}

	void setMessagingRingtoneName(String msgRngName) {
		this.messagingRingtoneName = msgRngName;
	}

	public String getMessagingRingtoneName() {
		return messagingRingtoneName;
	}

	public long getBackupID() {
		return this.backupID;
	}

	public void setBackupID(long id) {
		this.backupID = id;
	}
	
	public String getDisplayText() {
		return this.displayText;
	}

	void setDisplayText(String displayName) {
		this.displayText = displayName;
	}

	public String getPyIndex() {
		return this.pyIndex;
	}

	void setPyIndex(String pyIndex) {
		this.pyIndex = pyIndex;
	}

	/**
	 * A person counts as clipped when more than one contact is linked to it.
	 */
	public boolean isClipped() {
		if (this.contactCount > 1) {
			return true;
		}
		return false;
	}

	int getContactCount() {
		return this.contactCount;
	}

	/**
	 * Recounts the linked contacts from storage instead of trusting the cached count, then
	 * rebuilds the details.
	 */
	void fixupPerson() throws ActiveRecordException {
		this.contactCount = this.contacts.countAll();
		updateDetails(null);
	}

	void onAddContact() throws ActiveRecordException {
		this.contactCount++;
		updateDetails(null);
	}
	
	/**
	 * Details are rebuilt only when the count could be lowered. The contact being removed is
	 * passed along so it is left out of the rebuild.
	 */
	void onRemoveContact(Contact toRemove) throws ActiveRecordException {
		if (!(decrementContactCount())) {
			return;
		}
		updateDetails(toRemove);
	}

	/**
	 * The first contact marked primary supplies the main details, and the primary and the pending
	 * removal are taken out of the working list. Each later pass only fills gaps: a picture until
	 * pictureLoc is non-empty, a name only when the current one is not good, and a big picture
	 * until one is set. Availability becomes the lowest value; for example, a primary at 5 and
	 * others at 3 and 4 gives 3. Errors are printed, not thrown.
	 */
	void updateDetails(Contact pendingRemoval) {
		try {
			Contact primary = null;
			List<Contact> list = this.contacts.getAll();
			for (Contact c : list) {
				if (c.isPrimary()) {
					primary = c;
					break;
				}
			}
			if (primary != null) {
				list.remove(primary);
			}
			if (pendingRemoval != null) {
				list.remove(pendingRemoval);
			}
			if (primary != null) {
				copyDetailsFromPrimary(primary);
			}
			for (Contact c : list) {
				if ((pictureLoc != null) && (pictureLoc.length() > 0))
					break;
				String pic = c.getPictureLoc();
				String avatar = c.getImAvatarLoc();
				if ((pic != null) && (pic.length() > 0)) {
					setPictureLoc(pic);
					setPictureLocSquare(c.getPictureLocSquare());
				} else {
					if ((avatar != null) && (avatar.length() > 0)) {
						setPictureLoc(avatar);
						setPictureLocSquare(avatar);
					}
				}
			}
			// Every contact with a good name overwrites the name fields, so the last such contact
			// in the list wins.
			if (!(personHasGoodName(this))) {
				for (Contact c : list) {
					if (contactHasGoodName(c)) {
						setFirstName(c.getFirstName());
						setMiddleName(c.getMiddleName());
						setLastName(c.getLastName());
						setNickname(c.getNickname());
						setPrefix(c.getPrefix());
						setSuffix(c.getSuffix());
					}		
				}
			}
			for (Contact c : list) {
				if ((pictureLocBig != null) && (pictureLocBig.length() > 0))
					break;
				String picBig = c.getPictureLocBig();
				if ((picBig != null) && (picBig.length() > 0)) {
					setPictureLocBig(picBig);
				}
			}
			for (Contact c : list) {
				if (c.getIMAvailability() < this.imAvailability) {
					this.imAvailability = c.getIMAvailability();
				}
			}
			// The sortKeyIntl column is written on its own first, then the whole record is saved.
			if (updateSortKey()) {
				update(new String[] { "sortKeyIntl" });
			}
			save();
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A name is good when the first or last name is non-null and has no '@'; an empty string also
	 * passes.
	 */
	private boolean personHasGoodName(Person c)
	{
		if ((c.getFirstName() != null) && (c.getFirstName().indexOf('@') == -1))
			return true;
		if ((c.getLastName() != null) && (c.getLastName().indexOf('@') == -1))
			return true;
		return false;
	}

	private boolean contactHasGoodName(Contact c) {
		if ((c.getFirstName() != null) && (c.getFirstName().indexOf('@') == -1))
			return true;
		if ((c.getLastName() != null) && (c.getLastName().indexOf('@') == -1))
			return true;
		return false;
	}

	/**
	 * Recounts from the association first. If that fails, a warning is logged and the cached count
	 * is used. A count of one or less is logged and left unchanged, and false is returned; for
	 * example, 3 becomes 2 and true is returned.
	 */
	private boolean decrementContactCount() {
		try {
			this.contactCount = this.contacts.countAll();
		} catch (ActiveRecordException e) {
			if (logger.isLoggable(Level.WARNING))
				logger.warning("Couldn't get contact count, things could be out of whack:", e);
		}
		boolean success = false;
		if (this.contactCount <= 1) {
			if (logger.isLoggable(Level.WARNING))
				logger.warning("bad contact count, stacktrace:", new Exception());
		} else {
			this.contactCount -= 1;
			success = true;
		}
		return success;
	}

	public void setLauncherId(String launchId) {
		this.launcherId = launchId;
	}

	public String getLauncherId() {
		return this.launcherId;
	}

	Association.Many<Contact> getContacts() {
		return this.contacts;
	}

	public String getMiddleName() {
		return this.middleName;
	}

	void setMiddleName(String middlename) {
		this.middleName = middlename;
	}

	public String getNickname() {
		return this.nickname;
	}

	void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPrefix() {
		return this.prefix;
	}

	void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getReminder() {
		return this.reminder;
	}
	
	public void setReminder(String reminder) {
		this.reminder = reminder;
	}
}
