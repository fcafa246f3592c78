// Stand-in for the push registration client (com.google.android.gcm), which no registry serves.
// Only the members that gfax calls: the registration id and the on-server flag are kept in the
// app's preferences, and register() records a new id for the app as the service would hand one back.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	/**
	 * Saves a random id at once. The library only asks the service, and the id arrives later by
	 * broadcast.
	 */
	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString("regId", UUID.randomUUID().toString()).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void onDestroy(Context context) {
	}
}
