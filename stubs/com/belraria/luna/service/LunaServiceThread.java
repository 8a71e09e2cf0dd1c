/*
 * Stand-in for the bus (com.belraria.luna), which is not in this repository.
 * LunaServiceThread: a service on the bus. Calls run one at a time on the service's own thread; a call
 * goes to the public method(ServiceMessage) of the object registered for its category.
 */
package com.belraria.luna.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.belraria.luna.Bus;
import com.belraria.luna.LSException;

public class LunaServiceThread {
	/** marks a method that apps may call on the public bus */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface PublicMethod {
	}

	private final Map<String, Object> categories = new ConcurrentHashMap<String, Object>();
	private final List<ServiceMessage> subscriptions = new CopyOnWriteArrayList<ServiceMessage>();
	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "service");
		t.setDaemon(true);
		return t;
	});

	public void registerCategory(String category, Object handler) {
		categories.put(category, handler);
	}

	/** runs work on the service's thread, after what is already queued */
	public void post(Runnable work) {
		Bus.begin();
		thread.execute(() -> {
			try {
				work.run();
			} catch (Throwable t) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "service task failed", t);
			} finally {
				Bus.end();
			}
		});
	}

	/** invokes the public method of that name that takes one argument of the given type */
	protected static void invoke(Object handler, String method, Class<?> type, Object arg) throws Throwable {
		Method m;
		try {
			m = handler.getClass().getMethod(method, type);
		} catch (NoSuchMethodException e) {
			throw new LSException("Unknown method " + method);
		}
		try {
			m.invoke(handler, arg);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** a call from the bus */
	public void dispatch(ServiceMessage msg) {
		post(() -> {
			try {
				Object handler = categories.get(msg.getCategory());
				if (handler == null) {
					throw new LSException("Unknown category " + msg.getCategory());
				}
				invoke(handler, msg.getMethod(), ServiceMessage.class, msg);
				if (msg.wantsSubscription()) {
					subscriptions.add(msg);
				}
			} catch (Throwable t) {
				try {
					msg.respondError("ErrorGenericMethodException", "Service Method Exception: " + t);
				} catch (LSException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public List<ServiceMessage> getSubscribedMessages() {
		return new ArrayList<ServiceMessage>(subscriptions);
	}

	public boolean isSubscription(ServiceMessage msg) {
		return msg.wantsSubscription();
	}
}
