// Stand-in for Google Maps (com.google.android.gms.maps.SupportMapFragment): a support-library fragment whose view is a plain grey panel listing the markers, and whose GoogleMap keeps the map's state.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(inflater.getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.rgb(229, 227, 223));
		return view;
	}

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}
}
