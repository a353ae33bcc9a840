/*
 * Gives a single-page pager its only page, a PremiumFragment that the constructor creates and the
 * getter recreates only if the public field has been set to null.
 */
package product.clicklabs.bistrocustomerapp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import product.clicklabs.bistrocustomerapp.fragments.PremiumFragment;

public class RewardsTabsAdapter extends FragmentPagerAdapter{

    Context context;
    FragmentManager fragmentManager;
    public PremiumFragment premiumFragment;

    public RewardsTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
        // Because the fragment is created here, the getter's null check matters only after an
        // outside caller clears the field.
        this.premiumFragment = new PremiumFragment();


    }

    public PremiumFragment getPremiumFrag() {
        if (this.premiumFragment == null) {
            this.premiumFragment = new PremiumFragment();
        }
        return premiumFragment;
    }



    @Override
    public Fragment getItem(int i) {
        // getCount returns 1, so the pager only asks for position 0; any other position returns
        // null.
        Fragment fragment = null;
        switch (i){
            case 0:
                fragment = getPremiumFrag();
                break;

        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
