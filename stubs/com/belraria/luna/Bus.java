/*
 * Stand-in for the bus (com.belraria.luna), which is not in this repository.
 * Bus: calls luna://<service>/<category>/<method> (palm:// alike) in one process. A registered service
 * gets the call on its own thread; the other services are the device stand-ins of Devices.
 * It counts pending work (queued calls, background tasks), so that a host can wait until all is done.
 */
package com.belraria.luna;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;

public final class Bus {
	private static final Map<String, LunaServiceThread> services = new ConcurrentHashMap<String, LunaServiceThread>();
	private static final AtomicInteger pending = new AtomicInteger();

	private Bus() {
	}

	public static void register(String name, LunaServiceThread service) {
		services.put(name, service);
	}

	public static void begin() {
		pending.incrementAndGet();
	}

	public static void end() {
		pending.decrementAndGet();
	}

	/** waits until no work is pending */
	public static void awaitIdle() throws InterruptedException {
		for (int quiet = 0; quiet < 3; quiet = pending.get() == 0 ? quiet + 1 : 0) {
			Thread.sleep(20);
		}
	}

	/** sends a call; each reply (a subscription may get many) goes to replies, which may be null */
	public static void call(String uri, String payload, String appId, Consumer<String> replies) {
		String rest = uri.replaceFirst("^(luna|palm)://", "");
		int slash = rest.indexOf('/');
		String path = rest.substring(slash);
		int last = path.lastIndexOf('/');
		String category = last == 0 ? "/" : path.substring(0, last);
		ServiceMessage msg = new ServiceMessage(category, path.substring(last + 1), payload, appId, replies);
		LunaServiceThread service = services.get(rest.substring(0, slash));
		if (service != null) {
			service.dispatch(msg);
		} else {
			Devices.call(rest.substring(0, slash), msg);
		}
	}
}
