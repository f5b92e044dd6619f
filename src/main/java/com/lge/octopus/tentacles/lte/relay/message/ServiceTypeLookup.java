/*
 * Converts service-type bytes 0 to 2 to their names and back. getInstance() lazily creates one
 * shared instance.
 */
package com.lge.octopus.tentacles.lte.relay.message;

import lib.media.common.AppLogger;

import java.util.HashMap;
import java.util.Map;

public class ServiceTypeLookup {
	public static final HashMap<Byte, String> typeNames = new HashMap<>();
	static {
		typeNames.put((byte) 0x00, "NONE");
		typeNames.put((byte) 0x01, "PREVIEW");
		typeNames.put((byte) 0x02, "DOWNLOAD");
	}

	private static final String TAG = "d";

	private static ServiceTypeLookup instance = null;

	private ServiceTypeLookup() {
	}

	public static ServiceTypeLookup getInstance() {
		if (instance == null) {
			instance = new ServiceTypeLookup();
		}
		return instance;
	}

	public byte[] getServiceTypeBytes(byte type) {
		// Only keys 0, 1 and 2 exist; any other byte makes get() return null and the call throw
		// NullPointerException.
		return typeNames.get(type).getBytes();
	}

	public byte getServiceType(byte[] value) {
		// Matches by substring in the text decoded with the default charset, so the bytes of
		// "xDOWNLOADx" give 2. No match gives 0. If several names appear, HashMap iteration order
		// decides which one wins.
		String byteServiceType = new String(value);
		AppLogger.i(TAG, "[getServiceType]byteServiceType = " + byteServiceType);

		for (Map.Entry<Byte, String> entry : typeNames.entrySet()) {
			if (byteServiceType.contains(entry.getValue())) {
				return entry.getKey();
			}
		}
		//return NONE by default
		return 0;
	}
}
