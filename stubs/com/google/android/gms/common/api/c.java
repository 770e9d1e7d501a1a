// Stand-in for Google Play services GoogleApiClient (obfuscated name c): connects at once, no network.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class c {
	/** ConnectionCallbacks. */
	public interface b_2 {
		void onConnected(Bundle bundle);
		void onConnectionSuspended(int cause);
	}

	/** OnConnectionFailedListener. */
	public interface c_2 {
		void onConnectionFailed(ConnectionResult result);
	}

	/** Builder: a(callbacks), a(listener), a(api), b() = build. */
	public static final class a_2 {
		private final c client;

		public a_2(Context context) {
			client = new c(context);
		}

		public a_2 a(b_2 callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		public a_2 a(c_2 listener) {
			return this;
		}

		public a_2 a(a api) {
			return this;
		}

		public c b() {
			return client;
		}
	}

	public final Context context;
	private final List<b_2> callbacks = new ArrayList<b_2>();
	private boolean connected;

	c(Context context) {
		this.context = context;
	}

	/** connect(): connects at once and reports onConnected. */
	public void b() {
		if (!connected) {
			connected = true;
			for (b_2 cb : callbacks) {
				cb.onConnected(null);
			}
		}
	}

	/** disconnect(). */
	public void c() {
		connected = false;
	}

	/** isConnected(). */
	public boolean d() {
		return connected;
	}
}
