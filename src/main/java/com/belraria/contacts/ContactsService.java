package com.belraria.contacts;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.Credentials;
import com.belraria.accounts.SingletonAccount;
import com.belraria.contacts.sim.SIMContact;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactFactory;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactQueryHelper;
import com.belraria.pim.ContactSet;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.ContactsPrefs;
import com.belraria.pim.CustomContactField;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.InvalidContactConfigurationException;
import com.belraria.pim.Location;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pimsync.services.BaseContactSyncService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PersonPictureUpdater so Person can push launcher icon changes back through this
 * service; init installs the instance as Person.pictureUpdater before anything else.
 */
public class ContactsService extends LunaARService implements Person.PersonPictureUpdater {

	/**
	 * Values of the "type" parameter accepted by markVIP. reverseLookup uses the email, im and
	 * phone values too, picking one itself when the caller sends no type.
	 */
	public static final String ADDRESS_TYPE	= "address";
	public static final String CONTACT_TYPE = "contact";
	public static final String EMAIL_TYPE	= "email";
	public static final String IM_TYPE		= "im";
	public static final String PHONE_TYPE	= "phone";
	public static final String OTHER_TYPE 	= "other";

	// Flag for enabling SIM contacts.
	private static final boolean ENABLE_SIM_CONTACTS = true;

	/**
	 * Both CRUD services are built in the constructor and registered as bus categories in init;
	 * the getters at the end hand out these same instances.
	 */
	private ContactsCRUDService crudService;
	private ContactsPalmCRUDService palmCrudService;
	/**
	 * Person ids of addLaunchPoint requests still waiting for a reply, oldest first.
	 * handleAddToLauncher removes the head for each reply, so the reply order must match the order
	 * the requests were sent.
	 */
	private LinkedList<String> pendingIdsForLauncher = new LinkedList<String>();
	/**
	 * Supplies the pick-best accessors whose string values details() gathers from every profile of
	 * a person.
	 */
	private ContactDeDupingUtils utils;
	/**
	 * Created in init; newList and newCount ask it for the query matching a filter.
	 */
	private ContactsServiceQueryCache queryCache;
	/**
	 * Classes whose refresh events newList subscriptions follow; after init it holds only Person.
	 */
	private ArrayList<Class<? extends ActiveRecordBase>> classesForListToObserve;

	/**
	 * Account of the SIM phonebook contacts. It stays null until a capacity query succeeds in
	 * handleInitialSIMQuery or setSIMContacts first runs, and handleSIMQuery reports it only once
	 * set.
	 */
	private Account simAccount;
	/**
	 * Account that save() falls back to when the caller names none, and that setDefaultData ties
	 * new default contacts to; null if account setup in init threw.
	 */
	private Account localAccount;

	/**
	 * FIFO state for outstanding telephony and image requests. Each request enqueues its state and
	 * the named callback removes the head, so callbacks depend on replies arriving in send order;
	 * remove() on an empty queue throws NoSuchElementException.
	 */
	private Queue<CallbackItems> simDeleteQueue = new LinkedList<CallbackItems>();
	private Queue<CallbackItems> simSaveQueue = new LinkedList<CallbackItems>();
	private Queue<CallbackItems> simStatusQueue = new LinkedList<CallbackItems>();
	private Queue<ScaleItems> scaleImageQueue = new LinkedList<ScaleItems>();

	/**
	 * Observer message whose method name routes Contact change notifications to
	 * contactsTableChanged.
	 */
	private SimpleMessage<DatabaseNotification> contactsObserverMessage = null;

	/**
	 * Static copy of the instance logger, set in init, so the static scale callback classes can
	 * log.
	 */
	private static ServiceLogger instanceLogger = null;

	/**
	 * Query helper behind countAllContactPoints and listAllContactPoints; its classesToObserve
	 * tells the list query which refreshes to follow.
	 */
	private WidgetQueryHelper widgetQueryHelper = new WidgetQueryHelper();

	/**
	 * Update payloads produced while no registerForContactUpdates subscription was open, or null
	 * when nothing is pending. The next subscribing registration receives them in order and then
	 * the list is dropped.
	 */
	List<String> pendingContactUpdateNotifications = null;

	/**
	 * Fixed output file for makeVCard and the default target of makeVCardList; each export deletes
	 * any existing file at the path and writes it anew.
	 */
	private static final String VCARDPATH = "/tmp/vcard.vcf";

    /**
     * Creates the helpers that need no service state; everything touching the database or the bus
     * waits for init.
     */
    public ContactsService() {
        utils = new ContactDeDupingUtils();
        crudService = new ContactsCRUDService();
        palmCrudService = new ContactsPalmCRUDService();
    }

