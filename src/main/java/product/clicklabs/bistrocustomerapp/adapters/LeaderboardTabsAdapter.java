/*
 * Backs a three-page pager whose pages are all LeaderboardFragment instances, told apart only by
 * their mode field, which matches their position (0, 1 or 2). The constructor creates all three
 * eagerly and the public fields keep them reachable. Each getter recreates its fragment with the
 * same mode only if its field has been set to null, and getItem maps positions onto those getters.
 */
package product.clicklabs.bistrocustomerapp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import product.clicklabs.bistrocustomerapp.fragments.LeaderboardFragment;

public class LeaderboardTabsAdapter extends FragmentPagerAdapter{

    Context context;
    FragmentManager fragmentManager;
    public LeaderboardFragment friendsLBFrag, brandsLBFrag, localLBFrag;

    public LeaderboardTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
        this.friendsLBFrag = new LeaderboardFragment();
        this.friendsLBFrag.mode = 0;
        this.brandsLBFrag = new LeaderboardFragment();
        this.brandsLBFrag.mode = 1;
        this.localLBFrag = new LeaderboardFragment();
        this.localLBFrag.mode = 2;
    }

    /**
     * Mode is assigned only when a new instance is made, so an existing fragment keeps whatever
     * mode it currently has.
     */
    public LeaderboardFragment getFriendsLBFrag() {
        if (this.friendsLBFrag == null) {
            this.friendsLBFrag = new LeaderboardFragment();
            this.friendsLBFrag.mode = 0;
        }
        return friendsLBFrag;
    }

    public LeaderboardFragment getBrandsLBFrag() {
        if (this.brandsLBFrag == null) {
            this.brandsLBFrag = new LeaderboardFragment();
            this.brandsLBFrag.mode = 1;
        }
        return brandsLBFrag;
    }

    public LeaderboardFragment getLocalLBFrag() {
        if (this.localLBFrag == null) {
            this.localLBFrag = new LeaderboardFragment();
            this.localLBFrag.mode = 2;
        }
        return localLBFrag;
    }


    @Override
    public Fragment getItem(int i) {
        // Any position outside 0 to 2 leaves fragment null.
        Fragment fragment = null;
        switch (i){
            case 0:
                fragment = getFriendsLBFrag();
                break;

            case 1:
                fragment = getBrandsLBFrag();
                break;

            case 2:
                fragment = getLocalLBFrag();
                break;

        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
