// Stand-in for Google Maps (com.google.android.gms.maps.MapsInitializer): nothing to set up here.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
