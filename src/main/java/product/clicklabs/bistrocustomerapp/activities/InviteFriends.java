package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;

public class InviteFriends extends Activity {

    public static String inviteText = "", inviteMessage = "", ReferralCode = "", ReferPoints = "", fb_caption = "", fb_desc = "";
}
