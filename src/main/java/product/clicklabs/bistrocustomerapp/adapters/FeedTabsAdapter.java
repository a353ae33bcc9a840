/*
 * Supplies a two-page pager with a SocialFeedFragment at position 0 and a FriendsFeedFragment at
 * position 1, each kept in a public field so callers can reach the live instances. The constructor
 * builds both up front. Each getter rebuilds its fragment only if the field was cleared, and
 * getItem routes each position through those getters.
 */
package product.clicklabs.bistrocustomerapp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import product.clicklabs.bistrocustomerapp.fragments.FriendsFeedFragment;
import product.clicklabs.bistrocustomerapp.fragments.SocialFeedFragment;

public class FeedTabsAdapter extends FragmentPagerAdapter{

    Context context;
    FragmentManager fragmentManager;
    public SocialFeedFragment nearMeFrag;
    public FriendsFeedFragment friendsFrag;


    /**
     * Modes 0 and 1 are set here so that fragments reached through the public fields carry the
     * same mode the getters apply.
     */
    public FeedTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.nearMeFrag = new SocialFeedFragment();
        nearMeFrag.mode=0;
        this.friendsFrag = new FriendsFeedFragment();
        friendsFrag.mode=1;
    }

    public FriendsFeedFragment getFriendsFrag() {
        if (this.friendsFrag == null) {
            this.friendsFrag = new FriendsFeedFragment();
        }
        friendsFrag.mode=1;
        return friendsFrag;
    }

    public SocialFeedFragment getNearMeFrag() {
        if (this.nearMeFrag == null) {
            this.nearMeFrag = new SocialFeedFragment();
        }
        nearMeFrag.mode=0;
        return nearMeFrag;
    }


    @Override
    public Fragment getItem(int i) {
        // Positions other than 0 or 1 fall through the switch and return null.
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = getNearMeFrag();
                break;
            case 1:
                fragment = getFriendsFrag();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
