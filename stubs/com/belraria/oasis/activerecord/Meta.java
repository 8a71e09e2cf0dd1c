/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Meta: how a record class maps onto its SQLite table, worked out by reflection.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Meta {
	private static final Map<Class<?>, Meta> metas = new ConcurrentHashMap<Class<?>, Meta>();

	final Class<?> cls;
	final Class<?> root;
	final String table;
	/** column name -> field (plain fields and Association.One fields) */
	final Map<String, Field> columns = new LinkedHashMap<String, Field>();
	/** FK column name -> target class, for the Association.One fields */
	final Map<String, Class<?>> foreignKeys = new LinkedHashMap<String, Class<?>>();
	final List<Field> manyFields = new ArrayList<Field>();
	final List<String> syncColumns = new ArrayList<String>();
	final List<String> readOnlyFields = new ArrayList<String>();
	/** "|Root|Sub|Cls|": stored in the _class column, so that subclasses can be selected with LIKE */
	final String chain;

	static Meta of(Class<?> c) {
		Meta m = metas.get(c);
		if (m == null) {
			m = new Meta(c);
			metas.put(c, m);
			Database.registerTable(m.table, m.root);
		}
		return m;
	}

	static Class<?> rootOf(Class<?> c) {
		while (c.getSuperclass() != null && c.getSuperclass() != ActiveRecordBase.class) {
			c = c.getSuperclass();
		}
		return c;
	}

	static String tableOf(Class<?> c) {
		return rootOf(c).getName().replace('.', '_').replace('$', '_');
	}

	private Meta(Class<?> c) {
		cls = c;
		root = rootOf(c);
		table = tableOf(c);
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> k = c; k != ActiveRecordBase.class && k != null; k = k.getSuperclass()) {
			hierarchy.add(0, k);
		}
		StringBuilder sb = new StringBuilder("|");
		for (Class<?> k : hierarchy) {
			sb.append(k.getName()).append('|');
		}
		chain = sb.toString();
		Object prototype = null;
		if (!Modifier.isAbstract(c.getModifiers())) {
			try {
				prototype = newInstance(c);
			} catch (Exception e) {
				prototype = null;
			}
		}
		for (Class<?> k : hierarchy) {
			for (Field f : k.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod)) {
					String n = f.getName();
					if (f.getType() == Annotation._Sync.class && n.startsWith("_sync_")) {
						syncColumns.add(n.substring(6));
					} else if (f.getType() == Annotation._ReadOnly.class && n.startsWith("_readOnly_")) {
						readOnlyFields.add(n.substring(10));
					}
					continue;
				}
				if (Modifier.isTransient(mod)) {
					continue;
				}
				f.setAccessible(true);
				if (f.getType() == Association.Many.class) {
					manyFields.add(f);
				} else if (f.getType() == Association.One.class) {
					String col = null;
					Class<?> target = typeArgument(f);
					if (prototype != null) {
						try {
							col = ((Association.One<?>) f.get(prototype)).column;
						} catch (IllegalAccessException e) {
							col = null;
						}
					}
					if (col == null) {
						col = relationshipColumn(k, target);
					}
					columns.put(col, f);
					foreignKeys.put(col, target);
				} else if (sqlType(f.getType()) != null) {
					columns.put(f.getName(), f);
				}
			}
		}
		// _sync_ markers name fields; an association marker stands for its foreign key column
		for (int i = 0; i < syncColumns.size(); i++) {
			String name = syncColumns.get(i);
			for (Map.Entry<String, Field> e : columns.entrySet()) {
				if (e.getValue().getName().equals(name)) {
					syncColumns.set(i, e.getKey());
				}
			}
		}
	}

	private static Class<?> typeArgument(Field f) {
		Type t = f.getGenericType();
		if (t instanceof ParameterizedType) {
			Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
			if (a instanceof Class) {
				return (Class<?>) a;
			}
		}
		return ActiveRecordBase.class;
	}

	/** an abstract class names its foreign key through a static Relationship to the same target */
	private static String relationshipColumn(Class<?> k, Class<?> target) {
		for (Field f : k.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == Relationship.class) {
				try {
					f.setAccessible(true);
					Relationship<?> r = (Relationship<?>) f.get(null);
					if (r != null && r.target == target) {
						return r.getForeignKeyColumnName();
					}
				} catch (IllegalAccessException e) {
					// fall through to the default name
				}
			}
		}
		return tableOf(target) + "_id";
	}

	static String sqlType(Class<?> t) {
		if (t == String.class || t.isEnum()) {
			return "TEXT";
		}
		if (t == int.class || t == long.class || t == boolean.class || t == Integer.class || t == Long.class
				|| t == Boolean.class || t == short.class) {
			return "INTEGER";
		}
		if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
			return "REAL";
		}
		return null;
	}

	static Object newInstance(Class<?> c) throws Exception {
		Constructor<?> k = c.getDeclaredConstructor();
		k.setAccessible(true);
		return k.newInstance();
	}

	Field field(String name) {
		for (Field f : columns.values()) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** the value of a column of r, as it is written to the database */
	Object columnValue(ActiveRecordBase r, String column) throws ActiveRecordException {
		Field f = columns.get(column);
		try {
			Object v = f.get(r);
			if (v instanceof Association.One) {
				long id = ((Association.One<?>) v).id;
				return id == 0 ? null : Long.valueOf(id);
			}
			if (v instanceof Boolean) {
				return ((Boolean) v) ? 1 : 0;
			}
			if (v instanceof Enum) {
				return ((Enum<?>) v).name();
			}
			return v;
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
	}

	/** builds the record of a row, as the class that the row names */
	static ActiveRecordBase load(ResultSet rs, Class<?> fallback) throws ActiveRecordException {
		try {
			String chain = rs.getString("_class");
			Class<?> c = fallback;
			if (chain != null) {
				String[] names = chain.split("\\|");
				c = Class.forName(names[names.length - 1]);
			}
			Meta m = of(c);
			ActiveRecordBase r = (ActiveRecordBase) newInstance(c);
			r.id = rs.getLong("id");
			r.newRecord = false;
			r.flags = rs.getInt("_flags");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Field f = m.columns.get(md.getColumnLabel(i));
				if (f != null) {
					m.set(r, f, rs.getObject(i));
				}
			}
			return r;
		} catch (ActiveRecordException e) {
			throw e;
		} catch (Exception e) {
			throw new ActiveRecordException(e);
		}
	}

	void set(ActiveRecordBase r, Field f, Object v) throws ActiveRecordException {
		try {
			if (f.getType() == Association.One.class) {
				((Association.One<?>) f.get(r)).id = v == null ? 0 : ((Number) v).longValue();
			} else {
				f.set(r, convert(v, f.getType()));
			}
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object convert(Object v, Class<?> t) {
		if (v == null || v == org.json.JSONObject.NULL) {
			if (!t.isPrimitive()) {
				return null;
			}
			v = t == boolean.class ? Boolean.FALSE : Integer.valueOf(0);
		}
		if (t == String.class) {
			return v.toString();
		}
		if (t.isEnum()) {
			return Enum.valueOf((Class<Enum>) t, v.toString());
		}
		if (t == boolean.class || t == Boolean.class) {
			if (v instanceof Boolean) {
				return v;
			}
			if (v instanceof Number) {
				return ((Number) v).intValue() != 0;
			}
			return Boolean.valueOf(v.toString());
		}
		Number n = v instanceof Number ? (Number) v
				: v instanceof Boolean ? Integer.valueOf((Boolean) v ? 1 : 0) : Double.valueOf(v.toString());
		if (t == int.class || t == Integer.class) {
			return n.intValue();
		}
		if (t == long.class || t == Long.class) {
			return n.longValue();
		}
		if (t == short.class) {
			return n.shortValue();
		}
		if (t == float.class || t == Float.class) {
			return n.floatValue();
		}
		if (t == double.class || t == Double.class) {
			return n.doubleValue();
		}
		return v;
	}
}
