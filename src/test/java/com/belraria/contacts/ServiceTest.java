/*
 * Calls the contacts service's JSON methods over the bus and checks their replies, with some
 * checks reading Person and Contact rows straight from the shared database. Most tests save their
 * own contacts under distinctive names and then use those names as list filters, because every
 * test class in the run shares one database. Subscriptions are collected by TestBus.replies, whose
 * list keeps growing after it returns, so a test can read the latest update only after later calls
 * have run. Tests that change the default account or the sort order set it back at the end, so
 * other tests see the usual state.
 */
package com.belraria.contacts;

import static com.belraria.TestBus.call;
import static com.belraria.TestBus.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.TestBus;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.pim.Person;

/** The contact jobs of ContactsService, called through the bus as other programs call them. */
public class ServiceTest {
	private static final String C = "luna://com.belraria.contacts";

	@BeforeClass
	public static void start() throws Exception {
		TestBus.start();
	}

	/**
	 * Without an id in the JSON, /save makes a new contact (and a person for it); with an id it
	 * updates that contact. The reply carries personId and contactId.
	 */
	private static JSONObject save(String json) throws Exception {
		return call("/save", json);
	}

	/**
	 * One phone with label 3 and one email with label 0; only the contact id is returned.
	 */
	private static String contact(String first, String last, String phone, String email) throws Exception {
		return save("{'firstName':'" + first + "','lastName':'" + last + "','phoneNumbers':[{'value':'" + phone
				+ "','label':3}],'emailAddresses':[{'value':'" + email + "','label':0}]}").getString("contactId");
	}

	private static JSONObject record(String method, String id) throws Exception {
		return call(method, "{'id':'" + id + "'}").getJSONObject("record");
	}

