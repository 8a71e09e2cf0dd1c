/*
 * Drives the per-account CRUD API of the contacts service over the bus, calling it under a chosen
 * app id and parsing the first reply of each call as JSON. Each test first creates its own account
 * under a distinct tag, so contact counts and trackers do not mix, even though the database and
 * service are shared by every test class in the run. Within a test the order of calls matters: the
 * account must exist before any CRUD call, and a tracker must be started before its changes can be
 * read or acknowledged.
 */
package com.belraria.contacts;

import static com.belraria.TestBus.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.TestBus;

/** The CRUD API that apps call for the accounts they own, and its change tracking. */
public class CrudTest {
	/**
	 * App id that owns every account made here; a call under any other app id is refused for these
	 * accounts with "Account not found".
	 */
	private static final String APP = "com.acme.sync";

	@BeforeClass
	public static void start() throws Exception {
		// TestBus.start is synchronized and opens the database and starts the service only on its
		// first call in the run, so each test class can call it without restarting anything.
		TestBus.start();
	}

	/**
	 * Asks the accounts service to create an account owned by APP and ignores its replies. The tag
	 * is returned because the tests then pass it as the accountId of every CRUD request.
	 */
	private static String account(String tag) throws Exception {
		replies(null, "luna://com.belraria.accounts/createAccount",
				"{'accountTag':'" + tag + "','appId':'" + APP + "','domain':'acme','name':'Acme'}");
		return tag;
	}

	private static JSONObject crud(String app, String category, String method, String payload) throws Exception {
		return new JSONObject(replies(app, "luna://com.belraria.contacts/" + category + "/" + method, payload).get(0));
	}

	private static JSONObject crud(String method, String payload) throws Exception {
		return crud(APP, "crud", method, payload);
	}

