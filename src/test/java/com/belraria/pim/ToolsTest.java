/*
 * Runs the tools on real SQLite files and captured output. AlterTable works on a hand-made
 * two-table database, and the test reads the result back through plain JDBC. PinyinUtil's printed
 * line is compared as text. ContactGenerator's stored contacts are read back through the bus calls
 * /list and /details.
 */
package com.belraria.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.belraria.TestBus;
import com.belraria.contacts.tools.ContactGenerator;

/** The programs and tools beside the service: AlterTable, PinyinUtil and ContactGenerator. */
public class ToolsTest {
	/**
	 * Returns every row of sql as one string: columns joined by |, each row ended by ;, and SQL
	 * NULL written as null because a null String is appended. Rows (1,a) and (2,NULL) give
	 * "1|a;2|null;".
	 */
	private static String query(String db, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= n; i++) {
					sb.append(rs.getString(i)).append(i < n ? "|" : ";");
				}
			}
			return sb.toString();
		}
	}

	@Test
	public void alterTableAddsFillsAndRemovesPyIndex() throws Exception {
		File f = File.createTempFile("alter", ".db");
		f.deleteOnExit();
		String db = f.getPath();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			// Both tables get the same columns, a lastName index and two rows: a Chinese name with
			// a Chinese company, and a Latin name with no company.
			for (String t : new String[] { "com_belraria_pim_Contact", "com_belraria_pim_Person" }) {
				s.execute("CREATE TABLE " + t + " (id INTEGER PRIMARY KEY, firstName TEXT, lastName TEXT, companyName TEXT)");
				s.execute("CREATE INDEX lastName_idx_" + t + " ON " + t + " (lastName)");
				s.execute("INSERT INTO " + t + " (firstName, lastName, companyName) VALUES ('张', '三', '上海'), ('Ada', 'Lovelace', NULL)");
			}
		}
		// Mode e is expected to add and fill pyIndex. The first row gets "zs;sh" (initials of the
		// name, then of the company) and the second gets "AdaLovelace", with no company part.
		AlterTable.main(new String[] { "e", db });
		assertEquals("张|zs;sh;Ada|AdaLovelace;", query(db, "SELECT firstName, pyIndex FROM com_belraria_pim_Contact ORDER BY id"));
		assertEquals("zs;sh;AdaLovelace;", query(db, "SELECT pyIndex FROM com_belraria_pim_Person ORDER BY id"));

		// Mode d is expected to drop pyIndex from both tables while keeping every row, every
		// original column and the lastName index.
		AlterTable.main(new String[] { "d", db });
		assertFalse(query(db, "SELECT sql FROM sqlite_master WHERE tbl_name = 'com_belraria_pim_Person'").contains("pyIndex"));
		assertEquals("1|张|三|上海;2|Ada|Lovelace|null;", query(db, "SELECT * FROM com_belraria_pim_Contact ORDER BY id"));
		assertEquals("lastName_idx_com_belraria_pim_Person;", query(db, "SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'com_belraria_pim_Person'"));
	}

	@Test
	public void pinyinUtilPrintsFirstLetters() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is swapped for a UTF-8 capture and restored in finally, so a failing main
		// cannot leave the run's output redirected.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			PinyinUtil.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("shsample", out.toString("UTF-8").trim());
	}

	@Test
	public void contactGeneratorStoresTheListedContacts() throws Exception {
		// Saves two contacts with the generator and reads them back. /list, filtered on the shared
		// last name, must find both. /details of the first listed person must show the phone and
		// city of the first JSON entry.
		TestBus.start();
		ContactGenerator.saveListFromJSON("[{'firstName':'Gen','lastName':'Erated','nickname':'Acme','title':'Tester',"
				+ "'telephones':[{'value':'555-9001','label':'work'}],'emails':[{'value':'gen@example.org','label':'w'}],"
				+ "'im':[],'addresses':[{'street':'1 Test Way','city':'Testville','label':'x'}]},"
				+ "{'firstName':'Second','lastName':'Erated'}]", false);
		org.json.JSONObject list = TestBus.call("/list", "{'filter':'Erated'}");
		assertEquals(2, list.getInt("count"));
		String pid = list.getJSONArray("list").getJSONObject(0).getString("id");
		org.json.JSONObject r = TestBus.call("/details", "{'id':'" + pid + "'}").getJSONObject("record");
		assertEquals("555-9001", r.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));
		assertEquals("Testville", r.getJSONArray("addresses").getJSONObject(0).getString("city"));
	}
}
