// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor): a marker image, kept as a hue or a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final float hue;
	final int resourceId;

	BitmapDescriptor(float hue, int resourceId) {
		this.hue = hue;
		this.resourceId = resourceId;
	}
}
