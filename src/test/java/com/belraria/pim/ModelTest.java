/*
 * Tests the contacts model against the database that TestBus opens once for the class. The tests
 * cover saving a contact with its phones, e-mail, address and URL and loading it back, and linking
 * two contacts of one name to a shared person. They also check that a row loads as its stored
 * subclass, that deletion leaves a sync tombstone holding a field's value, and how dates fall
 * across time zones. The rest migrate a hand-made version-1 person table and check how the prefs
 * choose the default account.
 */
package com.belraria.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.TestBus;
import com.belraria.accounts.Account;
import com.belraria.accounts.SingletonAccount;
import com.belraria.contacts.sim.SIMContact;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;

public class ModelTest {
	@BeforeClass
	public static void open() throws Exception {
		TestBus.open();
	}

	/** a contact with its phones, e-mail, address and URL, saved in one batch */
	private static Contact newContact(String first, String last) throws Exception {
		// Every child record is added through b, saveAndAutoLink gets the same batch, and
		// b.execute() at the end runs it all; the contact ends with three contact points (two
		// phones, one e-mail) and one location.
		Batch b = Batch.create();
		Contact c = new Contact();
		c.setFirstName(first);
		c.setLastName(last);
		c.addContactPointIfNotExists(b, new PhoneNumber(PhoneNumber.LABEL_MOBILE, "555-0100"));
		c.addContactPointIfNotExists(b, new PhoneNumber(PhoneNumber.LABEL_HOME, "555-0101"));
		EmailAddress e = new EmailAddress();
		e.setValue(first.toLowerCase() + "@example.org");
		c.addContactPointIfNotExists(b, e);
		c.addLocationIfNotExists(b, new Location("1 Main St", "Springfield", "IL", "62701", "US"));
		c.getUrls().push(b, new ContactUrl("home", "http://example.org/" + first));
		c.saveAndAutoLink(b);
		b.execute();
		return c;
	}

	@Test
	public void contactsOfOneNameShareAPersonAndLoadBack() throws Exception {
		Contact c = newContact("Grace", "Hopper");
		Person p = c.getPerson();
		assertTrue(p != null && p.getId() > 0);

		Contact loaded = ActiveRecord.findById(Contact.class, c.getId());
		assertEquals("Hopper", loaded.getLastName());
		// 3 is the two phone numbers plus the one e-mail address that newContact adds.
		assertEquals(3, loaded.getContactPoints().getAll().size());
		assertEquals(1, loaded.getPhysicalAddresses().getAll().size());
		assertEquals("http://example.org/Grace", loaded.getUrls().getAll().get(0).getUrl());

		// Same first and last name: the new contact is expected to link to the existing person,
		// which brings that person's contact count to 2.
		Contact second = newContact("Grace", "Hopper");
		assertEquals(p.getId(), second.getPersonId());
		assertEquals(2, ActiveRecord.findById(Person.class, p.getId()).getContactCount());
	}

	@Test
	public void aRowLoadsAsItsOwnClass() throws Exception {
		SIMContact s = new SIMContact();
		s.setIndex(7);
		s.setFullName("Sim Card");
		s.save();
		// Loading through Contact is expected to give back the SIMContact subclass, index
		// included.
		Contact loaded = ActiveRecord.findById(Contact.class, s.getId());
		assertTrue(loaded instanceof SIMContact);
		assertEquals(7, ((SIMContact) loaded).getIndex());
		// The count of 1 holds only while no other test here saves a SIMContact into the shared
		// database.
		List<SIMContact> sims = ActiveRecord.find(Sql.all(SIMContact.class));
		assertEquals(1, sims.size());
	}

	@Test
	public void deletingAContactTakesItsContactPointsAndLeavesATombstone() throws Exception {
		Contact c = newContact("Alan", "Turing");
		long id = c.getId();
		// appId is set and written just before the delete so that the tombstone can be checked for
		// it afterwards.
		c.setAppId("ext-9");
		c.update("appId");
		c.delete();
		assertNull(ActiveRecord.findById(Contact.class, id));
		// The contact's contact points and locations must be deleted with it.
		assertEquals(0, ActiveRecord.count(Sql.all(ContactPoint.class).where(Sql.whereIs(ContactPoint.contactRelationship, id))));
		assertEquals(0, ActiveRecord.count(Sql.all(Location.class).where(Sql.whereIs(Location.contactRelationship, id))));
		SyncSession session = SyncSession.begin(SyncService.getSyncService(Database.getDatabase(), "test"));
		List<Attribute> attrs = Collections.singletonList(new Attribute("appId", String.class));
		// Scans the Contact sync events from modification 0 to the current one for the DELETED
		// record of this id and reads appId from it into attrs; the check after the loop relies on
		// that record being found.
		for (SyncEvent.Record r : session.getEvents(Contact.class, 0, session.getCurrentModificationNumber())) {
			if (r.getId() == id && r.getType() == SyncEvent.Type.DELETED) {
				assertTrue(session.readFields(Contact.class, r, attrs));
			}
		}
		assertEquals("ext-9", attrs.get(0).getValue());
	}

