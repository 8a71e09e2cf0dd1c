/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * LunaARService: a bus service over the database. It answers paged list, size and record queries,
 * keeps list subscriptions open and answers them again when a class they watch is refreshed, and hands
 * database events to the observer methods that addClassObserverForCustomEvents registered.
 */
package com.belraria.oasis.activerecord;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.luna.Bus;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.ServiceLogger;

public abstract class LunaARService extends LunaServiceThread {
	private static final int DEFAULT_LIMIT = 45;

	private interface Query {
		String run() throws Exception;
	}

	private static final class Watch {
		final Class<?> watched;
		final SimpleMessage<DatabaseNotification> observer;
		final Query rerun;

		Watch(Class<?> watched, SimpleMessage<DatabaseNotification> observer, Query rerun) {
			this.watched = watched;
			this.observer = observer;
			this.rerun = rerun;
		}
	}

	protected ServiceLogger logger;
	private String serviceName;
	private final List<Watch> watches = new CopyOnWriteArrayList<Watch>();

	/** puts the service on the bus under that name and runs init() on its thread */
	public void start(String name) {
		serviceName = name;
		logger = new ServiceLogger(name);
		Bus.register(name, this);
		Database.addListener(this::onEvent);
		post(this::init);
	}

	protected void init() {
		registerCategory("/", this);
	}

	public void sendMessage(String uri, String payload, String callback) {
		Bus.call(uri, payload, serviceName, callback == null ? null : reply -> post(() -> {
			try {
				invoke(this, callback, ServiceMessage.class, new ServiceMessage("/", callback, reply, serviceName, null));
			} catch (Throwable t) {
				logger.warning("callback " + callback + " failed", t);
			}
		}));
	}

	void observe(Class<?> c, SimpleMessage<DatabaseNotification> msg) {
		watches.add(new Watch(c, msg, null));
	}

	private void onEvent(Event e) {
		for (Watch w : watches) {
			if (!w.watched.isAssignableFrom(e.getRecordClass())) {
				continue;
			}
			post(() -> {
				try {
					if (w.rerun != null) {
						w.rerun.run();
					} else {
						SimpleMessage<DatabaseNotification> m = new SimpleMessage<DatabaseNotification>();
						m.setCategory(w.observer.getCategory());
						m.setMethod(w.observer.getMethod());
						m.setPayload(new DatabaseNotification(Collections.singletonList(e)));
						invoke(this, m.getMethod(), SimpleMessage.class, m);
					}
				} catch (Throwable t) {
					logger.warning("refresh failed", t);
				}
			});
		}
	}

	/** answers the query now and, for a subscription, again whenever one of the classes is refreshed */
	private String answer(ServiceMessage msg, List<Class<?>> watched, Query q) throws JSONException, ActiveRecordException, LSException {
		String reply;
		try {
			reply = q.run();
		} catch (ActiveRecordException | LSException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ActiveRecordException(e);
		}
		if (isSubscription(msg)) {
			for (Class<?> c : watched) {
				watches.add(new Watch(c, null, q));
			}
		}
		return reply;
	}

	private static List<Class<?>> classesOf(SqlFind<?> query) {
		List<Class<?>> l = new ArrayList<Class<?>>();
		for (SqlFind.Part p : query.parts) {
			l.add(p.cls);
		}
		return l;
	}

	private static int offset(ServiceMessage msg) throws JSONException {
		return msg.getJSONPayload().optInt("offset", 0);
	}

	private static int limit(ServiceMessage msg) throws JSONException {
		return msg.getJSONPayload().optInt("limit", DEFAULT_LIMIT);
	}

	private static String respondList(ServiceMessage msg, List<JSONObject> rows, long count) throws JSONException, LSException {
		boolean strings = msg.getJSONPayload().optBoolean("returnStrings");
		JSONArray list = new JSONArray();
		for (JSONObject row : rows) {
			list.put(strings ? row.toString() : row);
		}
		JSONObject r = new JSONObject().put("list", list).put("count", count).put("offset", offset(msg)).put("limit", limit(msg));
		msg.respond(r.toString());
		return r.toString();
	}

	/** pages the query with the payload's offset and limit: {"list":[..],"count":N,"offset":..,"limit":..} */
	public String doListQuery(ServiceMessage msg, SqlFind<?> query, List<String> filterFields, Object unused,
			List<String> filterParams, int flags) throws JSONException, ActiveRecordException, LSException {
		return doListQueryNew(msg, query, flags);
	}

	public String doListQueryNew(ServiceMessage msg, SqlFind<?> query, int flags)
			throws JSONException, ActiveRecordException, LSException {
		return answer(msg, classesOf(query), () -> {
			int count = ActiveRecord.count(query);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Object o : ActiveRecord.find(query.limit(offset(msg), limit(msg)))) {
				rows.add(o instanceof ActiveRecordSlice ? ((ActiveRecordSlice) o).toJSONObject() : ((ActiveRecordBase) o).toJSONObject());
			}
			return respondList(msg, rows, count);
		});
	}

	/** pages raw SQL from the helper; a payload "key" starts the page at that sort key */
	public void doListQueryNew(ServiceMessage msg, Database db, SqlFindQueryHelper helper,
			List<Class<? extends ActiveRecordBase>> classesToObserve, int flags) throws JSONException, ActiveRecordException, LSException {
		answer(msg, new ArrayList<Class<?>>(classesToObserve), () -> {
			JSONObject p = msg.getJSONPayload();
			SqlFindBase find = p.has("key") ? helper.getKeyedSameOffsetFindStatement(p, p.get("key")) : helper.getSimpleFindStatement(p);
			Object[] params = find.getParams().clone();
			if (params[params.length - 2] == null) {
				params[params.length - 2] = limit(msg);
			}
			if (params[params.length - 1] == null) {
				params[params.length - 1] = offset(msg);
			}
			List<JSONObject> rows = db.query(find.getFindStatement(), params, rs -> {
				List<JSONObject> l = new ArrayList<JSONObject>();
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					JSONObject row = new JSONObject();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						Object v = rs.getObject(i);
						row.put(md.getColumnLabel(i), "id".equals(md.getColumnLabel(i)) && v != null ? v.toString() : v);
					}
					l.add(row);
				}
				return l;
			});
			return respondList(msg, rows, count(db, helper, p));
		});
	}

	private static long count(Database db, SqlFindQueryHelper helper, JSONObject payload) throws ActiveRecordException {
		SqlFindBase c = helper.getCountStatement(payload);
		return db.queryLong(c.getCountStatement(), c.getParams());
	}

	/** {"count":N} */
	public void doSizeQuery(ServiceMessage msg, Database db, SqlFindQueryHelper helper)
			throws JSONException, ActiveRecordException, LSException {
		msg.respond(new JSONObject().put("count", count(db, helper, msg.getJSONPayload())).toString());
	}

	/** {"record":{..}} */
	public void doRecordQuery(ServiceMessage msg, Class<? extends ActiveRecordBase> c, String id)
			throws JSONException, ActiveRecordException, LSException {
		ActiveRecordBase r = ActiveRecord.findById(c, ActiveRecord.getIdAsLong(id));
		if (r == null) {
			msg.respondError("ErrorGenericInvalidParameter", "no record " + id);
			return;
		}
		msg.respond(new JSONObject().put("record", r.toJSONObject()).toString());
	}
}
