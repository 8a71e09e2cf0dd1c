/*
 * Stand-in for the host program that starts services on the device; not part of this repository.
 * LunaHost: opens the database (system property "oasis.db"), starts com.belraria.contacts.ContactsService
 * as the service com.belraria.contacts, then reads calls from standard input, one a line, as luna-send
 * takes them: [-a <appId>] <uri> <json>. Each reply is printed as "[n] <reply>", n being the number of
 * the call that it answers. After each call it waits until nothing is pending (queued calls, replies of the
 * services below, background tasks), as luna-send waits for its reply; at the end of the input it exits.
 */
package com.belraria.luna;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.belraria.contacts.ContactsService;
import com.belraria.oasis.activerecord.Database;

public final class LunaHost {
	private LunaHost() {
	}

	public static void main(String[] args) throws Exception {
		Database.getDatabase();
		new ContactsService().start("com.belraria.contacts");
		Bus.awaitIdle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		int n = 0;
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String appId = null;
			if (line.startsWith("-a ")) {
				String[] p = line.split("\\s+", 3);
				appId = p[1];
				line = p.length > 2 ? p[2] : "";
			}
			String[] p = line.split("\\s+", 2);
			String tag = "[" + (++n) + "] ";
			Bus.call(p[0], p.length > 1 ? p[1] : "{}", appId, reply -> print(tag + reply));
			Bus.awaitIdle();
		}
		System.exit(0);
	}

	private static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
