/*
 * Loads contacts from a JSON array string and saves each as a Contact with its phone numbers,
 * email addresses, IM names and postal addresses. In fast mode every save is queued in one Batch
 * that runs after the loop. In slow mode each contact is saved on its own with a null batch, a
 * line is printed for it, and the thread pauses three seconds after each save.
 */
package com.belraria.contacts.tools;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.Location;
import com.belraria.pim.PhoneNumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactGenerator {
	/**
	 * isNull is true for both a missing key and an explicit JSON null, so either case gives a null
	 * field instead of an exception.
	 */
	private static String getStringVal(JSONObject jo, String key) throws JSONException {
		return jo.isNull(key) ? null : jo.getString(key);
	}
	
	public static void saveListFromJSON(String jsonStr, boolean slowly) throws JSONException, ActiveRecordException, InterruptedException {
		JSONArray json = new JSONArray(jsonStr);
		Batch batch = null;
		// A null batch makes every addContactPoint, addLocation and save call below run without a
		// shared batch.
		if (!slowly) {
			batch = Batch.create();
		}
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonContact = json.getJSONObject(i);
			Contact c = new Contact();
			c.setFirstName(getStringVal(jsonContact, "firstName"));
			c.setLastName(getStringVal(jsonContact, "lastName"));
			c.setNickname(getStringVal(jsonContact, "nickname"));
			c.setJobTitle(getStringVal(jsonContact, "title"));
			
			// optJSONArray gives null for an absent or non-array key, so that group is skipped. A
			// non-object element still throws from getJSONObject.
			JSONArray phArr = jsonContact.optJSONArray("telephones");
			if (phArr != null) {
				for (int j = 0; j < phArr.length(); j++) {
					JSONObject jsonPhone = phArr.getJSONObject(j);
					PhoneNumber dst = new PhoneNumber();
					dst.setValue(getStringVal(jsonPhone, "value"));
					dst.setLabel(ContactPoint.LABEL_OTHER, getStringVal(jsonPhone, "label"));
					c.addContactPointIfNotExists(batch, dst);
				}
			}

			JSONArray emailArr = jsonContact.optJSONArray("emails");
			if (emailArr != null) {
				for (int j = 0; j < emailArr.length(); j++) {
					JSONObject jsonEmail = emailArr.getJSONObject(j);
					EmailAddress dst = new EmailAddress();
					dst.setValue(getStringVal(jsonEmail, "value"));
					dst.setLabel(ContactPoint.LABEL_OTHER, getStringVal(jsonEmail, "label"));
					c.addContactPointIfNotExists(batch, dst);
				}
			}

			JSONArray imArr = jsonContact.optJSONArray("im");
			if (imArr != null) {
				for (int j = 0; j < imArr.length(); j++) {
					JSONObject jsonIM = imArr.getJSONObject(j);
					IMName dst = new IMName();
					dst.setValue(getStringVal(jsonIM, "value"));
					dst.setLabel(ContactPoint.LABEL_OTHER, getStringVal(jsonIM, "label"));
					dst.setServiceName(getStringVal(jsonIM, "serviceName"));
					c.addContactPointIfNotExists(batch, dst);
				}
			}

			JSONArray addrArr = jsonContact.optJSONArray("addresses");
			if (addrArr != null) {
				for (int j = 0; j < addrArr.length(); j++) {
					JSONObject jsonAddr = addrArr.getJSONObject(j);
					Location dst = new Location();
					dst.setStreetAddress(getStringVal(jsonAddr, "street"));
					dst.setCity(getStringVal(jsonAddr, "city"));
					dst.setState(getStringVal(jsonAddr, "state"));
					dst.setZipCode(getStringVal(jsonAddr, "zip"));
					dst.setCountry(getStringVal(jsonAddr, "country"));
					dst.setType(Location.LABEL_OTHER, getStringVal(jsonAddr, "label"));
					c.addLocationIfNotExists(batch, dst);
				}
			}
			// The printed line only appears in slow mode, because fast mode always has a batch.
			if (batch == null) {
				System.out.println("saving contact: " + c.getFirstName() + " " + c.getLastName());
			}
			c.save(batch);
			// The pause also runs after the last contact. An interrupt ends the loop, and the
			// InterruptedException is passed to the caller.
			if (slowly) {
				Thread.sleep(3000);
			}
		}
		// no batch is created when saving slowly
		if (batch != null) {
			// Queued work runs only here. If an exception leaves the loop early, nothing queued in
			// the batch is executed.
			batch.execute();
		}
	}
}
