// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap): a map renderer; here it keeps its markers, camera, settings and info window adapter, and draws each marker's title as a line of text on its fragment's plain view.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		if (fragment.getView() instanceof ViewGroup) {
			TextView label = new TextView(fragment.getView().getContext());
			label.setText(options.getTitle());
			((ViewGroup) fragment.getView()).addView(label);
		}
		return marker;
	}

	public void clear() {
		markers.clear();
		if (fragment.getView() instanceof ViewGroup) {
			((ViewGroup) fragment.getView()).removeAllViews();
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : camera.target;
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		if (update.bounds != null) {
			target = update.bounds.getCenter();
			zoom = zoomToFit(update.bounds, update.padding);
		}
		camera = new CameraPosition(target, zoom);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/**
	 * The largest zoom (Web Mercator, 256 px tiles) at which the bounds fit the map's view less the
	 * padding; the screen's size stands for the view until the view is laid out.
	 */
	private float zoomToFit(LatLngBounds bounds, int padding) {
		View view = fragment.getView();
		int width, height;
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			width = view.getWidth();
			height = view.getHeight();
		} else {
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		width = Math.max(1, width - 2 * padding);
		height = Math.max(1, height - 2 * padding);
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = 21;
		if (lngFraction > 0) {
			zoom = Math.min(zoom, log2(width / 256.0 / lngFraction));
		}
		if (latFraction > 0) {
			zoom = Math.min(zoom, log2(height / 256.0 / latFraction));
		}
		return (float) Math.max(2, zoom);
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
