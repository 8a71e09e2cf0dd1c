/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * ActiveRecordSlice: one projected row of a slices() query.
 */
package com.belraria.oasis.activerecord;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveRecordSlice {
	private final Class<? extends ActiveRecordBase> recordClass;
	private final long id;
	final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	ActiveRecordSlice(Class<? extends ActiveRecordBase> recordClass, long id) {
		this.recordClass = recordClass;
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public Object getField(String key) {
		return fields.get(key);
	}

	public ActiveRecordBase getRecord() throws ActiveRecordException {
		return ActiveRecord.findById(recordClass, id);
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", String.valueOf(id));
			for (Map.Entry<String, Object> e : fields.entrySet()) {
				json.put(e.getKey(), e.getValue());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
