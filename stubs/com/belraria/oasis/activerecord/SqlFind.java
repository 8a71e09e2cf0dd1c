/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * SqlFind: a query builder over one table or a join; every method changes the query and returns it.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SqlFind<T> extends SqlFindBase {
	static final class Part {
		final Class<? extends ActiveRecordBase> cls;
		final String alias;
		final List<Object> slices = new ArrayList<Object>();
		String joinOn;

		Part(Class<? extends ActiveRecordBase> cls, String alias) {
			this.cls = cls;
			this.alias = alias;
		}

		String name() {
			return alias != null ? alias : Meta.tableOf(cls);
		}
	}

	final List<Part> parts = new ArrayList<Part>();
	private final List<String> wheres = new ArrayList<String>();
	private final List<Object> whereParams = new ArrayList<Object>();
	private String order;
	Integer limit;
	Integer offset;
	boolean sliced;

	SqlFind(Class<? extends ActiveRecordBase> c, String alias) {
		parts.add(new Part(c, alias));
	}

	private SqlFind() {
	}

	public SqlFind<T> where(String cond, Object... params) {
		wheres.add(cond);
		if (params != null) {
			whereParams.addAll(Arrays.asList(params));
		}
		return this;
	}

	public SqlFind<T> orderBy(String cols) {
		order = cols;
		return this;
	}

	public SqlFind<T> limit(int count) {
		limit = count;
		offset = null;
		return this;
	}

	public SqlFind<T> limit(int offset, int count) {
		this.limit = count;
		this.offset = offset;
		return this;
	}

	@SuppressWarnings("unchecked")
	public SqlFind<ActiveRecordSlice> slices(Object... cols) {
		sliced = true;
		parts.get(parts.size() - 1).slices.addAll(Arrays.asList(cols));
		return (SqlFind<ActiveRecordSlice>) this;
	}

	@SuppressWarnings("unchecked")
	<R> SqlFind<R> joined(SqlFind<?> right, String leftKey) {
		SqlFind<R> j = new SqlFind<R>();
		j.parts.addAll(parts);
		Part first = right.parts.get(0);
		Part joined = new Part(first.cls, first.alias);
		joined.slices.addAll(first.slices);
		joined.joinOn = leftKey != null ? parts.get(0).name() + "." + leftKey + " = " + joined.name() + ".id" : joinOn(joined);
		j.parts.add(joined);
		j.parts.addAll(right.parts.subList(1, right.parts.size()));
		j.wheres.addAll(wheres);
		j.wheres.addAll(right.wheres);
		j.whereParams.addAll(whereParams);
		j.whereParams.addAll(right.whereParams);
		j.order = order != null ? order : right.order;
		j.sliced = sliced || right.sliced;
		return j;
	}

	private String joinOn(Part right) {
		Meta rm = Meta.of(right.cls);
		for (Part p : parts) {
			Meta pm = Meta.of(p.cls);
			for (Map.Entry<String, Class<?>> fk : pm.foreignKeys.entrySet()) {
				if (Meta.tableOf(fk.getValue()).equals(rm.table)) {
					return p.name() + "." + fk.getKey() + " = " + right.name() + ".id";
				}
			}
			for (Map.Entry<String, Class<?>> fk : rm.foreignKeys.entrySet()) {
				if (Meta.tableOf(fk.getValue()).equals(pm.table)) {
					return right.name() + "." + fk.getKey() + " = " + p.name() + ".id";
				}
			}
		}
		throw new IllegalArgumentException("no relationship to join " + right.cls.getName());
	}

	// ---- SQL

	Object[] params() {
		return whereParams.toArray();
	}

	String fromWhere() throws ActiveRecordException {
		StringBuilder sb = new StringBuilder(" FROM ");
		List<String> conds = new ArrayList<String>();
		for (Part p : parts) {
			Database.getDatabase().ensure(p.cls);
			Meta m = Meta.of(p.cls);
			if (p.joinOn != null) {
				sb.append(" INNER JOIN ");
			}
			sb.append(m.table);
			if (p.alias != null) {
				sb.append(" AS ").append(p.alias);
			}
			if (p.joinOn != null) {
				sb.append(" ON ").append(p.joinOn);
			}
			if (p.cls != m.root) {
				conds.add(p.name() + "._class LIKE '%|" + p.cls.getName() + "|%'");
			}
		}
		conds.addAll(wheres);
		for (int i = 0; i < conds.size(); i++) {
			sb.append(i == 0 ? " WHERE (" : " AND (").append(conds.get(i)).append(')');
		}
		return sb.toString();
	}

	String select() throws ActiveRecordException {
		StringBuilder sb = new StringBuilder("SELECT ");
		String first = parts.get(0).name();
		if (!sliced) {
			sb.append(first).append(".*");
		} else {
			sb.append(first).append(".id AS id");
			for (Part p : parts) {
				for (Object s : p.slices) {
					if (s instanceof Column) {
						sb.append(", ").append(((Column) s).sqlName).append(" AS ").append(((Column) s).key);
					} else {
						sb.append(", ").append(p.name()).append('.').append(s).append(" AS ").append(s);
					}
				}
			}
		}
		sb.append(fromWhere());
		if (order != null) {
			sb.append(" ORDER BY ").append(parts.size() > 1 ? order.replaceAll("(?<![\\w.])id(?![\\w.])", first + ".id") : order);
		}
		if (limit != null) {
			sb.append(" LIMIT ").append(limit);
			if (offset != null) {
				sb.append(" OFFSET ").append(offset);
			}
		}
		return sb.toString();
	}

	/** the Java type of a slice key */
	Map<String, Class<?>> sliceTypes() {
		Map<String, Class<?>> types = new java.util.LinkedHashMap<String, Class<?>>();
		for (Part p : parts) {
			for (Object s : p.slices) {
				if (s instanceof Column) {
					types.put(((Column) s).key, ((Column) s).javaType);
				} else {
					java.lang.reflect.Field f = Meta.of(p.cls).field(s.toString());
					types.put(s.toString(), f == null || f.getType() == Association.One.class ? Long.class : f.getType());
				}
			}
		}
		return types;
	}
}
