/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Database: one SQLite file through sqlite-jdbc. The file is the system property "oasis.db"
 * (default "contacts.db"). Tables and missing columns are made on first use.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class Database {
	interface Work {
		void run() throws ActiveRecordException;
	}

	private static Database current;
	private static final Map<String, Class<?>> knownTables = new ConcurrentHashMap<String, Class<?>>();
	private static final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<Consumer<Event>>();

	private final Connection conn;
	private final Set<String> ensuredClasses = new HashSet<String>();
	private int depth;

	private Database(String path) throws SQLException {
		conn = DriverManager.getConnection("jdbc:sqlite:" + path);
		try (java.sql.Statement s = conn.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS oasis_state (key TEXT PRIMARY KEY, value INTEGER)");
		}
	}

	/** opens the database file, which becomes the default database */
	public static synchronized Database open(String path) throws ActiveRecordException {
		try {
			current = new Database(path);
			return current;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	public static synchronized Database getDatabase() {
		if (current == null) {
			try {
				open(System.getProperty("oasis.db", "contacts.db"));
			} catch (ActiveRecordException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static void addListener(Consumer<Event> l) {
		listeners.add(l);
	}

	public static void notifyClassRefreshEvent(Class<?> c) {
		Event e = new Event(Event.Type.CLASS_REFRESH_NEEDED, c, null);
		for (Consumer<Event> l : listeners) {
			l.accept(e);
		}
	}

	static void registerTable(String table, Class<?> root) {
		knownTables.put(table, root);
	}

	// ---- statements

	/** runs w in one transaction; nested calls join the outer one, which commits unless an exception leaves it */
	synchronized void tx(Work w) throws ActiveRecordException {
		boolean ok = false;
		try {
			if (depth++ == 0) {
				conn.setAutoCommit(false);
			}
			w.run();
			ok = true;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			if (--depth == 0) {
				try {
					if (ok) {
						conn.commit();
					} else {
						conn.rollback();
						ensuredClasses.clear(); // tables made in the transaction are gone: make them again on next use
					}
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					throw new ActiveRecordException(e);
				}
			}
		}
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException, ActiveRecordException {
		ensureTablesIn(sql);
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object p = params[i];
			if (p instanceof Boolean) {
				p = ((Boolean) p) ? 1 : 0;
			}
			ps.setObject(i + 1, p);
		}
		return ps;
	}

	synchronized long exec(String sql, Object... params) throws ActiveRecordException {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.executeUpdate();
			try (ResultSet rs = conn.createStatement().executeQuery("SELECT last_insert_rowid()")) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " in: " + sql, e);
		}
	}

	interface Rows<R> {
		R read(ResultSet rs) throws SQLException, ActiveRecordException;
	}

	synchronized <R> R query(String sql, Object[] params, Rows<R> reader) throws ActiveRecordException {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return reader.read(rs);
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " in: " + sql, e);
		}
	}

	long queryLong(String sql, Object... params) throws ActiveRecordException {
		return query(sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	// ---- framework state: class versions, modification numbers, sync services

	synchronized long getState(String key) throws ActiveRecordException {
		return queryLong("SELECT value FROM oasis_state WHERE key = ?", key);
	}

	synchronized boolean hasState(String key) throws ActiveRecordException {
		return queryLong("SELECT COUNT(*) FROM oasis_state WHERE key = ?", key) > 0;
	}

	synchronized void setState(String key, long value) throws ActiveRecordException {
		exec("INSERT OR REPLACE INTO oasis_state (key, value) VALUES (?, ?)", key, value);
	}

	synchronized long nextModNum() throws ActiveRecordException {
		long n = getState("modnum") + 1;
		setState("modnum", n);
		return n;
	}

	// ---- schema

	private void ensureTablesIn(String sql) throws ActiveRecordException {
		for (Map.Entry<String, Class<?>> e : knownTables.entrySet()) {
			if (!ensuredClasses.contains(e.getValue().getName()) && sql.contains(e.getKey())
					&& Pattern.compile("\\b" + e.getKey() + "\\b").matcher(sql).find()) {
				ensure(e.getValue());
			}
		}
	}

	List<String> columnsOf(String table) throws ActiveRecordException {
		return query("PRAGMA table_info(" + table + ")", null, rs -> {
			List<String> l = new ArrayList<String>();
			while (rs.next()) {
				l.add(rs.getString("name"));
			}
			return l;
		});
	}

	/** makes the table of c and the columns of c, runs the migrations of c and its superclasses */
	synchronized void ensure(Class<?> c) throws ActiveRecordException {
		if (!ensuredClasses.add(c.getName())) {
			return;
		}
		Meta m = Meta.of(c);
		List<String> existing = columnsOf(m.table);
		boolean created = existing.isEmpty();
		if (created) {
			exec("CREATE TABLE " + m.table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, _class TEXT, _mod_num INTEGER, "
					+ "_flags INTEGER DEFAULT 0, _sync_change INTEGER DEFAULT 0)");
			exec("CREATE TABLE IF NOT EXISTS " + m.table + "_sync_delete (id INTEGER PRIMARY KEY, _mod_num INTEGER, "
					+ "_sync_change INTEGER DEFAULT 0)");
		}
		for (Class<?> k = c; k != ActiveRecordBase.class && k != null; k = k.getSuperclass()) {
			long version = version(k);
			String key = "version:" + k.getName();
			if (!created && hasState(key) && getState(key) < version) {
				migrate(k, getState(key));
			}
			setState(key, version);
		}
		existing = columnsOf(m.table);
		for (String col : m.columns.keySet()) {
			if (!existing.contains(col)) {
				Class<?> t = m.columns.get(col).getType();
				String type = t == Association.One.class ? "INTEGER" : Meta.sqlType(t);
				exec("ALTER TABLE " + m.table + " ADD COLUMN " + col + " " + type);
			}
		}
		List<String> tomb = columnsOf(m.table + "_sync_delete");
		for (String col : m.syncColumns) {
			if (!tomb.contains(col)) {
				exec("ALTER TABLE " + m.table + "_sync_delete ADD COLUMN " + col);
			}
		}
		for (Class<?> k = c; k != ActiveRecordBase.class && k != null; k = k.getSuperclass()) {
			try {
				Method idx = k.getDeclaredMethod("getIndices");
				idx.setAccessible(true);
				for (Object col : (List<?>) idx.invoke(null)) {
					exec("CREATE INDEX IF NOT EXISTS " + col + "_idx_" + m.table + " ON " + m.table + " (" + col + ")");
				}
			} catch (NoSuchMethodException e) {
				// no indices
			} catch (ReflectiveOperationException e) {
				throw new ActiveRecordException(e);
			}
		}
	}

	private static long version(Class<?> k) {
		try {
			java.lang.reflect.Field f = k.getDeclaredField("serialVersionUID");
			f.setAccessible(true);
			return f.getLong(null);
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}

	private void migrate(Class<?> k, long oldVersion) throws ActiveRecordException {
		try {
			Method h = k.getDeclaredMethod("handleMigration", Migration.class);
			h.setAccessible(true);
			h.invoke(null, new Migration<Object>(this, k, oldVersion));
		} catch (NoSuchMethodException e) {
			// nothing to migrate
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new ActiveRecordException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ActiveRecordException(e);
		}
	}
}
