/*
 * Feeds a three-tab pager in which every tab is a NearbyOffersFragment, configured by Mode: nearby
 * at 0, favourite at 1 and topDeals at 2. The constructor creates nothing. Each getter makes its
 * fragment on first use, caches it in a public field and sets the mode on every call, so getItem
 * and outside callers get the same configured instance.
 */
package product.clicklabs.bistrocustomerapp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import product.clicklabs.bistrocustomerapp.enums.Mode;
import product.clicklabs.bistrocustomerapp.fragments.NearbyOffersFragment;

public class MainOffersTabsAdapter extends FragmentPagerAdapter{

    Context context;
    FragmentManager fragmentManager;
    public NearbyOffersFragment nearbyOffersFragment;
    public NearbyOffersFragment favouriteFragment;
    public NearbyOffersFragment topDealsFragment;

    public MainOffersTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
    }

    public NearbyOffersFragment getNearbyOffersFragment() {
        if (this.nearbyOffersFragment == null) {
            this.nearbyOffersFragment = new NearbyOffersFragment();
        }
        // setMode runs on every call, not only on creation, so the cached instance is given the
        // nearby mode again even if a caller changed it through the public field.
        nearbyOffersFragment.setMode(Mode.nearby);
        return nearbyOffersFragment;
    }

    public NearbyOffersFragment getFavouriteFragment() {
        if (this.favouriteFragment == null) {
            this.favouriteFragment = new NearbyOffersFragment();
        }
        favouriteFragment.setMode(Mode.favourite);
        return favouriteFragment;
    }

    public NearbyOffersFragment getTopDealsFragment() {
        if (this.topDealsFragment == null) {
            this.topDealsFragment = new NearbyOffersFragment();
        }
        topDealsFragment.setMode(Mode.topDeals);
        return topDealsFragment;
    }

    @Override
    public Fragment getItem(int i) {
        // Any position beyond 2 returns null.
        Fragment fragment = null;
        switch (i){
            case 0:
                fragment = getNearbyOffersFragment();
                break;

            case 1:
                fragment = getFavouriteFragment();
                break;

            case 2:
                fragment = getTopDealsFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