	/**
	 * optString gives "" for a missing name, so an entry can read " Last" or "First ".
	 */
	private static List<String> names(JSONObject listReply) throws Exception {
		List<String> l = new ArrayList<String>();
		JSONArray list = listReply.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			l.add(list.getJSONObject(i).optString("firstName") + " " + list.getJSONObject(i).optString("lastName"));
		}
		return l;
	}

	@Test
	public void pingSaveAndList() throws Exception {
		// The ping reply is the bare text PONG, not JSON.
		assertEquals("[PONG]", replies(null, C + "/ping", "{}").toString());
		// The reply list stays bound to the subscription, so the listing sent after the save is
		// appended later and then compared with a fresh /list.
		List<String> subscription = replies(null, C + "/list", "{'filter':'Pingstart','subscribe':true}");
		JSONObject ids = save("{'firstName':'Pia','lastName':'Pingstart'}");
		assertTrue(ids.getLong("personId") > 0 && ids.getLong("contactId") > 0);
		JSONObject list = call("/list", "{'filter':'Pingstart'}");
		assertEquals(ids.getString("personId"), list.getJSONArray("list").getJSONObject(0).getString("id"));
		assertEquals(list.toString(), subscription.get(subscription.size() - 1));
	}

	@Test
	public void saveMergesTheAssociatesOfAnUpdate() throws Exception {
		String id = save("{'firstName':'Ursula','lastName':'Update','phoneNumbers':[{'value':'555-1001','label':3},"
				+ "{'value':'555-1002','label':1}],'addresses':[{'label':1,'city':'Oslo'}],'urls':[{'label':'w','url':'http://u.example'}]}")
				.getString("contactId");
		JSONArray phones = record("/profileDetails", id).getJSONArray("phoneNumbers");
		String first = phones.getJSONObject(0).getString("id");
		String second = phones.getJSONObject(1).getString("id");
		JSONObject r = record("/profileDetails", id);
		String address = r.getJSONArray("addresses").getJSONObject(0).getString("id");
		String url = r.getJSONArray("urls").getJSONObject(0).getString("id");
		// How an update merges lists: an entry with an id and toDelete removes that item, an entry
		// with an id and fields changes it, and an entry without an id adds a new one. Lists left
		// out stay as they were. Phones thus go from [555-1001, 555-1002] to [555-1999, 555-1003].
		save("{'id':'" + id + "','lastName':'Updated','phoneNumbers':[{'id':'" + first + "','toDelete':true},{'id':'" + second
				+ "','value':'555-1999'},{'value':'555-1003','label':2}],'emailAddresses':[{'value':'u@example.org'}],"
				+ "'imNames':[{'value':'u.im','serviceName':'aim'}],'addresses':[{'id':'" + address + "','city':'Bergen'}],"
				+ "'urls':[{'id':'" + url + "','toDelete':true}]}");
		r = record("/profileDetails", id);
		assertEquals("Updated", r.getString("lastName"));
		assertEquals("[555-1999, 555-1003]", values(r.getJSONArray("phoneNumbers")));
		assertEquals("[u@example.org]", values(r.getJSONArray("emailAddresses")));
		assertEquals("[u.im]", values(r.getJSONArray("imNames")));
		// An IM entry with only a serviceName is added without a value. The next line picks
		// whichever of the two entries lacks "value", then gives it one, so the result is [u.im,
		// u.later].
		save("{'id':'" + id + "','imNames':[{'serviceName':'aim'}]}");
		JSONArray ims = record("/profileDetails", id).getJSONArray("imNames");
		String im = ims.getJSONObject(ims.getJSONObject(0).has("value") ? 1 : 0).getString("id");
		save("{'id':'" + id + "','imNames':[{'id':'" + im + "','value':'u.later'}]}");
		assertEquals("[u.im, u.later]", values(record("/profileDetails", id).getJSONArray("imNames")));
		// r still holds the record read right after the big update: the address was changed to
		// Bergen and the URL removed.
		assertEquals("Bergen", r.getJSONArray("addresses").getJSONObject(0).getString("city"));
		assertEquals(0, r.optJSONArray("urls") == null ? 0 : r.getJSONArray("urls").length());

		int before = call("/list", "{}").getInt("count");
		// Saving an empty object still answers returnValue true and adds nothing to the list; an
		// unknown id answers NoContact.
		assertTrue(save("{}").getBoolean("returnValue"));
		assertEquals(before, call("/list", "{}").getInt("count"));
		assertEquals("NoContact", save("{'id':'999999'}").getString("errorCode"));
	}

	private static String values(JSONArray a) throws Exception {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			// getString throws if an entry has no value, so this is called only after every entry
			// has one.
			l.add(a.getJSONObject(i).getString("value"));
		}
		return l.toString();
	}

	@Test
	public void deleteTakesTheContactAway() throws Exception {
		String id = contact("Dora", "Deleted", "555-2001", "dora@example.org");
		assertTrue(call("/delete", "{'id':'" + id + "'}").getBoolean("returnValue"));
		assertEquals(0, call("/list", "{'filter':'Deleted'}").getInt("count"));
		// Deleting the same contact a second time fails with DeleteFailed.
		assertEquals("DeleteFailed", call("/delete", "{'id':'" + id + "'}").getString("errorCode"));
	}

	@Test
	public void listsFilterExcludeAndOrder() throws Exception {
		String a = save("{'firstName':'Zed','lastName':'Alpha','companyName':'Listco'}").getString("personId");
		save("{'firstName':'Amy','lastName':'Zulu','companyName':'Listco'}");
		// LAST_FIRST sorts by last name, so Alpha comes before Zulu whatever the first names.
		assertEquals("[Zed Alpha, Amy Zulu]", names(call("/list", "{'filter':'Listco','order':'LAST_FIRST'}")).toString());
		// The exclusion list takes person ids; an empty list excludes nothing.
		assertEquals("[Amy Zulu]", names(call("/list", "{'filter':'Listco','exclusion':[" + a + "]}")).toString());
		assertEquals(2, call("/list", "{'filter':'Listco','exclusion':[]}").getInt("count"));
		assertEquals("BadParam", call("/list", "{'order':'FIRST_LAST'}").getString("errorCode"));

		assertEquals(2, call("/newCount", "{'filter':'Listco'}").getInt("count"));
		assertEquals(2, call("/newList", "{'filter':'Listco'}").getJSONArray("list").length());
		assertEquals(call("/list", "{}").getInt("count"), call("/newCount", "{}").getInt("count"));
		// newList and newCount must agree with /list. The limit of 500 is set so newList returns
		// every row for the comparison.
		assertEquals(call("/list", "{}").getInt("count"), call("/newList", "{'limit':500}").getJSONArray("list").length());
	}

	@Test
	public void contactPointLists() throws Exception {
		String c = contact("Pat", "Pointer", "555-3001", "pat@example.org");
		save("{'id':'" + c + "','addresses':[{'label':0,'streetAddress':'1 Elm St','city':'Bergen'}]}");
		String p = record("/profileDetails", c).getString("id");
		// listContactPoints takes a person id, looked up from the database, and returns the phone
		// and email of that person's contacts.
		String person = call("/listContactPoints", "{'id':'" + personOf(c) + "'}").getJSONArray("list").toString();
		assertTrue(person.contains("555-3001") && person.contains("pat@example.org"));
		assertTrue(p.length() > 0);

		JSONObject unique = call("/listUniqueContactPoints", "{'filter':'Pointer','includeEmails':true,'limit':5}");
		assertEquals("pat@example.org", unique.getJSONArray("list").getJSONObject(0).getString("value"));
		// With no include flags nothing is counted, so the count is 0. The includePhones count and
		// listing must match in size.
		assertEquals(0, call("/countAllContactPoints", "{}").getInt("count"));
		int phones = call("/countAllContactPoints", "{'includePhones':true}").getInt("count");
		assertEquals(phones, call("/listAllContactPoints", "{'includePhones':true,'limit':500}").getJSONArray("list").length());
		assertTrue(call("/listContactPointsForPersons", "{'filter':'Pointer'}").getJSONArray("list").getJSONObject(0)
				.getJSONArray("contactPoints").length() == 2);
		JSONObject addresses = call("/listAllPhysicalAddresses", "{'filter':'Pointer'}");
		assertEquals("Bergen", addresses.getJSONArray("list").getJSONObject(0).getString("city"));
		assertEquals("BadParam", call("/listAllPhysicalAddresses", "{'order':'x'}").getString("errorCode"));
	}

	private static String personOf(String contactId) throws Exception {
		// Reads the contact row straight from the database and returns its person id as text, to
		// compare with ids from replies.
		return String.valueOf(ActiveRecord.findById(com.belraria.pim.Contact.class, Long.parseLong(contactId)).getPersonId());
	}

	@Test
	public void detailsOfAPersonAndItsContacts() throws Exception {
		JSONObject ids = save("{'firstName':'Dee','lastName':'Tails','nickname':'DT','phoneNumbers':[{'value':'555-4001','label':3}],'emailAddresses':[{'label':1}]}");
		String pid = ids.getString("personId");
		String second = save("{'firstName':'Dee','lastName':'Tails','nickname':'Dizzy','emailAddresses':[{'value':'dee@example.org'}]}")
				.getString("contactId");
		// Saving the same first and last name again joins the existing person, but a differing
		// suffix makes a new person.
		assertEquals(pid, personOf(second));
		assertFalse(pid.equals(save("{'firstName':'Dee','lastName':'Tails','suffix':'III'}").getString("personId")));
		JSONObject collapsed = record("/details", pid);
		assertEquals(2, collapsed.getJSONArray("nickname").length());
		assertEquals(1, collapsed.getJSONArray("phoneNumbers").length());
		assertEquals(2, collapsed.getJSONArray("emailAddresses").length());
		// With collapse false the reply has the person and a list of its 2 contacts instead of a
		// single record.
		JSONObject full = call("/details", "{'id':'" + pid + "','collapse':false}");
		assertEquals("Tails", full.getJSONObject("person").getString("lastName"));
		assertEquals(2, full.getJSONArray("list").length());
		assertEquals("Dee", record("/basicDetails", pid).getString("firstName"));
		assertEquals(2, call("/getLinkedContacts", "{'id':'" + pid + "'}").getInt("count"));

		String phone = collapsed.getJSONArray("phoneNumbers").getJSONObject(0).getString("id");
		assertTrue(call("/markVIP", "{'id':'" + phone + "','type':'phone','value':true}").getBoolean("returnValue"));
		// With vipOnly, only the phone marked VIP is kept and the emails are dropped.
		JSONObject vip = call("/details", "{'id':'" + pid + "','vipOnly':true}").getJSONObject("record");
		assertEquals(1, vip.getJSONArray("phoneNumbers").length());
		assertEquals(0, vip.optJSONArray("emailAddresses") == null ? 0 : vip.getJSONArray("emailAddresses").length());
	}

	@Test
	public void reverseLookups() throws Exception {
		String c = save("{'firstName':'Rita','lastName':'Reverse','phoneNumbers':[{'value':'(415) 555-7788','label':3}],"
				+ "'emailAddresses':[{'value':'Rita@Example.org'}],'imNames':[{'value':'rita.r','serviceName':'gmail'}]}")
				.getString("personId");
		save("{'firstName':'Otto','lastName':'Otherarea','phoneNumbers':[{'value':'2155557788','label':1}]}");
		assertEquals(c, call("/reverseLookup", "{'value':'415-555-7788'}").getJSONObject("record").getString("id"));
		assertEquals(c, call("/reverseLookup", "{'value':'rita@example.org'}").getJSONObject("record").getString("id"));
		assertEquals(c, call("/reverseLookup", "{'value':'rita.r','type':'im','serviceName':'gmail'}").getJSONObject("record").getString("id"));
		// An unknown lookup type answers with errorCode "-1".
		assertEquals("-1", call("/reverseLookup", "{'value':'x','type':'fax'}").getString("errorCode"));
		// Only the one known address of the two yields a match.
		JSONArray matches = call("/reverseLookupEmails", "{'emails':['rita@example.org','nobody@example.org']}").getJSONArray("matches");
		assertEquals(1, matches.length());
	}

	@Test
	public void linkUnlinkAndPrimary() throws Exception {
		// Subscribed before any change, so the list collects every update sent during the test and
		// is read at the end.
		List<String> updates = replies(null, C + "/registerForContactUpdates", "{'subscribe':true}");
		JSONObject a = save("{'firstName':'Lena','lastName':'Linkone'}");
		JSONObject b = save("{'firstName':'Lars','lastName':'Linktwo'}");
		String c = save("{'firstName':'Lou','lastName':'Linkthree'}").getString("contactId");
		assertTrue(call("/link", "{'primaryId':'" + a.getString("personId") + "','toLink':['" + b.getString("personId") + "']}")
				.getBoolean("returnValue"));
		assertEquals(a.getString("personId"), personOf(b.getString("contactId")));
		// linkContacts takes contact ids (c joins a's person) and answers with the person id it
		// linked into.
		assertEquals(a.getString("personId"),
				call("/linkContacts", "{'primaryId':'" + a.getString("contactId") + "','toLink':['" + c + "']}").getString("personId"));
		// Making c primary makes its name the person's name, so the basic details read
		// "Linkthree".
		assertTrue(call("/setPrimary", "{'id':'" + c + "'}").getBoolean("returnValue"));
		assertEquals("Linkthree", record("/basicDetails", a.getString("personId")).getString("lastName"));
		assertTrue(call("/unlink", "{'id':'" + b.getString("contactId") + "'}").getBoolean("returnValue"));
		// After unlink, b's contact belongs to a different person; an unknown id answers
		// NoContact.
		assertFalse(a.getString("personId").equals(personOf(b.getString("contactId"))));
		assertEquals("NoContact", call("/unlink", "{'id':'999999'}").getString("errorCode"));

		String seen = updates.toString();
		// The raw JSON text of the updates is searched, so quoting counts: c's id appears as a
		// string contactId, b's id inside a contactIds array, and b's id as a plain number
		// contactId.
		assertTrue(seen, seen.contains("\"contactId\":\"" + c + "\"") && seen.contains("\"contactIds\":[" + b.getString("contactId") + "]")
				&& seen.contains("\"contactId\":" + b.getString("contactId") + "}"));
	}

	@Test
	public void markVIPOfEachType() throws Exception {
		String c = save("{'firstName':'Vic','lastName':'Vip','phoneNumbers':[{'value':'555-5001'}],'emailAddresses':[{'value':'v@example.org'}],"
				+ "'imNames':[{'value':'vic','serviceName':'aim'}],'addresses':[{'city':'Rome'}]}").getString("contactId");
		JSONObject r = record("/profileDetails", c);
		String[][] cases = { { "phone", "phoneNumbers" }, { "email", "emailAddresses" }, { "im", "imNames" }, { "address", "addresses" } };
		// Each type of markVIP takes the id of the matching contact point, read from the profile
		// record.
		for (String[] t : cases) {
			String id = r.getJSONArray(t[1]).getJSONObject(0).getString("id");
			assertTrue(call("/markVIP", "{'id':'" + id + "','type':'" + t[0] + "','value':true}").getBoolean("returnValue"));
		}
		String pid = personOf(c);
		assertEquals(1, call("/details", "{'id':'" + pid + "','vipOnly':true}").getJSONObject("record").getJSONArray("addresses").length());
		// Type "contact" takes a person id and sets the person's VIP flag, checked in the
		// database.
		assertTrue(call("/markVIP", "{'id':'" + pid + "','type':'contact','value':true}").getBoolean("returnValue"));
		assertTrue(ActiveRecord.findById(Person.class, Long.parseLong(pid)).isVIP());
		assertEquals("invalidType", call("/markVIP", "{'id':'1','type':'nope','value':true}").getString("errorCode"));
		// An unknown type answers invalidType; a known type with an unknown id answers fail.
		assertEquals("fail", call("/markVIP", "{'id':'999999','type':'email','value':true}").getString("errorCode"));
	}

	@Test
	public void quickDials() throws Exception {
		String c = contact("Quinn", "Quick", "555-6001", "q@example.org");
		JSONObject r = record("/profileDetails", c);
		String phone = r.getJSONArray("phoneNumbers").getJSONObject(0).getString("id");
		String email = r.getJSONArray("emailAddresses").getJSONObject(0).getString("id");
		assertTrue(call("/setQuickDial", "{'quickDial':'q','contactPointId':'" + phone + "'}").getBoolean("returnValue"));
		// A quick dial must be one letter ("qq" gives BadValue) and must point at a phone: an
		// email id gives NoContactPoint.
		assertEquals("BadValue", call("/setQuickDial", "{'quickDial':'qq','contactPointId':'" + phone + "'}").getString("errorCode"));
		assertEquals("NoContactPoint", call("/setQuickDial", "{'quickDial':'r','contactPointId':'" + email + "'}").getString("errorCode"));
		JSONObject dials = call("/getQuickDials", "{}");
		assertEquals("q", dials.getJSONArray("list").getJSONObject(0).getString("quickDial"));
		// Removing by letter leaves no quick dials, so the count is 0.
		assertTrue(call("/removeQuickDials", "{'letter':'q'}").getBoolean("returnValue"));
		assertEquals(0, call("/getQuickDials", "{}").getInt("count"));
	}

	@Test
	public void defaultAccountAndCounts() throws Exception {
		List<String> sub = replies(null, C + "/getDefaultAccount", "{'subscribe':true}");
		// The first reply of the subscription gives the current default; after setDefaultAccount
		// its last reply gives the new one.
		String local = new JSONObject(sub.get(0)).getString("defaultAccountId");
		String other = new JSONObject(replies(null, "luna://com.belraria.accounts/createAccount",
				"{'accountTag':'work','appId':'com.work.app','domain':'work','name':'Work'}").get(0)).getString("accountId");
		assertTrue(call("/setDefaultAccount", "{'defaultAccountId':'" + other + "'}").getBoolean("returnValue"));
		assertEquals(other, new JSONObject(sub.get(sub.size() - 1)).getString("defaultAccountId"));
		save("{'firstName':'Wes','lastName':'Work','accountId':'" + other + "'}");
		// The new account holds exactly the one contact saved into it; an unknown account answers
		// NoAccount.
		assertEquals(1, call("/countAccountContactRecords", "{'accountId':'" + other + "'}").getInt("contactCount"));
		assertEquals("NoAccount", call("/countAccountContactRecords", "{'accountId':'999999'}").getString("errorCode"));
		// Restores the local account as default so later saves land there.
		call("/setDefaultAccount", "{'defaultAccountId':'" + local + "'}");
		assertEquals(local, call("/getDefaultAccount", "{}").getString("defaultAccountId"));
	}

	@Test
	public void sortOrderOrdersTheList() throws Exception {
		save("{'firstName':'Bea','lastName':'Aorder'}");
		save("{'firstName':'Abe','lastName':'Border'}");
		// LAST_FIRST is the order before any change, and the filter "order" matches both last
		// names, Aorder and Border.
		assertEquals("LAST_FIRST", call("/getSortOrder", "{}").getString("order"));
		assertEquals("[Bea Aorder, Abe Border]", names(call("/list", "{'filter':'order'}")).toString());
		assertTrue(call("/setSortOrder", "{'order':'FIRST_LAST'}").getBoolean("returnValue"));
		assertEquals("FIRST_LAST", call("/getSortOrder", "{}").getString("order"));
		// With FIRST_LAST, Abe comes before Bea.
		assertEquals("[Abe Border, Bea Aorder]", names(call("/list", "{'filter':'order'}")).toString());
		assertEquals("BadParam", call("/setSortOrder", "{'order':'SIDEWAYS'}").getString("errorCode"));
		// Puts the sort order back, since other tests expect lists in LAST_FIRST order.
		call("/setSortOrder", "{'order':'LAST_FIRST'}");
	}

	@Test
	public void personDetailsAndReminder() throws Exception {
		String pid = save("{'firstName':'Remy','lastName':'Reminder'}").getString("personId");
		// setPersonDetails stores the reminder and ringtone, but the lastName given here does not
		// change the person, which still reads "Reminder".
		assertTrue(call("/setPersonDetails", "{'id':'" + pid + "','reminder':'call back','ringtoneName':'bell','lastName':'x'}")
				.getBoolean("returnValue"));
		assertEquals("call back", call("/getReminder", "{'personId':'" + pid + "'}").getString("reminder"));
		assertEquals("Reminder", record("/basicDetails", pid).getString("lastName"));
		// An unknown person id answers NoContact.
		assertEquals("NoContact", call("/setPersonDetails", "{'id':'999999','reminder':'x'}").getString("errorCode"));
		// an exception in a method becomes the error reply of the call
		assertEquals("ErrorGenericMethodException", call("/getReminder", "{'personId':'999999'}").getString("errorCode"));
	}

	@Test
	public void defaultDataIsReplaced() throws Exception {
		// Each contact made from the default data gets an id in the reply's ids array, which
		// serves as a contact id for profileDetails.
		JSONArray first = call("/setDefaultData", "{'list':[{'firstName':'Demo','lastName':'Defaultone','customFields':[{'name':'k','value':'v'}]}]}")
				.getJSONArray("ids");
		assertEquals("k", record("/profileDetails", first.getString(0)).getJSONArray("customFields").getJSONObject(0).getString("name"));
		// A new setDefaultData call removes the contacts of the previous one, so only Defaulttwo
		// can be found.
		call("/setDefaultData", "{'list':[{'firstName':'Demo','lastName':'Defaulttwo'}]}");
		assertEquals(0, call("/list", "{'filter':'Defaultone'}").getInt("count"));
		assertEquals(1, call("/list", "{'filter':'Defaulttwo'}").getInt("count"));
	}
}
