/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * ActiveRecord: the static API of finds, counts, bulk writes and reflection helpers.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.belraria.luna.message.SimpleMessage;

public final class ActiveRecord {
	private ActiveRecord() {
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> find(SqlFind<T> q) throws ActiveRecordException {
		String sql = q.select();
		SqlFind.Part first = q.parts.get(0);
		Map<String, Class<?>> types = q.sliced ? q.sliceTypes() : null;
		return Database.getDatabase().query(sql, q.params(), rs -> {
			List<T> l = new ArrayList<T>();
			while (rs.next()) {
				if (types == null) {
					l.add((T) Meta.load(rs, first.cls));
				} else {
					ActiveRecordSlice s = new ActiveRecordSlice(first.cls, rs.getLong("id"));
					for (Map.Entry<String, Class<?>> e : types.entrySet()) {
						s.fields.put(e.getKey(), Meta.convert(rs.getObject(e.getKey()), e.getValue()));
					}
					l.add((T) s);
				}
			}
			return l;
		});
	}

	public static <T> T findFirst(SqlFind<T> q) throws ActiveRecordException {
		Integer limit = q.limit;
		Integer offset = q.offset;
		q.limit = 1;
		try {
			List<T> l = find(q);
			return l.isEmpty() ? null : l.get(0);
		} finally {
			q.limit = limit;
			q.offset = offset;
		}
	}

	public static <T extends ActiveRecordBase> T findFirst(Class<T> c) throws ActiveRecordException {
		return findFirst(Sql.all(c));
	}

	public static <T extends ActiveRecordBase> T findById(Class<T> c, long id) throws ActiveRecordException {
		SqlFind<T> q = Sql.all(c);
		return findFirst(q.where(q.parts.get(0).name() + ".id = ?", id));
	}

	public static int count(Sql q) throws ActiveRecordException {
		SqlFind<?> f = (SqlFind<?>) q;
		return (int) Database.getDatabase().queryLong("SELECT COUNT(*)" + f.fromWhere(), f.params());
	}

	public static void delete(Class<? extends ActiveRecordBase> c, Long... ids) throws ActiveRecordException {
		for (Long id : ids) {
			ActiveRecordBase r = findById(c, id);
			if (r != null) {
				r.delete();
			}
		}
	}

	public static void delete(SqlFind<?> q) throws ActiveRecordException {
		Database.getDatabase().tx(() -> {
			for (Object r : find(q)) {
				((ActiveRecordBase) r).delete();
			}
		});
	}

	public static void delete(Batch b, SqlFind<?> q) throws ActiveRecordException {
		Batch.run(b, () -> delete(q));
	}

	/** UPDATE <table> SET <setClause> WHERE <the query's conditions>; SET parameters come first */
	public static void update(SqlFind<?> q, String setClause, Object... params) throws ActiveRecordException {
		Database db = Database.getDatabase();
		db.tx(() -> {
			String fromWhere = q.fromWhere();
			String table = Meta.of(q.parts.get(0).cls).table;
			List<Object> all = new ArrayList<Object>();
			if (params != null) {
				all.addAll(java.util.Arrays.asList(params));
			}
			all.add(db.nextModNum());
			all.addAll(java.util.Arrays.asList(q.params()));
			int where = fromWhere.indexOf(" WHERE ");
			db.exec("UPDATE " + table + " SET " + setClause + ", _mod_num = ?" + (where < 0 ? "" : fromWhere.substring(where)),
					all.toArray());
		});
	}

	public static void update(Batch b, SqlFind<?> q, String setClause, Object... params) throws ActiveRecordException {
		Batch.run(b, () -> update(q, setClause, params));
	}

	public static String tableName(Class<?> c) {
		Meta.of(c);
		return Meta.tableOf(c);
	}

	public static long getIdAsLong(String id) {
		return Long.parseLong(id.trim());
	}

	/** sets each persistent field that the JSON names; _readOnly_ fields only on restore */
	public static void setFromJSONObjectUsingReflection(ActiveRecordBase r, JSONObject json) throws ActiveRecordException {
		Meta m = Meta.of(r.getClass());
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			Field f = m.field(key);
			if (f == null || f.getType() == Association.One.class
					|| (m.readOnlyFields.contains(key) && !r.creatingOnRestore)) {
				continue;
			}
			try {
				f.set(r, Meta.convert(json.get(key), f.getType()));
			} catch (IllegalAccessException | RuntimeException e) {
				throw new ActiveRecordException("bad value for " + key, e);
			}
		}
	}

	public static void executeSqlQuery(ResultSetHandler h, String sql, Object... params) throws ActiveRecordException {
		Database.getDatabase().query(sql, params, rs -> {
			h.handleResultSet(rs);
			return null;
		});
	}

	public static void addClassObserverForCustomEvents(Class<? extends ActiveRecordBase> c, LunaARService svc,
			SimpleMessage<DatabaseNotification> msg) {
		svc.observe(c, msg);
	}
}
