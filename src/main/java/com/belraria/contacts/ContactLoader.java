/*
 * Defines the single hook that turns a JSON object, with caller-supplied extras, into a Contact
 * within a batch.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;

import org.json.JSONObject;

public interface ContactLoader {

    Contact loadContact(Batch batch, Object extras, JSONObject toCreate) throws ActiveRecordException;

}
