// Stand-in for Google Play services Api: names a service added to the client builder.
package com.google.android.gms.common.api;

public final class Api {
}
