package product.clicklabs.bistrocustomerapp.activities;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import product.clicklabs.bistrocustomerapp.model.BrandLocation;

public class MapScreen extends FragmentActivity {

    public static ArrayList<BrandLocation> offerLocations = new ArrayList<>();
}