	@Override
	protected void init() {

		// Installs this service as the hook Person calls to change a launcher icon, handled in
		// updatePersonPicture.
		Person.pictureUpdater = this;

		instanceLogger = logger; // for static use

		queryCache = new ContactsServiceQueryCache();

		classesForListToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
		classesForListToObserve.add(Person.class);

		// Three class observers are registered: Contact changes go to contactsTableChanged, while
		// ContactSet changes go both to setChanged, which pushes the default account id, and to
		// contactSetTableChanged, which refreshes Person on deletes. Each observer message names
		// the method that will receive the DatabaseNotification.
		SimpleMessage<DatabaseNotification> setObserverMessage = new SimpleMessage<DatabaseNotification>();
		contactsObserverMessage = new SimpleMessage<DatabaseNotification>();
		contactsObserverMessage.setCategory("/");
		contactsObserverMessage.setMethod("contactsTableChanged");
		ActiveRecord.addClassObserverForCustomEvents(Contact.class,this,contactsObserverMessage);
		setObserverMessage.setCategory("/");
		setObserverMessage.setMethod("setChanged");
		ActiveRecord.addClassObserverForCustomEvents(ContactSet.class,this,setObserverMessage);

		SimpleMessage<DatabaseNotification> syncObserverMessage = new SimpleMessage<DatabaseNotification>();
		syncObserverMessage.setCategory("/");
		syncObserverMessage.setMethod("contactSetTableChanged");
		ActiveRecord.addClassObserverForCustomEvents(ContactSet.class, this, syncObserverMessage);

		try {
			// The local account is set up first so its id can become the automatic default account
			// below. The SIM account is not made here; it is created only when the capacity query
			// reply reports success, in handleInitialSIMQuery.
			localAccount = initContactsAccount("local");
			if (ENABLE_SIM_CONTACTS) {
				sendMessage("luna://com.belraria.telephony/simbookCapacityQuery", "{\"type\":\"adn\"}", "handleInitialSIMQuery");
			}
		} catch (ActiveRecordException e) {
			// On failure the exception is logged, localAccount stays null and the default-account
			// step below is skipped, but the rest of init still runs.
			logger.warning("", e);
		}

        // Subscribes to the application manager's bus status; applicationMangerServerStatus
        // subscribes for launch point changes every time the status says it is connected.
        sendMessage("luna://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.palm.applicationManager\",\"subscribe\":\"true\"}", "applicationMangerServerStatus");

		// ensure a default account is set up.
		if (localAccount != null) {
			try {
				ContactsPrefs prefs = ContactsPrefs.getInstance();
				// A default account id of zero is treated as unset; only then is the local account
				// stored, as an automatic default, so an id already set, for example through
				// setDefaultAccount, is kept.
				if (prefs.getDefaultAccountId() == 0) {
					prefs.setAutoDefaultAccountId(localAccount.getId());
				}
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
		}
		// Pings the sync service with no callback, so any reply is dropped.
		sendMessage("luna://com.belraria.pimsync/ping", "", null);
		
		// Exposes the CRUD services' methods under their own categories before the base init runs.
		registerCategory("/crud", crudService);
		registerCategory("/palmCrud", palmCrudService);

		super.init();
	}

	/**
	 * Liveness check that answers with a fixed string.
	 */
	public void ping(ServiceMessage msg) throws LSException {
		msg.respond("PONG");
	}

	/**
	 * getBoolean throws JSONException when "connected" is missing; a status with connected false
	 * does nothing.
	 */
	public void applicationMangerServerStatus( ServiceMessage message ) throws JSONException {
		if( message.getJSONPayload().getBoolean( "connected" ) ) {
			logger.warning("ApplicationManager is on the bus, subscribing for launchpoint changes.");
			sendMessage("palm://com.belraria.applicationManager/launchPointChanges", "{\"subscribe\":true}", "handleLaunchPointChanges");
		}
	}
	
	/**
	 * Receives every launch point change notification. Only the removal of a contacts app launch
	 * point acts: it clears the launcher id of the person whose id was stored in the launch
	 * point's params by addToLauncherPrv, so later icon updates and VIP removals no longer refer
	 * to it.
	 */
	public void handleLaunchPointChanges( ServiceMessage msg ) throws JSONException, ActiveRecordException {
		JSONObject payload = msg.getJSONPayload();

		// optString returns an empty string for absent keys, never null, so the equality tests are
		// what decide here.
		if( payload.optString( "id" ) != null && payload.optString( "id" ).equals( "com.belraria.app.contacts" ) &&
			payload.optString( "change" ) != null && payload.optString( "change" ).equals( "removed" ) ) {  // a contacts launchpoint was removed, clear it from the person

			// getJSONObject and getString throw JSONException if a removal notice lacks params or
			// params.id.
			String personId = payload.getJSONObject( "params" ).getString( "id" );

			Person p = ActiveRecord.findFirst( Sql.all( Person.class ).where( "id = ?", ActiveRecord.getIdAsLong( personId ) ) );

			// A person already deleted is ignored; only the launcherId column is written.
			if( p != null ) {
				p.setLauncherId( null );
				p.update( "launcherId" );
				// The refresh is raised on Contact; contactsTableChanged then turns it into a
				// Person refresh for list subscribers.
				Database.notifyClassRefreshEvent(Contact.class);
			}
		}
	}
	
	/**
	 * Gets the CONTACTS account singleton for the given name and makes sure its folder holds at
	 * least one ContactSet, so contacts of that account always have a set to join. For the SIM
	 * phonebook name the account, its credentials and a newly made set get backup ID 0; for any
	 * other name a new set gets the fixed backup ID below. Sets that already exist are left
	 * untouched.
	 */
	private static Account initContactsAccount(String prgName)
			throws ActiveRecordException {
		// Get an account record
		Account localAcct = SingletonAccount.get("CONTACTS", prgName);

		// fix for simphonebook: clear the backup IDs
		if ("simphonebook".equals(prgName)) {
			// Saves only when a change is needed, so repeated starts do not rewrite the account.
			if (localAcct.getBackupID() != 0L) {
				localAcct.setBackupID(0L);
				localAcct.save();
			}
			// Accounts without credentials skip this step.
			Credentials cred = localAcct.getCredentials();
			if (cred != null) {
				if (cred.getBackupID() != 0L) {
					cred.setBackupID(0L);
					cred.save();
				}
			}
		}
		// Does the account have a folder?
		if (localAcct.getFolder().getCount() == 0) {
			// Add an empty contact set
			ContactSet set = new ContactSet();
			set.setAutoGenerated(true);
			if ("simphonebook".equals(prgName)) {
				set.setBackupID(0L); // see above.
			} else {
				set.setBackupID(-10000000L); // every other local account.
			}
			localAcct.getFolder().push(set);
		}

		return localAcct;
	}

	/**
	 * Static setup usable without a running service instance: the same local-account and
	 * default-account steps as init. It then saves and deletes one Location, which leaves no row
	 * behind.
	 */
	public static void setupDefaultData() throws ActiveRecordException {

		Account localAccount = ContactsService.initContactsAccount("local");

		if (localAccount != null) {
			ContactsPrefs prefs = ContactsPrefs.getInstance();
			if (prefs.getDefaultAccountId() == 0) {
				prefs.setAutoDefaultAccountId(localAccount.getId());
			}
		}

		Location l = new Location();
		l.save();
		l.delete();
	}

	/**
	 * Lists persons as slices for the person list, name-filtered and minus excluded ids, through
	 * doListQuery. The order parameter picks the sort: empty gives sortKeyIntl, LAST_FIRST gives
	 * lastName,firstName and NONE gives id; any other value is answered with BadParam and an empty
	 * string is returned.
	 */
	public String list(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException {

		JSONObject requestParams = msg.getJSONPayload();

		// optString gives an empty string for absent keys, so the length checks below treat
		// missing and empty alike.
		String filter = requestParams.optString("filter");
		JSONArray exclusion = requestParams.optJSONArray("exclusion");
		String orderParam = requestParams.optString("order");
		
		String orderByColumns = "sortKeyIntl";
		if (orderParam != null && orderParam.length() > 0) {
			if (orderParam.equals("LAST_FIRST"))
				orderByColumns = "lastName,firstName";
			else if (orderParam.equals("NONE"))
				orderByColumns = "id";
			else {
				msg.respondError("BadParam", "Invalid 'order' param: "
						+ orderParam);
				return "";
			}
		}

		// Column list and filter parameter names passed on to doListQuery together with the query.
		List<String> filterFields = new ArrayList<String>();
		filterFields.add("sortKeyIntl");

		SqlFind query = Sql.all(Person.class).slices(
				"firstName", "middleName",
				"lastName", "companyName",
				"pictureLoc", "pictureLocSquare",
				"isMe", "displayText",
				"imAvailability", "contactCount");

		if (orderByColumns != null) {
			query = query.orderBy(orderByColumns);
		}
		// The WHERE text and its positional parameters are built side by side so each ? lines up
		// with one entry in params.
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		if (filter != null && filter.length() > 0) {
			ContactQueryHelper.appendWhereForNameSearch(queryBuilder, params, filter);
		}

		// exclude each of the given person ids
		if (exclusion != null && exclusion.length() > 0) {
			if (filter != null && filter.length() > 0) {
				queryBuilder.append(" AND ");
			}

			queryBuilder.append('(');
			int i = 0;
			for (; i < (exclusion.length() - 1); ++i) {
				queryBuilder.append("id <> ? AND ");
				params.add(exclusion.getLong(i));
			}

			queryBuilder.append("id <> ?)");
			params.add(exclusion.getLong(i));
		}

		// A WHERE is set only when at least one parameter was collected, so a request with neither
		// filter nor exclusions lists every person.
		if (params.size() > 0) {
			query.where(queryBuilder.toString(), params.toArray());
		}

		List<String> filterParams = new ArrayList<String>();
		filterParams.add("filter");

		return doListQuery(msg, query, filterFields, null, filterParams, 4);
	}

	/**
	 * Returns contact points from getContactPointQuery, skipping any that repeats one already
	 * taken for the same person. Rows are read in pages and each gets a key starting with the
	 * person id: phones add their trailing digits, IMs the lowercased service name and value,
	 * emails the lowercased value, and other types nothing more. The first row seen for a key
	 * wins; later ones are logged and dropped.
	 */
	public void listUniqueContactPoints(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		SqlFind<ActiveRecordSlice> query = getContactPointQuery(msg);
		// A null query means getContactPointQuery already answered with BadParam.
		if (query == null) {
			return; // the method responded to the message already
		}

		JSONObject params = msg.getJSONPayload();

		// limit defaults to 50 when not given.
		int limit = params.optInt("limit", 50);
		// Pages are oversized on the guess that about 30% of rows will be duplicates. Example:
		// limit 50 gives 50 / 0.7 = 71.4, cast down to 71 rows per page.
		final double roughDuplicateGuess = 0.30;
		int loopLimit =         (int)(limit / (1.0 - roughDuplicateGuess));
		int loopOffset = 0;

		List<ActiveRecordSlice> resultsWithDupes = ActiveRecord.find(query.limit(loopOffset, loopLimit)); 

		List<ActiveRecordSlice> results = new ArrayList<ActiveRecordSlice>();
		Set<String> keys = new HashSet<String>();

		// Stops once enough unique rows are collected or a page comes back empty. Every row of a
		// page is examined, so the result may hold more than limit entries; count reports its
		// actual size.
		while (results.size() < limit && resultsWithDupes.size() > 0) {

			for (ActiveRecordSlice maybeDupe : resultsWithDupes) {

				String type = (String) maybeDupe.getField("type");
				StringBuilder sb = new StringBuilder();
				Long pid = (Long) maybeDupe.getField("Person_id");

				sb.append(pid);
				sb.append('\t');

				if ("PHONE".equals(type)) {

					String value = (String) maybeDupe.getField("trailingDigits");
					if (value == null) {
						value = "";
					}

					sb.append(value);

				} else if ("IM".equals(type)) {

					String value = (String) maybeDupe.getField("value");
					if (value == null) { value = ""; }

					String service = (String) maybeDupe.getField("serviceName");
					if (service == null) { service = ""; }

					sb.append(service.toLowerCase());
					sb.append('\t');
					sb.append(value.toLowerCase());

				} else if ("EMAIL".equals(type)) {

					String value = (String) maybeDupe.getField("value");
					if (value == null) { value = ""; }

					sb.append(value.toLowerCase());
				}

				String key = sb.toString();
				if (!keys.contains(key)) {
					results.add(maybeDupe);
					keys.add(key);
				} else {
					logger.warning("got dupe! key=" + key);
				}
			}
			// Advancing the offset by the page size reads the next window of the same ordered
			// query.
			if (results.size() < limit) { // not enough yet, fetch the next page
				loopOffset += loopLimit;
				resultsWithDupes = ActiveRecord.find(query.limit(loopOffset, loopLimit));
			}
		}

		// append creates the list array on first use, so an empty result has no list key, only
		// count, offset and limit.
		JSONObject response = new JSONObject();
		for (ActiveRecordSlice result : results) {
			response.append("list", result.toJSONObject());
		}

		response.put("count", results.size());
        // offset is always 0 because paging is internal to this call.
        response.put("offset", 0);
		response.put("limit", limit);
		msg.respond(response.toString());
	}
	
	/**
	 * Counts rows of the widget query held by widgetQueryHelper; listAllContactPoints returns the
	 * rows themselves.
	 */
	public void countAllContactPoints(ServiceMessage msg)
	throws JSONException, ActiveRecordException, LSException {
	    
	    doSizeQuery(msg, Database.getDatabase(), widgetQueryHelper);
	}

	/**
	 * Lists through the widget query helper, observing its classes so subscriptions follow their
	 * changes.
	 */
	public void listAllContactPoints(ServiceMessage msg)
	throws JSONException, ActiveRecordException, LSException {
	    
	    doListQueryNew(
	            msg, Database.getDatabase(), widgetQueryHelper,
	            widgetQueryHelper.classesToObserve, 0);
	}

	/**
	 * Builds the query behind listUniqueContactPoints: ContactPoint as CP joined to Contact, that
	 * joined to Person, with Person columns aliased Person_* and Contact name columns aliased
	 * match_*. Every parameter is optional. Returns null after answering BadParam when order is
	 * anything other than empty or NONE, so callers must stop on null.
	 */
	private SqlFind<ActiveRecordSlice> getContactPointQuery( ServiceMessage msg )
	throws JSONException, ActiveRecordException, LSException {

		String personIdAlias = "Person_id";
		// these params are ALL optional!
		JSONObject params = msg.getJSONPayload();
		String filter = params.optString("filter");
		String orderParam = params.optString("order");
		boolean includePhones = params.optBoolean("includePhones");
		boolean includeEmails = params.optBoolean("includeEmails");
		boolean includeIMs = params.optBoolean("includeIMs");

		String orderByColumns;
		if ("NONE".equals(orderParam)) {
			orderByColumns = "id";
		} else if (orderParam != null && orderParam.length() > 0) {
			msg.respondError("BadParam", "Invalid 'order' param: "
					+ orderParam);
			return null;

		} else {
			orderByColumns = "sortKeyIntl";
		}

		// build the WHERE clause:
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> queryParams = new ArrayList<Object>();
		// The name filter is matched against the owning Contact's name columns, through the
		// Contact. prefix.
		if (filter != null && filter.length() > 0) {

			ContactQueryHelper.appendWhereForNameSearch(
					"Contact.", queryBuilder, queryParams, filter);
            // AND is added only when a type term will follow the name terms.
            if (includeEmails || includeIMs || includePhones) {
        		queryBuilder.append(" AND ");
            }
		}

		// Example: includePhones and includeIMs give type IN (?,?) with params PHONE and IM;
		// deleteCharAt drops the comma left after the last ?. With no include flag set, points of
		// every type are returned.
		if (includeEmails || includeIMs || includePhones) {
			queryBuilder.append("type IN (");
			if (includePhones) { queryBuilder.append("?,"); queryParams.add("PHONE"); }
			if (includeEmails) { queryBuilder.append("?,"); queryParams.add("EMAIL"); }
			if (includeIMs) { queryBuilder.append("?,"); queryParams.add("IM"); }
			queryBuilder.deleteCharAt(queryBuilder.length() - 1);
			queryBuilder.append(')');
		}

		// The Person_ aliases let listUniqueContactPoints read Person_id and keep person columns
		// apart from the match_ contact columns in each slice.
		Column personId = Column.create("Person.id", Long.class).alias(personIdAlias);
		Column personFirstName = Column.create("Person.firstName", String.class).alias("Person_firstName");
		Column personLastName = Column.create("Person.lastName", String.class).alias("Person_lastName");
		Column personCompanyName = Column.create("Person.companyName", String.class).alias("Person_companyName");
		Column personDisplayText = Column.create("Person.displayText", String.class).alias("Person_displayText");
		Column personNickName = Column.create("Person.nickname", String.class).alias("Person_nickname");
		Column personPicLoc = Column.create("Person.pictureLoc", String.class).alias("Person_pictureLoc");
		Column personPicLocSq = Column.create("Person.pictureLocSquare", String.class).alias("Person_pictureLocSquare");

		SqlFind personPart = Sql.allAs(Person.class, "Person")
			.slices(personId, personFirstName, personLastName, personCompanyName,
					personDisplayText, personNickName, personPicLoc, personPicLocSq);

		Column contactFirstName = Column.create("Contact.firstName", String.class).alias("match_firstName");
		Column contactLastName = Column.create("Contact.lastName", String.class).alias("match_lastName");
		Column contactCompanyName = Column.create("Contact.companyName", String.class).alias("match_companyName");
		Column contactDisplayText = Column.create("Contact.displayText", String.class).alias("match_displayText");
		Column contactNickName = Column.create("Contact.nickname", String.class).alias("match_nickname");
		Column contactMiddleName = Column.create("Contact.middleName", String.class).alias("match_middleName");
		SqlFind contactPart = Sql.allAs(Contact.class, "Contact")
			.slices(contactFirstName, contactLastName, contactCompanyName,
					contactDisplayText, contactNickName, contactMiddleName);

		Column type = Column.create("CP.type", String.class).alias("type");
		Column value = Column.create("CP.value", String.class).alias("value");
		Column label = Column.create("CP.label", Integer.class).alias("label");
		Column customLabel = Column.create("CP.customLabel", String.class).alias("customLabel");
		Column trailingDigits = Column.create("CP.trailingDigits", String.class).alias("trailingDigits");
		Column serviceName = Column.create("CP.serviceName", String.class).alias("serviceName");
		SqlFind contactPointPart = Sql.allAs(ContactPoint.class, "CP")
			.slices(type, value, label, customLabel, trailingDigits, serviceName);	

		SqlFind contactJoinQuery = Sql.join(contactPointPart, contactPart);
		SqlFind nameJoinQuery = Sql.join(contactJoinQuery, personPart);

		// As in list(), the WHERE is applied only when parameters were collected.
		if (queryParams.size() > 0) {
			nameJoinQuery = nameJoinQuery.where(queryBuilder.toString(),
					queryParams.toArray());
		}

		return nameJoinQuery.orderBy(orderByColumns);
	}

	/**
	 * Lists every stored address joined to its contact and person, with the same order rules as
	 * getContactPointQuery; here the name filter is applied to Person columns and the address
	 * columns keep their own names.
	 */
	public void listAllPhysicalAddresses(ServiceMessage msg)
	throws JSONException, ActiveRecordException, LSException {

		String personIdAlias = "Person_id";
		// these params are ALL optional!
		JSONObject params = msg.getJSONPayload();
		String filter = params.optString("filter");
		String orderParam = params.optString("order");

		String orderByColumns;
		if ("NONE".equals(orderParam)) {
			orderByColumns = "id";
		} else if (orderParam != null && orderParam.length() > 0) {
			msg.respondError("BadParam", "Invalid 'order' param: " + orderParam);
			return;
		} else {
			orderByColumns = "sortKeyIntl";
		}

		// build the WHERE for Person:
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> queryParams = new ArrayList<Object>();
		// The Person. prefix keeps the filter's column names on the person side of the join.
		if (filter != null && filter.length() > 0) {
			ContactQueryHelper.appendWhereForNameSearch(
					"Person.", queryBuilder, queryParams, filter);
		}

		Column personId = Column.create("Person.id", Long.class).alias(personIdAlias);
		Column freeformAddress = Column.create("Address.freeformAddress", String.class);
		Column personFirstName = Column.create("Person.firstName", String.class).alias("Person_firstName");
		Column personLastName = Column.create("Person.lastName", String.class).alias("Person_lastName");
		Column personCompanyName = Column.create("Person.companyName", String.class).alias("Person_companyName");
		Column personDisplayText = Column.create("Person.displayText", String.class).alias("Person_displayText");
		Column personNickName = Column.create("Person.nickname", String.class).alias("Person_nickname");
		Column personPicLoc = Column.create("Person.pictureLoc", String.class).alias("Person_pictureLoc");
		Column personPicLocSq = Column.create("Person.pictureLocSquare", String.class).alias("Person_pictureLocSquare");

		SqlFind personPart = Sql.allAs(Person.class, "Person")
			.slices(personId, personFirstName, personLastName, personCompanyName,
					personDisplayText, personNickName, personPicLoc, personPicLocSq);

		SqlFind contactPart = Sql.all(Contact.class);
		SqlFind addressPart = Sql.allAs(Location.class, "Address")
			.slices("label", "customLabel", freeformAddress,
					"streetAddress", "city", "state",
					"zipCode", "country", "latitude",
					"longitude");

		SqlFind contactJoinQuery = Sql.join(addressPart, contactPart);
		SqlFind nameJoinQuery = Sql.join(contactJoinQuery, personPart);
		if (queryParams.size() > 0) {
			nameJoinQuery = nameJoinQuery.where(queryBuilder.toString(), queryParams.toArray());
		}

		doListQuery(msg, nameJoinQuery.orderBy(orderByColumns),null,null,null, 0);
	}

	/**
	 * Returns one person record by id through doRecordQuery; getString throws when id is missing.
	 */
	public void basicDetails(ServiceMessage msg)
			throws ActiveRecordException, JSONException, LSException {

		JSONObject params = msg.getJSONPayload();
		doRecordQuery(msg, Person.class, params.getString("id"));
	}

	/*
	 * Returns the details for a person. Unless "collapse" is false, all contacts
	 * linked to the person are de-duplicated into a single record.
	 */
	public void details(ServiceMessage msg)
			throws ActiveRecordException, JSONException, LSException {

		JSONObject params = msg.getJSONPayload();
		String personIdStr = params.getString("id");

		// for de-duping
		boolean collapse = params.optBoolean("collapse", true);
		// vipOnly narrows every associate kind below except custom fields, which always pass
		// false.
		boolean vipOnly = params.optBoolean("vipOnly");

		Person p = null;
		List<Contact> profiles = null;

		// OK, get the array of contact profiles for that person.
		if (personIdStr != null) {
			// Profiles are ordered primary first, and the company/title and notes passes below
			// rely on that order for precedence.
			long personId = ActiveRecord.getIdAsLong(personIdStr);
			p = ActiveRecord.findById(Person.class, personId);

			// These tables are joined as follows:
			// Contact.Person_id --> Person.id
			SqlFind<Contact> sql = Sql.all(Contact.class)
					.where(Sql.whereIs(Contact.personRelationship, personId))
					.orderBy("isPrimary DESC");

			profiles = ActiveRecord.find(sql);
		}

		// With no profiles the method falls through to a NoContact error, so a person with no
		// contacts is reported the same way as an unknown id.
		if (profiles != null && !profiles.isEmpty()) {

			// don't collapse contacts into a "record" if the client requests this.
			if (!collapse) {

				// With collapse false the reply holds the person plus one full record per profile
				// built by getDetailsHelper, with nothing merged.
				JSONObject response = new JSONObject();
				response.put("person", p.toJSONObject());

				for (Contact profile : profiles) {
					response.append("list", getDetailsHelper(profile));
				}

				String responseStr = response.toString();
				msg.respond(responseStr);
				return;
			}

			// The merged record starts from the person's own JSON, or empty when the person row is
			// gone, and associates of every profile are then added de-duplicated.
			JSONObject record = new JSONObject();

			if (p != null) {
				record = p.toJSONObject();
			}

			// collect the de-duplicated associates of all profiles:
			// phones, emails, IMs, addresses, urls and custom fields

			Collection<PhoneNumber> phones = ContactDeDupingUtils.collectAssociates(profiles, PhoneNumber.class, ContactPoint.contactRelationship, vipOnly);

			for (PhoneNumber ph : phones) {
				record.append("phoneNumbers", ph.toJSONObject());
			}

			Collection<EmailAddress> emails = ContactDeDupingUtils.collectAssociates(profiles, EmailAddress.class, ContactPoint.contactRelationship, vipOnly);

			for (EmailAddress email : emails) {
				record.append("emailAddresses", email.toJSONObject());
			}

			Collection<IMName> ims = ContactDeDupingUtils.collectAssociates(profiles, IMName.class, ContactPoint.contactRelationship, vipOnly);

			for (IMName im : ims) {
				record.append("imNames", im.toJSONObject());
			}

			Collection<Location> locations = ContactDeDupingUtils.collectAssociates(profiles, Location.class, Location.contactRelationship, vipOnly);

			for (Location loc : locations) {
				record.append("addresses", loc.toJSONObject());
			}

			Collection<ContactUrl> urls = ContactDeDupingUtils.collectAssociates(profiles, ContactUrl.class, ContactUrl.contactRelationship, vipOnly);

			for (ContactUrl url : urls) {
				record.append("urls", url.toJSONObject());
			}

			// custom fields are never filtered by VIP.
			Collection<CustomContactField> customFields = ContactDeDupingUtils.collectAssociates(profiles, CustomContactField.class, CustomContactField.contactRelationship, false);

			for (CustomContactField field : customFields) {
				record.append("customFields", field.toJSONObject());
			}

			// company and job title come from the first profile that has either

			record.remove("companyName");
			record.remove("jobTitle");

			for (Contact c : profiles) {

				String company = c.getCompanyName();
				String title = c.getJobTitle();

				if ((company != null && company.length() > 0)
						|| (title != null && title.length() > 0)) {

					record.put("companyName", company);
					record.put("jobTitle", title);

					break;
				}
			}

			// For each accessor that utils supplies, the person's value under that key is replaced
			// by the list of strings collectStrings reads from the profiles through the reflective
			// Method; an empty list leaves the key absent. Reflection failures are printed and
			// that key stays removed.
			for (Map.Entry<String, Method> entry : utils.getPickBestAccessors()) {

				record.remove(entry.getKey());

				try {

					List<String> results = ContactDeDupingUtils.collectStrings(profiles, entry.getValue());

					if (!results.isEmpty()) {
						record.put(entry.getKey(), results);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			// Notes from every profile are appended in profile order, so notes is always an array,
			// even with one note.
			for (Contact c : profiles) {

				String notes = c.getNotes();

				if (notes != null && notes.length() > 0) {
					record.append("notes", notes);
				}
			}

			JSONObject response = new JSONObject();
			response.put("record", record);

			String responseStr = response.toString();
			msg.respond(responseStr);
			return;
		}
		// Reached when the person has no contacts or the id matched nothing.
		String message = "no profiles for person id=" + personIdStr;
		msg.respondError("NoContact", message);
	}

	/**
	 * Returns one contact's full record with no merging; getDetailsHelper reads the contact's id,
	 * so an unknown id fails there.
	 */
	public void profileDetails(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		JSONObject params = msg.getJSONPayload();
		String contactId = params.getString("id");
		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(contactId));

		JSONObject record = getDetailsHelper(c);

		JSONObject response = new JSONObject();
		response.put("record", record);

		String responseStr = response.toString();
		msg.respond(responseStr);
	}

	/**
	 * Builds a contact's JSON with each associate kind attached under its own key. Kinds with no
	 * rows get no key at all, because jsonizeAssociates returns null for them.
	 */
	private JSONObject getDetailsHelper(Contact c) throws JSONException, ActiveRecordException {

		JSONObject record = c.toJSONObject();
		record.remove("readOnly"); // prevent spoofing by sync adapters

		JSONArray phones = jsonizeAssociates(c.getId(), PhoneNumber.class, ContactPoint.contactRelationship);
		if (phones != null) { record.put("phoneNumbers", phones); }

		JSONArray emails = jsonizeAssociates(c.getId(), EmailAddress.class, ContactPoint.contactRelationship);
		if (emails != null) { record.put("emailAddresses", emails); }

		JSONArray ims = jsonizeAssociates(c.getId(), IMName.class, ContactPoint.contactRelationship);
		if (ims != null) { record.put("imNames", ims); }

		JSONArray addrs = jsonizeAssociates(c.getId(), Location.class, Location.contactRelationship);
		if (addrs != null) { record.put("addresses", addrs); }

		JSONArray urls = jsonizeAssociates(c.getId(), ContactUrl.class, ContactUrl.contactRelationship);
		if (urls != null) { record.put("urls", urls); }

		JSONArray customs = jsonizeAssociates(c.getId(), CustomContactField.class, CustomContactField.contactRelationship);
		if (customs != null) { record.put("customFields", customs); }

		return record;
	}

	/**
	 * Loads every row of clazz whose relationship points at the given contact id and turns each
	 * into JSON. Returns null rather than an empty array when there are none, which callers use to
	 * leave the key out.
	 */
	private <T extends ActiveRecordBase> JSONArray jsonizeAssociates(
			long cid, Class<T> clazz, Relationship<Contact> relationship) throws ActiveRecordException {

		// fetch all associates of the given contact and put them into a JSON array

		List<T> associates = ActiveRecord.find(
				Sql.all(clazz).where(Sql.whereIs(relationship, cid)));

		if (associates.isEmpty()) {
			return null;
		}

		JSONArray arr = new JSONArray();
		for (ActiveRecordBase assoc : associates) {
			arr.put(assoc.toJSONObject());
		}
		return arr;
	}

	// This will contain one "preferred" instance of T for each distinct hash for a given Person.
	private <T extends ActiveRecordBase> Collection<T> collectPersonAssociatesWhere(
			long personId, SqlFind<T> left, Relationship<Contact> relationship) throws ActiveRecordException {

		// collapse set into a map
		Map<String, T> collapsed = new HashMap<String, T>();

		// Joins the caller's query to the contacts of the given person through relationship, so
		// any where already set on left, such as the type filter from listContactPointsPrv, still
		// applies.
		SqlFind<T> sql = Sql.join(left, relationship,
				Sql.all(Contact.class)
					.where(Sql.whereIs(Contact.personRelationship, personId)));

		List<T> associates = ActiveRecord.find(sql);

		// Example: two profiles holding the same number hash alike; the one with the higher
		// getRating stays, and on a tie the first one seen stays, since only a strictly greater
		// rating replaces it.
		for (T assoc : associates) {

			// the hash is the key used to de-duplicate associates
			T existing = (collapsed.get(ContactsAssociateHasher.getHash(assoc)));

			if (existing == null) {
				collapsed.put(ContactsAssociateHasher.getHash(assoc), assoc);
				continue;
			}

			// keep the higher-rated one
			if (ContactsAssociateHasher.getRating(assoc) >
				ContactsAssociateHasher.getRating(existing)) {

				collapsed.put(ContactsAssociateHasher.getHash(assoc), assoc);
			}
		}

		// The values come back in HashMap order, not in the order the query returned them.
		return collapsed.values();
	}

	/**
	 * Returns the de-duplicated contact points of one person with their count; with no include
	 * flag set every type is returned.
	 */
	public void listContactPoints(ServiceMessage msg)
			throws ActiveRecordException, JSONException, LSException {

		JSONObject params = msg.getJSONPayload();
		boolean emails = params.optBoolean("includeEmails");
		boolean phones = params.optBoolean("includePhones");
		boolean ims = params.optBoolean("includeIMs");
		long pId = ActiveRecord.getIdAsLong(params.getString("id"));

		JSONArray list = listContactPointsPrv(pId, emails, phones, ims);
		JSONObject response = new JSONObject();
		response.put("count", list.length());
		response.put("list", list);

		msg.respond(response.toString());
	}

	/**
	 * Pages through persons, sliced, name-filtered and ordered as in list(), and attaches each
	 * one's de-duplicated contact points under contactPoints. offset and limit default to 0; a
	 * limit of 0 means no paging, and offset is only used together with a positive limit.
	 */
	public void listContactPointsForPersons(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		boolean emails = params.optBoolean("includeEmails");
		boolean phones = params.optBoolean("includePhones");
		boolean ims = params.optBoolean("includeIMs");
		int offset = params.optInt("offset");
		int limit = params.optInt("limit");
		String filter = params.optString("filter");
		String orderParam = params.optString("order");

		// Start time for the fine-level timing log below.
		long start = System.currentTimeMillis();
		
		// Only an empty order or NONE is accepted here; LAST_FIRST, valid in list(), is answered
		// with BadParam.
		String orderByColumns = "sortKeyIntl";
		if (orderParam != null && orderParam.length() > 0) {
			if (orderParam.equals("NONE"))
				orderByColumns = "id";
			else {
				msg.respondError("BadParam", "Invalid 'order' param: "
						+ orderParam);
				return;
			}
		}

		SqlFind query = Sql.all(Person.class).slices(
				"firstName", "lastName",
				"companyName", "pictureLoc",
				"pictureLocSquare", "isMe",
				"displayText", "imAvailability",
				"contactCount");

		if (orderByColumns != null) {
			query = query.orderBy(orderByColumns);
		}

		StringBuilder queryBuilder = new StringBuilder();
		List<Object> queryParams = new ArrayList<Object>();
		if (filter != null && filter.length() > 0) {
			ContactQueryHelper.appendWhereForNameSearch(
					queryBuilder, queryParams, filter);
		}

		if (queryParams.size() > 0) {
			query.where(queryBuilder.toString(), queryParams.toArray());
		}

		if (limit > 0) { query.limit(offset, limit); }

		List<ActiveRecordSlice> personList = ActiveRecord.find(query);
		JSONArray list = new JSONArray();
		long preLoop = System.currentTimeMillis();
		
		for (ActiveRecordSlice person : personList) {
			
			JSONObject personJSON = person.toJSONObject();

			// One contact point query per person; the timing log reports the time spent in this
			// loop separately.
			JSONArray points = listContactPointsPrv(
					person.getId(), emails, phones, ims);
			personJSON.put("contactPoints", points);

			list.put(personJSON);
		}

		long postLoop = System.currentTimeMillis();
		
		JSONObject response = new JSONObject();
		response.put("list", list);
		
		String responseStr = response.toString();
		long end = System.currentTimeMillis();
		
		msg.respond( responseStr );
		// Timings and the contact point total are computed only when fine logging is on, and only
		// after the reply has been sent.
		if (logger.isLoggable(Level.FINE)) {
			int contactPtCount = 0;
			for (int i = 0; i < list.length(); i++) {
				JSONObject person = list.getJSONObject(i);
				contactPtCount += person.getJSONArray("contactPoints").length();
			}
			logger.fine("**** listContactPointsForPersons timings: people=" + list.length() + ", contactpts=" + contactPtCount
					+ " total ms=" + (end - start) + " inner loop ms=" + (postLoop - preLoop) + " params were:"
					+ params.toString());
		}
	}

	/**
	 * Builds the type filter as OR-joined terms on the query before it is joined to the person's
	 * contacts. Example: emails and ims give type = ? OR type = ? with params EMAIL and IM; with
	 * no flag set no where is added and every type is collected.
	 */
	private JSONArray listContactPointsPrv(long pId, boolean emails, boolean phones, boolean ims)
			throws ActiveRecordException, JSONException, LSException {

		SqlFind<ContactPoint> query = Sql.all(ContactPoint.class);
		StringBuilder sb = new StringBuilder();
		List<String> paramsList = new ArrayList<String>();
		
		if (emails || phones || ims) {
			boolean insertOr = false;
			if (emails) {
				sb.append("type = ?");
				paramsList.add("EMAIL");
				insertOr = true;
			}
			
			if (phones) {
				if (insertOr)
					sb.append(" OR ");
				sb.append("type = ?");
				paramsList.add("PHONE");
				insertOr = true;
			}
			
			if (ims) {
				if (insertOr)
					sb.append(" OR ");
				sb.append("type = ?");
				paramsList.add("IM");
				insertOr = true;
			}
			
			query.where(sb.toString(), paramsList.toArray());
		}

		Collection<ContactPoint> results = collectPersonAssociatesWhere(pId, query,
				ContactPoint.contactRelationship);

		JSONArray list = new JSONArray();

		for (ContactPoint cp : results) {
			list.put(cp.toJSONObject());
		}

		return list;
	}

	/**
	 * Finds the contact point matching value and returns it with the owning person, using JSON
	 * null for either when nothing matches. With no type it guesses: a valid phone number first,
	 * then a valid email address, otherwise an IM name. An explicit type outside phone, email and
	 * im is rejected.
	 */
	public void reverseLookup(ServiceMessage msg)
			throws JSONException, LSException, ActiveRecordException {

		logger.info("IN ContactsService.reverseLookup");

		JSONObject params = msg.getJSONPayload();
		String value = params.getString("value");
		String type = params.optString("type");

		// optString returns an empty string for an absent type, which triggers the guess.
		if ("".equals(type)) {
			if (PhoneNumber.isValid(value)) {
				type = PHONE_TYPE;
			} else if (EmailAddress.isValid(value)) {
				type = EMAIL_TYPE;
			} else {
				type = IM_TYPE;
			}
		}

		Contact c = null;
		ContactPoint match = null;
		Person p = null;

		if (PHONE_TYPE.equals(type)) {
			match = PhoneNumber.findPhoneMatch(value);
		} else if (EMAIL_TYPE.equals(type)) {
			match = EmailAddress.findEmailMatch(value);
		} else if (IM_TYPE.equals(type)) {
			// An absent serviceName is passed as an empty string.
			String service = params.optString("serviceName");
			match = IMName.findIMMatch(service, value);
		} else {
			msg.respondError("-1", "Bad type for reverse lookup: " + type);
			logger.info("OUT ContactsService.reverseLookup on error: bad type");
			return;
		}

		// Each step of match, contact and person may be missing; any gap leaves the record null in
		// the reply.
		if (match != null) {
			c = match.getContactAssociation().get();
			if (c != null) {
				p = c.getPerson();
			}
		}

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("record", (p != null) ? p.toJSONObject() : JSONObject.NULL);
		jsonResponse.put("match", (match != null) ? match.toJSONObject() : JSONObject.NULL);

		msg.respond(jsonResponse.toString());
		logger.info("OUT ContactsService.reverseLookup");
	}

	/**
	 * Looks up several addresses in one call. Each entry returned by findEmailMatches, including a
	 * null one, becomes a {match, record} object in the same order; a null list gives an empty
	 * matches array.
	 */
	public void reverseLookupEmails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {

		logger.info("IN ContactsService.reverseLookupEmails");

		JSONObject params = msg.getJSONPayload();
		JSONArray emails = params.getJSONArray("emails");

		List<EmailAddress> matches = EmailAddress.findEmailMatches(emails);

		JSONObject jsonResponse = new JSONObject();
		JSONArray matchesArray = new JSONArray();

		if (matches != null) {
			for (EmailAddress match : matches) {
				Contact c = null;
				Person p = null;
				if (match != null) {
					c = match.getContactAssociation().get();
					if (c != null) {
						p = c.getPerson();
					}
				}
				JSONObject matchObj = new JSONObject();
				matchObj.put("match", (match != null) ? match.toJSONObject() : JSONObject.NULL);
				matchObj.put("record", (p != null) ? p.toJSONObject() : JSONObject.NULL);
				matchesArray.put(matchObj);
			}
		}
		jsonResponse.put("matches", matchesArray);
		msg.respond(jsonResponse.toString());
		logger.info("OUT ContactsService.reverseLookupEmails");
	}

	/**
	 * Moves every contact of each person listed in toLink onto the primary person. An id whose
	 * person has no contacts is logged and skipped while the rest are still linked. The reply is
	 * sent before the update notification, and no notification goes out when nothing was linked.
	 * Returns false only when the primary person is missing.
	 */
	public boolean link(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, InvalidContactConfigurationException {
		JSONObject params = msg.getJSONPayload();
		String primaryIdStr = params.getString("primaryId");
		long primaryId = ActiveRecord.getIdAsLong(primaryIdStr);
		JSONArray personsToLink = params.getJSONArray("toLink");

		Person primaryPerson = ActiveRecord.findById(Person.class, primaryId);
		if (primaryPerson == null) {
			msg.respondError("NoContact", "link(): unable to find primary Person with id=" + primaryId);
			return false;
		}

		JSONArray contactIds = new JSONArray();

		// Entries of toLink are person ids, each expanding to all of that person's contacts.
		for (int i = 0; i < personsToLink.length(); ++i) {

			String idStr = personsToLink.getString(i);
			long id = ActiveRecord.getIdAsLong(idStr);
			List<Contact> toLink = ActiveRecord.find(
					Sql.all(Contact.class).where(Sql.whereIs(Contact.personRelationship, id)));

			if (toLink == null || toLink.isEmpty()) {
				logger.warning("WARNING: ContactsService.link() unable to find Person to link, id=" + idStr);
				continue;
			}
			for (Contact c : toLink) {
				c.linkToPerson(primaryPerson);
				contactIds.put(c.getId());
			}
		}

		// respondTrue is sent even when every id was skipped.
		msg.respondTrue();
		if (contactIds.length() != 0) {
			JSONObject toReturn = new JSONObject();
			toReturn.put("contactIds", contactIds);
			notifyContactUpdate(toReturn.toString());
		}
		return true;
	}
	
	/**
	 * Same as link, except the primary and the entries of toLink are contact ids; the primary
	 * contact's current person becomes the target, and its id is returned to the caller.
	 */
	public void linkContacts( ServiceMessage msg ) throws JSONException, ActiveRecordException, LSException, InvalidContactConfigurationException
	{
		JSONObject params = msg.getJSONPayload();
		String primaryIdStr = params.getString("primaryId");
		long primaryId = ActiveRecord.getIdAsLong(primaryIdStr);
		JSONArray contactsToLink = params.getJSONArray("toLink");

		Contact primary = ActiveRecord.findById(Contact.class, primaryId);
		if (primary == null) {
		    msg.respondError("NoContact", "link(): unable to find contact with id=" + primaryId);
		    return;
		}
		Person primaryPerson = primary.getPerson();
		
		JSONArray contactIds = new JSONArray();
		for (int i = 0; i < contactsToLink.length(); ++i) {
		    String idStr = contactsToLink.getString(i);
		    long id = ActiveRecord.getIdAsLong(idStr);
		    Contact c = ActiveRecord.findById(Contact.class, id);
		    if (c == null) {
		        logger.warning("WARNING: ContactsService.linkContacts() unable to find contact to link, id="
		                + idStr);
		        continue;
		    }
		    // Linking uses the person object read once before the loop, so every contact ends on
		    // the same person.
		    c.linkToPerson(primaryPerson);
		    contactIds.put(c.getId());
		}
		
		JSONObject response = new JSONObject();
		response.put("personId", primaryPerson.getIdAsString());
		msg.respond(response.toString());
		
		if (contactIds.length() != 0) {
			JSONObject toReturn = new JSONObject();
			toReturn.put("contactIds", contactIds);
			notifyContactUpdate(toReturn.toString());
		}
	}

	/**
	 * Detaches a contact from its links through breakLinks, answers true, then sends an update
	 * notification carrying the contact id.
	 */
	public void unlink(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		long id = ActiveRecord.getIdAsLong(params.getString("id"));

		Contact c = ActiveRecord.findById(Contact.class, id);
		if (c == null) {
			msg.respondError("NoContact", "Unable to find contact with id=" + id);
			return;
		} else {
			c.breakLinks();
			msg.respondTrue();
			JSONObject contactID = new JSONObject();
			contactID.put("contactId", c.getId());
			notifyContactUpdate(contactID.toString());
		}
	}

	/**
	 * Makes a contact the primary of its person through setAsPrimary, then notifies update
	 * subscribers with the contact id.
	 */
	public void setPrimary(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		long id = ActiveRecord.getIdAsLong(params.getString("id"));

		Contact c = ActiveRecord.findById(Contact.class, id);
		if (c == null) {
			msg.respondError("NoContact", "Unable to find contact with id=" + id);
			return;
		} else {
			c.setAsPrimary();
			msg.respondTrue();
			JSONObject contactID = new JSONObject();
			contactID.put("contactId", c.getId());
			notifyContactUpdate(contactID.toString());
		}
	}

	/**
	 * Lists the contacts of one person, primary first, each joined with its set's read-only flag
	 * and its account's id, name, domain and icons. returnStrings defaults to false unless the
	 * caller set it.
	 */
	public String getLinkedContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		manuallyTurnOffReturnStrings(msg);

		JSONObject params = msg.getJSONPayload();
		long id = ActiveRecord.getIdAsLong(params.getString("id"));

		SqlFind contactQuery = Sql.all(Contact.class)
				.where(Sql.whereIs(Contact.personRelationship, id))
				.orderBy("isPrimary DESC");

		SqlFind contactSliceQuery = contactQuery.slices(
				"firstName", "middleName",
				"lastName", "prefix",
				"suffix", "nickname",
				"companyName", "jobTitle",
				"deptName", "pictureLoc",
				"pictureLocSquare", "imAvatarLoc",
				"category", "imAvailability",
				"displayText", "isPrimary",
				"syncSource");

		// Aliases give the joined columns the names clients read: readOnly, accountId,
		// accountName, accountDomain and accountIcons.
		Column readOnlyColumn = Column.create("ContactSet.isReadOnly", Boolean.class).alias("readOnly");
		SqlFind setQuery = Sql.allAs(ContactSet.class, "ContactSet").slices(readOnlyColumn);

		Column accountIDColumn = Column.create("Account.id", String.class).alias("accountId");
		Column accountNameColumn = Column.create("Account.name", String.class).alias("accountName");
		Column accountDomainColumn = Column.create("Account.accountDomain", String.class).alias("accountDomain");
		Column accountIconColumn = Column.create("Account.accountSpecificIcons", String.class).alias("accountIcons");

		SqlFind accountQuery = Sql.allAs(Account.class, "Account")
				.slices(accountIDColumn, accountNameColumn, accountDomainColumn, accountIconColumn);

		// Contacts are joined to their set and the result to the account that owns it.
		SqlFind joinQuery = Sql.join(Sql.join(contactSliceQuery, setQuery), accountQuery);

		return doListQueryNew(msg, joinQuery, 0);
	}

	// save is for saving a person/contact record to the service.
	// it can be saving a new record, or saving an existing record.
	public void save(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException, InstantiationException, IllegalAccessException {

		JSONObject params = msg.getJSONPayload();
		Contact c = null;
        params.remove("syncSource"); // prevent spoofing by other service
		String id = params.optString("id");
		String accountId = params.optString("accountId");

		// One batch collects the contact and all its associates so they are written together in
		// continueSave; for a SIM contact the batch waits in the save queue until telephony
		// replies.
		Batch b = Batch.create();

		boolean isNew = false;
		// No id, or an empty one, means a new contact.
		if (id == null || id.length() == 0) {

			if (accountId == null || accountId.length() == 0) {
				   if(localAccount != null) {
					   accountId = localAccount.getIdAsString();
				   } else {
					   accountId = "0";  // should never get here, but just in case...
				   }
			}

			logger.warning("saving contact for accountId:" + accountId);
			// The factory creates the contact for the account; a null result is answered with
			// CreateFailed.
			c = ContactFactory.createContact(b, accountId, logger);
			if (c == null) {
				msg.respondError("CreateFailed", "Unable to create contact for account with id=" + accountId);
				return;
			}
			isNew = true;

		} else {

			c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(id));
			if (c == null) {
				msg.respondError("NoContact", "Unable to find contact with id=" + id);
				return;
			}
		}
		ContactSet set = c.getAssociatedSet();
		// The read-only check applies to new and existing contacts alike, before any data is
		// copied in.
		if (set != null && set.isReadOnly) {
			msg.respondError("ReadOnly", "contact is read-only: id=" + id + " setid=" + set.getId() + " syncSource=" + c.getSyncSource());
			return;
		}

		// Only requests without an id key are checked for emptiness; an update carrying an id goes
		// through with whatever it holds.
		if (!params.has("id")) {

			String[] properties = { "prefix", "firstName", "middleName", "lastName", "suffix",
					"companyName", "jobTitle", "deptName", "nickname", "birthday", "anniversary",
					"spouse", "children", "notes", "category" };

			String[] arrays = { "phoneNumbers", "emailAddresses", "imNames", "addresses", "urls" };

			// The request counts as empty when none of the listed properties has a non-empty
			// string value and none of the associate arrays has an element. Example: {firstName:
			// ""} with no arrays is empty, while {phoneNumbers: [{...}]} is not.
			boolean isEmpty = true;

			for (String prop : properties) {
				if (params.has(prop) && !params.isNull(prop)) {

					String strValue = params.optString(prop, "");

					if (strValue.length() > 0) {
						isEmpty = false;
						break;
					}
				}
			}

			if (isEmpty) {
				for (String arr : arrays) {
					if (params.has(arr)) {

						JSONArray jsonArr = params.optJSONArray(arr);

						if (jsonArr != null && jsonArr.length() > 0) {
							isEmpty = false;
							break;
						}
					}
				}

				if (isEmpty) {
					logger.warning("silently REJECTING save call with empty params");
					// A contact already stored would leave a blank row behind, so it is deleted;
					// one that exists only in the batch is simply dropped. Either way the caller
					// gets true.
					if (!c.isNewRecord()) {
						logger.info("deleting record that was badly saved outside of batch... acctId="
								+ accountId);
						c.delete();
					}
					msg.respondTrue();
					return;
				}
			}
		}

		// let the data flow in
		c.setPersonDirty();
        // if the structured name changed, clear the displayText so it
        // will be recalculated on save. unless given a displayText
        if (!isNew && structuredNameDiffers(params, c)) {
        	params.put("displayText", "");
        }
		c.setFromJSONObject(params);

		// The phone array is kept in a local because the SIM write below sends its first entry.
		JSONArray phones = params.optJSONArray("phoneNumbers");
		// overwrite false merges: an entry with an id updates that row, one without an id adds a
		// row, toDelete removes, and stored rows not mentioned stay.
		handleAssociateArray(b, phones, c.getContactPoints(), PhoneNumber.class, false);

		handleAssociateArray(b, params.optJSONArray("emailAddresses"),
				c.getContactPoints(), EmailAddress.class, false);

		handleAssociateArray(b, params.optJSONArray("imNames"),
				c.getContactPoints(), IMName.class, false);

		// Addresses are built in the address class the contact prefers.
		Class<? extends Location> addrClass = c.getPreferredAddressFormat();
		handleAssociateArray(b, params.optJSONArray("addresses"),
				c.getPhysicalAddresses(), addrClass, false);

		handleAssociateArray(b, params.optJSONArray("urls"), c.getUrls(), ContactUrl.class, false);

		// A SIM contact is written to the SIM first; the database save resumes in continueSIMSave
		// only after telephony answers, with batch, params and message held in simSaveQueue.
		if (c instanceof SIMContact) {
			SIMContact sc = (SIMContact)c;
			CallbackItems toSave = new CallbackItems();
			SIMSaveMisc misc = new SIMSaveMisc();

			JSONObject paramsToSend = new JSONObject();
			// An index of -1 means the contact is not on the SIM yet, so the write creates a new
			// entry and the reply will carry its index.
			if (sc.getIndex() != -1) {
				paramsToSend.put("index", sc.getIndex());
				misc.isNewContact = false;

			} else {
				misc.isNewContact = true;
			}

			paramsToSend.put("type", "adn");
			paramsToSend.put("name", sc.generateFullName());
			// Only the first phone number of this request goes to the SIM; without a phone array
			// the number key is left out.
			if (phones != null && phones.length() > 0) {
				String phoneStr = phones.getJSONObject(0).optString("value");
				paramsToSend.put("number", phoneStr);
			}

			// to make save() callback for sim contacts happy,
			// give it the data it needs
			toSave.batch = b;
			toSave.contact = c;
			toSave.originalParams = params;
			toSave.originalMsg = msg;
			toSave.misc = misc;

			// Enqueued before sending so continueSIMSave can find it when the reply arrives.
			simSaveQueue.add(toSave);
			sendMessage("luna://com.belraria.telephony/simbookWrite", paramsToSend.toString(),
					"continueSIMSave");

		} else {
			continueSave(b, msg, params, c);
		}
	}

	/**
	 * True when any of the five structured name parts is present in the request and differs from
	 * the stored value; absent keys count as unchanged. Example: stored first name Ann with
	 * request firstName Anne returns true, while a request without firstName leaves that part
	 * unchecked.
	 */
	private boolean structuredNameDiffers(JSONObject json, Contact c)
			throws JSONException {

		if (json.has("firstName") && !json.getString("firstName").equals(c.getFirstName()))
			return true;
		if (json.has("lastName") && !json.getString("lastName").equals(c.getLastName()))
			return true;
		if (json.has("middleName") && !json.getString("middleName").equals(c.getMiddleName()))
			return true;
		if (json.has("prefix") && !json.getString("prefix").equals(c.getPrefix()))
			return true;
		if (json.has("suffix") && !json.getString("suffix").equals(c.getSuffix()))
			return true;

		return false;
	}

	/**
	 * Callback for the SIM write, paired with the oldest queued save. On success a new SIM contact
	 * takes its index from newIndex before the normal save runs; on failure the original caller
	 * gets the telephony error code and text prefixed with tel:. Any exception is reported to the
	 * original caller and then rethrown.
	 */
	public void continueSIMSave(ServiceMessage msg) throws Throwable {

		CallbackItems saved = simSaveQueue.remove();

		try {
			JSONObject telephonyResponse = msg.getJSONPayload();
			if (telephonyResponse.getBoolean("returnValue")) {

				SIMContact sc = (SIMContact) saved.contact;
				SIMSaveMisc misc = (SIMSaveMisc) saved.misc;

				if (misc.isNewContact) {
					int index = telephonyResponse.getInt("newIndex");
					sc.setIndex(index);
				}

				// now do the regular save()
				continueSave(saved.batch, saved.originalMsg, saved.originalParams, saved.contact);

			} else {
				saved.originalMsg.respondError("tel:" + telephonyResponse.getString("errorCode"),
						"tel:" + telephonyResponse.getString("errorText"));
			}

		} catch (Throwable t) {
			saved.originalMsg.respondError("ErrorGenericMethodException",
					"Service Method Exception: " + t);
			throw t;
		}
	}

	/**
	 * Final step of save for both paths: saveAndAutoLink adds the contact and its person linking
	 * to the batch, execute writes everything, and observers refresh. The reply and update
	 * notification carry personId and contactId, and a delayed sync is requested for the contact's
	 * account.
	 */
	private void continueSave(Batch b, ServiceMessage msg, JSONObject params, Contact c)
			throws ActiveRecordException, JSONException, LSException {

		c.saveAndAutoLink(b);
		b.execute();
		Database.notifyClassRefreshEvent(Contact.class);

		// respond with the person and contact ids, and notify listeners
		JSONObject response = new JSONObject();
		// The person and contact ids are read only after execute has written the batch.
		response.put("personId", c.getPerson().getIdAsString());
		response.put("contactId", c.getIdAsString());
		msg.respond(response.toString());
		notifyContactUpdate(response.toString());
		// set the sync
		ContactSet set = c.getAssociatedSet();
		if (set != null) {
			sync(set.account.getId());
		}
	}

	/**
	 * Asks the sync service for a delayed sync of one account, with the id sent as a string; no
	 * callback is named, so no reply is handled.
	 */
	private void sync(long accountId) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("accountId", String.valueOf(accountId));
		sendMessage("palm://com.belraria.pimsync/delayedSync", params.toString(), null);
	}

	/**
	 * Deletes one contact unless its set is read-only. A SIM contact is first deleted from the SIM
	 * at its index, and the database delete waits for continueSIMDelete.
	 */
	public void delete(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String id = params.getString("id");

		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(id));
		if (c == null) {
			msg.respondError("DeleteFailed", "unable to find record w/ id: " + id);
			return;
		}
		ContactSet set = c.getAssociatedSet();
		if (set != null && set.isReadOnly) {
			msg.respondError("ReadOnly", "contact is read-only: id=" + id + " setid=" + set.getId() + " syncSource=" + c.getSyncSource());
			return;
		}

		if (c instanceof SIMContact) {
			SIMContact sc = (SIMContact) c;
			JSONObject simParams = new JSONObject();
			simParams.put("index", sc.getIndex());
			simParams.put("type", "adn");

			CallbackItems toSave = new CallbackItems();
			toSave.originalMsg = msg;
			toSave.contact = c;
			simDeleteQueue.add(toSave);
			sendMessage("luna://com.belraria.telephony/simbookDelete", simParams.toString(), "continueSIMDelete");

		} else {
			continueDelete(msg, c);
		}
	}

	/**
	 * Callback for the SIM delete, paired with the oldest queued delete; success completes the
	 * delete, failure answers with the telephony error prefixed tel:, and exceptions are reported
	 * and rethrown.
	 */
	public void continueSIMDelete(ServiceMessage telMsg) throws Throwable {
		CallbackItems saved = simDeleteQueue.remove();
		try {
			JSONObject telResponse = telMsg.getJSONPayload();
			if (telResponse.getBoolean("returnValue")) {
				continueDelete(saved.originalMsg, saved.contact);

			} else {
				saved.originalMsg.respondError("tel:" + telResponse.getString("errorCode"),
						"tel:" + telResponse.getString("errorText"));
			}

		} catch (Throwable t) {
			saved.originalMsg.respondError("ErrorGenericMethodException",
					"Service Method Exception: " + t);
			throw t;
		}
	}

	public void continueDelete(ServiceMessage msg, Contact c) throws ActiveRecordException, LSException, JSONException {
		// get the set before deleting the contact, it is needed for the sync
		ContactSet set = c.getAssociatedSet();

		// Refresh runs before the reply so list subscribers are told as soon as the row is gone.
		c.delete();
		Database.notifyClassRefreshEvent(Contact.class);

		msg.respondTrue();
		if (set != null) {
			sync(set.account.getId());
		}
	}

	/**
	 * Applies one JSON array of associates of clazz to the contact's association, with writes
	 * going into batch b; a null array does nothing. With overwrite, every stored associate of
	 * that type is deleted first and each entry becomes a new row with its id ignored. Otherwise
	 * toDelete with an id deletes that row right away rather than through b, an id updates that
	 * row, and no id pushes a new one.
	 */
	private <T extends ActiveRecordBase> void handleAssociateArray(
			Batch b, JSONArray associates, Association.Many<? super T> assoc, Class<T> clazz, boolean overwrite)
			throws ActiveRecordException, JSONException {

		if (associates == null) {
			return;
		}
		if (overwrite) {
			Contact.deleteAssociatesByType(b, assoc, clazz);
		}

		T associate;

		for (int i = 0; i < associates.length(); ++i) {

			try {
				JSONObject jsonAssoc = associates.getJSONObject(i);
				String id = jsonAssoc.optString("id");

				// Need to delete?
				if (jsonAssoc.optBoolean("toDelete") && id != null && id.length() > 0) {
					ActiveRecord.delete(clazz, ActiveRecord.getIdAsLong(id));
					continue; // nothing else to do for a deleted associate
				}

				// Under overwrite the old rows are already deleted, so even entries with ids start
				// as fresh instances.
				if (id == null || id.length() == 0 || overwrite) {

					associate = clazz.newInstance();

				} else {

					associate = ActiveRecord.findById(clazz, ActiveRecord.getIdAsLong(id));

					// An unknown id throws IllegalArgumentException, which is not caught here and
					// stops the remaining entries and the caller.
					if (associate == null) {
						throw new IllegalArgumentException("invalid associate id=" + id);
					}
				}

				associate.setFromJSONObject(jsonAssoc);

				// New rows are pushed onto the association so the foreign key is set; existing
				// rows are saved in place, both through b.
				if (associate.isNewRecord()) {
					assoc.push(b, associate);
				} else {
					associate.save(b);
				}
			} catch (IllegalAccessException e) {
				logger.warning("", e);
			} catch (InstantiationException e) {
				logger.warning("", e);
			}
		}
	}

	/**
	 * Opaque extras handed to loadContact by the CRUD create calls: the target set and whether the
	 * new contact's writes should appear to change tracking.
	 */
	private static class CRUDContactLoaderExtras {
		ContactSet set;
		boolean trackChange;
	}

	/**
	 * CRUD methods for apps that own an account: getAccount returns an account only when its app
	 * id equals the caller's application id, so each app reaches only its own accounts. Writes run
	 * inside a session of a fixed sync service, and trackChange false marks them as sync changes
	 * that getChanges skips. startTracking, getChanges and doneWithChanges keep one
	 * modification-number cursor per set and trackerId.
	 */
	public class ContactsCRUDService implements ContactLoader {
		/**
		 * Sync service name whose session wraps every write of this class.
		 */
		private static final String CRUD_FAKE_SYNC_SERVICE = "ContactsCRUDServiceFakeSyncer";

		/**
		 * Creates one contact in the account's first contact set, making a set if none exists,
		 * from the contact object with its associates, optional pictures and externalId stored as
		 * appId, and replies with the new id.
		 */
		@LunaServiceThread.PublicMethod
		public void createContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			JSONObject toCreate = params.getJSONObject("contact");
			String accountId = params.getString("accountId");
			String externalId = params.optString("externalId", null);
			// trackChange defaults to false, so writes are hidden from getChanges unless the
			// caller asks otherwise.
			boolean trackChange = params.optBoolean("trackChange");

			// An account owned by another app is reported exactly like a missing one.
			Account acct = getAccount(accountId, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = generateContactSet(acct);
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			// The finally block ends the session even when a step throws.
			SyncSession session = SyncSession.begin(s);
			try {
				Batch b = Batch.create();
				CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
				extras.set = set;
				extras.trackChange = trackChange;

				// loadContact pushes the new contact into the set through b, so the fields and
				// associates set next land in the same batch.
				Contact c = loadContact(b, extras, toCreate);
				c.setFromJSONObject(toCreate);

				handleAssociateArray(b, toCreate.optJSONArray("phoneNumbers"),
						c.getContactPoints(), PhoneNumber.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("emailAddresses"),
						c.getContactPoints(), EmailAddress.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("imNames"),
						c.getContactPoints(), IMName.class, false);

				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				handleAssociateArray(b, toCreate.optJSONArray("addresses"),
						c.getPhysicalAddresses(), addrClass, false);

				handleAssociateArray(b, toCreate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, false);

				// listPic is copied as the square picture and incomingPic as the big one;
				// copyAndSetPic skips a missing source or one outside the pictures folder without
				// an error.
				String srcImagePath = toCreate.optString("listPic");
				if (srcImagePath != null && srcImagePath.length() > 0) {
					copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
				}

				String srcImagePathBig = toCreate.optString("incomingPic");
				if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
					copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
				}
				if (externalId != null) {
					c.setAppId(externalId);
				}

				// save to ensure a person ID
				c.saveAndAutoLink(b);
				// Execute, refresh, reply and notify run in that order, so the returned id is
				// already stored when subscribers hear of it.
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);

				JSONObject idResponse = new JSONObject();
				idResponse.put("id", c.getIdAsString());
				msg.respond(idResponse.toString());

				// notify other listeners
				notifySingleContactUpdate(c);

			} finally { session.end(); }
		}

		/**
		 * Creates every object in list through batchSet with one auto-executing batch and replies
		 * with the new ids in input order.
		 */
		@LunaServiceThread.PublicMethod
		public void createContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			String accountId = params.getString("accountId");
			boolean trackChange = params.optBoolean("trackChange");

			Account acct = getAccount(accountId, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = generateContactSet(acct);

			JSONArray contacts = params.getJSONArray("list");
			// Copies the JSON array into a plain array because batchSet takes one.
			JSONObject[] arr = new JSONObject[contacts.length()];
			for (int i = 0; i < contacts.length(); i++) {
				arr[i] = contacts.getJSONObject(i);
			}
			CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
			extras.set = set;
			extras.trackChange = trackChange;

			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			try {
				List<String> ids = batchSet(this, extras, false, arr);
				Contact.postProcess(false);

				JSONObject idResponse = new JSONObject();
				for (String id : ids) {
					idResponse.append("ids", id);
				}
				msg.respond(idResponse.toString());

			} finally { session.end(); }
		}

		/**
		 * Finds a contact either by id, accepted only when its set's account belongs to the
		 * calling app, or by externalId in the account's first set. Any miss, including a contact
		 * of another app, is answered with Contact not found.
		 */
		@LunaServiceThread.PublicMethod
		public void getContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();

			Contact c = null;
			if (params.has("id")) {
				String idStr = params.getString("id");
				c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));
				if (c != null) {
					boolean valid = false;
					// Any missing link of set, account or app id leaves valid false and the
					// contact is treated as not found.
					ContactSet set = c.getContactSet().get();
					if (set != null) {
						Account acct = set.getAccount();
						if (acct != null) {
							if ((acct.getAppID() != null) && (acct.getAppID().equals(appId))) {
								valid = true;
							}
						}
					}
					if (!valid) {
						c = null;
					}
				}

			} else {
				String externalId = params.getString("externalId");
				String accountId = params.getString("accountId");
				Account acct = getAccount(accountId, appId);
				if (acct == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}
				ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
				if (set == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}

				// externalId is matched against the appId column within that one set.
				c = ActiveRecord.findFirst(Sql.all(Contact.class).where(
					Sql.whereIs(Contact.contactSetRelationship, set.getId()) + " AND appId = ?",
					externalId));
			}

			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}

			JSONObject contactJson = getDetailsHelper(c);
			msg.respond(contactJson.toString());
		}

		/**
		 * Updates a contact that must belong to the account's first set. Each associate array
		 * present replaces all stored associates of that kind; arrays not sent are left alone. A
		 * picture key with an empty value clears that picture, a non-empty one replaces it, and an
		 * absent key changes nothing.
		 */
		@LunaServiceThread.PublicMethod
		public void updateContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			JSONObject toUpdate = params.getJSONObject("contact");
			String accountId = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");

			Account acct = getAccount(accountId, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}

			// Matching id and set together means a contact outside this account's set is answered
			// with Contact not found.
			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where(
					"id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()),
						idStr));

			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			try {
				Batch b = Batch.create();
				// Without tracking the change is flagged so getChanges skips it.
				if (!trackChange) {
					c.setSyncChange(true);
				}
				c.setFromJSONObject(toUpdate);

				handleAssociateArray(b, toUpdate.optJSONArray("phoneNumbers"),
						c.getContactPoints(), PhoneNumber.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("emailAddresses"),
						c.getContactPoints(), EmailAddress.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("imNames"),
						c.getContactPoints(), IMName.class, true);

				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				handleAssociateArray(b, toUpdate.optJSONArray("addresses"),
						c.getPhysicalAddresses(), addrClass, true);

				handleAssociateArray(b, toUpdate.optJSONArray("urls"),
						c.getUrls(), ContactUrl.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("customFields"),
						c.getCustomFields(), CustomContactField.class, true);

				if (toUpdate.has("listPic")) {
					String srcImagePath = toUpdate.optString("listPic");
					if (srcImagePath != null && srcImagePath.length() > 0) {
						copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
					} else {
						deletePic(c, Contact.PictureType.SQUARE);
					}
				}
				if (toUpdate.has("incomingPic")) {
					String srcImagePathBig = toUpdate.optString("incomingPic");
					if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
						copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
					} else {
						deletePic(c, Contact.PictureType.BIG);
					}
				}
				c.saveAndAutoLink(b);
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);
				msg.respondTrue();

				notifySingleContactUpdate(c);

			} finally { session.end(); }
		}

		/**
		 * Deletes a contact of the account's first set inside a sync session; trackChange false
		 * hides the delete from getChanges.
		 */
		@LunaServiceThread.PublicMethod
		public void deleteContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			String accountId = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");

			Account acct = getAccount(accountId, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}

			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where(
					"id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()),
						idStr));

			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}

			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			try {
				if (!trackChange) {
					c.setSyncChange(true);
				}
				c.delete();
				Database.notifyClassRefreshEvent(Contact.class);
				msg.respondTrue();

			} finally { session.end(); }
		}

		/**
		 * Lists contact slices of the account's first set, optionally name-filtered, through
		 * doListQuery; a limit key is required. The subscribe and subscriberId keys are stripped
		 * from the payload before the query sees it.
		 */
		@LunaServiceThread.PublicMethod
		public void listContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			params.remove("subscribe");
			params.remove("subscriberId");
			if (!params.has("limit")) {
				msg.respondError("ErrorGenericInvalidParameter", "'limit' parameter required");
				return;
			}

			long setId = 0;
			String accountId = params.getString("accountId");
			Account acct = getAccount(accountId, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			// An account without any set answers with an empty list and count 0.
			if (set == null) {
				// respond now with empty
				JSONObject response = new JSONObject();
				JSONArray list = new JSONArray();
				response.put("list", list);
				response.put("count", 0);
				msg.respond(response.toString());
				return;
			} else {
				setId = set.getId();
			}

			String filter = params.optString("filter");

			SqlFind query = Sql.all(Contact.class).slices(
							"firstName",
							"middleName",
							"lastName",
							"companyName",
							"displayText",
							"pictureLoc",
							"pictureLocSquare",
							"imAvatarLoc",
							"prefix",
							"suffix",
							"imAvailability");

			StringBuilder queryBuilder = new StringBuilder();
			List<Object> queryParams = new ArrayList<Object>();
			boolean hasWhere = false;
			// The set restriction comes first and a name filter is joined to it with AND.
			if (setId != 0) {
				queryBuilder.append(Sql.whereIs(Contact.contactSetRelationship, setId));
				hasWhere = true;
			}
			if (filter != null && filter.length() > 0) {

				if (hasWhere) {
					queryBuilder.append(" AND ");
				}
				ContactQueryHelper.appendWhereForNameSearch(
						queryBuilder, queryParams, filter);
				hasWhere = true;
			}
			if (hasWhere) {
				query.where(queryBuilder.toString(), queryParams.toArray());
			}

			List<String> filterParams = new ArrayList<String>();
			filterParams.add("filter");

			doListQuery(msg, query, null, null, filterParams, 0);
		}

		/**
		 * ContactLoader hook used by createContact and batchSet: makes a Contact tagged crud,
		 * flags it a sync change unless tracking is wanted, and pushes it into the set through b.
		 */
		@Override
		public Contact loadContact(Batch b, Object extrasObj, JSONObject toCreate)
		throws ActiveRecordException {

			CRUDContactLoaderExtras extras = (CRUDContactLoaderExtras) extrasObj;

			ContactSet set = extras.set;
			Contact c = new Contact("crud");
			if (!extras.trackChange) {
				c.setSyncChange(true);
			}
			set.getAssociation().push(b, c);

			return c;
		}

		/**
		 * Starts change tracking for an account and trackerId by storing the current modification
		 * number as the tracker's last one. A tracker whose stored number is already above zero is
		 * refused, so a second call cannot move the cursor.
		 */
		@LunaServiceThread.PublicMethod
		public void startTracking(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException {
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			// getSyncInfoForParams has already answered when the account was not found.
			if (info.sync == null) { // error taken care of
				return;
			}
			SyncSession session = null;
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				if (lastModNum > 0) {
					msg.respondError("ErrorGenericOperationNotPermitted",
							"startTracking cannot be called twice for the same trackerId");
					return;
				}

				// Tracking starts at the current number, so changes made before this call are
				// never reported.
				long curr = session.getCurrentModificationNumber();
				session.setLastSyncModificationNumber(Contact.class, curr);

			} finally { if (session != null) { session.end(); }}
			msg.respondTrue();
		}

		/**
		 * Reports contact changes made after the tracker's stored number up to now, without
		 * advancing it; the reply's token is the current number, which doneWithChanges commits.
		 * Sync-flagged changes are skipped, a changed contact is listed only while still in this
		 * set, and a deleted one only when its stored set id equals this set, with its appId
		 * returned as externalId.
		 */
		@LunaServiceThread.PublicMethod
		public void getChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null) { // error taken care of
				return;
			}

			long lastModNum;
			long currModNum;
			List<SyncEvent.Record> events;
			SyncSession session = null;
			try {
				session = SyncSession.begin(info.sync);
				lastModNum = session.getLastSyncModificationNumber(Contact.class);
				currModNum = session.getCurrentModificationNumber();
				// A stored number of 0 means startTracking was never called for this tracker.
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted",
							"startTracking must be called before getChanges");
					return;
				}

				events = session.getEvents(Contact.class, lastModNum, currModNum);

			} finally { if (session != null) { session.end(); }}

			JSONObject response = new JSONObject();
			// The token is sent as a string, and doneWithChanges parses it back with
			// Long.parseLong.
			response.put("token", String.valueOf(currModNum));
			response.put("changed", new JSONArray());
			response.put("deleted", new JSONArray());

			for (SyncEvent.Record event : events) {
				if (event.isSyncChange()) {
					continue;
				}
				JSONObject eventJson = new JSONObject();
				eventJson.put("id", String.valueOf(event.getId()));
				// A change event for a contact that has since left the set counts zero and is
				// dropped.
				if (event.getType() == SyncEvent.Type.CHANGED) {
					// verify that the contact still belongs to the set
					long count = ActiveRecord.count(Sql.all(Contact.class).where(
							Sql.whereIs(Contact.contactSetRelationship, info.set.getId())
							+ " AND id = ?", event.getId()));
					if (count > 0) {
						response.append("changed", eventJson);
					}

				} else if (event.getType() == SyncEvent.Type.DELETED) {
					// Deleted rows can no longer be loaded, so appId and the set foreign key are
					// read from the event itself; a failed read is only logged and the set id
					// checks below decide.
					List<Attribute> attrs = new ArrayList<Attribute>();
					Attribute externalIdAttr = new Attribute("appId", String.class);
					Attribute contactSetIdAttr = new Attribute(
							Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
					attrs.add(externalIdAttr);
					attrs.add(contactSetIdAttr);
					boolean success = session.readFields(Contact.class, event, attrs);
					if (!success) {
						logger.warning("got failure from SyncSession.readFields on event id=" + event.getId());
                    }

					// verify that the record belonged to the correct contact set
					Long setId = (Long) contactSetIdAttr.getValue();
					if (setId == null) {
						logger.info("found contact deleted event with NO contact set at all, skipping");
						continue;
					}

					ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
					if (setOfDeletedRecord == null) {
						logger.info("found contact deleted event with no valid contact set, skipping");
						continue;
					}

					if (info.set.getId() != setId) {
						logger.info("got deleted event but it's for a different contact set, skipping");
						continue;
					}

					String externalId = (String) externalIdAttr.getValue();
					eventJson.put("externalId", externalId);
					response.append("deleted", eventJson);
				}
			}
			msg.respond(response.toString());
		}

		/**
		 * Commits a token from getChanges as the tracker's new last number. The token must be
		 * present, tracking must have started and the token must be greater than the stored
		 * number. Example: stored 120 with token 150 stores 150, after which a repeated 150 is
		 * refused. A non-numeric token throws NumberFormatException from parseLong.
		 */
		@LunaServiceThread.PublicMethod
		public void doneWithChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null) { // error taken care of
				return;
			}

			JSONObject params = msg.getJSONPayload();
			String currModNumStr = params.optString("token", null);
			if (currModNumStr == null) {
				msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
				return;
			}
			long currModNum = Long.parseLong(currModNumStr);

			SyncSession session = null;
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted",
							"startTracking must be called before doneWithChanges");
					return;
				}
				if (currModNum <= lastModNum) {
					msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
					return;
				}
				session.setLastSyncModificationNumber(Contact.class, currModNum);

			} finally { if (session != null) { session.end(); }}
			msg.respondTrue();
		}

		/**
		 * Returns the account's first contact set, creating one when the folder has none; a set
		 * made for a read-only account is itself read-only, which save, delete and
		 * deleteContactPicture honour.
		 */
		private ContactSet generateContactSet(Account acct) throws ActiveRecordException {
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				set = new ContactSet();
				if (acct.isDataIsReadOnly()) {
					set.isReadOnly = true;
				}
				acct.getFolder().push(set);
			}
			return set;
		}

		/**
		 * Fills info with the account's default set and a sync service named by that set's id
		 * followed by trackerId, so each tracker of a set keeps its own cursor. Example: set id 12
		 * with trackerId a gives the name 12a, and with no trackerId just 12. A missing account is
		 * answered here and info.sync stays null, which callers test.
		 */
		private void getSyncInfoForParams(ServiceMessage msg, SyncInfo info) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();
			String accountId = params.getString("accountId");
			String trackerId = params.optString("trackerId");
			Account acct = AccountManager.findAccountByTagAndService(accountId, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			info.set = BaseContactSyncService.generateDefaultSet(null, acct);
			info.sync = SyncService.getSyncService(Database.getDatabase(), info.set.getIdAsString() + trackerId);
		}

		/**
		 * Returns the CONTACTS account with this tag only when its app id equals the caller's
		 * application id; otherwise null.
		 */
		private Account getAccount(String accountId, String appId) throws ActiveRecordException {
			Account a = AccountManager.findAccountByTagAndService(accountId, "CONTACTS");
			if (a != null) {
				if ((a.getAppID() != null) && (a.getAppID().equals(appId))) {
					return a;
				}
			}
			return null;
		}

		void initLoggerForUnitTests() {
		}
	}
	
	/**
	 * Out-parameter of getSyncInfoForParams; sync stays null when the account lookup failed.
	 */
	private static class SyncInfo {
		ContactSet set;
		SyncService sync;
	}
	
	/**
	 * Same operations as ContactsCRUDService, except that accounts are found by tag alone with no
	 * check of the calling application, methods carry no PublicMethod annotation, and getContact
	 * by id does not check the owning account. Its writes use a sync session under its own service
	 * name.
	 */
	public class ContactsPalmCRUDService implements ContactLoader {
		private static final String CRUD_FAKE_SYNC_SERVICE = "ContactsPalmCRUDServiceFakeSyncer";

		/**
		 * Same steps as the first CRUD service's createContact, with the account looked up by tag
		 * only.
		 */
		public void createContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			JSONObject toCreate = params.getJSONObject("contact");
			String accountTag = params.getString("accountId");
			String externalId = params.optString("externalId", null);
			boolean trackChange = params.optBoolean("trackChange");

			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = generateContactSet(acct);
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			try {
				Batch b = Batch.create();
				CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
				extras.set = set;
				extras.trackChange = trackChange;

				Contact c = loadContact(b, extras, toCreate);
				c.setFromJSONObject(toCreate);

				handleAssociateArray(b, toCreate.optJSONArray("phoneNumbers"),
						c.getContactPoints(), PhoneNumber.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("emailAddresses"),
						c.getContactPoints(), EmailAddress.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("imNames"),
						c.getContactPoints(), IMName.class, false);

				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				handleAssociateArray(b, toCreate.optJSONArray("addresses"),
						c.getPhysicalAddresses(), addrClass, false);

				handleAssociateArray(b, toCreate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, false);

				String srcImagePath = toCreate.optString("listPic");
				if (srcImagePath != null && srcImagePath.length() > 0) {
					copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
				}

				String srcImagePathBig = toCreate.optString("incomingPic");
				if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
					copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
				}
				if (externalId != null) {
					c.setAppId(externalId);
				}

				// save to ensure a person ID
				c.saveAndAutoLink(b);
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);

				JSONObject idResponse = new JSONObject();
				idResponse.put("id", c.getIdAsString());
				msg.respond(idResponse.toString());

				// notify other listeners
				notifySingleContactUpdate(c);

			} finally { session.end(); }
		}

		/**
		 * Same bulk creation through batchSet as the first CRUD service, with the account found by
		 * tag only.
		 */
		public void createContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String accountTag = params.getString("accountId");
			boolean trackChange = params.optBoolean("trackChange");

			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = generateContactSet(acct);

			JSONArray contacts = params.getJSONArray("list");
			JSONObject[] arr = new JSONObject[contacts.length()];
			for (int i = 0; i < contacts.length(); i++) {
				arr[i] = contacts.getJSONObject(i);
			}
			CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
			extras.set = set;
			extras.trackChange = trackChange;

			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			try {
				List<String> ids = batchSet(this, extras, false, arr);
				Contact.postProcess(false);

				JSONObject idResponse = new JSONObject();
				for (String id : ids) {
					idResponse.append("ids", id);
				}
				msg.respond(idResponse.toString());

			} finally { session.end(); }
		}

		/**
		 * An id lookup returns any contact with that id; only the externalId path is limited to
		 * the account's first set.
		 */
		public void getContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();

			Contact c = null;
			if (params.has("id")) {
				String idStr = params.getString("id");
				c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));
			} else {
				String externalId = params.getString("externalId");
				String accountId = params.getString("accountId");
				Account acct = AccountManager.findAccountByTagAndService(accountId, "CONTACTS");
				if (acct == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}
				ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
				if (set == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}

				c = ActiveRecord.findFirst(Sql.all(Contact.class).where(
					Sql.whereIs(Contact.contactSetRelationship, set.getId()) + " AND appId = ?",
					externalId));
			}

			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}

			JSONObject contactJson = getDetailsHelper(c);
			msg.respond(contactJson.toString());
		}

		/**
		 * Same replace-on-update rules as the first CRUD service: each associate array sent
		 * replaces that kind, and empty picture values clear pictures.
		 */
		public void updateContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			JSONObject toUpdate = params.getJSONObject("contact");
			String accountTag = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");

			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}

			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where(
					"id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()),
						idStr));

			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			try {
				Batch b = Batch.create();
				if (!trackChange) {
					c.setSyncChange(true);
				}
				c.setFromJSONObject(toUpdate);

				handleAssociateArray(b, toUpdate.optJSONArray("phoneNumbers"),
						c.getContactPoints(), PhoneNumber.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("emailAddresses"),
						c.getContactPoints(), EmailAddress.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("imNames"),
						c.getContactPoints(), IMName.class, true);

				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				handleAssociateArray(b, toUpdate.optJSONArray("addresses"),
						c.getPhysicalAddresses(), addrClass, true);

				handleAssociateArray(b, toUpdate.optJSONArray("urls"),
						c.getUrls(), ContactUrl.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("customFields"),
						c.getCustomFields(), CustomContactField.class, true);

				if (toUpdate.has("listPic")) {
					String srcImagePath = toUpdate.optString("listPic");
					if (srcImagePath != null && srcImagePath.length() > 0) {
						copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
					} else {
						deletePic(c, Contact.PictureType.SQUARE);
					}
				}
				if (toUpdate.has("incomingPic")) {
					String srcImagePathBig = toUpdate.optString("incomingPic");
					if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
						copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
					} else {
						deletePic(c, Contact.PictureType.BIG);
					}
				}
				c.saveAndAutoLink(b);
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);
				msg.respondTrue();

				notifySingleContactUpdate(c);

			} finally { session.end(); }
		}

		/**
		 * Deletes a contact only if it is in the account's first set; trackChange false hides the
		 * delete from getChanges.
		 */
		public void deleteContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String accountTag = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");

			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}

			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where(
					"id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()),
						idStr));

			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}

			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			try {
				if (!trackChange) {
					c.setSyncChange(true);
				}
				c.delete();
				Database.notifyClassRefreshEvent(Contact.class);
				msg.respondTrue();

			} finally { session.end(); }
		}

		/**
		 * Lists contact slices of the account's first set like the first CRUD service, with limit
		 * required and subscription keys stripped.
		 */
		public void listContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();
			params.remove("subscribe");
			params.remove("subscriberId");
			if (!params.has("limit")) {
				msg.respondError("ErrorGenericInvalidParameter", "'limit' parameter required");
				return;
			}

			long setId = 0;
			String accountTag = params.getString("accountId");
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				// respond now with empty
				JSONObject response = new JSONObject();
				JSONArray list = new JSONArray();
				response.put("list", list);
				response.put("count", 0);
				msg.respond(response.toString());
				return;
			} else {
				setId = set.getId();
			}

			String filter = params.optString("filter");

			SqlFind query = Sql.all(Contact.class).slices(
							"firstName",
							"middleName",
							"lastName",
							"companyName",
							"displayText",
							"pictureLoc",
							"pictureLocSquare",
							"imAvatarLoc",
							"prefix",
							"suffix",
							"imAvailability");

			StringBuilder queryBuilder = new StringBuilder();
			List<Object> queryParams = new ArrayList<Object>();
			boolean hasWhere = false;
			if (setId != 0) {
				queryBuilder.append(Sql.whereIs(Contact.contactSetRelationship, setId));
				hasWhere = true;
			}
			if (filter != null && filter.length() > 0) {

				if (hasWhere) {
					queryBuilder.append(" AND ");
				}
				ContactQueryHelper.appendWhereForNameSearch(
						queryBuilder, queryParams, filter);
				hasWhere = true;
			}
			if (hasWhere) {
				query.where(queryBuilder.toString(), queryParams.toArray());
			}

			List<String> filterParams = new ArrayList<String>();
			filterParams.add("filter");

			doListQuery(msg, query, null, null, filterParams, 0);
		}

		/**
		 * Same loader as in the first CRUD service: a crud-tagged contact pushed into the extras'
		 * set through b.
		 */
		@Override
		public Contact loadContact(Batch b, Object extrasObj, JSONObject toCreate)
		throws ActiveRecordException {

			CRUDContactLoaderExtras extras = (CRUDContactLoaderExtras) extrasObj;

			ContactSet set = extras.set;
			Contact c = new Contact("crud");
			if (!extras.trackChange) {
				c.setSyncChange(true);
			}
			set.getAssociation().push(b, c);

			return c;
		}

		/**
		 * Starts the tracker cursor at the current modification number; refused once already
		 * started.
		 */
		public void startTracking(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException {
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null) { // error taken care of
				return;
			}
			SyncSession session = null;
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				if (lastModNum > 0) {
					msg.respondError("ErrorGenericOperationNotPermitted",
							"startTracking cannot be called twice for the same trackerId");
					return;
				}

				long curr = session.getCurrentModificationNumber();
				session.setLastSyncModificationNumber(Contact.class, curr);

			} finally { if (session != null) { session.end(); }}
			msg.respondTrue();
		}

		/**
		 * Same change report as the first CRUD service; the token returned must later be passed to
		 * doneWithChanges.
		 */
		public void getChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null) { // error taken care of
				return;
			}

			long lastModNum;
			long currModNum;
			List<SyncEvent.Record> events;
			SyncSession session = null;
			try {
				session = SyncSession.begin(info.sync);
				lastModNum = session.getLastSyncModificationNumber(Contact.class);
				currModNum = session.getCurrentModificationNumber();
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted",
							"startTracking must be called before getChanges");
					return;
				}

				events = session.getEvents(Contact.class, lastModNum, currModNum);

			} finally { if (session != null) { session.end(); }}

			JSONObject response = new JSONObject();
			response.put("token", String.valueOf(currModNum));
			response.put("changed", new JSONArray());
			response.put("deleted", new JSONArray());

			for (SyncEvent.Record event : events) {
				if (event.isSyncChange()) {
					continue;
				}
				JSONObject eventJson = new JSONObject();
				eventJson.put("id", String.valueOf(event.getId()));
				if (event.getType() == SyncEvent.Type.CHANGED) {
					// verify that the contact still belongs to the set
					long count = ActiveRecord.count(Sql.all(Contact.class).where(
							Sql.whereIs(Contact.contactSetRelationship, info.set.getId())
							+ " AND id = ?", event.getId()));
					if (count > 0) {
						response.append("changed", eventJson);
					}

				} else if (event.getType() == SyncEvent.Type.DELETED) {
					List<Attribute> attrs = new ArrayList<Attribute>();
					Attribute externalIdAttr = new Attribute("appId", String.class);
					Attribute contactSetIdAttr = new Attribute(
							Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
					attrs.add(externalIdAttr);
					attrs.add(contactSetIdAttr);
					boolean success = session.readFields(Contact.class, event, attrs);
					if (!success) {
						logger.warning("got failure from SyncSession.readFields on event id=" + event.getId());
                    }

					// verify that the record belonged to the correct contact set
					Long setId = (Long) contactSetIdAttr.getValue();
					if (setId == null) {
						logger.info("found contact deleted event with NO contact set at all, skipping");
						continue;
					}

					ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
					if (setOfDeletedRecord == null) {
						logger.info("found contact deleted event with no valid contact set, skipping");
						continue;
					}

					if (info.set.getId() != setId) {
						logger.info("got deleted event but it's for a different contact set, skipping");
						continue;
					}

					String externalId = (String) externalIdAttr.getValue();
					eventJson.put("externalId", externalId);
					response.append("deleted", eventJson);
				}
			}
			msg.respond(response.toString());
		}

		/**
		 * Commits a token from getChanges; it must be greater than the stored number and tracking
		 * must have started.
		 */
		public void doneWithChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null) { // error taken care of
				return;
			}

			JSONObject params = msg.getJSONPayload();
			String currModNumStr = params.optString("token", null);
			if (currModNumStr == null) {
				msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
				return;
			}
			long currModNum = Long.parseLong(currModNumStr);

			SyncSession session = null;
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted",
							"startTracking must be called before doneWithChanges");
					return;
				}
				if (currModNum <= lastModNum) {
					msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
					return;
				}
				session.setLastSyncModificationNumber(Contact.class, currModNum);

			} finally { if (session != null) { session.end(); }}
			msg.respondTrue();
		}

		/**
		 * Same first-set-or-create rule as the first CRUD service, with read-only accounts giving
		 * read-only sets.
		 */
		private ContactSet generateContactSet(Account acct) throws ActiveRecordException {
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				set = new ContactSet();
				if (acct.isDataIsReadOnly()) {
					set.isReadOnly = true;
				}
				acct.getFolder().push(set);
			}
			return set;
		}

		/**
		 * Same tracker naming as the first CRUD service: default set id followed by trackerId.
		 */
		private void getSyncInfoForParams(ServiceMessage msg, SyncInfo info) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();
			String accountTag = params.getString("accountId");
			String trackerId = params.optString("trackerId");
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			info.set = BaseContactSyncService.generateDefaultSet(null, acct);
			info.sync = SyncService.getSyncService(Database.getDatabase(), info.set.getIdAsString() + trackerId);
		}

		void initLoggerForUnitTests() {
		}
	}
	
	/**
	 * Convenience form that creates a batch with autoExecute switched on and delegates to the
	 * batch-taking form.
	 */
	private List<String> batchSet(
			ContactLoader cc, Object extras, boolean overwriteAssociates,
			JSONObject[] contacts) 
			throws JSONException, ActiveRecordException, IOException {
		
		Batch b = Batch.create();
		b.autoExecute(true);
		
		return batchSet(b, cc, extras, overwriteAssociates, contacts);
	}
	
	/**
	 * Creates one contact per JSON object through the loader cc, setting fields, associates and
	 * pictures, and saves each. With a shared batch b every save goes into it and it is executed
	 * once after the loop; with b null each record gets and executes its own batch. postProcess
	 * runs once at the end and ids are read after it, in input order.
	 */
	private List<String> batchSet(
			Batch b, ContactLoader cc, Object extras, boolean overwriteAssociates,
			JSONObject[] contacts) 
			throws JSONException, ActiveRecordException, IOException {
		
		List<String> ids = new ArrayList<String>();
		List<Contact> pendingSaves = new ArrayList<Contact>();
		
		for (JSONObject toCreate : contacts) {

			// without a shared batch each record gets its own
			Batch recordBatch = b;
			if(recordBatch == null)
				recordBatch = Batch.create();
			
			// The loader decides the contact's class, set and flags; this method only fills it.
			Contact c = cc.loadContact(recordBatch, extras, toCreate);
			
			c.setFromJSONObject(toCreate);

			handleAssociateArray(recordBatch, toCreate.optJSONArray("phoneNumbers"),
					c.getContactPoints(), PhoneNumber.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("emailAddresses"),
					c.getContactPoints(), EmailAddress.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("imNames"),
					c.getContactPoints(), IMName.class, overwriteAssociates);
			
			handleAssociateArray(recordBatch, toCreate.optJSONArray("addresses"),
					c.getPhysicalAddresses(), Location.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, overwriteAssociates);
			
			String srcImagePath = toCreate.optString("listPic");
			if (srcImagePath != null && srcImagePath.length() > 0) {
				copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
			}

			String srcImagePathBig = toCreate.optString("incomingPic");
			if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
				copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
			}
			
			// With a shared batch the save is only queued; a per-record batch is executed at once.
			c.save(recordBatch);
			if(recordBatch != b)
				recordBatch.execute();

			pendingSaves.add(c);
		}
		
		if(b != null)
			b.execute();
		
		Contact.postProcess(false);
				
		// Ids are read only after the batches have run, when every contact has been written.
		for(Contact contact : pendingSaves)
			ids.add(contact.getIdAsString());
				
		return ids;
	}
	
	/**
	 * Answers true at once; for a subscription it then replays every payload queued while no
	 * subscriber existed and drops the queue. A call that is not a subscription leaves the queue
	 * untouched.
	 */
	public void registerForContactUpdates(ServiceMessage msg) throws LSException
	{
		msg.respondTrue();
		if(isSubscription(msg)) {
			if( pendingContactUpdateNotifications != null ) {
				
				logger.finer(" &&&&&&&&&&& we have a list of pending contact notifications!  Notifying listeners");
				for( String msgString : pendingContactUpdateNotifications ) {
					msg.respond(msgString);
				}
			}
			
			pendingContactUpdateNotifications = null;
			}
		}
	
	/**
	 * Builds the personId and contactId payload for one contact and sends it through
	 * notifyContactUpdate.
	 */
	private void notifySingleContactUpdate(Contact c) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject response = new JSONObject();
		response.put("personId", c.getPerson().getIdAsString());
		response.put("contactId", c.getIdAsString());
		notifyContactUpdate(response.toString());
	}	
	
	/**
	 * Sends the payload to every open registerForContactUpdates subscription. When none exists it
	 * is queued for the next subscriber, so updates made before anyone subscribed reach the first
	 * one; a null payload is never sent or queued.
	 */
	private void notifyContactUpdate(String contactJSON) throws LSException, JSONException {
		boolean foundSubscriberForContactUpdates = false;
		List<ServiceMessage> messages = getSubscribedMessages();
		for (ServiceMessage serviceMessage : messages) {
			if (serviceMessage.getMethod().equals("registerForContactUpdates")) {
				foundSubscriberForContactUpdates = true;
				if (contactJSON != null)
					serviceMessage.respond(contactJSON);
			}
		}
		if (!foundSubscriberForContactUpdates) {
			// we have no subscribers, so add this to a pendingContactUpdateNotifications, which we dump on register
			if( pendingContactUpdateNotifications == null ) {
				pendingContactUpdateNotifications = new ArrayList<String>();
			}
			if (contactJSON != null)
				pendingContactUpdateNotifications.add(contactJSON);
		}
	}
	
	/**
	 * Replaces the default contact data: the previous default contacts are deleted first, then
	 * every object in list is created through batchSet with no shared batch, so each record
	 * executes its own batch. The inline loader marks each contact as default data with backup ID
	 * 0 and ties it to the local account.
	 */
	public void setDefaultData(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject params = msg.getJSONPayload();
		JSONArray arr = params.getJSONArray("list");
		
		// wipe out previous default data first.
		ActiveRecord.delete(Sql.all(Contact.class).where("(_flags & 2) != 0"));
		
		JSONObject[] contactJSONArr = new JSONObject[arr.length()];
		
		for(int i = 0; i < arr.length(); i++)
			contactJSONArr[i] = arr.getJSONObject(i);
		
		// Passing null as the batch selects the one-batch-per-record path of batchSet.
		List<String> ids = batchSet(null, new ContactLoader() {

			@Override
			public Contact loadContact(Batch b, Object extras, JSONObject toCreate) {
				Contact c = new Contact();
				c.setDefaultData(true);
				c.setBackupID(0L);
				BaseContactSyncService.associate(b, localAccount, c);
				return c;
			}	
		}, null, false, contactJSONArr);
		
		// Force a refresh on our in memory list
		Database.notifyClassRefreshEvent(Contact.class);
		
		JSONObject idResponse = new JSONObject();
		for (String id : ids) {
			idResponse.append("ids", id);
			// Each created record is loaded again only to be logged.
			Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(id));
		  
			logger.warning("default record: " + c);
		}
		msg.respond(idResponse.toString());
	}

	// marks a record as VIP
	// note that there is a single function here toggling VIP for any kind of record
	public boolean markVIP(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		// Address ids set the VIP field on a Location, contact ids set isVIP on a Person, and
		// email, im, phone or other ids set it on a ContactPoint; each update writes only that one
		// column. Unknown types get invalidType, and a known type whose record is missing gets
		// fail.
		JSONObject params = msg.getJSONPayload();

		String id = params.getString("id");
		String type = params.getString("type");
		Boolean value = params.getBoolean("value");

		if (type.equals(ADDRESS_TYPE) ) {
			Location l = ActiveRecord.findById(Location.class, ActiveRecord.getIdAsLong(id));
			if( l != null ) {
				l.setVIPField(value);
				l.update( "isVIPField");
				msg.respondTrue();
				return true;
			}
		} else if (type.equals(CONTACT_TYPE) ) {

			Person p = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(id));
			if( p!= null ) {
				p.setVIP( value );
				
				// Turning VIP off for a person also removes its launch point before the flag is
				// written.
				if( !value ) {
					removeFromLauncher( p );
				}
				
				p.update( "isVIP" );
				msg.respondTrue();
				return true;
				
				}
		} else if (type.equals(EMAIL_TYPE) || type.equals(IM_TYPE) || type.equals(PHONE_TYPE) || type.equals(OTHER_TYPE)) {

			ContactPoint cp = ActiveRecord.findById(ContactPoint.class, ActiveRecord.getIdAsLong(id));

			if( cp != null ) {	
				cp.setVIPField(value);
				cp.update("isVIPField");
				msg.respondTrue();
				return true;
			}
		} else {
			msg.respondError("invalidType", "trying to set vip on invalid type = " + type );
			return false;
		}

		msg.respondError("fail", "failed to mark record as VIP");

		return false;
	}

	/**
	 * Asks the application manager to remove the person's launch point and clears launcherId at
	 * once without waiting for the reply, which only reaches doNothing to be logged.
	 */
	private void removeFromLauncher( Person p ) throws JSONException, ActiveRecordException {

		JSONObject paramsToSend = new JSONObject();

		paramsToSend.put("id", "com.belraria.app.contacts");
		paramsToSend.put("launchPointId", p.getLauncherId() );
		
		// if it fails here it's ok to say that the record is no longer launchpointed
		sendMessage("luna://com.belraria.applicationManager/removeLaunchPoint", paramsToSend.toString(), "doNothing");

		p.setLauncherId(null);
		p.update("launcherId");
	}
	
	/**
	 * Callback for requests whose reply needs no handling; it only logs the payload.
	 */
	public void doNothing(ServiceMessage msg) {
		logger.info("in contacts doNothing, params=" + msg.getPayload());
	}
	
	/**
	 * Callback that logs a reply payload from another service.
	 */
	public void logResult(ServiceMessage msg) {
		logger.info("Got response from other service: " + msg.getPayload());
	}
	
	// adds a vip to the launcher
	public void addToLauncher( ServiceMessage msg ) throws JSONException, LSException
	{
		// Answers true as soon as the request is sent; the launch point id is stored later by
		// handleAddToLauncher.
		JSONObject params = msg.getJSONPayload();

		String name = params.getString("name");
		String icon = params.getString("icon");
		String id = params.getString("id");
		
		addToLauncherPrv( name, icon, id );

		msg.respondTrue();
	}
	
	/**
	 * Requests a launch point for the contacts app whose params carry the person id with
	 * launchType vip; handleLaunchPointChanges later reads that params.id from removal notices.
	 * The id is queued before sending so handleAddToLauncher can pair the reply with it.
	 */
	private void addToLauncherPrv( String name, String iconPath, String id ) throws JSONException
	{
		JSONObject innerParams = new JSONObject();
		innerParams.put("id", id );
		innerParams.put("launchType", "vip");
		
		JSONObject paramsToSend = new JSONObject();
		
		
		paramsToSend.put("id", "com.belraria.app.contacts");
		paramsToSend.put("icon", iconPath );
		paramsToSend.put("title", name);
		paramsToSend.put("params", innerParams);

		pendingIdsForLauncher.add(id);
		sendMessage("luna://com.belraria.applicationManager/addLaunchPoint", paramsToSend.toString(), "handleAddToLauncher");
	}
	
	/**
	 * Pairs the reply with the oldest queued person id and stores the returned launchPointId on
	 * that person. The id is dequeued before launchPointId is read, so a reply without it throws
	 * JSONException with the entry already consumed.
	 */
	public void handleAddToLauncher( ServiceMessage msg ) throws JSONException, ActiveRecordException
	{
		JSONObject response = msg.getJSONPayload();
		String idForRequest = pendingIdsForLauncher.remove();
		String launchId = response.getString("launchPointId");

		Person p = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(idForRequest));
		p.setLauncherId( launchId );
		p.update("launcherId");
	}

	/**
	 * Clears one picture type by generating its path object, clearing it and writing it back to
	 * the contact; the caller is responsible for saving the contact.
	 */
	private void deletePic(Contact c, Contact.PictureType type) {
		Contact.ContactPicture existing = c.generatePicturePath(type);
		if (existing == null) {
			return;
		}
		existing.clear();
		c.setPicturePath(existing);
	}

	/**
	 * Clears every picture type of one contact unless its set is read-only, saves, refreshes
	 * observers, answers true and requests a delayed sync for the contact's account.
	 */
	public void deleteContactPicture(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		JSONObject params = msg.getJSONPayload();
		String idStr = params.getString("id");

		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));

		if (c == null) {
			msg.respondError("NoContact", "No contact with id=" + idStr);
			return;
		}
		ContactSet set = c.getAssociatedSet();
		if (set != null && set.isReadOnly) {
			msg.respondError("ReadOnly", "contact is read-only: id=" + idStr + " setid=" + set.getId() + " syncSource=" + c.getSyncSource());
			return;
		}

		for (Contact.PictureType t : Contact.PictureType.values()) {
			deletePic(c, t);
		}

		c.save();
		Database.notifyClassRefreshEvent(Contact.class);

		JSONObject response = new JSONObject();
		response.put("returnValue", true);
		msg.respond(response.toString());
		if (set != null) {
			sync(set.account.getId());
		}
	}

	// Generates a path for the square picture of the given contact id.
	public void generateContactPicturePath(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {

		// The path comes from generatePicturePath, the same call whose folder copyAndSetPic
		// requires for source files.
		JSONObject params = msg.getJSONPayload();
		String idStr = params.getString("id");

		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));

		if (c == null) {
			msg.respondError("NoContact", "No contact with id=" + idStr);
			return;
		}
		Contact.ContactPicture pic = c.generatePicturePath(Contact.PictureType.SQUARE);

		JSONObject response = new JSONObject();
		response.put("path", pic.getPath());
		msg.respond(response.toString());
	}

	/**
	 * Crops and scales the file into the primary contact of the person; the reply comes later from
	 * ScalePersonHandler once both conversions are back. A missing file, or no primary among the
	 * person's contacts, is answered at once.
	 */
	public void savePersonPicture(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		JSONObject params = msg.getJSONPayload();
		String personIdStr = params.getString("personId");
		String path = params.getString("path");
		JSONObject cropInfo = params.getJSONObject("cropInfo");

		File inFile = new File(path);
		if (!inFile.exists() || !inFile.isFile()) {
			msg.respondError("BadFile", "unable to open file: " + path);
			return;
		}

		List<Contact> profiles = ActiveRecord.find(Sql.all(Contact.class).where(
				Sql.whereIs(Contact.personRelationship, ActiveRecord.getIdAsLong(personIdStr))));

		Contact primary = null;
		for (Contact c : profiles) {
			if (c.isPrimary()) {
				primary = c;
				break;
			}
		}

		if (primary == null) {
			msg.respondError("NoPrimary", "unable to find primary contact for person id=" + personIdStr);
			return;
		}
		
		ScalePersonHandler handler = new ScalePersonHandler();
		handler.msg = msg;
		saveContactPicturePrv(primary, path, cropInfo, handler);
	}

	/**
	 * Crops and scales the file into one contact; ScaleContactHandler answers once both
	 * conversions are back, while a missing contact or file is answered at once.
	 */
	public void saveContactPicture(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		JSONObject params = msg.getJSONPayload();

		String contactIdStr = params.getString("contactId");
		JSONObject cropInfo = params.getJSONObject("cropInfo");
		String path = params.getString("path");

		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(contactIdStr));

		if (c == null) {
			msg.respondError("NoContact", "Unable to find contact with id=" + contactIdStr);
			return;
		}

		File inFile = new File(path);
		if (!inFile.exists() || !inFile.isFile()) {
			msg.respondError("BadFile", "unable to open file: " + path);
			return;
		}
		
		ScaleContactHandler cb = new ScaleContactHandler();
		cb.msg = msg;
		saveContactPicturePrv(c, path, cropInfo, cb);
	}
	
	/**
	 * Finishes a person picture request: saves the contact whatever the outcome, because each
	 * successful picture was already set on it, then answers with both picture locations or a
	 * resize error.
	 */
	private static class ScalePersonHandler extends ScaleDoneCallback {
		public ServiceMessage msg;

		@Override
		public void callback(ScaleItems items, boolean success) throws Exception {
			items.contact.save();
			Database.notifyClassRefreshEvent(Contact.class);

			if (success) {

				instanceLogger.info("returning TRUE for saving a person picture");
				JSONObject response = new JSONObject();
				response.put("returnValue", true);
				response.put("pictureLoc", items.contact.getPictureLoc());
				response.put("pictureLocBig", items.contact.getPictureLocBig());
				msg.respond(response.toString());

			} else {
				msg.respondError("Error", "picture resize failed");
			}
		}
	}
	
	/**
	 * Completion hook kept in ScaleItems; handleScaleImage calls it once, after every queued
	 * picture of a request has a reply.
	 */
	private abstract static class ScaleDoneCallback {
		// called once all pictures of a scale request have been processed
		public abstract void callback(ScaleItems items, boolean success) throws Exception;
	}
	
	/**
	 * Same steps as ScalePersonHandler, for a request made on one contact.
	 */
	private static class ScaleContactHandler extends ScaleDoneCallback {
		public ServiceMessage msg;

		@Override
		public void callback(ScaleItems items, boolean success) throws Exception {
			items.contact.save();
			Database.notifyClassRefreshEvent(Contact.class);

			if (success) {

				instanceLogger.info("returning TRUE for saving a contact picture");
				JSONObject response = new JSONObject();
				response.put("returnValue", true);
				response.put("pictureLoc", items.contact.getPictureLoc());
				response.put("pictureLocBig", items.contact.getPictureLocBig());
				msg.respond(response.toString());

			} else {
				msg.respondError("Error", "picture resize failed");
			}
		}
	}

	/**
	 * Reads the crop window and sends two conversions, square then big, queuing one ScaleItems
	 * whose pictures are in that same order so handleScaleImage can match the replies.
	 * cropInfo.window must carry suggestedXSize, focusX and focusY, or JSONException is thrown
	 * before anything is sent.
	 */
	private void saveContactPicturePrv(Contact c, String path, JSONObject cropInfo,
			ScaleDoneCallback cb) throws JSONException {

		logger.info("crop info = " + cropInfo.toString());
		JSONObject window = cropInfo.getJSONObject("window");
		CropInfo info = new CropInfo();
		info.width = window.getInt("suggestedXSize");
		info.focusX = window.getDouble("focusX");
		info.focusY = window.getDouble("focusY");

		ScaleItems items = new ScaleItems();
		items.contact = c;
		items.pics.add(cropAndSetPic(c, path, info, Contact.PictureType.SQUARE));
		items.pics.add(cropAndSetPic(c, path, info, Contact.PictureType.BIG));
		items.callback = cb;

		scaleImageQueue.add(items);
	}

	/**
	 * Copies a source image into the path generated for picType and points the contact at it.
	 * Returns false, copying nothing, when the source is not an existing regular file or its
	 * canonical parent folder differs from that of the generated path; canonical paths resolve ..
	 * segments and links before the comparison. Example: pics/../x.jpg resolves to the parent
	 * folder and is refused.
	 */
	private boolean copyAndSetPic(final Contact c, final String srcPath,
			final Contact.PictureType picType) throws IOException {

		File inFile = new File(srcPath);
		if (!inFile.exists() || !inFile.isFile()) {
			return false;
		}

		Contact.ContactPicture cp = c.generatePicturePath(picType);
		// only a file in the pictures folder (see generateContactPicturePath) is taken
		if (!inFile.getCanonicalFile().getParentFile().equals(new File(cp.getPath()).getCanonicalFile().getParentFile())) {
			return false;
		}
		try (InputStream in = new BufferedInputStream(new FileInputStream(inFile));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(cp.getPath()))) {
			byte[] buf = new byte[16 * 1024];
			// Copies in 16 KiB chunks until read returns -1; try-with-resources closes both
			// streams even when the copy throws, and the contact path is set only after a complete
			// copy.
			for (int readBytes = in.read(buf); readBytes > 0; readBytes = in.read(buf)) {
				out.write(buf, 0, readBytes);
			}
		}

		c.setPicturePath(cp);
		return true;
	}

	/**
	 * Sends one conversion request for picType and returns the target picture without setting it;
	 * handleScaleImage sets it when that reply succeeds. The scale maps the crop window width onto
	 * the target width: square targets are 50 wide with a 50x50 crop, big ones 320 wide with a
	 * 320x480 crop. Example: suggestedXSize 200 gives scale 0.25 for square and 1.6 for big.
	 */
	private Contact.ContactPicture cropAndSetPic(final Contact c, final String srcPath, CropInfo info,
			final Contact.PictureType picType) throws JSONException {

		Contact.ContactPicture cp = c.generatePicturePath(picType);
		JSONObject params = new JSONObject();
		params.put("src", srcPath);
		params.put("dest", cp.getPath());
		params.put("destType", "jpg");
		params.put("focusX", info.focusX);
		params.put("focusY", info.focusY);

		double destWidth = 50.0;		
		int cropW = 50;
		int cropH = 50;
		if (Contact.PictureType.BIG == picType) {
			destWidth = 320.0;
			cropW = 320;
			cropH = 480;
		}
		double scale = destWidth / info.width;
		params.put("scale", scale);
		params.put("cropW", cropW);
		params.put("cropH", cropH);
		logger.info("calling image/convert for " + picType + " params=" + params.toString());
		sendMessage("luna://com.belraria.image/convert", params.toString(),
				"handleScaleImage");
		return cp;
	}

	/**
	 * Callback for each conversion reply, which must arrive in request order. The head ScaleItems
	 * stays queued, read with peek, until its last picture is answered, and each reply consumes
	 * the next picture. Success sets that picture on the contact; a failure marks the whole item
	 * failed. When no pictures remain the item is dequeued, its callback runs with the combined
	 * result, and a delayed sync is requested.
	 */
	public void handleScaleImage(ServiceMessage msg) throws JSONException, ActiveRecordException,
			Exception {
		JSONObject response = msg.getJSONPayload();

		ScaleItems items = scaleImageQueue.peek();
		Contact.ContactPicture pic = items.pics.remove();

		if (response.optBoolean("returnValue")) {
			items.contact.setPicturePath(pic);
			logger.info("contact picture transcoding success!, returned: " + response);
		} else {
			logger.warning("contact picture transcoding failed, returned: " + response);
			items.success = false;
		}

		if (items.pics.isEmpty()) {
			scaleImageQueue.remove();
			if (items.callback != null) {
				items.callback.callback(items, items.success);
			}
			ContactSet set = items.contact.getAssociatedSet();
			if (set != null) {
				sync(set.account.getId());
			}
		}
	}

	/**
	 * One picture request in flight: the contact, the pictures still awaiting replies in send
	 * order, a success flag that any failed reply clears, and the completion callback.
	 */
	private static class ScaleItems {
		Contact contact;

		boolean success = true;
		Queue<Contact.ContactPicture> pics = new LinkedList<Contact.ContactPicture>();
		ScaleDoneCallback callback;
	}

	// state kept across a telephony callback for a SIM contact request
	private static class CallbackItems {
		/**
		 * Which fields are filled depends on the queue: saves fill every field, deletes only the
		 * message and contact, and status queries only the message.
		 */
		JSONObject originalParams;
		ServiceMessage originalMsg;
		Contact contact;
		Batch batch;
		Object misc;
	}

	/**
	 * Kept in CallbackItems.misc by save: whether the SIM contact had no index yet, in which case
	 * continueSIMSave stores the newIndex the write returns.
	 */
	private static class SIMSaveMisc {
		boolean isNewContact;
	}

	/**
	 * Crop values from cropInfo.window: width is the suggested X size used as the scale's
	 * denominator, while focusX and focusY are passed to the converter unchanged.
	 */
	private static class CropInfo {
		int width;
		double focusX;
		double focusY;
	}

	/**
	 * Imports every card of a vCard file into the database on a background task and answers with
	 * the count when done; this method itself returns without answering. The file is opened twice,
	 * read as UTF-8 and as ISO-8859-1, and both readers go to the importer together.
	 */
	public void importVCard(final ServiceMessage msg) throws JSONException,
			LSException, IOException, ActiveRecordException {

		JSONObject params = msg.getJSONPayload();
		String path = params.optString("filePath", null);

		if (path == null) {
			msg.respondError("nofile", "No File path specified");
			return;
		}
		// The cleaned path is what both readers open.
		final String filePath = PalmVCardImporter.cleanFilePath(path);

		AsyncExecutor.execute(new AsyncCallable<Boolean>() {
			@Override
			public Boolean call() throws Exception {

				File file = new File(filePath);

				BufferedReader reader = null;
				BufferedReader readerISO = null;
				try {
					FileInputStream tempFileStream = new FileInputStream(file);
					FileInputStream tempFileStreamISO = new FileInputStream(file);
					InputStreamReader tempInputStreamReader = new InputStreamReader(tempFileStream, "UTF8");
					InputStreamReader tempInputStreamReaderISO = new InputStreamReader(tempFileStreamISO, "ISO-8859-1");
					reader = new BufferedReader(tempInputStreamReader);
					readerISO = new BufferedReader(tempInputStreamReaderISO);
				} catch (FileNotFoundException fnfe) {
					ContactsService.this.logger.warning("There is no file in " + filePath);
					msg.respondError("-1", "vcard not found at " + filePath);
					return false;
				}

				PalmVCardImporter importer = new PalmVCardImporter(PalmVCardImporter.ImporterType.ActiveRecord);
				Contact c = (Contact) importer.readContact(reader, readerISO);
				int count = 0;
				// readContact returns null after the last card, so count is the number of cards
				// read. Each card raises a Person refresh and one more follows the loop.
				while (c != null) {
					count++;
					c = (Contact) importer.readContact(reader, readerISO);
					Database.notifyClassRefreshEvent(Person.class);
				}
				Database.notifyClassRefreshEvent(Person.class);
				reader.close();
				readerISO.close();

				JSONObject ret = new JSONObject();
				ret.put("count", count);
				msg.respond(ret.toString());
				return true;
			}
		}, "Mass VCard Import");
	}

	/**
	 * Converts a vCard file to JSON without storing anything; a null result from the importer is
	 * reported as a read error.
	 */
	public void readVCard( final ServiceMessage msg ) throws JSONException, LSException, IOException {

		JSONObject params = msg.getJSONPayload();
		String path = params.optString("filePath", null);

		if (path == null) {
			msg.respondError("nofile", "No File path specified");
			return;
		}

		PalmVCardImporter importer = new PalmVCardImporter(PalmVCardImporter.ImporterType.JSON);
		JSONObject contacts = importer.convertVCardToJSON(path);

		if (contacts == null) {
			msg.respondError("nofile", "There was an error reading the vcard");
			return;
		}

		msg.respond(contacts.toString());
	}
	
	/**
	 * Counts the cards in a vCard file; -1 from countContacts means the file could not be read.
	 */
	public void countVCardContacts(ServiceMessage msg) throws JSONException, LSException, IOException
	{
		JSONObject params = msg.getJSONPayload();
		String path = params.optString("filePath", null);

		if (path == null) {
			msg.respondError("nofile", "No File path specified");
			return;
		}

		PalmVCardImporter importer = new PalmVCardImporter();
		int num = importer.countContacts(path);

		if (num == -1) {
			msg.respondError("nofile", "There was an error reading the vcard");
			return;
		}
		JSONObject response = new JSONObject();
		response.put("count", num);
		msg.respond(response.toString());
	}

	/**
	 * This function only accepts personIds, NOT contactIDs.
	 */
	public void makeVCard(ServiceMessage msg) throws JSONException, ActiveRecordException,
			IOException, LSException {
		
		// Exports one person to the fixed file, deleting any previous file first, and answers with
		// its absolute path. An unsupported charset is only logged and falls through to the
		// generic error after the stream is closed; any other IOException is answered with its
		// message.
		JSONObject params = msg.getJSONPayload();
		String personIdStr = params.getString("personId");
		boolean stripPhoneNumbers = params.optBoolean("stripPhoneNumbers", false);

		FileOutputStream out = null;
		try {
			PalmVCardExporter exporter = null;
			// vCard 2.1 when phone numbers are stripped, 3.0 otherwise
			if (stripPhoneNumbers) {
				exporter = new PalmVCardExporter(PalmVCardExporter.VCardVersion.TwoPointOne,
						PalmVCardExporter.Charset.UTF8);
			} else {
				exporter = new PalmVCardExporter(PalmVCardExporter.VCardVersion.Three,
						PalmVCardExporter.Charset.UTF8);
			}
			File outFile = new File(VCARDPATH);

			if (outFile.exists()) {
				outFile.delete();
			}
			out = new FileOutputStream(outFile);
			exporter.export(personIdStr, out, stripPhoneNumbers);

			JSONObject response = new JSONObject();
			response.put("file", outFile.getAbsolutePath());
			msg.respond(response.toString());
			return;

		} catch (UnsupportedEncodingException uee) {
			logger.warning("bad charset", uee);
		} catch (IOException e) {
			logger.warning("IOException making vCard", e);
			msg.respondError("-1", "Failed to export vCard: " + e.getMessage());
			return;

		} finally {
			if (out != null) { out.close(); }
		}
		msg.respondError("-1", "Failed to export vCard");
	}
	
	/**
	 * Exports all contacts as vCard 2.1 to vCardPath, or the fixed default, replacing any existing
	 * file. Unlike makeVCard, an IOException other than UnsupportedEncodingException is not
	 * answered here and propagates to the caller after the stream is closed.
	 */
	public void makeVCardList(ServiceMessage msg) throws JSONException, ActiveRecordException,
			IOException, LSException {

		FileOutputStream out = null;

		boolean stripPhoneNumbers = msg.getJSONPayload().optBoolean("stripPhoneNumbers", false);
		String vCardFilePathArg = msg.getJSONPayload().optString("vCardPath", VCARDPATH);

		try {
			PalmVCardExporter exporter = new PalmVCardExporter(
					PalmVCardExporter.VCardVersion.TwoPointOne, 
					PalmVCardExporter.Charset.UTF8);

			File outFile = new File(vCardFilePathArg);

			if (outFile.exists()) {
				outFile.delete();
			}
			out = new FileOutputStream(outFile);
			exporter.exportAll(out, stripPhoneNumbers);

			JSONObject response = new JSONObject();
			response.put("file", outFile.getAbsolutePath());
			msg.respond(response.toString());

		} catch (UnsupportedEncodingException uee) {
			logger.warning("bad charset", uee);
			msg.respondError("-1", "Failed to export vCards");
			return;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Returns the instance registered in init under the first CRUD category.
	 */
	public ContactsCRUDService getCrudService() {
		return crudService;
	}

	/**
	 * Returns the instance registered in init under the second CRUD category.
	 */
	public ContactsPalmCRUDService getPalmCrudService() {
		return palmCrudService;
	}

	/**
	 * Optional: filter (A filter to apply to the person lists. Format: string.)
	 */
	public void newList( ServiceMessage msg ) 
	throws ActiveRecordException, JSONException, LSException {
		// Passes the query the cache returns for filter to doListQueryNew, observing the classes
		// in classesForListToObserve so subscribers follow Person refreshes.
		JSONObject params = msg.getJSONPayload();
		String filter = params.optString("filter");

		doListQueryNew(
		        msg, Database.getDatabase(), 
		        queryCache.applyFilter(filter),
		        classesForListToObserve, 0);
	}

	/**
	 * Counts the rows of the same filtered query that newList lists.
	 */
	public void newCount( ServiceMessage msg ) throws JSONException, LSException, ActiveRecordException {

		JSONObject params = msg.getJSONPayload();
		String filter = params.optString("filter");

		doSizeQuery( msg, Database.getDatabase(),
				queryCache.applyFilter(filter) );
	}

	/**
	 * Used by getLinkedContacts and getQuickDials before their list queries; isNull is also true
	 * when the key is absent.
	 */
	private void manuallyTurnOffReturnStrings(ServiceMessage msg) throws JSONException {
		JSONObject paramsToMessWith = msg.getJSONPayload();
		// default "returnStrings" to false when the caller didn't set it
		if (paramsToMessWith.isNull("returnStrings")) {
			paramsToMessWith.put("returnStrings", false);
		}
	}

	/**
	 * Assigns a one-character quick dial to one phone number. The lookup goes through PhoneNumber,
	 * so the id of an email or IM contact point finds nothing and is answered with NoContactPoint.
	 */
	public void setQuickDial(ServiceMessage msg) throws LSException,
	ActiveRecordException, JSONException {
		JSONObject json = msg.getJSONPayload();

		String qd = json.getString("quickDial");
		// Example: 7 passes, while 12 or an empty string are refused with BadValue.
		if (qd.length() != 1) {
			msg.respondError("BadValue", "The quick dial can only be 1 character.");
			return;
		}
		String contactPointIdString = json.getString("contactPointId");

		SqlFind<PhoneNumber> sql = Sql.all(PhoneNumber.class).where(
				"id = ?",
				new Object[] { ActiveRecord.getIdAsLong(contactPointIdString) } );

		PhoneNumber phone = ActiveRecord.findFirst(sql);

		if (phone == null) {
			msg.respondError("NoContactPoint", "The contact point you want to set does not exist, "
					+ "or is not a phone number.");
			return;
		}

        // This doesn't clear the old quick dials.

		phone.setQuickDial(qd);
		phone.update("quickDial");

		msg.respondTrue();
	}

	/**
	 * Sets quickDial to null on every contact point that holds the given letter, in one update
	 * statement.
	 */
	public void removeQuickDials(ServiceMessage msg) throws LSException,
	ActiveRecordException, JSONException {
		JSONObject params = msg.getJSONPayload();

		String qd = params.getString("letter");

		// Wipe out old quick dials
		ActiveRecord.update(Sql.all(ContactPoint.class).where("quickDial = ?",
				new Object[] { qd }), "quickDial = ?", new Object[] { null });

		msg.respondTrue();
	}

	/**
	 * Lists every contact point that has a quick dial, joined with its contact and person, with
	 * the person columns aliased to plain names.
	 */
	public void getQuickDials(ServiceMessage msg) throws LSException, ActiveRecordException,
	JSONException {

		manuallyTurnOffReturnStrings(msg);

		Column personPersonId = Column.create("Person.id", Long.class).alias("Person_id");
		Column personFN = Column.create("Person.firstName", String.class).alias("firstName");
		Column personLN = Column.create("Person.lastName", String.class).alias("lastName");
		Column personMN = Column.create("Person.middleName", String.class).alias("middleName");
		Column personComp = Column.create("Person.companyName", String.class).alias("companyName");
		Column displayText = Column.create("Person.displayText", String.class).alias("displayText");
		Column nickname = Column.create("Person.nickname", String.class).alias("nickname");
		Column pictureLoc = Column.create("Person.pictureLoc", String.class).alias("pictureLoc");
		Column pictureLocSquare = Column.create("Person.pictureLocSquare", String.class).alias("pictureLocSquare");

		SqlFind personPart = Sql.allAs(Person.class, "Person").slices(
																personPersonId,
																personFN,
																personMN,
																personLN,
																personComp,
																displayText,
																nickname,
																pictureLoc,
																pictureLocSquare);

		SqlFind contactPart = Sql.all(Contact.class);
		SqlFind contactPointPart = Sql.all(ContactPoint.class).slices(
				"type", "value", "label",
				"customLabel", "quickDial").where(
				"quickDial IS NOT NULL");

		SqlFind contactJoinQuery = Sql.join(contactPointPart, contactPart);
		SqlFind nameJoinQuery = Sql.join(contactJoinQuery, personPart);

		doListQuery(msg, nameJoinQuery, null, null, null, 0);
	}

	/* 
	 * Replaces the stored SIM contacts with the given list. Entries whose name
	 * and number are unchanged are kept, to avoid unnecessary updates to the
	 * contacts database; indices not in the list are removed.
	 */
	public void setSIMContacts(ServiceMessage msg) 
			throws JSONException, ActiveRecordException, LSException {
		
		// The list entries need index, name and number; verbose makes the reply list the person
		// and contact ids of every kept or created SIM contact.
		JSONObject params = msg.getJSONPayload();
		boolean verbose = params.optBoolean("verbose");
		JSONArray list = params.optJSONArray("list");
		
		// The SIM account is created here if no capacity query has made it yet.
		if(simAccount == null)
			simAccount = initContactsAccount("simphonebook");
	
		// Joins stored SIM contacts to their phone values ordered by idx; the map keeps one row
		// per idx, the last one in query order.
		SqlFind contactPart = Sql.all(SIMContact.class).slices("idx", "displayText");
		SqlFind phonePart = Sql.all(PhoneNumber.class).slices("value");
		SqlFind joinQuery = Sql.join(contactPart, phonePart).orderBy("idx");
		
		List<ActiveRecordSlice> existingList = ActiveRecord.find(joinQuery);
		Map<Integer, ActiveRecordSlice> existingMap = new HashMap<Integer, ActiveRecordSlice>();
		
		// get all the records currently in persistent memory
		for (ActiveRecordSlice existing : existingList) {
			int idx = (Integer)existing.getField("idx");
			existingMap.put(idx, existing);
		}
		
		// Generate a where clause that will ensure all indices NOT
		// in the update are removed from phbook
		StringBuilder newIndicesWhere = new StringBuilder("idx NOT IN (");
		List<SIMContact> savedContacts = new ArrayList<SIMContact>();
		
		boolean appendComma = false;
		
		if(list != null) {
	
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				
				// getInt throws when an entry has no index.
				int newIdx = obj.getInt("index");
	
				// skip entries with an invalid index
				if (newIdx < 0) {
					continue;
				}

				String newName = obj.getString("name");
				String newNumber = obj.getString("number");

				// Example: entries with indices 1, 4 and 7 build idx NOT IN (1,4,7), so the final
				// delete removes every stored SIM contact with any other index.
				if(appendComma)
					newIndicesWhere.append(",");
				newIndicesWhere.append(newIdx);
				appendComma = true;
				
				ActiveRecordSlice existing = existingMap.get(newIdx);
				
				if(existing != null) {
					
					String existingName = ((String)existing.getField("displayText"));
					String existingNumber = (String)existing.getField("value");
					
					// if the name and number already exist in SIM,
					// no need to update & remake a record in contacts
					if (objectsAreEqual(existingName, newName)
						&& objectsAreEqual(existingNumber, newNumber)) {
							
						if(verbose)
							savedContacts.add((SIMContact)existing.getRecord());
						
						continue;
					}
					
					// if the above conditional fails,
					// cleanup and let the main loop make a new record
					ActiveRecord.delete(Sql.all(SIMContact.class).where("id = ?", existing.getId()));
				}
			
				// Each new SIM contact is saved directly, then tied to the SIM account without a
				// batch.
				SIMContact sc = new SIMContact();
				sc.setIndex(newIdx);
				sc.setFullName(newName);
				sc.setNumber(newNumber);
				sc.save();
				
				BaseContactSyncService.associate(null, simAccount, sc);
				
				if(verbose)
					savedContacts.add(sc);
			}
			
			// postProcess runs once after all creations in the list.
			Contact.postProcess(false);
		}
			
		newIndicesWhere.append(")");
		
		logger.warning("DELETING removed indices: " + newIndicesWhere.toString());
		// Runs even when list is null, after which the same refresh is raised for SIMContact
		// observers.
		ActiveRecord.delete(Sql.all(SIMContact.class).where(newIndicesWhere.toString()));
		Database.notifyClassRefreshEvent(SIMContact.class);
		
		if(verbose) {
			JSONObject response = new JSONObject();
			
			for (SIMContact sc : savedContacts) {
				JSONObject ids = new JSONObject();
				ids.put("personId", String.valueOf(sc.getPersonId()));
				ids.put("contactId", String.valueOf(sc.getId()));
				response.append("ids", ids);
			}
			
			msg.respond(response.toString());
		} else
			msg.respondTrue();
	}
	
	/**
	 * Null-aware equality: two nulls are equal and a single null is not. Example: (null, "")
	 * returns false, so an empty stored name differs from a missing one.
	 */
	private static final <T> boolean objectsAreEqual(T o1, T o2) {
		if (o1 == null && o2 == null) {
			return true;
		} else if (o1 != null && o2 != null) {
			return o1.equals(o2);
		} else {
			return false;
		}
	}
	
	/**
	 * Answers asynchronously: the SIM capacity query reply reaches handleSIMQuery, which answers
	 * this message with the SIM account id.
	 */
	public void getSIMAccount(ServiceMessage msg) throws LSException {

		CallbackItems toSave = new CallbackItems();
		toSave.originalMsg = msg;
		// queue before sending so the callback finds it
		simStatusQueue.add(toSave);
		sendMessage("luna://com.belraria.telephony/simbookCapacityQuery", "{\"type\":\"adn\"}", "handleSIMQuery");
	}
	
	/**
	 * Reply to the capacity query sent from init; the SIM account is created only on success and
	 * only if not created yet.
	 */
	public void handleInitialSIMQuery(ServiceMessage msg) 
			throws JSONException, LSException, ActiveRecordException {
		
		JSONObject queryResponse = msg.getJSONPayload();
		boolean success = queryResponse.optBoolean("returnValue");
		
		if(success && simAccount == null) {
			simAccount = initContactsAccount("simphonebook");
		}
	}

	/**
	 * Pairs the reply with the oldest getSIMAccount request. put with a null value removes the
	 * key, so accountId is simply absent while no SIM account exists. On failure errorCode and
	 * errorText carry the telephony values prefixed with tel:.
	 */
	public void handleSIMQuery(ServiceMessage msg) 
			throws JSONException, LSException {
		
		JSONObject queryResponse = msg.getJSONPayload();
		CallbackItems saved = simStatusQueue.remove();
		
		boolean success = queryResponse.optBoolean("returnValue");
		
		JSONObject response = new JSONObject();
		response.put("accountId", simAccount == null ? null : simAccount.getIdAsString());
		response.put("returnValue", success);
		
		if (success == false) {
		
			String code = "tel:" + queryResponse.optString("errorCode");
			response.put("errorCode", code);
			response.put("errorText", "Telephony 'simbookCapacityQuery' failed, tel:" +
					queryResponse.optString("errorText"));
		}
		
		saved.originalMsg.respond(response.toString());
	}
	
	public void countAccountContactRecords(ServiceMessage msg) 
			throws JSONException, ActiveRecordException, LSException {
		
		// Finds the account by id and sums the member counts of all its contact sets; an unknown
		// id is answered with NoAccount.
		JSONObject params = msg.getJSONPayload();
		String id = params.getString("accountId");
		
		Account account = ActiveRecord.findFirst(Sql.all(Account.class).where("id = ?", id));
		
		if (account == null) {
			msg.respondError("NoAccount", "no account with id=" + id);
			return;
		}
		
		// count the members of every contact set in the account's folder
		int total = 0;
		List<ContactSet> sets = ActiveRecord.find(account.getFolder().sqlAll(ContactSet.class));
		for(ContactSet set : sets) {
			total += set.getAssociation().countAll();
		}

		JSONObject ret = new JSONObject();
		ret.put("contactCount", total);

		msg.respond(ret.toString());
	}

	/**
	 * Hook installed on Person in init: opens the contacts app with launch type changeLauncherIcon
	 * naming the launch point and the new icon, JSON null when the picture was removed. A
	 * JSONException is logged and the request still goes out with whatever params were built.
	 */
	@Override // From Person.PersonPictureUpdater
	public void updatePersonPicture(final String launcherId, final String newPictureLoc) {
		JSONObject json = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			json.put("launchPointId", launcherId);
			if (newPictureLoc == null) {
				json.put("icon", JSONObject.NULL);
			} else {
				json.put("icon", newPictureLoc);
			}
			json.put("launchType", "changeLauncherIcon");

			params.put("id", "com.belraria.app.contacts");
			params.put("params", json);

		} catch (JSONException e) {
			logger.warning("", e);
		}
		sendMessage("palm://com.belraria.applicationManager/open", params.toString(), null);
	}

	/**
	 * Observer for Contact: when any event in the notification asks for a class refresh, one
	 * Person refresh is raised so person lists follow contact edits; other event types are
	 * ignored.
	 */
	public void contactsTableChanged(SimpleMessage<DatabaseNotification> message) {

		DatabaseNotification databaseNotification = message.getPayload();
		List<Event> events = databaseNotification.getEvents();

		boolean notify = false;

		for (Event databaseEvent : events) {
			if (databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED) {
				notify = true;
			}
		}

		if (!notify) return;

		Database.notifyClassRefreshEvent(Person.class);
		return;
	}

	/**
	 * Observer for ContactSet: every refresh event pushes the current default account id to each
	 * open getDefaultAccount subscription, so two refresh events in one notification send it
	 * twice.
	 */
	public void setChanged(SimpleMessage<DatabaseNotification> message) throws ActiveRecordException,
	JSONException, LSException {
		DatabaseNotification databaseNotification = message.getPayload();
		List<Event> events = databaseNotification.getEvents();

		for (Event databaseEvent : events) {
			if (databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED) {
				// Send the subscribers a message with the new defaultAccountId
				for (ServiceMessage msg : getSubscribedMessages()) {
					if (msg.getMethod().equals("getDefaultAccount"))
						getDefaultAccount(msg);
				}
			}
		}
	}

	/**
	 * The id goes out as a string; zero means none is set, the same test init uses.
	 */
	public void getDefaultAccount(ServiceMessage msg) throws JSONException, LSException,
	ActiveRecordException {
		JSONObject response = new JSONObject();
		response.put("defaultAccountId", String.valueOf(ContactsPrefs.getInstance()
				.getDefaultAccountId()));
		msg.respond(response.toString());
	}

	/**
	 * Stores the caller's choice as the user default; a non-numeric id throws
	 * NumberFormatException.
	 */
	public void setDefaultAccount(ServiceMessage msg) throws JSONException,
	NumberFormatException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String newId = params.getString("defaultAccountId");

		ContactsPrefs.getInstance().setUserDefaultAccountId(Long.parseLong(newId));
		msg.respondTrue();
	}

	/**
	 * Copies only keys listed in Person.whitelist into a new object and updates just those columns
	 * on the person. A payload with no whitelisted keys is answered true without touching the
	 * database; id is read separately and is copied only if whitelisted.
	 */
	public void setPersonDetails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		JSONObject paramsToSet = new JSONObject();
		String personIdStr = params.getString("id");

		// only copy the whitelisted keys
		Iterator<?> keys = params.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			for (String allowed : Person.whitelist) {
				if (allowed.equals(key)) {
					paramsToSet.put(key, params.get(key));
					break;
				}
			}
		}

		if (paramsToSet.length() == 0) {
			msg.respondTrue();
			return;
		}

		SqlFind personSql = Sql.all(Person.class).where("id = ?", personIdStr);
		Person p = (Person) ActiveRecord.findFirst(personSql);
		if (p == null) {
			msg.respondError("NoContact", "no person with id=" + personIdStr);
			return;
		}

		p.setFromJSONObject(paramsToSet);
		p.update(Person.whitelist);
		Database.notifyClassRefreshEvent(Contact.class);
		msg.respondTrue();
	}

	/**
	 * Returns the sort order stored in the preferences.
	 */
	public void getSortOrder(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {
		JSONObject response = new JSONObject();
		response.put("order", ContactsPrefs.getInstance().getAppSortOrder());
		msg.respond(response.toString());
	}

	/**
	 * Accepts one of four orders and answers BadParam for anything else. An unchanged order
	 * returns true without work. Otherwise Person sort keys are reset for the new order and a
	 * Person refresh is raised before the preference is stored.
	 */
	public void setSortOrder(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		String order = params.getString("order");

		String[] validOrderings = { "FIRST_LAST", "LAST_FIRST",
				"COMPANY_FIRST_LAST", "COMPANY_LAST_FIRST" };
		boolean valid = false;
		for (int i = 0; i < validOrderings.length; ++i) {
			if (validOrderings[i].equals(order)) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			msg.respondError("BadParam", "Unknown sort order: " + order);
			return;
		}

		ContactsPrefs prefs = ContactsPrefs.getInstance();
		if (order.equals(prefs.getAppSortOrder())) {
			logger.info("ignoring no-op sort order change, current order is: " + order);
			msg.respondTrue();
			return;
		}

		Person.resetSortOrder(order);
		Database.notifyClassRefreshEvent(Person.class);

		prefs.setAppSortOrder(order);
		msg.respondTrue();
	}

	/**
	 * Observer for ContactSet: raises a Person refresh only for refresh events whose description
	 * is deleted; other set changes leave persons alone.
	 */
	public void contactSetTableChanged(SimpleMessage<DatabaseNotification> message) {
		DatabaseNotification databaseNotification = message.getPayload();
		List<Event> events = databaseNotification.getEvents();

		boolean personNeedsRefresh = false;
		for (Event databaseEvent : events) {
			if (databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED) {
				String description = (String)databaseEvent.getDescription();
				if (description != null && description.equals("deleted")) {
					personNeedsRefresh = true;
				}
			}
		}

		if (personNeedsRefresh) {
			logger.info("Contacts service: sending Person refresh event");
			Database.notifyClassRefreshEvent(Person.class);
		}
	}

	/**
	 * Returns the reminder stored on one person, looked up by personId.
	 */
	public void getReminder(ServiceMessage msg) 
			throws JSONException, ActiveRecordException, LSException {

		JSONObject params = msg.getJSONPayload();
		String id = params.getString("personId");

		Person p = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(id));
		JSONObject response = new JSONObject();
		response.put("reminder", p.getReminder());
		msg.respond(response.toString());
	}
}
