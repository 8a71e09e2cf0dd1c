/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * ActiveRecordBase: a record stored as one row of its class's table; the hooks run around each write.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActiveRecordBase implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	transient long id;
	transient boolean newRecord = true;
	transient int flags;
	private transient boolean syncChange;
	protected transient boolean creatingOnRestore;

	protected ActiveRecordBase() {
	}

	public long getId() {
		return id;
	}

	public String getIdAsString() {
		return String.valueOf(id);
	}

	public boolean isNewRecord() {
		return newRecord;
	}

	public Database getDatabase() {
		return Database.getDatabase();
	}

	public void setSyncChange(boolean syncChange) {
		this.syncChange = syncChange;
	}

	public void setDefaultData(boolean defaultData) {
		flags = defaultData ? flags | 2 : flags & ~2;
	}

	Meta meta() throws ActiveRecordException {
		Database.getDatabase().ensure(getClass());
		return Meta.of(getClass());
	}

	// ---- associations

	protected <U extends ActiveRecordBase> Association.Many<U> hasMany(Class<U> child) {
		return hasMany(child, null, 0);
	}

	protected <U extends ActiveRecordBase> Association.Many<U> hasMany(Class<U> child, int flags) {
		return hasMany(child, null, flags);
	}

	protected <U extends ActiveRecordBase> Association.Many<U> hasMany(Class<U> child, String name, int flags) {
		return new Association.Many<U>(this, child, Relationship.column(Meta.tableOf(getClass()), name), flags);
	}

	protected <U extends ActiveRecordBase> Association.One<U> belongsTo(Class<U> target) {
		return belongsTo(Relationship.belongsTo(target));
	}

	protected <U extends ActiveRecordBase> Association.One<U> belongsTo(Class<U> target, String name) {
		return belongsTo(Relationship.belongsTo(target, name));
	}

	protected <U extends ActiveRecordBase> Association.One<U> belongsTo(Relationship<U> rel) {
		return new Association.One<U>(this, rel.target, rel.getForeignKeyColumnName());
	}

	// ---- hooks

	public void beforeCreate() throws ActiveRecordException {
	}

	public void afterCreate() throws ActiveRecordException {
	}

	public void beforeSave() throws ActiveRecordException {
	}

	public void afterSave() throws ActiveRecordException {
	}

	public void beforeUpdate(String[] fields) throws ActiveRecordException {
	}

	public void beforeDelete() throws ActiveRecordException {
	}

	// ---- writes

	public void save() throws ActiveRecordException {
		Database.getDatabase().tx(() -> {
			if (newRecord) {
				beforeCreate();
				beforeSave();
				insert();
				for (Association.Many<?> many : manies()) {
					many.flushPending();
				}
				afterCreate();
				afterSave();
			} else {
				beforeUpdate(null);
				beforeSave();
				write(new ArrayList<String>(meta().columns.keySet()));
				afterSave();
			}
		});
	}

	public void save(Batch b) throws ActiveRecordException {
		Batch.run(b, this::save);
	}

	public void update(String... fields) throws ActiveRecordException {
		if (newRecord) {
			save();
			return;
		}
		Database.getDatabase().tx(() -> {
			beforeUpdate(fields);
			beforeSave();
			List<String> cols = new ArrayList<String>();
			Meta m = meta();
			for (String f : fields) {
				if (m.columns.containsKey(f)) {
					cols.add(f);
				}
			}
			write(cols);
			afterSave();
		});
	}

	public void update(Batch b, String... fields) throws ActiveRecordException {
		Batch.run(b, () -> update(fields));
	}

	private void insert() throws ActiveRecordException {
		Meta m = meta();
		StringBuilder names = new StringBuilder("_class, _mod_num, _flags, _sync_change");
		StringBuilder marks = new StringBuilder("?, ?, ?, ?");
		List<Object> values = new ArrayList<Object>();
		Database db = Database.getDatabase();
		values.add(m.chain);
		values.add(db.nextModNum());
		values.add(flags);
		values.add(syncChange ? 1 : 0);
		for (String col : m.columns.keySet()) {
			names.append(", ").append(col);
			marks.append(", ?");
			values.add(m.columnValue(this, col));
		}
		id = db.exec("INSERT INTO " + m.table + " (" + names + ") VALUES (" + marks + ")", values.toArray());
		newRecord = false;
	}

	/** UPDATE of the given columns, with a new modification number */
	void write(List<String> cols) throws ActiveRecordException {
		Meta m = meta();
		Database db = Database.getDatabase();
		StringBuilder set = new StringBuilder("_mod_num = ?, _flags = ?, _sync_change = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(db.nextModNum());
		values.add(flags);
		values.add(syncChange ? 1 : 0);
		for (String col : cols) {
			set.append(", ").append(col).append(" = ?");
			values.add(m.columnValue(this, col));
		}
		values.add(id);
		db.exec("UPDATE " + m.table + " SET " + set + " WHERE id = ?", values.toArray());
	}

	public void delete() throws ActiveRecordException {
		if (newRecord) {
			return;
		}
		Database db = Database.getDatabase();
		db.tx(() -> {
			beforeDelete();
			for (Association.Many<?> many : manies()) {
				if ((many.flags & 1) != 0) {
					for (ActiveRecordBase child : many.findAll()) {
						child.setSyncChange(syncChange);
						child.delete();
					}
				}
			}
			Meta m = meta();
			List<Object> values = new ArrayList<Object>();
			StringBuilder names = new StringBuilder("id, _mod_num, _sync_change");
			StringBuilder marks = new StringBuilder("?, ?, ?");
			values.add(id);
			values.add(db.nextModNum());
			values.add(syncChange ? 1 : 0);
			for (String col : m.syncColumns) {
				names.append(", ").append(col);
				marks.append(", ?");
				values.add(m.columnValue(this, col));
			}
			db.exec("DELETE FROM " + m.table + " WHERE id = ?", id);
			db.exec("INSERT OR REPLACE INTO " + m.table + "_sync_delete (" + names + ") VALUES (" + marks + ")",
					values.toArray());
		});
	}

	public void delete(Batch b) throws ActiveRecordException {
		Batch.run(b, this::delete);
	}

	private List<Association.Many<?>> manies() throws ActiveRecordException {
		List<Association.Many<?>> l = new ArrayList<Association.Many<?>>();
		try {
			for (Field f : meta().manyFields) {
				l.add((Association.Many<?>) f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
		return l;
	}

	// ---- fields by name and JSON

	public Object getProperty(String name) {
		Field f = Meta.of(getClass()).field(name);
		try {
			return f == null ? null : f.get(this);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", getIdAsString());
			for (Field f : Meta.of(getClass()).columns.values()) {
				if (f.getType() != Association.One.class) {
					Object v = f.get(this);
					json.put(f.getName(), v instanceof Enum ? ((Enum<?>) v).name() : v);
				}
			}
		} catch (IllegalAccessException | JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	public void setFromJSONObject(JSONObject json) throws ActiveRecordException {
		ActiveRecord.setFromJSONObjectUsingReflection(this, json);
	}
}
