/*
 * Runs the contacts service against a telephony service registered with no categories and an
 * application manager whose addLaunchPoint refuses or accepts depending on a static flag. Both are
 * put on the bus before TestBus.start, which starts the contacts service on the first call of the
 * run. One test checks that the SIM account query fails cleanly; the other checks that a refused
 * launch point leaves the person without a launcher id.
 */
package com.belraria.contacts;

import static com.belraria.TestBus.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.TestBus;
import com.belraria.luna.Bus;
import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.pim.Person;

/** The service on a device with no SIM, and an application manager that can refuse a launch point. */
public class FailingDevicesTest {
	/**
	 * Shared by the test and the handler and never reset: it starts true so the first
	 * addLaunchPoint is refused, and stays false once the test flips it.
	 */
	static boolean refuse = true;

	public static class ApplicationManager {
		/**
		 * A refusal answers with an error named "Refused"; an acceptance answers with
		 * launchPointId "lp", which the service stores as the person's launcher id.
		 */
		public void addLaunchPoint(ServiceMessage msg) throws LSException {
			if (refuse) {
				msg.respondError("Refused", "no room");
			} else {
				msg.respond("{\"returnValue\":true,\"launchPointId\":\"lp\"}");
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Bus.register("com.belraria.telephony", new LunaServiceThread()); // every SIM book call fails
		LunaServiceThread appManager = new LunaServiceThread();
		// Registered under the root category so the service's addLaunchPoint calls reach this
		// handler.
		appManager.registerCategory("/", new ApplicationManager());
		Bus.register("com.belraria.applicationManager", appManager);
		TestBus.start();
	}

	@Test
	public void getSIMAccountAnswersWithoutASim() throws Exception {
		assertFalse(call("/getSIMAccount", "{}").getBoolean("returnValue"));
	}

	@Test
	public void aRefusedLaunchPointGoesToNoOne() throws Exception {
		// refuse is switched off only after the first addLaunchPoint, so exactly one person is
		// refused: that one keeps a null launcher id, and the other gets "lp".
		String refused = call("/save", "{'firstName':'Ref','lastName':'Used'}").getString("personId");
		call("/addToLauncher", "{'id':'" + refused + "','name':'Ref','icon':'r.png'}");
		refuse = false;
		String added = call("/save", "{'firstName':'Add','lastName':'Ed'}").getString("personId");
		call("/addToLauncher", "{'id':'" + added + "','name':'Add','icon':'a.png'}");
		assertNull(ActiveRecord.findById(Person.class, Long.parseLong(refused)).getLauncherId());
		assertEquals("lp", ActiveRecord.findById(Person.class, Long.parseLong(added)).getLauncherId());
	}
}
