/*
 * Stand-in for the bus (com.belraria.luna), which is not in this repository.
 * Devices: plain stand-ins of the services that the contacts service calls, which are hosts and devices:
 * the telephony SIM book (in memory), the bus's server status, the application manager's launch points,
 * the image converter (scales and crops with ImageIO), pimsync (takes the call) and the accounts service.
 */
package com.belraria.luna;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.luna.service.ServiceMessage;

final class Devices {
	private static final Map<Integer, JSONObject> simBook = new TreeMap<Integer, JSONObject>();
	private static final Map<String, JSONObject> launchPoints = new TreeMap<String, JSONObject>();
	private static final List<ServiceMessage> launchPointWatchers = new ArrayList<ServiceMessage>();
	private static int nextLaunchPoint = 1;

	private Devices() {
	}

	static synchronized void call(String service, ServiceMessage msg) {
		String path = service + ("/".equals(msg.getCategory()) ? "" : msg.getCategory()) + "/" + msg.getMethod();
		try {
			JSONObject p = msg.getJSONPayload();
			JSONObject r = new JSONObject().put("returnValue", true);
			switch (path) {
			case "com.belraria.telephony/simbookCapacityQuery":
				r.put("capacity", 250).put("used", simBook.size());
				break;
			case "com.belraria.telephony/simbookWrite":
				int index = p.has("index") ? p.getInt("index") : simBook.isEmpty() ? 1 : ((TreeMap<Integer, JSONObject>) simBook).lastKey() + 1;
				simBook.put(index, new JSONObject().put("name", p.optString("name")).put("number", p.optString("number")));
				if (!p.has("index")) {
					r.put("newIndex", index);
				}
				break;
			case "com.belraria.telephony/simbookDelete":
				simBook.remove(p.getInt("index"));
				break;
			case "com.belraria.lunabus/signal/registerServerStatus":
				r.put("serviceName", p.optString("serviceName")).put("connected", true);
				break;
			case "com.belraria.applicationManager/launchPointChanges":
				launchPointWatchers.add(msg);
				r.put("subscribed", true);
				break;
			case "com.belraria.applicationManager/addLaunchPoint":
				String lp = String.valueOf(nextLaunchPoint++);
				launchPoints.put(lp, p);
				r.put("launchPointId", lp);
				break;
			case "com.belraria.applicationManager/removeLaunchPoint":
				JSONObject removed = launchPoints.get(p.optString("launchPointId"));
				if (removed == null || !removed.optString("id").equals(p.optString("id"))) {
					msg.respondError("NotFound", "no launch point " + p.optString("launchPointId") + " of " + p.optString("id"));
					return;
				}
				launchPoints.remove(p.optString("launchPointId"));
				JSONObject change = new JSONObject().put("id", removed.optString("id")).put("change", "removed")
						.put("launchPointId", p.optString("launchPointId")).put("params", removed.optJSONObject("params"));
				for (ServiceMessage w : launchPointWatchers) {
					w.respond(change.toString());
				}
				break;
			case "com.belraria.applicationManager/open":
			case "com.belraria.pimsync/ping":
			case "com.belraria.pimsync/delayedSync":
				break;
			case "com.belraria.image/convert":
				convert(p);
				break;
			case "com.belraria.accounts/createAccount":
				Account a = AccountManager.createAccount(p.getString("accountTag"), p.optString("appId", null),
						p.getString("domain"), p.optString("name", p.getString("domain")), p.optBoolean("dataIsReadOnly"));
				r.put("accountId", a.getIdAsString());
				break;
			default:
				msg.respondError("ErrorGenericUnknownMethod", "Unknown method " + path);
				return;
			}
			msg.respond(r.toString());
		} catch (Exception e) {
			try {
				msg.respondError("ErrorGenericMethodException", String.valueOf(e));
			} catch (LSException e2) {
				throw new IllegalStateException(e2);
			}
		}
	}

	/** scales src by "scale", then crops a cropW x cropH window centred on (focusX, focusY), given as fractions */
	private static void convert(JSONObject p) throws Exception {
		BufferedImage src = ImageIO.read(new File(p.getString("src")));
		if (src == null) {
			throw new IllegalArgumentException("not an image: " + p.getString("src"));
		}
		double scale = p.optDouble("scale", 1.0);
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		int cropW = p.optInt("cropW", w);
		int cropH = p.optInt("cropH", h);
		int x = (int) Math.round(p.optDouble("focusX", 0.5) * w - cropW / 2.0);
		int y = (int) Math.round(p.optDouble("focusY", 0.5) * h - cropH / 2.0);
		x = Math.max(0, Math.min(x, w - cropW));
		y = Math.max(0, Math.min(y, h - cropH));
		BufferedImage dest = new BufferedImage(cropW, cropH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, -x, -y, w, h, null);
		g.dispose();
		String type = p.optString("destType", "jpg");
		if (!ImageIO.write(dest, type, new File(p.getString("dest")))) {
			throw new IllegalArgumentException("cannot write " + type);
		}
	}
}
