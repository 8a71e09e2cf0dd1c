/*
 * Defines shared presence codes, icon paths and avatar paths as interface constants; several named
 * states share the BUSY or FREE_FOR_CHAT code, and an array groups the offline-type codes.
 */
package com.belraria.pim;

public interface IMPresence
{
	static final long serialVersionUID = 1L;

	static final int NO_PRESENCE = 6;
	static final int OFFLINE = 4;
	static final int INVISIBLE = 3;
	static final int BUSY = 2;
	static final int MOBILE = 1;
	static final int FREE_FOR_CHAT = 0;
	
	/**
	 * These six names all equal BUSY (2), so code cannot tell them apart, although their icon
	 * constants below use idle.png rather than busy.png.
	 */
	static final int STEPPED_OUT = BUSY;
	static final int BE_RIGHT_BACK = BUSY;
	static final int NOT_AT_MY_DESK = BUSY;
	static final int ON_THE_PHONE = BUSY;
	static final int OUT_TO_LUNCH = BUSY;
	static final int IDLE = BUSY;
	static final int ONLINE = FREE_FOR_CHAT;
	/**
	 * PENDING (5) falls between OFFLINE (4) and NO_PRESENCE (6).
	 */
	static final int PENDING = 5;
	
	/**
	 * Every icon path below is built from this prefix, e.g. OFFLINE_ICON becomes
	 * "file:Apps/buddy-icons/offline.png".
	 */
	static final String ICON_URL_PATH = "file:Apps/buddy-icons/";
	static final String OFFLINE_ICON = ICON_URL_PATH + "offline.png";
	static final String ONLINE_ICON = ICON_URL_PATH + "online.png";
	static final String IDLE_ICON = ICON_URL_PATH + "idle.png";
	static final String BUSY_ICON = ICON_URL_PATH + "busy.png";
	static final String STEPPED_OUT_ICON = ICON_URL_PATH + "idle.png";
	static final String BE_RIGHT_BACK_ICON = ICON_URL_PATH + "idle.png";
	static final String NOT_AT_MY_DESK_ICON = ICON_URL_PATH + "idle.png";
	static final String ON_THE_PHONE_ICON = ICON_URL_PATH + "idle.png";
	static final String OUT_TO_LUNCH_ICON = ICON_URL_PATH + "idle.png";
	static final String FREE_FOR_CHAT_ICON = ICON_URL_PATH + "online.png";
	static final String PENDING_ICON = ICON_URL_PATH + "pending.png";
	
	static final String DEFAULT_AVATAR = ICON_URL_PATH + "default-avatar-40-40.png";
	static final String DEFAULT_AVATAR_32_32 = ICON_URL_PATH + "default-avatar-32.png";
	/**
	 * Holds both OFFLINE (4) and NO_PRESENCE (6).
	 */
	static final int[] OFFLINE_ARRAY = {OFFLINE, NO_PRESENCE};
}
