/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Batch: a deferred unit of work that execute() runs in one transaction. A null batch means at once.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

public class Batch {
	private final Database db;
	private List<Database.Work> work = new ArrayList<Database.Work>();
	private static final int AUTO_EXECUTE_SIZE = 100;
	private boolean autoExecute;

	public Batch() {
		this(Database.getDatabase());
	}

	private Batch(Database db) {
		this.db = db;
	}

	public static Batch create() {
		return new Batch();
	}

	public static Batch create(Database db) {
		return new Batch(db);
	}

	static void run(Batch b, Database.Work w) throws ActiveRecordException {
		if (b == null) {
			Database.getDatabase().tx(w);
		} else {
			b.add(w);
		}
	}

	/** with autoExecute on, the batch executes by itself whenever AUTO_EXECUTE_SIZE pieces of work wait */
	public void autoExecute(boolean on) {
		autoExecute = on;
	}

	void add(Database.Work w) throws ActiveRecordException {
		work.add(w);
		if (autoExecute && work.size() >= AUTO_EXECUTE_SIZE) {
			execute();
		}
	}

	public void sqlWrite(String sql, Object... params) throws ActiveRecordException {
		add(() -> db.exec(sql, params));
	}

	public void execute() throws ActiveRecordException {
		List<Database.Work> todo = work;
		work = new ArrayList<Database.Work>();
		db.tx(() -> {
			for (Database.Work w : todo) {
				w.run();
			}
		});
	}
}