	/**
	 * Unpadded year-month-day and hour in zone z, as the expected strings show, for example
	 * "2004-12-31 0".
	 */
	private static String ymd(DateTime t, java.util.TimeZone z) {
		return t.getYear(z) + "-" + t.getMonth(z) + "-" + t.getDayOfMonth(z) + " " + t.getHour(z);
	}

	@Test
	public void datesOfDaysAndZones() throws Exception {
		// Milliseconds in a day; toEpochDay() times this is midnight UTC of that date.
		long day = 86400000L;
		assertEquals("2004-12-31 0", ymd(new DateTime(java.time.LocalDate.of(2004, 12, 31).toEpochDay() * day), DateTime.utc));
		// LocalDate.of counts in the proleptic Gregorian calendar, so "1000-6-15" requires
		// DateTime to place that early day the same way.
		assertEquals("1000-6-15 0", ymd(new DateTime(java.time.LocalDate.of(1000, 6, 15).toEpochDay() * day), DateTime.utc));
		// Midnight UTC on 2004-12-31 is 19:00 on 12-30 in New York, which is five hours behind UTC
		// in December.
		assertEquals("2004-12-30 19", ymd(new DateTime(java.time.LocalDate.of(2004, 12, 31).toEpochDay() * day),
				java.util.TimeZone.getTimeZone("America/New_York")));
		LocalDate d = new LocalDate(2020, 2, 29);
		assertEquals(0, d.getLocalDateAsLong(d) % 1000);
	}

	@Test
	public void peopleOfVersion1GetSortKeysWhenMigrated() throws Exception {
		// Builds, with plain JDBC, a Person table with the old sortKey column and index, its
		// sync-delete table, one person, and an oasis_state row marking Person as version 1, which
		// opening the file is expected to migrate.
		java.io.File f = java.io.File.createTempFile("version1", ".db");
		f.deleteOnExit();
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + f); java.sql.Statement s = c.createStatement()) {
			s.execute("CREATE TABLE com_belraria_pim_Person (id INTEGER PRIMARY KEY AUTOINCREMENT, _class TEXT, _mod_num INTEGER, "
					+ "_flags INTEGER DEFAULT 0, _sync_change INTEGER DEFAULT 0, firstName TEXT, lastName TEXT, companyName TEXT, "
					+ "displayText TEXT, pictureLoc TEXT, sortKey TEXT)");
			s.execute("CREATE INDEX sortKey_idx_com_belraria_pim_Person ON com_belraria_pim_Person (sortKey)");
			s.execute("CREATE TABLE com_belraria_pim_Person_sync_delete (id INTEGER PRIMARY KEY, _mod_num INTEGER, _sync_change INTEGER DEFAULT 0)");
			s.execute("INSERT INTO com_belraria_pim_Person (_class, firstName, lastName, sortKey) VALUES ('|com.belraria.pim.Person|', 'Ole', 'Old', 'x')");
			s.execute("CREATE TABLE oasis_state (key TEXT PRIMARY KEY, value INTEGER)");
			s.execute("INSERT INTO oasis_state VALUES ('version:com.belraria.pim.Person', 1)");
		}
		Database.open(f.getPath());
		try {
			// The migrated person's sortKeyIntl is last then first name upper-cased, each followed
			// by a tab: Old, Ole gives "OLD\tOLE\t"; the old sortKey 'x' does not appear in it.
			assertEquals("OLD\tOLE\t", ActiveRecord.find(Sql.all(Person.class)).get(0).getProperty("sortKeyIntl"));
		} finally {
			// Reopened in finally so the later tests run on the shared test database, not the temp
			// file.
			Database.open(TestBus.path);
			ContactsPrefs.getInstance().refreshContactPrefs(); // the migration read the prefs of the other file
		}
	}

	@Test
	public void prefsKeepTheDefaultAccount() throws Exception {
		Account local = SingletonAccount.get("CONTACTS", "local");
		Account other = SingletonAccount.get("CONTACTS", "other");
		ContactsPrefs.getInstance().setUserDefaultAccountId(other.getId());
		assertEquals(other.getId(), ContactsPrefs.getInstance().getDefaultAccountId());
		// The user's choice must survive a reload of the prefs.
		ContactsPrefs.getInstance().refreshContactPrefs();
		assertEquals("other", ActiveRecord.findById(Account.class, ContactsPrefs.getInstance().getDefaultAccountId()).getAccountTag());
		// With the user choice cleared by 0 and an automatic default set to local, the default is
		// expected to no longer be the other account.
		ContactsPrefs.getInstance().setUserDefaultAccountId(0);
		ContactsPrefs.getInstance().setAutoDefaultAccountId(local.getId());
		assertNotEquals(other.getId(), ContactsPrefs.getInstance().getDefaultAccountId());
	}
}
