/*
 * Exercises vCard counting, reading, import and export, picture scaling, launcher shortcuts and
 * SIM contacts through the contacts service on the shared bus. Some results are checked by reading
 * Person and SIMContact rows straight from the shared database with ActiveRecord. SIM book use is
 * measured by querying the telephony service itself. Tests that change the default account restore
 * it before they finish, because later tests save into whatever account is the default.
 */
package com.belraria.contacts;

import static com.belraria.TestBus.call;
import static com.belraria.TestBus.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.TestBus;
import com.belraria.contacts.sim.SIMContact;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.pim.Person;

/** vCards, pictures, launcher shortcuts and SIM contacts, through the stand-ins of the services they use. */
public class MediaTest {
	/**
	 * Two cards in one file, joined by "\n". The 3.0 card fills name, company, title, two phones,
	 * an email, a work address, a birthday, an IM handle and a URL; the 2.1 card has only name,
	 * phone and email, so both versions get parsed.
	 */
	private static final String CARDS = "BEGIN:VCARD\nVERSION:3.0\nN:Lovelace;Ada;;;\nORG:Analytical Engines;\nTITLE:Programmer\n"
			+ "TEL;TYPE=CELL:+44 20 7946 0958\nTEL;TYPE=HOME:020 7946 0000\nEMAIL;TYPE=HOME:ada@example.org\n"
			+ "ADR;TYPE=WORK:;Floor 2;12 St James's Square;London;;SW1Y 4JH;UK\nBDAY:1815-12-10\nX-GTALK:ada.lovelace\n"
			+ "URL:http://example.org/ada\nEND:VCARD\nBEGIN:VCARD\nVERSION:2.1\nN:Babbage;Charles\nTEL;HOME:555-0199\n"
			+ "EMAIL:charles@example.org\nEND:VCARD\n";

	@BeforeClass
	public static void start() throws Exception {
		TestBus.start();
	}

	/**
	 * Removed when the JVM exits, so each call yields a fresh, empty file.
	 */
	private static File temp(String suffix) throws Exception {
		File f = File.createTempFile("media", suffix);
		f.deleteOnExit();
		return f;
	}

	/**
	 * Reads the "used" count of the SIM book from the telephony service, so SIM saves and deletes
	 * can be checked as +1 and back to the start.
	 */
	private static long telephonyUsed() throws Exception {
		return new JSONObject(replies(null, "luna://com.belraria.telephony/simbookCapacityQuery", "{}").get(0)).getLong("used");
	}

	@Test
	public void vCardsAreCountedReadAndImported() throws Exception {
		File f = temp(".vcf");
		Files.write(f.toPath(), CARDS.getBytes(StandardCharsets.UTF_8));
		String path = "{'filePath':'file://" + f.getPath() + "'}";
		assertEquals(2, call("/countVCardContacts", path).getInt("count"));
		JSONObject ada = call("/readVCard", path).getJSONArray("contacts").getJSONObject(0);
		assertEquals("Ada", ada.getString("firstName"));
		assertEquals("Analytical Engines", ada.getString("companyName"));
		// BDAY 1815-12-10 comes back without dashes as "18151210".
		assertEquals("18151210", ada.getString("birthday"));
		assertEquals(2, ada.getJSONArray("phoneNumbers").length());
		assertEquals("London", ada.getJSONArray("addresses").getJSONObject(0).getString("city"));
		// The ADR fields are, in order, empty PO box, "Floor 2", street, city, region, postcode
		// and country. The street line comes first, then the extended part after a newline.
		assertEquals("12 St James's Square\nFloor 2", ada.getJSONArray("addresses").getJSONObject(0).getString("streetAddress"));
		assertEquals("ada.lovelace", ada.getJSONArray("imNames").getJSONObject(0).getString("value"));
		assertEquals("http://example.org/ada", ada.getJSONArray("urls").getJSONObject(0).getString("url"));
		// Reading a card saves nothing, so Babbage is not yet in the list.
		assertEquals(0, call("/list", "{'filter':'Babbage'}").getInt("count"));

		assertEquals(2, call("/importVCard", path).getInt("count"));
		JSONObject babbage = call("/list", "{'filter':'Babbage'}");
		String pid = babbage.getJSONArray("list").getJSONObject(0).getString("id");
		JSONObject linked = call("/getLinkedContacts", "{'id':'" + pid + "'}").getJSONArray("list").getJSONObject(0);
		// Imported contacts go into the account that is currently the default.
		assertEquals(call("/getDefaultAccount", "{}").getString("defaultAccountId"), linked.getString("accountId"));
		assertEquals("nofile", call("/importVCard", "{}").getString("errorCode"));
		// a card that cannot be saved (a SIM contact without its index) is not counted as imported
		String local = call("/getDefaultAccount", "{}").getString("defaultAccountId");
		// With the SIM account as default, neither card can be saved, so the import reports 0. The
		// local default is restored right after so later saves do not land on the SIM.
		call("/setDefaultAccount", "{'defaultAccountId':'" + call("/getSIMAccount", "{}").getString("accountId") + "'}");
		assertEquals(0, call("/importVCard", path).getInt("count"));
		call("/setDefaultAccount", "{'defaultAccountId':'" + local + "'}");
	}

