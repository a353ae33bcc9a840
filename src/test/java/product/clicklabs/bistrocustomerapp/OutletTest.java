package product.clicklabs.bistrocustomerapp;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.fragments.NearbyOffersFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OutletTest extends AppTest {

    /** Opens the outlet of the nearby list's first row. */
    static LocationFragment outlet(ActivityController<HomeActivity> c) {
        HomeActivity home = c.get();
        HubTest.row(HubTest.list(home, 0), 0).performClick();
        waitFor("outlet", () -> HomeActivity.locationDataFetched && !Data.isDialogShowing());
        home.onWindowFocusChanged(true);
        return (LocationFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOutlet() {
        ActivityController<HomeActivity> c = HubTest.home();
        LocationFragment f = outlet(c);
        View v = f.getView();
        System.out.println(text(v, R.id.brandName) + "|" + text(v, R.id.brandAddress) + "|" + text(v, R.id.brandPoints) + "|" + text(v, R.id.locationDistance));
        ExpandableListView offers = (ExpandableListView) v.findViewById(R.id.offersList);
        System.out.println("offers " + offers.getExpandableListAdapter().getGroupCount());
    }
}
