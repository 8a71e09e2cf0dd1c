/*
 * Persistent contact record holding one individual's names, organization, dates, pictures and sync
 * metadata, with addresses, contact points, custom fields and URLs kept as record-framework
 * associations. Contacts judged to describe the same individual are attached to one shared Person,
 * and one of them is flagged primary using the sync-source ranking in compareTo. The framework
 * lifecycle hooks drive this: beforeSave rebuilds the search index and may autolink, afterCreate
 * links or creates a Person for a new row, afterSave pushes changed details to the Person when a
 * setter marked isPersonDirty, and beforeDelete detaches the contact and removes its picture
 * files. When batch processing is enabled, per-record linking is skipped and postProcess links
 * everything afterwards. The class also converts to and from JSON and splits a free-text full name
 * into name parts using English or Spanish rules.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends ActiveRecordBase implements Annotation.Backup, Comparable<Contact>
  {
    private static final long serialVersionUID = 19L;

    /**
     * SQUARE pictures are stored in pictureLoc and BIG pictures in pictureLocBig; getPic,
     * setPicProperty and setPicturePath all use this mapping.
     */
    public static enum PictureType {
      SQUARE, 
      BIG;
    }

    protected static final DebugLogger logger = new DebugLogger(Contact.class);
    /**
     * Locale for the conjunction bundle; getCurrentCountryCode replaces it, and drops the cached
     * bundle, whenever the database or default locale yields a different language and country.
     */
    public static Locale systemLocale = Locale.getDefault();
    /**
     * Bundle cached across all contacts; null means not loaded yet or reset after a locale change,
     * and getStringForLocale then retries the load.
     */
    public static ResourceBundle resources = null;
    private String displayText;
    private String pyIndex;
    private String firstName;
    private String middleName;
    private String lastName;
    private String nickname;
    private String prefix;
    private String suffix;
    private String companyName;
    private String jobTitle;
    private String deptName;

    /**
     * An empty path means no picture; setPicturePath treats null the same as empty when comparing.
     */
    private String pictureLoc = "";

    /**
     * Never set from outside: setPicturePath copies pictureLoc here, or builds a derived path when
     * the new square picture is flagged non-square.
     */
    private String pictureLocSquare = "";

    private String pictureLocBig = "";

    private String imAvatarLoc = "";
    @Deprecated
    private String ringtoneLoc;
    @Deprecated
    private String messagingRingtoneLoc;
    private String birthday;
    /**
     * Parsed copy of birthday, filled lazily by getBirthday and cleared by setBirthday; transient,
     * so only the string form is stored.
     */
    private transient LocalDate cachedBday;
    private String anniversary;
    private transient LocalDate cachedAnniversary;
    private String spouse;
    private String children;
    private String notes;
    private String category;
    /**
     * When false, autoLink returns without linking this contact, and the name, email, IM and
     * mobile searches pass over it as a candidate; breakLinks turns it off so a split contact is
     * not joined again automatically.
     */
    private boolean autoLinkable = true;
    /**
     * Copied into singleRecordAutoLink when each Contact is constructed, so changing it later does
     * not affect existing instances; postProcess also reads it to decide whether to run the bulk
     * link pass.
     */
    public static boolean ENABLE_BATCH_PROCESSING = false;
    /**
     * Global switch checked by autoLink; when true, autoLink returns false at once, though
     * manualLink still links on request.
     */
    public static boolean DISABLE_AUTOLINK = false;

    // Marker fields read by the record framework by name
    static Annotation._Sync _sync_backupID;
    private long backupID;

    protected int imAvailability = IMPresence.NO_PRESENCE;
    /**
     * Set by the setters of fields the Person mirrors (first, middle and last name, company,
     * display text, nickname, pictures, IM state); afterSave clears it and asks the Person to
     * refresh its details.
     */
    private transient boolean isPersonDirty;

    static Annotation._ReadOnly _readOnly_syncSource;
    private String syncSource;

    private String syncId;

    static Annotation._Sync _sync_appId;
    private String appId;
    private String extraDetails;
    private boolean readOnly = false;
    /**
     * Bit set; only IS_LOOKUP_ONLY, bit value 1, is read or written here.
     */
    private int flags;
    public static final int IS_LOOKUP_ONLY = 1;
    public static final String CONTACT_LOCAL = "local";
    public static final String CONTACT_CRUD = "crud";
    private Association.Many<Location> physicalAddresses = hasMany(Location.class, 3);

    /**
     * Stored under the association name contactPts, the same name contactPointRelationship uses,
     * so queries built from either refer to one link.
     */
    private Association.Many<ContactPoint> contactPoints = hasMany(ContactPoint.class, "contactPts", 1);
    public static final Relationship<ContactPoint> contactPointRelationship = Relationship.has(ContactPoint.class, "contactPts");

    private Association.Many<CustomContactField> customFields = hasMany(CustomContactField.class, 3);

    private Association.Many<ContactUrl> urls = hasMany(ContactUrl.class, 3);

    public static final Relationship<Person> personRelationship = Relationship.belongsTo(Person.class);

    /**
     * The Person shared by every contact linked with this one; an id of 0 from getId is treated as
     * no Person by linkToPerson and compareTo.
     */
    private Association.One<Person> person = belongsTo(personRelationship);

    Association.One<Person> getPersonAssoc()
    {
      return this.person;
    }

    public Person getPerson()
      throws ActiveRecordException
    {
      return this.person.get();
    }

    public long getPersonId()
      throws ActiveRecordException
    {
      return this.person.getId();
    }

    /**
     * Returns this contact when it is flagged primary, otherwise the first other contact of the
     * same Person flagged primary, or null when none is.
     */
    public Contact getPrimaryContact()
      throws ActiveRecordException
    {
      if (this.isPrimary) {
        return this;
      }

      return ActiveRecord.findFirst(sqlFindLinkedContacts(true, false));
    }

    /**
     * True when at least one other contact shares this contact's Person; the query excludes this
     * contact's own id.
     */
    public boolean hasLinkedContacts()
      throws ActiveRecordException
    {
      if (ActiveRecord.count(sqlFindLinkedContacts(false, false)) > 0) {
        return true;
      }

      return false;
    }

    /**
     * Builds the query for contacts under the same Person id; includeThis=false adds id <> this
     * id, and primaryOnly adds the isPrimary condition. WhereBuilder joins the conditions with AND
     * and keeps parameters in placeholder order.
     */
    public SqlFind<Contact> sqlFindLinkedContacts(boolean primaryOnly, boolean includeThis)
      throws ActiveRecordException
    {
      long personId = this.person.getId();
      WhereBuilder wb = new WhereBuilder();
      wb.add(Sql.whereIs(Contact.personRelationship, personId), new Object[0]);
      if (!includeThis) {
        wb.add("id <> ?", new Object[] { getId() });
      }
      if (primaryOnly) {
        wb.add("isPrimary", new Object[0]);
      }
      return Sql.all(Contact.class).where(wb.getWhere(), wb.getParams());
    }

    public static final Relationship<ContactSet> contactSetRelationship = Relationship.belongsTo(ContactSet.class);
    static Annotation._Sync _sync_contactSet;
    private Association.One<ContactSet> contactSet = belongsTo(ContactSet.class);

    /**
     * Primary flag within the Person's group; setAsPrimaryExcept clears it on each sibling that
     * has it before setting it here, and linkToPerson clears it on every contact it moves.
     */
    private boolean isPrimary;
    /**
     * True from beforeCreate until the end of afterCreate; while set, beforeSave skips autolinking
     * and afterSave does not refresh the Person.
     */
    private transient boolean newRecord;
    /**
     * Set by beforeUpdate when a partial update touches none of fieldsToLinkOn; beforeSave then
     * skips autolinking once and resets it.
     */
    private transient boolean linkFieldsUnchanged;
    /**
     * Whether beforeSave and afterCreate autolink this single record; saveAndAutoLink forces it
     * true even in batch mode.
     */
    private transient boolean singleRecordAutoLink = !ENABLE_BATCH_PROCESSING;
    /**
     * Fields whose change in a partial update makes beforeSave autolink again.
     */
    private static final String[] fieldsToLinkOn = { "firstName", "lastName", "middleName" };
    /**
     * These three switches gate the name, mobile and email passes of autoLinkAll only; the
     * per-record autoLink does not read them.
     */
    public static boolean ENABLE_EMAIL_MATCHING = true;
    public static boolean ENABLE_MOBILE_MATCHING = true;
    public static boolean ENABLE_NAME_MATCHING = true;

    /**
     * Sync sources ranked by position: getRank gives index 0 to the first entry, and a lower rank
     * makes a contact compare greater and win the primary spot.
     */
    static final List<String> SYNCSOURCE_HIGH_PRIORITY_LIST = Arrays.asList("linkedin", "facebook", "eas", "local", "crud", "gmail", "yahoo");

    /**
     * Ranked after every high-priority source and after unknown sources; see getRank.
     */
    static final List<String> SYNCSOURCE_LOW_PRIORITY_LIST = Arrays.asList("simphonebook", "IM");

    /**
     * Lowercase trailing tokens that setFullName takes as the suffix, with or without a final dot.
     */
    static String[] suffixes = { "jr", "sr", "i", "ii", "iii", "iv", "v", "vi", "phd", "md" };

    /**
     * Two-character endings on a last name that stripSimTypeFromLastName removes and
     * findSimiliarlyNamedContact tries in turn; compared ignoring case.
     */
    static String[] simTypeSuffixes = { "/W", "/M", "/H" };

    /**
     * Lowercase leading tokens that setFullName takes as the prefix, with or without a final dot.
     */
    static String[] prefixes = { "mr", "miss", "mrs", "ms", "dr" };

    /**
     * A token whose first character appears in this string is not kept as its own name part but
     * glued onto a neighbouring part by setFullName.
     */
    static String nameCharacterBlacklist = "[]!@#$^*()-%1234567890=*/.";

    /**
     * Delegates with sync source local, which sets backupID to 0, then overwrites it with
     * System.nanoTime so locally created contacts get a non-zero backup id.
     */
    public Contact()
    {
      this("local");

      this.backupID = System.nanoTime();
    }

    /**
     * Leaves backupID at 0; all other fields keep their declared defaults.
     */
    public Contact(String syncSource)
    {
      this.syncSource = syncSource;
      this.backupID = 0L;
    }

    /**
     * Maps each named column straight into its field without the setters, so isPersonDirty stays
     * false and the cached dates stay empty; syncId is not read.
     */
    public Contact(ResultSet rs)
      throws SQLException
    {
      this.firstName = rs.getString("firstName");
      this.middleName = rs.getString("middleName");
      this.lastName = rs.getString("lastName");
      this.prefix = rs.getString("prefix");
      this.suffix = rs.getString("suffix");
      this.nickname = rs.getString("nickname");

      this.companyName = rs.getString("companyName");
      this.jobTitle = rs.getString("jobTitle");
      this.deptName = rs.getString("deptName");

      this.pictureLoc = rs.getString("pictureLoc");
      this.pictureLocSquare = rs.getString("pictureLocSquare");
      this.pictureLocBig = rs.getString("pictureLocBig");
      this.imAvatarLoc = rs.getString("imAvatarLoc");
      this.ringtoneLoc = rs.getString("ringtoneLoc");
      this.messagingRingtoneLoc = rs.getString("messagingRingtoneLoc");

      this.birthday = rs.getString("birthday");
      this.anniversary = rs.getString("anniversary");
      this.spouse = rs.getString("spouse");
      this.children = rs.getString("children");
      this.notes = rs.getString("notes");

      this.category = rs.getString("category");

      this.imAvailability = rs.getInt("imAvailability");
      this.displayText = rs.getString("displayText");
      this.pyIndex = rs.getString("pyIndex");

      this.backupID = rs.getLong("backupID");
      this.autoLinkable = rs.getBoolean("autoLinkable");
      this.isPrimary = rs.getBoolean("isPrimary");
      this.appId = rs.getString("appId");
      this.syncSource = rs.getString("syncSource");
      this.extraDetails = rs.getString("extraDetails");
      this.readOnly = rs.getBoolean("readOnly");
      this.flags = rs.getInt("flags");
    }

    /**
     * Applies a JSON object to this contact; null input does nothing. The object passed in is
     * modified: its imAvatarLoc and imAvailability keys are removed, and syncSource is removed
     * unless restoring. Restoring sets fields by reflection; otherwise only keys present are
     * applied through the setters, so absent keys leave fields unchanged and a JSON null clears a
     * field.
     */
    public void setFromJSONObject(JSONObject jsonObject)
      throws ActiveRecordException
    {
      if (jsonObject == null) {
        return;
      }

      jsonObject.remove("imAvatarLoc");

      jsonObject.remove("imAvailability");

      // Read before the key may be removed; only the restore branch uses it.
      String syncSource = getStringFromJSON(jsonObject, "syncSource");
      if (!this.creatingOnRestore) {
        jsonObject.remove("syncSource");
      }

      if (this.creatingOnRestore) {
        String fullName = null;
        // A missing _version gives -1, which turns off the name rebuild below.
        long version = jsonObject.optLong("_version", -1L);
        // For backups older than version 19 from simphonebook, gmail or local, the separate name
        // parts are joined with single spaces, e.g. prefix Dr, first A, last B gives Dr A B, and
        // reparsed after the reflective copy.
        if ((-1L != version) && (version < 19L) && (("simphonebook".equals(syncSource)) || ("gmail".equals(syncSource)) || ("local".equals(syncSource))))
        {
          String prefix = getStringFromJSON(jsonObject, "prefix");
          String firstName = getStringFromJSON(jsonObject, "firstName");
          String middleName = getStringFromJSON(jsonObject, "middleName");
          String lastName = getStringFromJSON(jsonObject, "lastName");
          String suffix = getStringFromJSON(jsonObject, "suffix");

          StringBuilder fullNameSB = new StringBuilder();

          if (prefix != null)
            fullNameSB.append(prefix).append(" ");
          if (firstName != null)
            fullNameSB.append(firstName).append(" ");
          if (middleName != null)
            fullNameSB.append(middleName).append(" ");
          if (lastName != null)
            fullNameSB.append(lastName).append(" ");
          if (suffix != null)
            fullNameSB.append(suffix).append(" ");
          if (fullNameSB.length() > 0) {
            fullName = fullNameSB.toString().trim();
          }
        }
        // Copies every remaining key by reflection, including syncSource, which the non-restore
        // path drops.
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
        // Replaces the copied name fields with the result of parsing the rebuilt name, which also
        // sets displayText to it.
        if ((-1L != version) && (version < 19L) && (fullName != null) && (!"".equals(fullName)))
        {
          setFullName(fullName);
        }
        return;
      }
      if (jsonObject.has("pyIndex")) {
        setPyIndex(getStringFromJSON(jsonObject, "pyIndex"));
      }
      if (jsonObject.has("displayText")) {
        setDisplayText(getStringFromJSON(jsonObject, "displayText"));
      }
      if (jsonObject.has("firstName")) {
        setFirstName(getStringFromJSON(jsonObject, "firstName"));
      }
      if (jsonObject.has("middleName")) {
        setMiddleName(getStringFromJSON(jsonObject, "middleName"));
      }
      if (jsonObject.has("lastName")) {
        setLastName(getStringFromJSON(jsonObject, "lastName"));
      }
      if (jsonObject.has("prefix")) {
        setPrefix(getStringFromJSON(jsonObject, "prefix"));
      }
      if (jsonObject.has("suffix")) {
        setSuffix(getStringFromJSON(jsonObject, "suffix"));
      }
      if (jsonObject.has("companyName")) {
        setCompanyName(getStringFromJSON(jsonObject, "companyName"));
      }
      if (jsonObject.has("jobTitle")) {
        setJobTitle(getStringFromJSON(jsonObject, "jobTitle"));
      }
      if (jsonObject.has("deptName")) {
        setDeptName(getStringFromJSON(jsonObject, "deptName"));
      }
      if (jsonObject.has("nickname")) {
        setNickname(getStringFromJSON(jsonObject, "nickname"));
      }
      // An empty or null birthday stores the string form of a NullLocalDate rather than null; an
      // unparsable one is logged, then thrown wrapped, leaving fields set earlier in this call in
      // place.
      if (jsonObject.has("birthday")) {
        String bdayStr = getStringFromJSON(jsonObject, "birthday");
        try {
          if ((bdayStr != null) && (bdayStr.length() != 0))
            setBirthday(new LocalDate(bdayStr));
          else {
            setBirthday(new LocalDate.NullLocalDate());
          }

        }
        catch (NumberFormatException e)
        {
          logger.warning("ignoring invalid birthday str=" + bdayStr);
          throw new ActiveRecordException(Contact.class, e);
        }
      }
      if (jsonObject.has("anniversary")) {
        String str = getStringFromJSON(jsonObject, "anniversary");
        try {
          if ((str != null) && (str.length() != 0))
            setAnniversary(new LocalDate(str));
          else {
            setAnniversary(new LocalDate.NullLocalDate());
          }

        }
        catch (NumberFormatException e)
        {
          logger.warning("ignoring invalid anniversary str=" + str);
          throw new ActiveRecordException(Contact.class, e);
        }
      }
      if (jsonObject.has("spouse")) {
        setSpouse(getStringFromJSON(jsonObject, "spouse"));
      }
      if (jsonObject.has("children")) {
        setChildren(getStringFromJSON(jsonObject, "children"));
      }
      if (jsonObject.has("notes")) {
        setNotes(getStringFromJSON(jsonObject, "notes"));
      }
      if (jsonObject.has("category")) {
        setCategory(getStringFromJSON(jsonObject, "category"));
      }
      // The JSON key externalId maps to appId, matching the key toJSONObject writes.
      if (jsonObject.has("externalId")) {
        setAppId(getStringFromJSON(jsonObject, "externalId"));
      }

      if (jsonObject.has("extraDetails"))
        setExtraDetails(getStringFromJSON(jsonObject, "extraDetails"));
    }

    /**
     * Writes the fields under their own names, except appId under externalId and the stored date
     * strings for birthday and anniversary. With org.json, putting a null value removes the key,
     * so null fields are absent rather than JSON null. On a JSONException the object built so far
     * is returned.
     */
    @Override
    public JSONObject toJSONObject()
    {
      JSONObject json = new JSONObject();
      try {
        json.put("id", getIdAsString());
        json.put("firstName", getFirstName());
        json.put("middleName", getMiddleName());
        json.put("lastName", getLastName());
        json.put("prefix", getPrefix());
        json.put("suffix", getSuffix());
        json.put("nickname", getNickname());
        json.put("companyName", getCompanyName());

        json.put("jobTitle", getJobTitle());
        json.put("deptName", getDeptName());

        json.put("pictureLoc", getPictureLoc());
        json.put("pictureLocSquare", getPictureLocSquare());
        json.put("pictureLocBig", getPictureLocBig());
        json.put("imAvatarLoc", getImAvatarLoc());
        json.put("birthday", getBirthdayStr());
        json.put("anniversary", getAnniversaryStr());
        json.put("spouse", getSpouse());
        json.put("children", getChildren());
        json.put("notes", getNotes());
        json.put("category", getCategory());
        json.put("imAvailability", getIMAvailability());
        json.put("displayText", getDisplayText());
        json.put("pyIndex", getPyIndex());
        json.put("isPrimary", isPrimary());
        json.put("externalId", getAppId());
        json.put("syncSource", getSyncSource());
        json.put("extraDetails", getExtraDetails());
      }
      catch (JSONException e) {
        logger.warning("error jsonizing contact", e);
      }

      return json;
    }

    /**
     * Returns null when the key is missing or holds JSON null, since isNull is true for both; any
     * other value is returned by optString as text.
     */
    public static String getStringFromJSON(JSONObject jsonObject, String key)
    {
      String s = null;
      if (!jsonObject.isNull(key))
        s = jsonObject.optString(key, null);
      return s;
    }

    /**
     * Returns null for a missing or null key; a value that is not a number makes getInt throw
     * JSONException.
     */
    public static Integer getIntFromJSON(JSONObject jsonObject, String key)
      throws JSONException
    {
      Integer i = null;
      if (!jsonObject.isNull(key)) {
        i = jsonObject.getInt(key);
      }
      return i;
    }

    /**
     * Applies schema steps cumulatively by the stored version: a database at version 14 runs all
     * three in order, adding pictureLocSquare, copying pictureLoc into it, then adding appId to
     * the sync-delete table. Each step runs in its own batch.
     */
    public static void handleMigration(Migration<Contact> migration)
      throws ActiveRecordException
    {
      long oldVersion = migration.getOldVersion();
      ActiveRecord.tableName(Contact.class);
      if (oldVersion < 15L) {
        Batch batch = Batch.create();
        String addColSQL = "ALTER TABLE com_belraria_pim_Contact ADD COLUMN pictureLocSquare TEXT";

        batch.sqlWrite(addColSQL);
        batch.execute();
      }
      // Must follow the column add above, since the copy needs pictureLocSquare to exist.
      if (oldVersion < 16L) {
        String updateSquare = "UPDATE com_belraria_pim_Contact SET pictureLocSquare = pictureLoc";

        Batch b = Batch.create();
        b.sqlWrite(updateSquare);
        b.execute();
      }
      if (oldVersion < 17L) {
        Batch batch = Batch.create();
        String addColSQL = "ALTER TABLE com_belraria_pim_Contact_sync_delete ADD COLUMN appId TEXT";

        batch.sqlWrite(addColSQL);
        batch.execute();
      }
      if ((oldVersion < 18L) && (oldVersion >= 19L))
        return;
    }

    /**
     * Null when no anniversary is stored; otherwise the string is parsed once and reused until
     * setAnniversary clears the cache.
     */
    public LocalDate getAnniversary()
    {
      if (this.anniversary == null) {
        return null;
      }
      if (this.cachedAnniversary == null) {
        this.cachedAnniversary = new LocalDate(this.anniversary);
      }
      return this.cachedAnniversary;
    }

    /**
     * Stores the date's string form, which getAnniversary parses back, and drops the cached value
     * so the next read reflects the change.
     */
    public void setAnniversary(LocalDate anniversary)
    {
      if (anniversary == null)
        this.anniversary = null;
      else {
        this.anniversary = anniversary.toString();
      }
      this.cachedAnniversary = null;
    }

    /**
     * Same lazy parse and cache as getAnniversary.
     */
    public LocalDate getBirthday() {
      if (this.birthday == null) {
        return null;
      }
      if (this.cachedBday == null) {
        this.cachedBday = new LocalDate(this.birthday);
      }
      return this.cachedBday;
    }

    public String getBirthdayStr()
    {
      return this.birthday;
    }

    public String getAnniversaryStr()
    {
      return this.anniversary;
    }

    public void setBirthday(LocalDate birthday)
    {
      if (birthday == null)
        this.birthday = null;
      else
        this.birthday = birthday.toString();
      this.cachedBday = null;
    }

    public String getChildren()
    {
      return this.children;
    }

    public void setChildren(String children) {
      this.children = children;
    }

    public String getCompanyName() {
      return this.companyName;
    }

    /**
     * Compares the raw argument with the current value, null counting as empty, and only on a
     * difference stores the cleaned value and marks the Person dirty. So setting an empty string
     * on a null field changes nothing, while setting null on a null field still marks it dirty.
     */
    public void setCompanyName(String companyName) {
      String existing = this.companyName == null ? "" : this.companyName;
      if (!existing.equals(companyName)) {
        this.companyName = clean(companyName);
        this.isPersonDirty = true;
      }
    }

    public String getFirstName() {
      return this.firstName;
    }

    /**
     * Looks up a localized word in the contact bundle for systemLocale, loading and caching the
     * bundle on first use. If the bundle cannot be loaded, the key itself is returned, so
     * findLastAnd then compares tokens against the key names; a loaded bundle without the key
     * throws MissingResourceException from getString.
     */
    private static String getStringForLocale(String wordToTranslate)
    {
      if (resources == null) {
        try {
          resources = ResourceBundle.getBundle("com.belraria.pim.ContactLocalizationResources", systemLocale);
        }
        catch (MissingResourceException e)
        {
          logger.warning("Contacts: resource bundle not loaded while trying to get a string (locale: " + systemLocale.toString() + ").");
        }
      }

      if (resources == null) {
        return wordToTranslate;
      }
      return resources.getString(wordToTranslate);
    }

    /**
     * Takes the locale from the part of Database.getLocale before the first colon when that part
     * has five characters, else from the default locale; for example a value beginning es_MX:
     * gives language es and country MX. A different resulting locale replaces systemLocale and
     * clears the cached bundle, so the next lookup loads it for that locale.
     */
    private static String getCurrentCountryCode()
    {
      String dbLocale = Database.getLocale();
      String newCountryCode = null;
      String newLanguageCode = null;
      boolean wasSet = false;

      if (dbLocale != null) {
        int index = dbLocale.indexOf(':');
        if (-1 < index) {
          String localeStr = dbLocale.substring(0, index);

          if (5 == localeStr.length()) {
            newCountryCode = localeStr.substring(3, 5).toUpperCase();
            newLanguageCode = localeStr.substring(0, 2).toLowerCase();
            wasSet = true;
          }
        }
      }

      if (!wasSet)
      {
        Locale defaultLocale = Locale.getDefault();
        newCountryCode = defaultLocale.getCountry().toUpperCase();
        newLanguageCode = defaultLocale.getLanguage().toLowerCase();
      }

      Locale newLocale = new Locale(newLanguageCode, newCountryCode);
      if (!newLocale.equals(systemLocale)) {
        systemLocale = newLocale;
        resources = null;
      }
      return newCountryCode;
    }

    /**
     * Splits free text into prefix, first, middle, last and suffix after clearing them and
     * displayText; the trimmed text becomes displayText. An empty string returns with every name
     * field and displayText null. Tokens are split on single spaces, a known prefix and suffix are
     * peeled off the ends, and the remaining parts go to the Spanish rules when the current
     * country is ES or MX, otherwise the English ones.
     */
    public void setFullName(String fullName)
    {
      setPrefix(null);
      setFirstName(null);
      setMiddleName(null);
      setLastName(null);
      setSuffix(null);
      setDisplayText(null);
      if (fullName.length() < 1)
        return;
      setDisplayText(fullName);

      String[] rawParts = fullName.split(" ");
      // Sized for one part per token; only the first nameIndex slots are used.
      String[] nameParts = new String[rawParts.length];

      int nameIndex = 0;

      // Tokens starting with a blacklisted character are glued onto a neighbouring name part
      for (int i = 0; i < rawParts.length; i++) {
        // Consecutive spaces yield empty tokens, which are skipped.
        if ((rawParts[i] != null) && (rawParts[i].equals("")))
        {
          continue;
        }

        char c = rawParts[i].charAt(0);
        // A normal token fills the next slot; if a blacklisted token already opened that slot, the
        // normal token is appended to it. Example: (Work) A B yields the parts '(Work) A' and 'B'.
        if (nameCharacterBlacklist.indexOf(c) == -1)
        {
          if (nameParts[nameIndex] != null) {
            nameParts[nameIndex] += rawParts[i];
          }
          else {
            nameParts[nameIndex] = rawParts[i];
          }
          nameIndex++;
        }
        else if (nameIndex == 0)
        {
          // A blacklisted token before any normal token opens slot 0 with a trailing space, so the
          // next normal token joins it.
          if (nameParts[0] != null) {
            nameParts[0] += rawParts[i] + ' ';
          }
          else
          {
            nameParts[0] = rawParts[i] + ' ';
          }
        }
        else
        {
          // A blacklisted token after a normal one is appended with a space to the previous part,
          // e.g. A B (Work) gives 'A' and 'B (Work)'.
          nameParts[nameIndex - 1] += ' ' + rawParts[i];
        }

      }

      // Every token was blacklisted or empty, so only displayText is set.
      if (nameIndex == 0) {
        return;
      }
      // head and tail bound the parts still unassigned. Example: Dr. A Q B Jr. gives five parts;
      // dr. matches prefix dr plus a dot, so head moves to 1, and jr. matches suffix jr, so tail
      // moves to 3, leaving A, Q, B, which the English rules split into first, middle and last
      // when none is a conjunction.
      int head = 0;
      int tail = nameIndex - 1;

      String first = nameParts[head].toLowerCase();
      for (int j = 0; j < prefixes.length; j++) {
        if ((first.equals(prefixes[j])) || (first.equals(prefixes[j] + "."))) {
          setPrefix(nameParts[head]);
          head++;
          break;
        }
      }

      // When the prefix took the only part, as with the single word Dr, tail ends below head and
      // the parsers below set no first, middle or last name.
      String last = nameParts[tail].toLowerCase();
      for (int j = 0; j < suffixes.length; j++) {
        if ((last.equals(suffixes[j])) || (last.equals(suffixes[j] + "."))) {
          setSuffix(nameParts[tail]);
          tail--;
          break;
        }
      }

      // Called here, before parsing, so the locale and any reloaded bundle are current when
      // findLastAnd fetches the conjunction words.
      String countryCode = getCurrentCountryCode();
      if ((countryCode.equals("ES")) || (countryCode.equals("MX")))
        parseSpanishName(nameParts, head, tail);
      else
        parseEnglishName(nameParts, head, tail);
    }

    /**
     * Spanish rules over parts head..tail: one part is a first name, two are first and last, three
     * are a first name plus a two-word last name unless the middle part is a conjunction. More
     * than three use the last conjunction when one is found past index 0, else the first two parts
     * form the first name and the rest the last name, e.g. A B C D gives first 'A B' and last 'C
     * D'.
     */
    private void parseSpanishName(String[] nameParts, int head, int tail)
    {
      int numNameParts = tail - head + 1;
      if (numNameParts == 1)
      {
        setFirstName(nameParts[head]);
      }
      else if (numNameParts == 2)
      {
        setFirstName(nameParts[head]);
        setLastName(nameParts[head + 1]);
      }
      else if (numNameParts == 3)
      {
        // For three parts only a conjunction in the middle slot counts; A & B, since & always
        // counts, becomes the single first name 'A & B'.
        int andIndex = findLastAnd(nameParts, head, tail);

        if (head + 1 == andIndex) {
          setFirstName(nameParts[head] + " " + nameParts[head + 1] + " " + nameParts[head + 2]);
        }
        else
        {
          setFirstName(nameParts[head]);
          setLastName(nameParts[head + 1] + " " + nameParts[head + 2]);
        }

      }
      else if (numNameParts > 3)
      {
        // andIndex is an absolute array index, so values 0 and -1 both take the no-conjunction
        // path.
        int andIndex = findLastAnd(nameParts, head, tail);
        if (andIndex <= 0)
        {
          setFirstName(nameParts[head] + " " + nameParts[head + 1]);
          head += 2;
          StringBuilder lastNameSB = new StringBuilder(nameParts[head]);
          head++;
          for (; head <= tail; head++) {
            lastNameSB.append(' ').append(nameParts[head]);
          }
          setLastName(lastNameSB.toString());
        }
        else
        {
          parseFFAFLLName(nameParts, numNameParts, head, tail, andIndex);
        }
      }
    }

    /**
     * English rules: one part is a first name, two are first and last, and three or more without a
     * conjunction give first, middle, and the remaining parts joined as the last name, e.g. A B C
     * D gives first A, middle B, last 'C D'. A conjunction past index 0 hands the split to
     * parseFFAFLLName instead.
     */
    private void parseEnglishName(String[] nameParts, int head, int tail)
    {
      int numNameParts = tail - head + 1;
      if (numNameParts == 1)
      {
        setFirstName(nameParts[head]);
      }
      else if (numNameParts == 2)
      {
        setFirstName(nameParts[head]);
        setLastName(nameParts[head + 1]);
      }
      else if (numNameParts >= 3)
      {
        int andIndex = findLastAnd(nameParts, head, tail);
        if (andIndex <= 0)
        {
          setFirstName(nameParts[head++]);
          setMiddleName(nameParts[head++]);
          StringBuilder lastNameSB = new StringBuilder(nameParts[head]);
          head++;
          for (; head <= tail; head++) {
            lastNameSB.append(' ').append(nameParts[head]);
          }
          setLastName(lastNameSB.toString());
        }
        else
        {
          parseFFAFLLName(nameParts, numNameParts, head, tail, andIndex);
        }
      }
    }

    // Names joined by a conjunction: everything up to the part after the conjunction is the first name
    private void parseFFAFLLName(String[] nameParts, int numNameParts, int head, int tail, int andIndex)
    {
      // Takes the parts from head through the one right after the conjunction as the first name,
      // stopping early at tail, and the rest as the last name. Example: A & B C with the
      // conjunction at 1 gives first 'A & B' and last C; with A B & C the first name is the whole
      // text and the last name stays null, because setLastName treats an empty value as equal to
      // null.
      StringBuilder firstNameSB = new StringBuilder();
      while (head <= andIndex + 1) {
        firstNameSB.append(nameParts[head]);
        firstNameSB.append(" ");
        if (tail < ++head) {
          break;
        }
      }
      String firstNameStr = firstNameSB.toString();
      setFirstName(firstNameStr.trim());
      StringBuilder lastNameSB = new StringBuilder();
      for (; head <= tail; head++) {
        lastNameSB.append(nameParts[head]);
        lastNameSB.append(" ");
      }

      String lastNameStr = lastNameSB.toString();
      setLastName(lastNameStr.trim());
    }

    /**
     * Returns the index of the last part equal, ignoring case, to one of four localized
     * conjunction words, or exactly & or +, and -1 when none matches. Later matches overwrite
     * earlier ones, so in A & B + C the result is the index of +.
     */
    private int findLastAnd(String[] nameParts, int head, int tail)
    {
      int andIndex = -1;
      String and1Localized = getStringForLocale("and1");
      String and2Localized = getStringForLocale("and2");
      String or1Localized = getStringForLocale("or1");
      String or2Localized = getStringForLocale("or2");
      for (int i = head; i <= tail; i++) {
        if ((and1Localized.equals(nameParts[i].toLowerCase())) || (and2Localized.equals(nameParts[i].toLowerCase())) || (or1Localized.equals(nameParts[i].toLowerCase())) || (or2Localized.equals(nameParts[i].toLowerCase())) || ("&".equals(nameParts[i])) || ("+".equals(nameParts[i])))
        {
          andIndex = i;
        }
      }
      return andIndex;
    }

    /**
     * Joins the non-null parts with single spaces, trimming before the suffix is added; e.g.
     * prefix null, first A, last B, suffix Jr gives 'A B Jr'. All parts null gives an empty
     * string.
     */
    public String generateFullName() {
      StringBuilder sb = new StringBuilder();
      if (this.prefix != null) {
        sb.append(this.prefix);
        sb.append(' ');
      }
      if (this.firstName != null) {
        sb.append(this.firstName);
        sb.append(' ');
      }
      if (this.middleName != null) {
        sb.append(this.middleName);
        sb.append(' ');
      }
      if (this.lastName != null) {
        sb.append(this.lastName);
        sb.append(' ');
      }
      sb = new StringBuilder(sb.toString().trim());
      if (this.suffix != null) {
        sb.append(" ");
        sb.append(this.suffix);
      }
      return sb.toString();
    }

    /**
     * Trims whitespace, then removes leading U+FEFF byte order mark characters; null stays null. A
     * mark after leading spaces is removed too, since trimming runs first.
     */
    static String clean(String s) {
      if (s == null) {
        return null;
      }
      s = s.trim();
      char[] chars = s.toCharArray();
      int start = 0;
      while ((start < chars.length) && (chars[start] == '\ufeff'))
        start++;
      return s.substring(start);
    }

    /**
     * Same change rule as setCompanyName: only a raw value different from the current one, with
     * null read as empty, is cleaned, stored and marks the Person dirty.
     */
    public void setFirstName(String firstName) {
      String existing = this.firstName == null ? "" : this.firstName;
      if (!existing.equals(firstName)) {
        this.firstName = clean(firstName);
        this.isPersonDirty = true;
      }
    }

    public void setPersonDirty()
    {
      this.isPersonDirty = true;
    }

    public String getJobTitle()
    {
      return this.jobTitle;
    }

    public void setJobTitle(String jobTitle) {
      this.jobTitle = jobTitle;
    }

    public String getDeptName() {
      return this.deptName;
    }

    public void setDeptName(String deptName) {
      this.deptName = deptName;
    }

    public String getLastName() {
      return this.lastName;
    }

    public void setLastName(String lastName) {
      String existing = this.lastName == null ? "" : this.lastName;
      if (!existing.equals(lastName)) {
        this.lastName = clean(lastName);
        this.isPersonDirty = true;
      }
    }

    public String getMiddleName()
    {
      return this.middleName;
    }

    /**
     * Unlike the first and last name setters, only trims and does not strip byte order marks.
     */
    public void setMiddleName(String middleName) {
      String existing = this.middleName == null ? "" : this.middleName;
      if (!existing.equals(middleName)) {
        if (middleName == null)
          this.middleName = null;
        else {
          this.middleName = middleName.trim();
        }
        this.isPersonDirty = true;
      }
    }

    public String getNotes() {
      return this.notes;
    }

    public void setNotes(String notes) {
      this.notes = notes;
    }

    public Association.Many<ContactUrl> getUrls() {
      return this.urls;
    }

    public String getPictureLoc()
    {
      return this.pictureLoc;
    }

    String getPictureLocSquare()
    {
      return this.pictureLocSquare;
    }

    public String getPictureLocBig()
    {
      return this.pictureLocBig;
    }

    /**
     * SQUARE reads pictureLoc, not pictureLocSquare; any other type, including null, gives null.
     */
    public String getPic(PictureType type) {
      String val = null;
      if (type == PictureType.SQUARE) {
        val = this.pictureLoc;
      } else if (type == PictureType.BIG) {
        val = this.pictureLocBig;
      }
      return val;
    }

    private void setPicProperty(PictureType type, String newVal) {
      if (type == PictureType.SQUARE)
        this.pictureLoc = newVal;
      else if (type == PictureType.BIG)
        this.pictureLocBig = newVal;
    }

    /**
     * Stores the trimmed text and marks the Person dirty only when the raw text differs from the
     * current value, null counting as empty.
     */
    public void setDisplayText(String newText)
    {
      String existing = this.displayText == null ? "" : this.displayText;
      if (!existing.equals(newText)) {
        if (newText == null)
          this.displayText = null;
        else {
          this.displayText = newText.trim();
        }
        this.isPersonDirty = true;
      }
    }

    public String getDisplayText() {
      return this.displayText;
    }

    public String getPyIndex() {
      return this.pyIndex;
    }

    public void setPyIndex(String pyIndex)
    {
      this.pyIndex = pyIndex;
    }

    public boolean isPrimary() {
      return this.isPrimary;
    }

    void setPrimary(boolean isPrimary) {
      this.isPrimary = isPrimary;
    }

    /**
     * Returns a new square picture path; the contact's fields change only when the result is
     * passed to setPicturePath.
     */
    public ContactPicture generatePicturePath() {
      return generatePicturePath(PictureType.SQUARE);
    }

    public ContactPicture generatePicturePath(PictureType kind)
    {
      return generatePicturePath(kind, false);
    }

    /**
     * Generates candidate paths until one names no existing file; because each candidate embeds
     * the current time in milliseconds, a retry within the same millisecond yields the same path
     * and loops again.
     */
    public ContactPicture generatePicturePath(PictureType kind, boolean nonsquare)
    {
      String picFilepath = generatePicFilepath(kind);
      File picFile = new File(picFilepath);
      while (picFile.exists()) {
        picFilepath = generatePicFilepath(kind);
        picFile = new File(picFilepath);
      }
      return new ContactPicture(kind, picFilepath, nonsquare);
    }

    public void clearPicture(PictureType type)
    {
      setPicturePath(new ContactPicture(type, "", false));
    }

    /**
     * Only when the new path differs from the stored one does this change anything: the old file
     * is deleted from disk if it is a regular file, the new path is stored, and the Person is
     * marked dirty. Types other than SQUARE and BIG are logged and ignored.
     */
    public void setPicturePath(ContactPicture pic)
    {
      String existing = null;
      if (pic.type == PictureType.SQUARE)
        existing = this.pictureLoc;
      else if (pic.type == PictureType.BIG) {
        existing = this.pictureLocBig;
      } else {
        logger.warning("unrecognized picture type: " + pic.type);
        return;
      }

      if (existing == null) {
        existing = "";
      }
      if (!existing.equals(pic.path)) {
        if (existing.length() > 0) {
          File f = new File(existing);
          if ((f.exists()) && (f.isFile())) {
            logger.info("deleting contact photo: " + existing);
            f.delete();
          }
        }

        setPicProperty(pic.type, pic.path);
        // A square picture also refreshes pictureLocSquare: normally a copy of pictureLoc, but for
        // a non-square image outside hosted mode a derived path built from the new one.
        if (pic.type == PictureType.SQUARE) {
          this.pictureLocSquare = this.pictureLoc;

          if ((pic.nonsquare) && (!ConfigRoot.isHosted())) {
            this.pictureLocSquare = "/var/luna/data/extractfs" + pic.path + ":0:0:50:50:4";
          }

        }

        this.isPersonDirty = true;
      }
    }

    public String getImAvatarLoc() {
      return this.imAvatarLoc;
    }

    /**
     * Stored as given, without cleaning; a changed value marks the Person dirty.
     */
    public void setImAvatarLoc(String imAvatarLoc) {
      String existing = this.imAvatarLoc == null ? "" : this.imAvatarLoc;
      if (!existing.equals(imAvatarLoc)) {
        this.imAvatarLoc = imAvatarLoc;
        this.isPersonDirty = true;
      }
    }

    public String getPrefix() {
      return this.prefix;
    }

    public void setPrefix(String prefix) {
      this.prefix = prefix;
    }

    @Deprecated
    public String getRingtoneLoc() {
      return this.ringtoneLoc;
    }

    @Deprecated
    public void setRingtoneLoc(String ringtoneLoc) {
      this.ringtoneLoc = ringtoneLoc;
    }

    @Deprecated
    public String getMessagingRingtoneLoc() {
      return this.messagingRingtoneLoc;
    }

    @Deprecated
    public void setMessagingRingtoneLoc(String ringtoneLoc) {
      this.messagingRingtoneLoc = ringtoneLoc;
    }

    public String getSpouse() {
      return this.spouse;
    }

    public void setSpouse(String spouse) {
      this.spouse = spouse;
    }

    public String getSuffix() {
      return this.suffix;
    }

    public void setSuffix(String suffix) {
      this.suffix = suffix;
    }

    public int getIMAvailability() {
      return this.imAvailability;
    }

    /**
     * Marks the Person dirty only on an actual change of availability.
     */
    public void setIMAvailability(int imAvailability) {
      if (this.imAvailability != imAvailability) {
        this.imAvailability = imAvailability;
        this.isPersonDirty = true;
      }
    }

    public String getCategory() {
      return this.category;
    }

    public void setCategory(String newCategory) {
      this.category = newCategory;
    }

    public Association.Many<ContactPoint> getContactPoints() {
      return this.contactPoints;
    }

    public Association.Many<CustomContactField> getCustomFields() {
      return this.customFields;
    }

    public Association.Many<Location> getPhysicalAddresses() {
      return this.physicalAddresses;
    }

    /**
     * Returns the addresses whose label equals locationType; on a query failure the error is
     * logged and an empty list returned.
     */
    public List<Location> getAllLocationsOfType(int locationType) {
      List<Location> locations = null;
      try {
        locations = ActiveRecord.find(this.physicalAddresses.sqlAll().where("label = ?", locationType));
      }
      catch (ActiveRecordException e)
      {
        logger.warning("", e);
        locations = new ArrayList<>(0);
      }
      return locations;
    }

    public boolean addLocationIfNotExists(Location loc) {
      return addLocationIfNotExists(null, loc);
    }

    /**
     * Returns true only when loc was pushed; a null loc, one equal by equals to an existing
     * address, or a failed query gives false, the failure only being logged. A null batch is
     * passed straight to push.
     */
    public boolean addLocationIfNotExists(Batch batch, Location loc)
    {
      if (loc == null) {
        return false;
      }
      try
      {
        List<Location> existing = this.physicalAddresses.findAll();
        if (existing != null) {
          for (Location existingLoc : existing) {
            if (existingLoc.equals(loc)) {
              return false;
            }
          }
        }
        this.physicalAddresses.push(batch, loc);
        return true;
      }
      catch (ActiveRecordException e)
      {
        logger.warning("", e);
      }return false;
    }

    public boolean addContactPointIfNotExists(ContactPoint newAddr)
    {
      return addContactPointIfNotExists(null, newAddr);
    }

    /**
     * Duplicates are found by exact, case-sensitive equality of getValue, regardless of the
     * contact point's type; returns true only when the point was pushed.
     */
    public boolean addContactPointIfNotExists(Batch batch, ContactPoint newAddr)
    {
      if (newAddr == null) {
        return false;
      }
      try
      {
        List<ContactPoint> existing = this.contactPoints.getAll();
        if (existing != null) {
          for (ContactPoint existingAddr : existing) {
            if (existingAddr.getValue().equals(newAddr.getValue())) {
              return false;
            }
          }
        }
        this.contactPoints.push(batch, newAddr);
        return true;
      }
      catch (ActiveRecordException e)
      {
        logger.warning("", e);
      }return false;
    }

    /**
     * Detaches the point, deletes its row, then saves this contact; a null point does nothing.
     */
    public void deleteContactPoint(ContactPoint addr)
      throws ActiveRecordException
    {
      if (addr == null) {
        return;
      }
      this.contactPoints.remove(addr);
      addr.delete();
      save();
    }

    /**
     * Builds a file name from the full name, else the company name, else johndoe, keeping only
     * letters and digits in upper case, then the current time in milliseconds, -big for BIG
     * pictures, and .jpg. Example: first A, last B at time 1000 gives /var/luna/files/AB1000.jpg.
     */
    private String generatePicFilepath(PictureType kind)
    {
      String idName = generateFullName();

      if ((idName == null) || (idName.length() == 0)) {
        idName = this.companyName;
      }
      if ((idName == null) || (idName.length() == 0)) {
        idName = "johndoe";
      }
      StringBuilder sanitizedSB = new StringBuilder();
      for (char c : idName.toCharArray()) {
        if (Character.isLetterOrDigit(c))
        {
          sanitizedSB.append(Character.toUpperCase(c));
        }
      }
      idName = sanitizedSB.toString();

      // When the directory is missing and cannot be created, a File for the empty path makes
      // getAbsolutePath return the working directory.
      File filesdir = new File("/var/luna/files/");
      if ((!filesdir.exists()) && 
        (!filesdir.mkdirs())) {
        filesdir = new File("");
      }

      String dirStr = filesdir.getAbsolutePath();
      if (!dirStr.endsWith(File.separator))
        dirStr += File.separator;
      StringBuilder sb = new StringBuilder();
      sb.append(dirStr);
      sb.append(idName);
      sb.append(System.currentTimeMillis());
      if (kind == PictureType.BIG) {
        sb.append("-big");
      }
      sb.append(".jpg");
      return sb.toString();
    }

    /**
     * Marks the record new so beforeSave leaves autolinking to afterCreate and afterSave skips the
     * Person refresh.
     */
    @Override
    public void beforeCreate()
      throws ActiveRecordException
    {
      this.newRecord = true;
    }

    /**
     * For a partial update listing fields, records whether none of them is a linking name field; a
     * null or empty list leaves the flag as it was. Example: updating only isPrimary sets
     * linkFieldsUnchanged, so a beforeSave that sees it does not autolink.
     */
    public void beforeUpdate(String[] fields)
      throws ActiveRecordException
    {
      if ((fields != null) && (fields.length > 0)) {
        this.linkFieldsUnchanged = true;
        for (String updatedField : fields) {
          for (String linkField : fieldsToLinkOn)
            if (updatedField.equals(linkField))
              this.linkFieldsUnchanged = false;
        }
      }
      else {
        return;
      }
    }

    /**
     * Replaces angle brackets in the name fields and displayText with spaces, rebuilds pyIndex,
     * and may autolink. The brackets are replaced directly on the fields, so this change does not
     * mark the Person dirty.
     */
    @Override
    public void beforeSave()
      throws ActiveRecordException
    {
      if (this.firstName != null) {
        this.firstName = this.firstName.replace('<', ' ').replace('>', ' ');
      }
      if (this.lastName != null) {
        this.lastName = this.lastName.replace('<', ' ').replace('>', ' ');
      }
      if (this.middleName != null) {
        this.middleName = this.middleName.replace('<', ' ').replace('>', ' ');
      }
      if (this.prefix != null) {
        this.prefix = this.prefix.replace('<', ' ').replace('>', ' ');
      }
      if (this.suffix != null) {
        this.suffix = this.suffix.replace('<', ' ').replace('>', ' ');
      }
      if (this.displayText != null) {
        this.displayText = this.displayText.replace('<', ' ').replace('>', ' ');
      }

      // Rebuilt from scratch on every save: first letters of the first name, then of the last
      // name, then a semicolon and those of the company name; any value set through setPyIndex or
      // JSON is overwritten.
      this.pyIndex = "";
      if ((this.firstName != null) && (this.firstName.length() > 0)) {
        this.pyIndex += PinyinUtil.getFirstLetters(this.firstName);
      }

      if ((this.lastName != null) && (this.lastName.length() > 0)) {
        this.pyIndex += PinyinUtil.getFirstLetters(this.lastName);
      }
      if ((this.companyName != null) && (this.companyName.length() > 0)) {
        this.pyIndex += ";" + PinyinUtil.getFirstLetters(this.companyName);
      }

      // New records autolink in afterCreate instead; an update that touched no name field skips
      // linking, and the one-shot flag is reset for the next save.
      if ((this.linkFieldsUnchanged) || (this.newRecord)) {
        this.linkFieldsUnchanged = false;
        return;
      }
      if (this.singleRecordAutoLink)
        autoLink();
    }

    public void saveAndAutoLink()
      throws ActiveRecordException
    {
      saveAndAutoLink(null);
    }

    /**
     * Forces single-record autolinking for this instance, even with batch processing on, then
     * saves; the flag stays true for later saves of this instance.
     */
    public void saveAndAutoLink(Batch b)
      throws ActiveRecordException
    {
      this.singleRecordAutoLink = true;
      save(b);
    }

    /**
     * Runs the bulk link pass only when batch processing is enabled; syncing is passed to each
     * handler and, in the final pass, marks each updated contact as a sync change.
     */
    public static void postProcess(boolean syncing)
      throws ActiveRecordException
    {
      if (ENABLE_BATCH_PROCESSING)
        autoLinkAll(syncing);
    }

    /**
     * Runs the enabled name, mobile and email matching queries in that order, each handler
     * processing its own results, then gives each contact still without a Person one of its own.
     */
    private static void autoLinkAll(boolean syncing)
      throws ActiveRecordException
    {
      if (ENABLE_NAME_MATCHING) {
        ContactsAutoLinkQueryHandler h = new ContactsAutoLinkNameQueryHandler();
        ActiveRecord.executeSqlQuery(h, h.getQuery());
        h.process(syncing);
      }

      if (ENABLE_MOBILE_MATCHING) {
        ContactsAutoLinkQueryHandler h = new ContactsAutoLinkMobileQueryHandler();
        ActiveRecord.executeSqlQuery(h, h.getQuery());
        h.process(syncing);
      }

      if (ENABLE_EMAIL_MATCHING) {
        ContactsAutoLinkQueryHandler h = new ContactsAutoLinkEmailQueryHandler();
        ActiveRecord.executeSqlQuery(h, h.getQuery());
        h.process(syncing);
      }

      // Contacts without a Person are handled five at a time; each round makes each of them
      // primary of a new Person in one batch, then queries again, so the loop ends once no contact
      // lacking a Person is returned.
      int limit = 5;
      int remainder = ActiveRecord.count(Sql.all(Contact.class).where(Sql.whereNone(personRelationship)));

      logger.warning("FOUND " + remainder + " leftover singletons, generating Person objects for each...");

      int elapsedQueryTime = 0;
      int elapsedCommitTime = 0;
      List<Contact> singletons = ActiveRecord.find(Sql.all(Contact.class).where(Sql.whereNone(personRelationship)).limit(limit));
      while (singletons.size() > 0) {
        long start = 0L;
        long end = 0L;
        Batch b = Batch.create();
        b.autoExecute(true);
        for (Contact c : singletons)
        {
          Person p = new Person();
          p.copyDetailsFromPrimary(c);
          c.isPrimary = true;
          if (syncing) {
            c.setSyncChange(true);
          }
          start = System.currentTimeMillis();
          c.update(b, new String[] { "isPrimary" });
          c.person.set(b, p);
          end = System.currentTimeMillis();
          elapsedCommitTime += end - start;
        }

        start = System.currentTimeMillis();
        b.execute();
        end = System.currentTimeMillis();
        elapsedCommitTime += end - start;

        start = System.currentTimeMillis();
        singletons = ActiveRecord.find(Sql.all(Contact.class).where(Sql.whereNone(personRelationship)).limit(limit));
        end = System.currentTimeMillis();
        elapsedQueryTime += end - start;
      }

      logger.warning("query time: " + elapsedQueryTime + "ms, commit time: " + elapsedCommitTime + "ms");
    }

    /**
     * A contact created with a Person already set keeps it. Otherwise, when single-record linking
     * is on, autoLink runs and, if it linked nothing, the contact gets a new Person copied from
     * itself and becomes its primary. In batch mode nothing is linked here and postProcess handles
     * it.
     */
    @Override
    public void afterCreate()
      throws ActiveRecordException
    {
      if (this.person.get() != null) {
        this.newRecord = false;
        return;
      }

      if (this.singleRecordAutoLink)
      {
        boolean didLink = autoLink();

        if (!didLink)
        {
          Person p = new Person();
          p.copyDetailsFromPrimary(this);
          this.isPrimary = true;
          this.person.set(p);
          update(new String[] { "isPrimary" });
        }
      }
      this.newRecord = false;
    }

    /**
     * Refreshes the Person only for saves of existing rows; while newRecord is set, the dirty flag
     * is cleared without a refresh.
     */
    public void afterSave()
      throws ActiveRecordException
    {
      if (this.isPersonDirty) {
        this.isPersonDirty = false;
        if (!this.newRecord) {
          Person p = this.person.get();
          if (p != null)
            p.updateDetails(null);
        }
      }
    }

    /**
     * Puts c under this contact's Person, creating that Person if needed, and returns whether c
     * moved. Linking a contact to itself, by reference or by equal id on a saved record, throws.
     * If this has no Person but c has one, this joins c's Person instead.
     */
    public boolean manualLink(Contact c)
      throws ActiveRecordException, InvalidContactConfigurationException
    {
      if ((this == c) || ((c.getId() == getId()) && (!isNewRecord())))
      {
        throw new InvalidContactConfigurationException("Cannot link a contact with itself");
      }

      boolean didLink = false;

      Person thisPerson = this.person.get();

      if (thisPerson == null) {
        if (c.getPerson() != null) {
          return linkToPerson(c.getPerson());
        }
        // A new record is first saved with autolinking, which may give it a Person through a
        // match.
        if (isNewRecord()) {
          saveAndAutoLink();
          thisPerson = this.person.get();
        }

        if (thisPerson == null)
        {
          Person p = new Person();
          p.copyDetailsFromPrimary(this);
          this.isPrimary = true;
          this.person.set(p);
          update(new String[] { "isPrimary" });
          thisPerson = p;
        }
      }
      // c joins together with every contact already sharing c's Person, since linkToPerson moves
      // the whole group.
      didLink = c.linkToPerson(thisPerson);
      return didLink;
    }

    public boolean linkToPerson(Person newPerson)
      throws ActiveRecordException
    {
      return linkToPerson(newPerson, true);
    }

    /**
     * Moves this contact and every other contact of its current Person to newPerson, clearing
     * isPrimary on each and saving that one field, then deletes the old Person when there was one.
     * Returns false without changes for a null Person or one this already belongs to. fixupPerson
     * controls whether newPerson.onAddContact runs afterwards.
     */
    boolean linkToPerson(Person newPerson, boolean fixupPerson) throws ActiveRecordException
    {
      boolean success = false;
      if (newPerson != null) {
        long existingPersonId = this.person.getId();
        if (existingPersonId != newPerson.getId())
        {
          // Queried before anything moves, because the search is by the current Person id.
          List<Contact> others = ActiveRecord.find(sqlFindLinkedContacts(false, false));
          others.add(this);
          for (Contact other : others)
          {
            other.isPrimary = false;
            other.person.set(newPerson);
            other.update(new String[] { "isPrimary" });
          }

          if (existingPersonId != 0L) {
            ActiveRecord.delete(Person.class, existingPersonId);
          }
          if (fixupPerson) {
            newPerson.onAddContact();
          }
          success = true;
        }
      }
      return success;
    }

    /**
     * Gathers candidates by name, email, IM and mobile number, ranks them together with this
     * contact by compareTo, and links the rest into the top one. The same contact may appear more
     * than once; repeat links return false because it already shares the Person. Returns false
     * when this contact is not autolinkable, autolinking is off, or it already shares a Person.
     */
    protected boolean autoLink() throws ActiveRecordException {
      logger.fine("in autolink");
      if ((this.autoLinkable) && (!DISABLE_AUTOLINK))
      {
        if (hasLinkedContacts()) {
          logger.fine("autolink: already linked, skipping");
          return false;
        }
        boolean didLink = false;

        List<Contact> similarList = new ArrayList<>();
        // Loaded once and passed to the email, IM and mobile searches so each does not reload
        // them.
        List<ContactPoint> contactPts = getContactPoints().getAll();

        Contact other = findSimiliarlyNamedContact();
        if (other != null) similarList.add(other);

        other = findContactWithSimilarEmail(contactPts);
        if (other != null) similarList.add(other);

        other = findContactWithSimilarIM(contactPts);
        if (other != null) similarList.add(other);

        other = findContactWithSimilarMobileNumber(contactPts);
        if (other != null) similarList.add(other);

        if (similarList.isEmpty()) {
          return false;
        }
        // After the ascending sort the last element compares greatest: best sync-source rank, then
        // having a Person. Example: candidates from gmail (rank 5) and linkedin (rank 0) with this
        // contact from local (rank 3) end with the linkedin contact as newPrimary.
        similarList.add(this);
        Collections.sort(similarList);
        Contact newPrimary = similarList.get(similarList.size() - 1);

        // Each autoLinkable candidate other than newPrimary is linked into it; a self-link error
        // is printed and skipped.
        for (Contact similar : similarList)
          if (similar.autoLinkable)
            try {
              if (newPrimary.getId() != similar.getId()) {
                logger.fine("autolink: linking similar, name=" + similar.getFirstName() + " to contact:" + newPrimary.getFirstName());
                didLink |= newPrimary.manualLink(similar);
              }
            }
            catch (InvalidContactConfigurationException e) {
              e.printStackTrace();
            }
          else {
            logger.fine("autolink: similar is unlinkable, skipping");
          }

        // Reloads the group including this contact and adds this contact again; when that list is
        // longer than the candidate list the primary is chosen again from it by the same ordering,
        // otherwise newPrimary is promoted if something linked and it is not yet primary.
        List<Contact> linkedContacts = ActiveRecord.find(sqlFindLinkedContacts(false, true));
        linkedContacts.add(this);

        if (linkedContacts.size() > similarList.size()) {
          Collections.sort(linkedContacts);
          newPrimary = linkedContacts.get(linkedContacts.size() - 1);
          newPrimary.setAsPrimary();
        } else if ((didLink) && (!newPrimary.isPrimary)) {
          newPrimary.setAsPrimary();
        }
        return didLink;
      }
      logger.fine("autolink: not autolinkable, skipping");
      return false;
    }

    /**
     * Opens a parenthesised OR group with the plain first-and-last match;
     * addWhereOrClauseLastFirstNameNoSIM closes it. A clause must already be present for the
     * parenthesis to open.
     */
    private void addWhereOrClauseRegularName(WhereBuilder where, String firstName, String lastName)
    {
      where.groupedAndStart("(lower(firstName) = ? and lower(lastName) = ?)", new Object[] { firstName.toLowerCase(), lastName.toLowerCase() });
    }

    /**
     * Matches a row stored in 'Last, First' form, where firstName is the last name plus a comma
     * and lastName is the first name; e.g. A B matches firstName 'b,' and lastName 'a'. Closes the
     * group.
     */
    private void addWhereOrClauseLastFirstNameNoSIM(WhereBuilder where, String firstName, String lastName)
    {
      where.groupedOrEnd("(lower(firstName) = ? and lower(lastName) = ?)", new Object[] { lastName.toLowerCase() + ",", firstName.toLowerCase() });
    }

    /**
     * Same reversed form with a type suffix on lastName, e.g. A B with /M matches firstName 'b,'
     * and lastName 'a/m'.
     */
    private void addWhereOrClauseLastFirstNameAndSIM(WhereBuilder where, String firstName, String lastName, String simType)
    {
      where.or("(lower(firstName) = ? and lower(lastName) = ?)", new Object[] { lastName.toLowerCase() + ",", firstName.toLowerCase() + simType.toLowerCase() });
    }

    /**
     * Removes one trailing comma; a lone comma or shorter input is returned unchanged.
     */
    private String stripCommaFromFirstName(String firstName)
    {
      String toReturn = firstName;
      if ((firstName != null) && (firstName.length() > 1) && (firstName.charAt(firstName.length() - 1) == ','))
      {
        toReturn = firstName.substring(0, firstName.length() - 1);
      }

      return toReturn;
    }

    /**
     * Removes a trailing /W, /M or /H in any case, e.g. 'A/m' becomes 'A'; other two-character
     * endings and strings of two characters or fewer are returned unchanged.
     */
    private String stripSimTypeFromLastName(String lastName)
    {
      String toReturn = lastName;
      if ((lastName != null) && (lastName.length() > 2) && (lastName.charAt(lastName.length() - 2) == '/'))
      {
        String simNumberType = lastName.substring(lastName.length() - 2, lastName.length());
        for (int i = 0; i < simTypeSuffixes.length; i++) {
          if (simTypeSuffixes[i].equalsIgnoreCase(simNumberType))
          {
            toReturn = lastName.substring(0, lastName.length() - 2);
            break;
          }
        }
      }
      return toReturn;
    }

    /**
     * With first and last name both non-null, finds another autolinkable contact with the same
     * first and last name in plain or reversed 'Last, First' form, the same middle name and a
     * compatible suffix, comparing case-insensitively. With only a company name and every personal
     * name field empty, matches on company instead. Otherwise returns null.
     */
    protected Contact findSimiliarlyNamedContact()
      throws ActiveRecordException
    {
      if ((this.firstName != null) && (this.lastName != null))
      {
        WhereBuilder where = new WhereBuilder();
        where.add("id <> ?", new Object[] { getId() });
        where.add("autoLinkable", new Object[0]);

        String firstNameCompare = this.firstName;
        String lastNameCompare = this.lastName;

        firstNameCompare = stripCommaFromFirstName(firstNameCompare);
        lastNameCompare = stripSimTypeFromLastName(lastNameCompare);

        // When the first name ended in a comma this contact is itself in reversed form, so the
        // stripped parts swap: firstName 'B,' and lastName 'A/M' become first A and last B before
        // the query is built.
        if (!firstNameCompare.equalsIgnoreCase(this.firstName))
        {
          String temp = firstNameCompare;
          firstNameCompare = lastNameCompare;
          lastNameCompare = temp;
        }

        // The resulting condition reads id <> ? AND autoLinkable AND ((plain) OR (reversed /W) OR
        // (reversed /M) OR (reversed /H) OR (reversed)), followed by the middle-name and suffix
        // conditions, with parameters added in the same order.
        addWhereOrClauseRegularName(where, firstNameCompare, lastNameCompare);
        for (int i = 0; i < simTypeSuffixes.length; i++) {
          addWhereOrClauseLastFirstNameAndSIM(where, firstNameCompare, lastNameCompare, simTypeSuffixes[i]);
        }
        addWhereOrClauseLastFirstNameNoSIM(where, firstNameCompare, lastNameCompare);

        // A null middle name only matches rows whose middle name is null; an empty string matches
        // only empty ones.
        if (this.middleName != null)
          where.add("lower(middleName) = ?", new Object[] { this.middleName.toLowerCase() });
        else {
          where.add("middleName IS NULL", new Object[0]);
        }
        // Example: Jr. matches jr. or jr; II matches ii or ii.; a null suffix matches only a null
        // column.
        if (this.suffix != null) {
          int suffixLength = this.suffix.length();
          // a long suffix ending in a dot also matches without it; any other matches with or without a dot
          if (suffixLength > 2 && this.suffix.charAt(suffixLength - 1) == '.') {
            where.add("(lower(suffix) = ? or lower(suffix) = ?)", new Object[] { this.suffix.toLowerCase(), this.suffix.substring(0, suffixLength - 1).toLowerCase() });
          }
          else
            where.add("(lower(suffix) = ? or lower(suffix) = ?)", new Object[] { this.suffix.toLowerCase(), this.suffix.toLowerCase() + "." });
        }
        else
        {
          where.add("suffix IS NULL", new Object[0]);
        }

        String query = where.getWhere();
        if (query.length() > 0) {
          return ActiveRecord.findFirst(Sql.all(Contact.class).where(query, where.getParams()));
        }
        return null;
      }if ((isEmpty(this.prefix)) && (isEmpty(this.firstName)) && (isEmpty(this.middleName)) && (isEmpty(this.lastName)) && (isEmpty(this.suffix)) && (isEmpty(this.displayText)) && (isEmpty(this.nickname)) && (isEmpty(this.jobTitle)) && (!isEmpty(this.companyName)))
      {
        // A company-only contact matches another autolinkable contact with the same company,
        // ignoring case, whose eight personal fields are null or empty; the eight empty-string
        // parameters fill those checks in order after id, true and the company.
        StringBuilder whereSB = new StringBuilder();
        whereSB.append("id <> ? AND autoLinkable = ? AND lower(companyName) = ? ");
        appendNullOrEmptyCheck(whereSB, "prefix");
        appendNullOrEmptyCheck(whereSB, "firstName");
        appendNullOrEmptyCheck(whereSB, "middleName");
        appendNullOrEmptyCheck(whereSB, "lastName");
        appendNullOrEmptyCheck(whereSB, "suffix");
        appendNullOrEmptyCheck(whereSB, "displayText");
        appendNullOrEmptyCheck(whereSB, "nickname");
        appendNullOrEmptyCheck(whereSB, "jobTitle");
        return ActiveRecord.findFirst(Sql.all(Contact.class).where(whereSB.toString().trim(), getId(), true, this.companyName.toLowerCase(), "", "", "", "", "", "", "", ""));
      }

      return null;
    }

    private static void appendNullOrEmptyCheck(StringBuilder sb, String field)
    {
      sb.append("AND (").append(field).append(" IS NULL OR ").append(field).append(" = ?) ");
    }

    private static boolean isEmpty(String str)
    {
      return (str == null) || ("".equals(str));
    }

    /**
     * For each email address, checks only the first other contact's address with the same value
     * ignoring case, returning its owner when that owner is autolinkable, otherwise moving on to
     * the next address. A null list loads this contact's points.
     */
    protected Contact findContactWithSimilarEmail(List<ContactPoint> contactPts) throws ActiveRecordException {
      if (contactPts == null) {
        contactPts = getContactPoints().getAll();
      }
      List<EmailAddress> emailAddresses = new ArrayList<>();
      for (ContactPoint cp : contactPts) {
        if ((cp instanceof EmailAddress)) {
          emailAddresses.add((EmailAddress)cp);
        }
      }

      Contact similarContact = null;
      for (EmailAddress email : emailAddresses) {
        if (email.getValue() == null)
        {
          continue;
        }

        EmailAddress similarEmail = ActiveRecord.findFirst(Sql.all(EmailAddress.class).where(Sql.whereIsNot(ContactPoint.contactRelationship, getId()) + " AND lower(value) = ?", email.getValue().toLowerCase()));

        if (similarEmail != null) {
          similarContact = similarEmail.getContactAssociation().get();
          if (similarContact.autoLinkable) {
            return similarEmail.getContactAssociation().get();
          }
        }
      }
      return null;
    }

    /**
     * Same as the email search, but over IM names; only the value is compared, and the service
     * name merely has to be non-null.
     */
    protected Contact findContactWithSimilarIM(List<ContactPoint> contactPts) throws ActiveRecordException {
      if (contactPts == null) {
        contactPts = getContactPoints().getAll();
      }
      List<IMName> imNames = new ArrayList<>();
      for (ContactPoint cp : contactPts) {
        if ((cp instanceof IMName)) {
          imNames.add((IMName)cp);
        }
      }

      Contact similarContact = null;
      for (IMName imName : imNames) {
        if ((imName.getValue() == null) || (imName.getServiceName() == null))
        {
          continue;
        }

        IMName similarIM = ActiveRecord.findFirst(Sql.all(IMName.class).where(Sql.whereIsNot(ContactPoint.contactRelationship, getId()) + " AND lower(value) = ?", imName.getValue().toLowerCase()));

        if (similarIM != null) {
          similarContact = similarIM.getContactAssociation().get();
          if (similarContact.autoLinkable) {
            return similarContact;
          }
        }
      }
      return null;
    }

    /**
     * Considers only mobile-labelled numbers; other contacts' mobile numbers with the same
     * trailing digits are narrowed by PhoneNumber.findBestMatches against this number with
     * formatting removed, and the first autolinkable owner among the best matches is returned.
     * Numbers without trailing digits are skipped.
     */
    protected Contact findContactWithSimilarMobileNumber(List<ContactPoint> contactPts) throws ActiveRecordException {
      if (contactPts == null) {
        contactPts = getContactPoints().getAll();
      }
      List<PhoneNumber> phoneNumbers = new ArrayList<>();
      for (ContactPoint cp : contactPts) {
        if ((cp instanceof PhoneNumber)) {
          PhoneNumber ph = (PhoneNumber)cp;
          if (ph.getLabel() == PhoneNumber.LABEL_MOBILE) {
            phoneNumbers.add(ph);
          }
        }
      }

      Contact similarContact = null;
      for (PhoneNumber number : phoneNumbers) {
        String phoneNumberStripped = PhoneNumberFormatter.unformat(number.getValue());
        String digitsToMatch = number.getTrailingDigits();
        if ((digitsToMatch == null) || (digitsToMatch.length() == 0))
        {
          continue;
        }

        List<PhoneNumber> similarNumbers = ActiveRecord.find(Sql.all(PhoneNumber.class).where(Sql.whereIsNot(ContactPoint.contactRelationship, getId()) + " AND (label = ?) AND trailingDigits = ?", PhoneNumber.LABEL_MOBILE, digitsToMatch));

        if (similarNumbers != null) {
          List<PhoneNumber> bestMatches = PhoneNumber.findBestMatches(phoneNumberStripped, similarNumbers, "value");

          if ((bestMatches != null) && (bestMatches.size() > 0)) {
            for (PhoneNumber n : bestMatches) {
              similarContact = n.getContactAssociation().get();
              if (similarContact.autoLinkable)
                return similarContact;
            }
          }
        }
      }
      return null;
    }

    /**
     * Detaches this contact from a shared Person and gives it a fresh Person with itself as
     * primary, also making it non-autolinkable so later autolinking leaves it alone. Does nothing
     * when no other contact shares its Person.
     */
    public void breakLinks() throws ActiveRecordException
    {
      if (!hasLinkedContacts()) {
        return;
      }
      removeFromPerson();
      this.isPrimary = true;
      this.autoLinkable = false;
      Person p = new Person();
      p.copyDetailsFromPrimary(this);
      this.person.set(p);
      save();
    }

    /**
     * When alone, deletes the Person. Otherwise, if this contact was primary, the top-ranked
     * sibling by compareTo is promoted before the Person is told this contact is leaving.
     */
    private void removeFromPerson() throws ActiveRecordException
    {
      if (!hasLinkedContacts())
      {
        ActiveRecord.delete(Person.class, this.person.getId());
      } else {
        Contact newPrimary = null;
        if (this.isPrimary)
        {
          List<Contact> contacts = ActiveRecord.find(sqlFindLinkedContacts(false, false));
          Collections.sort(contacts);
          if (contacts.size() > 0)
          {
            newPrimary = contacts.get(contacts.size() - 1);
          }
        }

        if (newPrimary != null) {
          newPrimary.setAsPrimaryExcept(new long[] { getId() });
        }

        this.person.get().onRemoveContact(this);
      }
    }

    /**
     * Demotes any sibling flagged primary, flags this one, then has the Person refresh its
     * details; when this is already primary nothing is written, but the Person is still refreshed.
     */
    public void setAsPrimary()
      throws ActiveRecordException
    {
      setAsPrimaryExcept(new long[0]);
      this.person.get().updateDetails(null);
    }

    /**
     * Returns at once when already primary; each sibling is written only when its flag actually
     * changes, using a one-field update.
     */
    private void setAsPrimaryExcept(long[] exceptIdList)
      throws ActiveRecordException
    {
      if (this.isPrimary) {
        return;
      }
      List<Contact> linkedContacts = ActiveRecord.find(sqlFindLinkedContacts(false, false));

      for (Contact linkedContact : linkedContacts) {
        if (linkedContact.isPrimary) {
          linkedContact.isPrimary = false;
          linkedContact.update(new String[] { "isPrimary" });
        }
      }
      this.isPrimary = true;
      update(new String[] { "isPrimary" });
    }

    /**
     * Detaches from the Person first, then clears both pictures, which deletes their files from
     * disk through setPicturePath.
     */
    @Override
    public void beforeDelete()
      throws ActiveRecordException
    {
      removeFromPerson();

      clearPicture(PictureType.SQUARE);
      clearPicture(PictureType.BIG);
    }

    /**
     * Returns the first contact for which the isMe condition holds.
     */
    public static Contact getMe()
      throws ActiveRecordException
    {
      return ActiveRecord.findFirst(Sql.all(Contact.class).where("isMe"));
    }

    public long getBackupID()
    {
      return this.backupID;
    }

    public void setBackupID(long backupId)
    {
      this.backupID = backupId;
    }

    public String getNickname() {
      return this.nickname;
    }

    public void setNickname(String nickname) {
      String existing = this.nickname == null ? "" : this.nickname;
      if (!existing.equals(nickname)) {
        this.nickname = nickname;
        this.isPersonDirty = true;
      }
    }

    public String getSyncSource()
    {
      return this.syncSource;
    }

    public String getAppId()
    {
      return this.appId;
    }

    public void setAppId(String appId)
    {
      this.appId = appId;
    }

    public String getExtraDetails()
    {
      return this.extraDetails;
    }

    public void setExtraDetails(String extraDetails)
    {
      this.extraDetails = extraDetails;
    }

    public String getSyncId()
    {
      return this.syncId;
    }

    public void setSyncId(String syncId)
    {
      this.syncId = syncId;
    }

    public ContactSet getAssociatedSet()
      throws ActiveRecordException
    {
      return this.contactSet.get();
    }

    public Association.One<ContactSet> getContactSet()
    {
      return this.contactSet;
    }

    public boolean isLookupOnly() {
      if ((this.flags & IS_LOOKUP_ONLY) != 0) {
        return true;
      }
      return false;
    }

    /**
     * Sets or clears only the IS_LOOKUP_ONLY bit, keeping the others; e.g. flags 5 with false
     * becomes 4, and 4 with true becomes 5.
     */
    protected void setLookupOnly(boolean lookupOnly) {
      this.flags = (this.flags & ~IS_LOOKUP_ONLY | (lookupOnly ? IS_LOOKUP_ONLY : 0));
    }

    public Class<? extends Location> getPreferredAddressFormat()
    {
      return Location.class;
    }

    /**
     * Loads every associated record with findAll, then deletes each into batch b.
     */
    public static void deleteAssociates(Batch b, Association.Many<? extends ActiveRecordBase> relation)
      throws ActiveRecordException
    {
      List<? extends ActiveRecordBase> associates = relation.findAll();
      for (ActiveRecordBase a : associates)
        a.delete(b);
    }

    /**
     * Like deleteAssociates, but restricted to records of the given subtype.
     */
    public static <T extends ActiveRecordBase> void deleteAssociatesByType(Batch b, Association.Many<T> relation, Class<? extends T> subtype)
      throws ActiveRecordException
    {
      List<? extends T> associates = ActiveRecord.find(relation.sqlAll(subtype));
      for (ActiveRecordBase a : associates)
        a.delete(b);
    }

    /**
     * High-priority sources rank by list position 0 to 6; an unknown or null source ranks 7;
     * low-priority sources rank after that from 8, so simphonebook is 8 and IM is 9. A lower rank
     * wins.
     */
    static int getRank(String syncSource)
    {
      int rank = SYNCSOURCE_HIGH_PRIORITY_LIST.indexOf(syncSource);
      if (rank == -1) {
        rank = SYNCSOURCE_LOW_PRIORITY_LIST.indexOf(syncSource);
        if (rank == -1) {
          rank = SYNCSOURCE_HIGH_PRIORITY_LIST.size();
        }
        else rank += (SYNCSOURCE_HIGH_PRIORITY_LIST.size() + 1);
      }
      return rank;
    }

    private int getRank() {
      return getRank(this.syncSource);
    }

    /**
     * Orders contacts so that the preferred primary compares greatest: a lower rank is greater,
     * and on equal rank a contact with a Person beats one without. Contacts that tie on both
     * compare equal, and null compares less than any contact. A failure reading Person ids is
     * logged, and any id not yet read counts as no Person.
     */
    public int compareTo(Contact o)
    {
      if (o == null)
        return 1;
      int thisRank = getRank();
      int thatRank = o.getRank();
      if (thisRank < thatRank)
        return 1;
      if (thisRank > thatRank) {
        return -1;
      }
      long thisPersonId = 0L; long thatPersonId = 0L;
      try {
        thisPersonId = this.person.getId();
        thatPersonId = o.person.getId();
      }
      catch (ActiveRecordException e) {
        logger.warning("", e);
      }

      if ((thisPersonId != 0L) && (thatPersonId == 0L))
        return 1;
      if ((thisPersonId == 0L) && (thatPersonId != 0L)) {
        return -1;
      }
      return 0;
    }

    /**
     * Accumulates an SQL condition and its positional parameters in step, so each call must pass
     * as many parameters as its fragment has placeholders. Each method adds its connector only
     * when text already exists.
     */
    private static class WhereBuilder
    {
      StringBuilder builder = new StringBuilder();
      ArrayList<Object> params = new ArrayList<>();

      public WhereBuilder add(String where, Object[] params)
      {
        if (this.builder.length() > 0) {
          this.builder.append(" AND ");
        }
        this.builder.append(where);
        this.params.addAll(Arrays.asList(params));
        return this;
      }

      /**
       * Opens a parenthesis only after existing text, so as the first call it adds none while a
       * later end method still closes one.
       */
      public WhereBuilder groupedAndStart(String where, Object[] params) {
        if (this.builder.length() > 0) {
          this.builder.append(" AND (");
        }
        this.builder.append(where);
        this.params.addAll(Arrays.asList(params));
        return this;
      }

      public WhereBuilder groupedAndEnd(String where, Object[] params) {
        if (this.builder.length() > 0) {
          this.builder.append(" AND ");
        }
        this.builder.append(where + ")");
        this.params.addAll(Arrays.asList(params));
        return this;
      }

      public WhereBuilder or(String where, Object[] params) {
        if (this.builder.length() > 0) {
          this.builder.append(" OR ");
        }
        this.builder.append(where);
        this.params.addAll(Arrays.asList(params));
        return this;
      }

      public WhereBuilder groupedOrStart(String where, Object[] params) {
        if (this.builder.length() > 0) {
          this.builder.append(" OR (");
        }
        this.builder.append(where);
        this.params.addAll(Arrays.asList(params));
        return this;
      }

      /**
       * Always appends a closing parenthesis, matching an earlier groupedAndStart or
       * groupedOrStart.
       */
      public WhereBuilder groupedOrEnd(String where, Object[] params) {
        if (this.builder.length() > 0) {
          this.builder.append(" OR ");
        }
        this.builder.append(where + ")");
        this.params.addAll(Arrays.asList(params));
        return this;
      }

      public String getWhere() {
        return this.builder.toString();
      }

      public Object[] getParams() {
        return this.params.toArray();
      }

    }

    /**
     * A picture path with its type and non-square flag; the private constructor means only Contact
     * creates them, through generatePicturePath and clearPicture.
     */
    public static class ContactPicture
    {
      private String path;
      private Contact.PictureType type;
      private boolean nonsquare;

      private ContactPicture(Contact.PictureType kind, String pic, boolean nonsquare)
      {
        this.path = pic;
        this.type = kind;
        this.nonsquare = nonsquare;
      }

      public String getPath() {
        return this.path;
      }

      /**
       * Empties only this object's path; a contact already given this picture keeps its stored
       * path.
       */
      public void clear() {
        this.path = "";
      }

      public boolean isNonsquare() {
        return this.nonsquare;
      }
    }
  }