	@Test
	public void vCardsAreMadeAndComeBack() throws Exception {
		JSONObject ids = call("/save", "{'firstName':'Rhea','lastName':'Roundtrip','phoneNumbers':[{'value':'555-8001','label':3}],"
				+ "'emailAddresses':[{'value':'rhea@example.org','label':0}]}");
		String pid = ids.getString("personId");
		String file = call("/makeVCard", "{'personId':'" + pid + "'}").getString("file");
		String card = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		// A plain makeVCard writes a version 3.0 card that includes the email.
		assertTrue(card, card.contains("VERSION:3.0") && card.contains("rhea@example.org"));
		// Copies the first 3.0 card so it can be imported at the end, after more makeVCard calls
		// have run.
		File copy = temp(".vcf");
		Files.copy(new File(file).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		card = new String(Files.readAllBytes(new File(call("/makeVCard", "{'personId':'" + pid + "','stripPhoneNumbers':true}")
				.getString("file")).toPath()), StandardCharsets.UTF_8);
		// With stripPhoneNumbers the card is version 2.1, the phone appears as digits only
		// ("555-8001" becomes "5558001"), and the email is left out.
		assertTrue(card, card.contains("VERSION:2.1") && card.contains("5558001") && !card.contains("rhea@example.org"));

		File all = temp(".vcf");
		// makeVCardList writes every contact into vCardPath and returns that same path; with no
		// path given it answers "/tmp/vcard.vcf".
		assertEquals(all.getPath(), call("/makeVCardList", "{'vCardPath':'" + all.getPath() + "'}").getString("file"));
		assertTrue(new String(Files.readAllBytes(all.toPath()), StandardCharsets.UTF_8).contains("Roundtrip;Rhea"));
		assertEquals("/tmp/vcard.vcf", call("/makeVCardList", "{}").getString("file"));
		String mid = call("/save", "{'lastName':'Onlymiddle','middleName':'Mia'}").getString("personId");
		card = new String(Files.readAllBytes(new File(call("/makeVCard", "{'personId':'" + mid + "'}").getString("file")).toPath()), StandardCharsets.UTF_8);
		// With no first name, the N line keeps an empty given-name field between last and middle
		// name, and the line ends with "\r", so card lines end in CRLF.
		assertTrue(card, card.contains("\nN:Onlymiddle;;Mia;;\r"));

		// Importing the card made from Rhea adds a second contact linked to the same person, and
		// both contacts read back with the same name, phone and email.
		call("/importVCard", "{'filePath':'" + copy.getPath() + "'}");
		JSONArray linked = call("/getLinkedContacts", "{'id':'" + pid + "'}").getJSONArray("list");
		assertEquals(2, linked.length());
		for (int i = 0; i < 2; i++) {
			JSONObject r = call("/profileDetails", "{'id':'" + linked.getJSONObject(i).getString("id") + "'}").getJSONObject("record");
			assertEquals("Rhea Roundtrip", r.getString("firstName") + " " + r.getString("lastName"));
			assertEquals("555-8001", r.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));
			assertEquals("rhea@example.org", r.getJSONArray("emailAddresses").getJSONObject(0).getString("value"));
		}
	}

	private static int[] size(String path) throws Exception {
		// ImageIO.read returns null for a file no reader understands, so an unreadable result
		// fails here with a NullPointerException.
		BufferedImage i = ImageIO.read(new File(path));
		return new int[] { i.getWidth(), i.getHeight() };
	}

