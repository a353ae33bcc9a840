/*
 * Draws a marker for the user's stored position from Data and one for each entry of
 * offerLocations, then fits the camera around all of them. The list is static, so it must be
 * filled before this screen starts, and it keeps whatever it held from its last use. Get
 * directions builds a maps URL from the user's position to the first listed location and opens it
 * with whichever app handles it.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.model.BrandLocation;

/**
 * Shows offerLocations (filled by the caller before starting this screen) and the user on a map.
 * "Get directions" hands the route from the user to the first location to a maps app.
 */
public class MapScreen extends FragmentActivity {

    public static ArrayList<BrandLocation> offerLocations = new ArrayList<>();

    GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_screen);
        MapsInitializer.initialize(this);
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        // Final so that the directions listener below can read the same starting point.
        final LatLng user = new LatLng(Data.latitude, Data.longitude);
        // The user is always in the bounds, so the builder has at least one point even when
        // offerLocations is empty.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(user);
        map.addMarker(new MarkerOptions().title("You are here").position(user));
        for (BrandLocation location : offerLocations) {
            LatLng latLng = new LatLng(location.latitude, location.longitude);
            map.addMarker(new MarkerOptions().title(location.locationName).position(latLng));
            bounds.include(latLng);
        }
        // 50 is the padding in pixels kept between the outermost markers and the edges of the map.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.getDirections).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no locations the button does nothing.
                if (!offerLocations.isEmpty()) {
                    BrandLocation to = offerLocations.get(0);
                    // Example: a user at 12.9,77.6 and a first location at 13.0,77.7 give
                    // saddr=12.9,77.6&daddr=13.0,77.7.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="
                            + user.latitude + "," + user.longitude + "&daddr=" + to.latitude + "," + to.longitude)));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
    }
}
