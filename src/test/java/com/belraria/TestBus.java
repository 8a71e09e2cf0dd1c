package com.belraria;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.belraria.contacts.ContactsService;
import com.belraria.luna.Bus;
import com.belraria.oasis.activerecord.Database;

/** One fresh database, and one started contacts service, for all the tests of a run. */
public final class TestBus {
	/**
	 * Both flags are read and set only inside the synchronized methods, so every test class in the
	 * run shares one database and one service start.
	 */
	private static boolean opened;
	/** the database file of the run */
	public static String path;
	private static boolean started;

	private TestBus() {
	}

	public static synchronized void open() throws Exception {
		if (!opened) {
			File f = File.createTempFile("contacts-test", ".db");
			// Only the unique name is kept: the empty file is deleted before the database is
			// opened at that path, and deleteOnExit removes whatever file is there when the JVM
			// exits.
			f.delete();
			f.deleteOnExit();
			path = f.getPath();
			Database.open(path);
			opened = true;
		}
	}

	public static synchronized void start() throws Exception {
		open();
		if (!started) {
			new ContactsService().start("com.belraria.contacts");
			Bus.awaitIdle();
			started = true;
		}
	}

	/** calls the uri as the app, waits until nothing is pending and gives every reply */
	public static List<String> replies(String appId, String uri, Object payload) throws Exception {
		List<String> replies = new ArrayList<String>();
		// The callback is passed to the bus and may run on another thread, so every add locks the
		// list.
		Bus.call(uri, payload.toString(), appId, r -> {
			synchronized (replies) {
				replies.add(r);
			}
		});
		Bus.awaitIdle();
		return replies;
	}

	/** the first reply to a call on the contacts service, e.g. call("/save", json) */
	public static JSONObject call(String method, Object payload) throws Exception {
		// get(0) throws if the call gave no reply.
		return new JSONObject(replies(null, "luna://com.belraria.contacts" + method, payload).get(0));
	}
}