	@Test
	public void picturesAreScaledAndSet() throws Exception {
		File src = temp(".png");
		// A black 400x600 PNG, twice as tall as the 2:3 aspect makes wide minus one third, used as
		// the source picture.
		ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", src);
		JSONObject ids = call("/save", "{'firstName':'Pic','lastName':'Ture'}");
		String crop = "'cropInfo':{'window':{'suggestedXSize':400,'focusX':0.5,'focusY':0.5}}";
		// The small picture is a 50x50 square. The big one keeps the 2:3 shape at 0.8 scale:
		// 400x600 becomes 320x480.
		JSONObject r = call("/saveContactPicture", "{'contactId':'" + ids.getString("contactId") + "','path':'" + src + "'," + crop + "}");
		assertEquals("[50, 50]", java.util.Arrays.toString(size(r.getString("pictureLoc"))));
		assertEquals("[320, 480]", java.util.Arrays.toString(size(r.getString("pictureLocBig"))));
		JSONObject contact = call("/profileDetails", "{'id':'" + ids.getString("contactId") + "'}").getJSONObject("record");
		// The contact's square picture field points at the same file as the small picture just
		// saved.
		assertEquals(r.getString("pictureLoc"), contact.getString("pictureLocSquare"));

		r = call("/savePersonPicture", "{'personId':'" + ids.getString("personId") + "','path':'" + src + "'," + crop + "}");
		assertEquals("[320, 480]", java.util.Arrays.toString(size(r.getString("pictureLocBig"))));
		JSONObject person = call("/basicDetails", "{'id':'" + ids.getString("personId") + "'}").getJSONObject("record");
		assertEquals(r.getString("pictureLoc"), person.getString("pictureLoc"));

		assertTrue(call("/generateContactPicturePath", "{'id':'" + ids.getString("contactId") + "'}").getString("path").endsWith(".jpg"));
		assertTrue(call("/deleteContactPicture", "{'id':'" + ids.getString("contactId") + "'}").getBoolean("returnValue"));
		// At this point r holds the savePersonPicture reply, so this checks that its big file is
		// gone after deleteContactPicture, and the contact's own pictureLocBig reads back empty.
		assertFalse(new File(r.getString("pictureLocBig")).exists());
		assertEquals("", call("/profileDetails", "{'id':'" + ids.getString("contactId") + "'}").getJSONObject("record").optString("pictureLocBig"));
	}

	private static String launcherId(String pid) throws Exception {
		// Reads the person straight from the database rather than through the service, to see the
		// stored launcher id.
		return ActiveRecord.findById(Person.class, Long.parseLong(pid)).getLauncherId();
	}

	@Test
	public void launcherShortcutsFollowTheApplicationManager() throws Exception {
		String pid = call("/save", "{'firstName':'Lia','lastName':'Launcher'}").getString("personId");
		assertTrue(call("/addToLauncher", "{'id':'" + pid + "','name':'Lia','icon':'lia.png'}").getBoolean("returnValue"));
		assertTrue(launcherId(pid) != null);
		// Turning the contact-level VIP flag off clears the person's launcher id.
		call("/markVIP", "{'id':'" + pid + "','type':'contact','value':false}");
		assertNull(launcherId(pid));

		call("/addToLauncher", "{'id':'" + pid + "','name':'Lia','icon':'lia.png'}");
		String lp = launcherId(pid);
		// The launch point is removed by calling the application manager directly, and the service
		// then clears the launcher id it had stored.
		replies(null, "luna://com.belraria.applicationManager/removeLaunchPoint", "{'id':'com.belraria.app.contacts','launchPointId':'" + lp + "'}");
		assertNull(launcherId(pid));
	}

	@Test
	public void simContactsGoThroughTheSimBook() throws Exception {
		// The whole SIM list is replaced on each call: two entries give the SIM account two
		// contacts, and a later one-entry list leaves one.
		assertTrue(call("/setSIMContacts", "{'list':[{'index':1,'name':'Sim One','number':'111'},{'index':2,'name':'Sim Two','number':'222'}]}")
				.getBoolean("returnValue"));
		String account = call("/getSIMAccount", "{}").getString("accountId");
		assertEquals(2, call("/countAccountContactRecords", "{'accountId':'" + account + "'}").getInt("contactCount"));
		call("/setSIMContacts", "{'list':[{'index':1,'name':'Sim Uno','number':'111'}]}");
		assertEquals(1, call("/list", "{'filter':'Sim'}").getInt("count"));
		// The SIM name "Sim Uno" is split so "Uno" becomes the last name.
		assertEquals("Uno", call("/list", "{'filter':'Sim'}").getJSONArray("list").getJSONObject(0).getString("lastName"));

		long used = telephonyUsed();
		// Saving into the SIM account writes one entry to the SIM book (used +1) and gives the
		// SIMContact row a positive index.
		String id = call("/save", "{'accountId':'" + account + "','firstName':'New','lastName':'Sim','phoneNumbers':[{'value':'333'}]}")
				.getString("contactId");
		assertEquals(used + 1, telephonyUsed());
		SIMContact sim = ActiveRecord.findById(SIMContact.class, Long.parseLong(id));
		assertTrue(sim.getIndex() > 0);
		call("/save", "{'id':'" + id + "','lastName':'Sims'}");
		// Updating the contact keeps its SIM index, and deleting it frees the SIM book entry, so
		// the used count returns to where it started.
		assertEquals(sim.getIndex(), ActiveRecord.findById(SIMContact.class, Long.parseLong(id)).getIndex());
		assertTrue(call("/delete", "{'id':'" + id + "'}").getBoolean("returnValue"));
		assertEquals(used, telephonyUsed());
	}
}
