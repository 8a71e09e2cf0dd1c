/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Relationship: a belongs-to foreign key, "<root table of the target>[_<name>]_id".
 */
package com.belraria.oasis.activerecord;

public class Relationship<T extends ActiveRecordBase> {
	final Class<T> target;
	private final String column;

	private Relationship(Class<T> target, String column) {
		this.target = target;
		this.column = column;
	}

	static String column(String targetTable, String name) {
		return targetTable + (name == null ? "" : "_" + name) + "_id";
	}

	public static <T extends ActiveRecordBase> Relationship<T> belongsTo(Class<T> target) {
		return belongsTo(target, null);
	}

	public static <T extends ActiveRecordBase> Relationship<T> belongsTo(Class<T> target, String name) {
		return new Relationship<T>(target, column(Meta.tableOf(target), name));
	}

	/** the reverse side: the child's key that points at the calling class */
	public static <T extends ActiveRecordBase> Relationship<T> has(Class<T> child, String name) {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return new Relationship<T>(child, column(Meta.tableOf(caller), name));
	}

	public String getForeignKeyColumnName() {
		return column;
	}
}
