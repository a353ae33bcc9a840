/*
 * Runs a six-page swipeable introduction and then hands off to login. A ViewPager shows
 * TutorialFragment pages whose captions come from the inner adapter. switchPage, driven by the
 * page-change listener, swaps the large wheel image and highlights the matching one of six
 * indicator dots. The six bitmaps are decoded in onCreate and decoded again on demand by the
 * img1–img6 getters when missing; onDestroy drops them. The get-started button opens LoginActivity
 * and finishes this screen.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.fragments.TutorialFragment;

import rmn.androidscreenlibrary.ASSL;

public class TutorialScreen extends FragmentActivity {

    LinearLayout frame;

    ViewPager tutorialPager;

    TutorialTabsAdapter tutorialTabsAdapter;
    Button getStartedBtn;
    LinearLayout tutorialPagerIndicatorRl;
    /**
     * Page indicator dots, index-matched to pager positions 0 to 5.
     */
    ImageView in0, in1, in2, in3, in4, in5;
    RelativeLayout circularRl;
    ImageView wheelImg;

    /**
     * Decoded page bitmaps, one per page in order; null means not yet decoded or released, and the
     * matching getter decodes it again.
     */
    Bitmap img1, img2, img3, img4, img5, img6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_screen);

        frame = (LinearLayout) findViewById(R.id.frame);
        new ASSL(this, frame, 1184, 720, true);

        tutorialPager = (ViewPager) findViewById(R.id.tutorialPager);
        tutorialTabsAdapter = new TutorialTabsAdapter(getSupportFragmentManager(), this);
        tutorialPager.setAdapter(tutorialTabsAdapter);
        getStartedBtn = (Button) findViewById(R.id.getStartedBtn);
        getStartedBtn.setTypeface(Data.mediumFont(getApplicationContext()));
        tutorialPagerIndicatorRl = (LinearLayout) findViewById(R.id.tutorialPagerIndicatorRl);

        in0 = (ImageView) findViewById(R.id.in0);
        in1 = (ImageView) findViewById(R.id.in1);
        in2 = (ImageView) findViewById(R.id.in2);
        in3 = (ImageView) findViewById(R.id.in3);
        in4 = (ImageView) findViewById(R.id.in4);
        in5 = (ImageView) findViewById(R.id.in5);

        // Any field left null here, whether because decoding returned null or because an exception
        // cut the sequence short, is decoded again by its getter when its page is shown.
        try {
            img1 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_1_nearby);
            img2 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_2_scan);
            img3 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_3_redeem);
            img4 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_4_pocket);
            img5 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_5_favourite);
            img6 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_6_frnd);
        } catch (Exception e) {
            e.printStackTrace();
        }

        circularRl = (RelativeLayout) findViewById(R.id.circularRl);
        wheelImg = (ImageView) findViewById(R.id.wheelImg);

        // ViewPager does not report the initial page through onPageSelected, so page 0's image and
        // dot are set explicitly before the listener is attached.
        switchPage(0);

        tutorialPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires when a new page becomes selected. For example, landing on position 3 calls
                // switchPage(3), which shows img4() and gives dot in3 the white drawable.
                switchPage(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        getStartedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginActivity is started before finish() so that this tutorial leaves the back
                // stack and pressing back from login does not return here.
                startActivity(new Intent(TutorialScreen.this, LoginActivity.class));
                finish();
                overridePendingTransition(R.anim.right_in_anim, R.anim.right_out_anim);
            }
        });
    }

    /**
     * Returns the cached bitmap and decodes tut_1_nearby only when the field is null. img2() to
     * img6() follow the same pattern for their own resources.
     */
    public Bitmap img1() {
        if (img1 == null) {
            img1 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_1_nearby);
        }
        return img1;
    }

    public Bitmap img2() {
        if (img2 == null) {
            img2 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_2_scan);
        }
        return img2;
    }

    public Bitmap img3() {
        if (img3 == null) {
            img3 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_3_redeem);
        }
        return img3;
    }

    public Bitmap img4() {
        if (img4 == null) {
            img4 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_4_pocket);
        }
        return img4;
    }

    public Bitmap img5() {
        if (img5 == null) {
            img5 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_5_favourite);
        }
        return img5;
    }

    public Bitmap img6() {
        if (img6 == null) {
            img6 = BitmapFactory.decodeResource(getResources(), R.mipmap.tut_6_frnd);
        }
        return img6;
    }



    /**
     * Supplies one TutorialFragment per position, with its caption set through the public message
     * field; page images are not set here but by the activity's switchPage.
     */
    class TutorialTabsAdapter extends FragmentPagerAdapter {

        Context context;

        public TutorialTabsAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        /**
         * FragmentPagerAdapter calls this only for positions 0 to getCount()-1 that have no
         * fragment yet, so the null default is not reached while getCount stays 6.
         */
        @Override
        public Fragment getItem(int index) {
            TutorialFragment tutorialFragment = new TutorialFragment();

            switch (index) {
                case 0:
                    tutorialFragment.message = "Browse through your nearby/favorite restaurant and the top deals offered by them";
                    break;

                case 1:
                    tutorialFragment.message = "Check-In at your favorite restaurants";
                    break;

                case 2:
                    tutorialFragment.message = "Redeem offers at your favorite restaurant";
                    break;

                case 3:
                    tutorialFragment.message = "Check your Previous Redemptions in the History tab to keep track of places where you have redeemed";
                    break;

                case 4:
                    tutorialFragment.message = "Keep yourself updated with top restaurants and add them to your favorites";
                    break;

                case 5:
                    tutorialFragment.message = "Follow Foodies";
                    break;



                default:
                    tutorialFragment = null;
                    break;
            }
            return tutorialFragment;
        }

        @Override
        public int getCount() {
            // Must match the six cases in getItem and switchPage and the six dots in0 to in5;
            // raising it alone would make getItem return null for the new positions.
            return 6;
        }

    }

    /**
     * Each case sets the page's bitmap on wheelImg and resets all six dots, white for the current
     * page and the _alpha drawable for the rest, so no earlier highlight remains after a jump
     * across several pages. Positions outside 0 to 5 change nothing.
     */
    public void switchPage(int page){
        switch (page) {
            case 0:
                wheelImg.setImageBitmap(img1());
                in0.setImageResource(R.drawable.indicator_circle_white);
                in1.setImageResource(R.drawable.indicator_circle_white_alpha);
                in2.setImageResource(R.drawable.indicator_circle_white_alpha);
                in3.setImageResource(R.drawable.indicator_circle_white_alpha);
                in4.setImageResource(R.drawable.indicator_circle_white_alpha);
                in5.setImageResource(R.drawable.indicator_circle_white_alpha);
                break;

            case 1:
                wheelImg.setImageBitmap(img2());
                in0.setImageResource(R.drawable.indicator_circle_white_alpha);
                in1.setImageResource(R.drawable.indicator_circle_white);
                in2.setImageResource(R.drawable.indicator_circle_white_alpha);
                in3.setImageResource(R.drawable.indicator_circle_white_alpha);
                in4.setImageResource(R.drawable.indicator_circle_white_alpha);
                in5.setImageResource(R.drawable.indicator_circle_white_alpha);
                break;

            case 2:
                wheelImg.setImageBitmap(img3());
                in0.setImageResource(R.drawable.indicator_circle_white_alpha);
                in1.setImageResource(R.drawable.indicator_circle_white_alpha);
                in2.setImageResource(R.drawable.indicator_circle_white);
                in3.setImageResource(R.drawable.indicator_circle_white_alpha);
                in4.setImageResource(R.drawable.indicator_circle_white_alpha);
                in5.setImageResource(R.drawable.indicator_circle_white_alpha);
                break;

            case 3:
                wheelImg.setImageBitmap(img4());
                in0.setImageResource(R.drawable.indicator_circle_white_alpha);
                in1.setImageResource(R.drawable.indicator_circle_white_alpha);
                in2.setImageResource(R.drawable.indicator_circle_white_alpha);
                in3.setImageResource(R.drawable.indicator_circle_white);
                in4.setImageResource(R.drawable.indicator_circle_white_alpha);
                in5.setImageResource(R.drawable.indicator_circle_white_alpha);
                break;

            case 4:
                wheelImg.setImageBitmap(img5());
                in0.setImageResource(R.drawable.indicator_circle_white_alpha);
                in1.setImageResource(R.drawable.indicator_circle_white_alpha);
                in2.setImageResource(R.drawable.indicator_circle_white_alpha);
                in3.setImageResource(R.drawable.indicator_circle_white_alpha);
                in4.setImageResource(R.drawable.indicator_circle_white);
                in5.setImageResource(R.drawable.indicator_circle_white_alpha);
                break;

            case 5:
                wheelImg.setImageBitmap(img6());
                in0.setImageResource(R.drawable.indicator_circle_white_alpha);
                in1.setImageResource(R.drawable.indicator_circle_white_alpha);
                in2.setImageResource(R.drawable.indicator_circle_white_alpha);
                in3.setImageResource(R.drawable.indicator_circle_white_alpha);
                in4.setImageResource(R.drawable.indicator_circle_white_alpha);
                in5.setImageResource(R.drawable.indicator_circle_white);
                break;

            default:
                break;
        }
    }



    @Override
    protected void onDestroy() {
        // Dropping the bitmap references before ASSL.closeActivity and the System.gc() call lets
        // the decoded images be collected once this screen is gone; System.gc() is only a request
        // to the VM.
        img1 = null;
        img2 = null;
        img3 = null;
        img4 = null;
        img5 = null;
        img6 = null;
        ASSL.closeActivity(frame);
        System.gc();
        super.onDestroy();
    }
}
