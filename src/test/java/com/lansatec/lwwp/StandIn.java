package com.lansatec.lwwp;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import photoserver.PhotoServer;

/** Starts the photo-service stand-in on a free port once and points the app's photo_server setting at it. */
final class StandIn {
	private static PhotoServer server;

	static void use(Context context) throws IOException {
		if (server == null) {
			server = PhotoServer.start(0, new File("stubs/photo-server/data"));
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("photo_server", "http://127.0.0.1:" + server.getPort()).commit();
	}
}
