/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * ConfigRoot: this build always runs hosted, off the device.
 */
package com.belraria.oasis.boot;

public final class ConfigRoot {
	private ConfigRoot() {
	}

	public static boolean isHosted() {
		return true;
	}
}
