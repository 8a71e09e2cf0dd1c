/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Association: the two sides of a foreign key. One sits on the record that holds the key,
 * Many on its owner; children pushed onto an owner that is not yet saved are saved with it.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

public abstract class Association<T extends ActiveRecordBase> {
	final ActiveRecordBase owner;
	final Class<T> target;
	final String column;

	Association(ActiveRecordBase owner, Class<T> target, String column) {
		this.owner = owner;
		this.target = target;
		this.column = column;
	}

	public static class One<T extends ActiveRecordBase> extends Association<T> {
		long id;

		One(ActiveRecordBase owner, Class<T> target, String column) {
			super(owner, target, column);
		}

		public T get() throws ActiveRecordException {
			return id == 0 ? null : ActiveRecord.findById(target, id);
		}

		public long getId() throws ActiveRecordException {
			return id;
		}

		public void set(T value) throws ActiveRecordException {
			Database.getDatabase().tx(() -> {
				if (value != null && value.isNewRecord()) {
					value.save();
				}
				id = value == null ? 0 : value.getId();
				if (owner.isNewRecord()) {
					owner.save();
				} else {
					owner.write(java.util.Collections.singletonList(column));
				}
			});
		}

		public void set(Batch b, T value) throws ActiveRecordException {
			Batch.run(b, () -> set(value));
		}
	}

	public static class Many<T extends ActiveRecordBase> extends Association<T> {
		final int flags;
		private final List<T> pending = new ArrayList<T>();

		Many(ActiveRecordBase owner, Class<T> target, String column, int flags) {
			super(owner, target, column);
			this.flags = flags;
		}

		public SqlFind<T> sqlAll() {
			return sqlAll(target);
		}

		public <U extends T> SqlFind<U> sqlAll(Class<U> sub) {
			return Sql.all(sub).where(column + " = ?", owner.getId());
		}

		/** the children, with those pushed but not yet saved */
		public List<T> getAll() throws ActiveRecordException {
			List<T> l = findAll();
			l.addAll(pending);
			return l;
		}

		public List<T> findAll() throws ActiveRecordException {
			return owner.isNewRecord() ? new ArrayList<T>() : ActiveRecord.find(sqlAll());
		}

		public int countAll() throws ActiveRecordException {
			return owner.isNewRecord() ? pending.size() : ActiveRecord.count(sqlAll());
		}

		public int getCount() throws ActiveRecordException {
			return countAll();
		}

		public void push(T child) throws ActiveRecordException {
			if (owner.isNewRecord()) {
				pending.add(child);
				return;
			}
			Database.getDatabase().tx(() -> {
				link(child, owner.getId());
				child.save();
			});
		}

		public void push(Batch b, T child) throws ActiveRecordException {
			Batch.run(b, () -> push(child));
		}

		public void remove(T child) throws ActiveRecordException {
			pending.remove(child);
			link(child, 0);
			if (!child.isNewRecord()) {
				child.write(java.util.Collections.singletonList(column));
			}
		}

		void flushPending() throws ActiveRecordException {
			List<T> l = new ArrayList<T>(pending);
			pending.clear();
			for (T child : l) {
				push(child);
			}
		}

		private void link(T child, long ownerId) throws ActiveRecordException {
			try {
				((One<?>) child.meta().columns.get(column).get(child)).id = ownerId;
			} catch (IllegalAccessException | NullPointerException e) {
				throw new ActiveRecordException("no column " + column + " in " + child.getClass().getName(), e);
			}
		}
	}
}
