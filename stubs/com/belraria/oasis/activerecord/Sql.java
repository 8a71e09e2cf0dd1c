/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Sql: factories of queries and of WHERE fragments.
 */
package com.belraria.oasis.activerecord;

public abstract class Sql {
	public static <T extends ActiveRecordBase> SqlFind<T> all(Class<T> c) {
		return new SqlFind<T>(c, null);
	}

	public static <T extends ActiveRecordBase> SqlFind<T> allAs(Class<T> c, String alias) {
		return new SqlFind<T>(c, alias);
	}

	/** inner join on the belongs-to key between a table already in left and the first table of right */
	public static <T> SqlFind<T> join(SqlFind<T> left, SqlFind<?> right) {
		return left.joined(right, null);
	}

	public static <T, U extends ActiveRecordBase> SqlFind<T> join(SqlFind<T> left, Relationship<U> rel, SqlFind<U> right) {
		return left.joined(right, rel.getForeignKeyColumnName());
	}

	public static String whereIs(Relationship<?> r, long id) {
		return r.getForeignKeyColumnName() + " = " + id;
	}

	public static String whereIsNot(Relationship<?> r, long id) {
		return r.getForeignKeyColumnName() + " <> " + id;
	}

	public static String whereNone(Relationship<?> r) {
		return "(" + r.getForeignKeyColumnName() + " IS NULL OR " + r.getForeignKeyColumnName() + " = 0)";
	}

	public static String relationshipColumnName(Relationship<?> r) {
		return r.getForeignKeyColumnName();
	}
}
