/*
 * Singleton that holds a device UUID and can create random ones. setAndroidId derives a
 * UUID-shaped string from the id by cycling its characters, and getUUIDFromAndroidId returns it,
 * or the preset default if no usable id was given. UUIDGenerate returns a new random value on
 * every call without storing it.
 */
package com.cocos.game;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class UUIDManager {
	
	private final static String TAG = UUIDManager.class.getSimpleName();

	private static UUIDManager s_instance;
	
	private String m_devicePathStr = null;

	private String m_appPathStr = null;

	private String _androidId = null;

	private String _deviceUUID = "00000000-0000-0000-0000-000000000000";

	public static UUIDManager GetInstance() {
		if (s_instance == null) {
			synchronized (UUIDManager.class) {
				if (s_instance == null) {
					s_instance = new UUIDManager();
				}
			}
		}
		return s_instance;
	}

	public static void DestoryInstance() {
		if(s_instance != null) {
			synchronized (UUIDManager.class) {
				s_instance = null;
			}
		}
	}
	
	private UUIDManager() {
		m_devicePathStr = "";
		m_appPathStr = "";
	}

	public void Init(Context ctx) {
	}

	// Builds a UUID-shaped string (8-4-4-4-12) by cycling through the Android ID characters.
	private void androidConvertUUID() {
		StringBuilder uuid = new StringBuilder();

		int[] idxs = {8, 4, 4, 4, 12};

		char [] chars = _androidId.toCharArray();

		int idx = 0, s = 0;
		// A 16-character id "0123456789abcdef" is read twice round, giving 32 characters.
		for(int i = 0; i < idxs.length; i++) {

			int len = idxs[i];
			idx += len;

			for(int j = s; j < idx; j++) {
				int k = j % chars.length;
				uuid.append(chars[k]);
			}

			s = idx;

		}

		// Each earlier dash shifts the next spot by one, so dashes go at 8, 13, 18 and 23:
		// "01234567-89ab-cdef-0123-456789abcdef".
		idx = 0;
		for(int i = 0; i< idxs.length -1; i++) {
			idx += idxs[i];
			if(i > 0) {
				idx += 1;
			}

			uuid.insert(idx, "-");
		}
		_deviceUUID = uuid.toString();
	}


	public String UUIDGenerate() {
		UUID uuid = UUID.randomUUID();
		String uuidStr = uuid.toString();
		Log.i(TAG, "[JAVA] UUIDGenerate:" + uuidStr);
		return  uuidStr;
	}

	public String getUUIDFromAndroidId(){
		return _deviceUUID;
	}

	public void setAndroidId(String androidId) {
		_androidId = androidId;
		// A null or empty id keeps the previous UUID; an empty id would also make the modulo by
		// its length throw.
		if(_androidId != null && !_androidId.isEmpty()) {
			androidConvertUUID();
		}
	}
	
	public String GetDevicePath() {
		return m_devicePathStr;
	}
	
	public String GetAppPath() {
		return m_appPathStr;
	}
}
