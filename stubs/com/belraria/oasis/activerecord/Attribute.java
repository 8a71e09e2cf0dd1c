/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Attribute: a named, typed cell.
 */
package com.belraria.oasis.activerecord;

public class Attribute {
	private final String name;
	private final Class<?> type;
	private Object value;

	public Attribute(String name, Class<?> type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	void setValue(Object v) {
		value = Meta.convert(v, type);
	}

	public static boolean columnExists(Migration<?> m, String column) throws ActiveRecordException {
		return m.getDatabase().columnsOf(Meta.tableOf(m.recordClass)).contains(column);
	}

	public static void updateModNum(Migration<?> m, Batch b, String table, String whereSql) throws ActiveRecordException {
		Database db = m.getDatabase();
		b.add(() -> db.exec("UPDATE " + table + " SET _mod_num = ? WHERE " + whereSql, db.nextModNum()));
	}
}
