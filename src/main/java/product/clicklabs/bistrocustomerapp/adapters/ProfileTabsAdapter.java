/*
 * Provides the two pages of a profile pager: an OfferHistoryFragment at position 0 and a
 * RewardsHistoryFragment at position 1. Both are built lazily by their getters on first request
 * and cached in public fields, so repeated calls and getItem hand back the same instance.
 */
package product.clicklabs.bistrocustomerapp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import product.clicklabs.bistrocustomerapp.fragments.OfferHistoryFragment;
import product.clicklabs.bistrocustomerapp.fragments.RewardsHistoryFragment;

public class ProfileTabsAdapter extends FragmentPagerAdapter{

    Context context;
    FragmentManager fragmentManager;
    public OfferHistoryFragment offerHistoryFragment;
    public RewardsHistoryFragment rewardsHistoryFragment;

    public ProfileTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
    }

    /**
     * Creates the fragment only when the field is null; once made, the same object is returned
     * until the field is cleared.
     */
    public OfferHistoryFragment getOfferHistoryFragment() {
        if (this.offerHistoryFragment == null) {
            this.offerHistoryFragment = new OfferHistoryFragment();
        }
        return offerHistoryFragment;
    }

    public RewardsHistoryFragment getRewardsHistoryFragment() {
        if (this.rewardsHistoryFragment == null) {
            this.rewardsHistoryFragment = new RewardsHistoryFragment();
        }
        return rewardsHistoryFragment;
    }



    @Override
    public Fragment getItem(int i) {
        // Any position other than 0 or 1 yields null.
        Fragment fragment = null;
        switch (i){
            case 0:
                fragment = getOfferHistoryFragment();
                break;

            case 1:
                fragment = getRewardsHistoryFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