	/**
	 * Keeps the order of the array, so a single change compares as "[<id>]"; getString throws if
	 * an entry has no id.
	 */
	private static List<String> ids(JSONArray a) throws Exception {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i).getString("id"));
		}
		return l;
	}

	@Test
	public void createGetUpdateListAndDelete() throws Exception {
		String acct = account("acme-contacts");
		String id = crud("createContact", "{'accountId':'" + acct + "','externalId':'ext-1','contact':{'firstName':'Bo','lastName':'Diddley',"
				+ "'phoneNumbers':[{'value':'555-0100','label':3}],'emailAddresses':[{'value':'bo@example.org'}],"
				+ "'customFields':[{'name':'team','value':'blue'}]}}").getString("id");
		JSONObject bo = crud("getContact", "{'id':'" + id + "'}");
		assertEquals("Diddley", bo.getString("lastName"));
		assertEquals("blue", bo.getJSONArray("customFields").getJSONObject(0).getString("value"));
		// A lookup by externalId also carries the accountId, and it must find the same contact as
		// the lookup by id.
		assertEquals(id, crud("getContact", "{'externalId':'ext-1','accountId':'" + acct + "'}").getString("id"));

		// One entry of the list carries its own externalId; the reply's ids array holds one id per
		// list entry, here 2.
		JSONArray made = crud("createContacts", "{'accountId':'" + acct + "','list':[{'firstName':'Cy'},{'firstName':'Di','externalId':'ext-3'}]}")
				.getJSONArray("ids");
		assertEquals(2, made.length());

		// The update gives a phone list but no email list. Afterwards there is exactly one phone,
		// "999", while the single email is kept: a list in the update replaces that kind, and
		// kinds left out stay as they were.
		assertTrue(crud("updateContact", "{'accountId':'" + acct + "','id':'" + id + "','contact':{'lastName':'D2',"
				+ "'phoneNumbers':[{'value':'999','label':1}]}}").getBoolean("returnValue"));
		bo = crud("getContact", "{'id':'" + id + "'}");
		assertEquals("D2", bo.getString("lastName"));
		assertEquals(1, bo.getJSONArray("phoneNumbers").length());
		assertEquals("999", bo.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));
		assertEquals(1, bo.getJSONArray("emailAddresses").length());

		JSONObject list = crud("listContacts", "{'accountId':'" + acct + "','limit':10}");
		// Three contacts: Bo from createContact plus Cy and Di from createContacts. A listContacts
		// call without 'limit' is an error.
		assertEquals(3, list.getInt("count"));
		assertEquals("'limit' parameter required", crud("listContacts", "{'accountId':'" + acct + "'}").getString("errorText"));

		assertTrue(crud("deleteContact", "{'accountId':'" + acct + "','id':'" + id + "'}").getBoolean("returnValue"));
		assertEquals("Contact not found", crud("getContact", "{'id':'" + id + "'}").getString("errorText"));
		// Even with the right accountId, a caller whose app id does not own the account is
		// refused.
		assertEquals("Account not found", crud("com.other.app", "crud", "createContact",
				"{'accountId':'" + acct + "','contact':{'firstName':'X'}}").getString("errorText"));
	}

	@Test
	public void trackersSeeChangesSinceTheirToken() throws Exception {
		String acct = account("acme-tracked");
		String a = "{'accountId':'" + acct + "','trackerId':'t1'";
		assertTrue(crud("startTracking", a + "}").getBoolean("returnValue"));
		// A second startTracking for the same tracker is refused with this error code.
		assertEquals("ErrorGenericOperationNotPermitted", crud("startTracking", a + "}").getString("errorCode"));
		// Only calls with trackChange true are recorded. "Quiet" is created without it, so it
		// never shows up. "Gone" is created and then deleted with tracking on, so it appears only
		// among the deletions, by its externalId "g", and changed holds Kept alone.
		String kept = crud("createContact", "{'accountId':'" + acct + "','trackChange':true,'externalId':'k','contact':{'firstName':'Kept'}}").getString("id");
		crud("createContact", "{'accountId':'" + acct + "','contact':{'firstName':'Quiet'}}");
		String gone = crud("createContact", "{'accountId':'" + acct + "','trackChange':true,'externalId':'g','contact':{'firstName':'Gone'}}").getString("id");
		crud("deleteContact", "{'accountId':'" + acct + "','id':'" + gone + "','trackChange':true}");

		JSONObject changes = crud("getChanges", a + "}");
		assertEquals("[" + kept + "]", ids(changes.getJSONArray("changed")).toString());
		assertEquals("g", changes.getJSONArray("deleted").getJSONObject(0).getString("externalId"));
		// Acknowledging a token clears the changes it covered. The same token is then rejected
		// with "invalid token", and the next getChanges lists nothing.
		assertTrue(crud("doneWithChanges", a + ",'token':'" + changes.getString("token") + "'}").getBoolean("returnValue"));
		assertEquals("invalid token", crud("doneWithChanges", a + ",'token':'" + changes.getString("token") + "'}").getString("errorText"));
		assertEquals(0, crud("getChanges", a + "}").getJSONArray("changed").length());

		// Reading changes for a tracker that was never started is refused. Once t2 starts and Kept
		// is updated with tracking, t2 and the already-acknowledged t1 both report Kept, so each
		// tracker keeps its own position.
		assertEquals("ErrorGenericOperationNotPermitted", crud("getChanges", "{'accountId':'" + acct + "','trackerId':'t2'}").getString("errorCode"));
		crud("startTracking", "{'accountId':'" + acct + "','trackerId':'t2'}");
		crud("updateContact", "{'accountId':'" + acct + "','id':'" + kept + "','trackChange':true,'contact':{'lastName':'Again'}}");
		assertEquals("[" + kept + "]", ids(crud("getChanges", "{'accountId':'" + acct + "','trackerId':'t2'}").getJSONArray("changed")).toString());
		assertEquals("[" + kept + "]", ids(crud("getChanges", a + "}").getJSONArray("changed")).toString());
	}

	@Test
	public void palmCrudDoesNotCheckTheCaller() throws Exception {
		String acct = account("acme-palm");
		String id = crud(null, "palmCrud", "createContact", "{'accountId':'" + acct + "','contact':{'firstName':'Palm'}}").getString("id");
		assertEquals("Palm", crud("other.app", "palmCrud", "getContact", "{'id':'" + id + "'}").getString("firstName"));
		assertEquals(1, crud(null, "palmCrud", "listContacts", "{'accountId':'" + acct + "','limit':5}").getInt("count"));
		assertTrue(crud(null, "palmCrud", "startTracking", "{'accountId':'" + acct + "'}").getBoolean("returnValue"));
		crud(null, "palmCrud", "updateContact", "{'accountId':'" + acct + "','id':'" + id + "','trackChange':true,'contact':{'lastName':'Tree'}}");
		assertEquals("[" + id + "]", ids(crud(null, "palmCrud", "getChanges", "{'accountId':'" + acct + "'}").getJSONArray("changed")).toString());
		assertTrue(crud(null, "palmCrud", "deleteContact", "{'accountId':'" + acct + "','id':'" + id + "'}").getBoolean("returnValue"));
	}
}
