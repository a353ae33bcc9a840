/*
 * Fills an invite screen from static strings that other code sets, then offers two ways to send
 * the invite. The share button hands inviteMessage to any app that accepts plain text. The
 * Facebook button needs an opened Facebook session before facebookFeed can open the feed dialog.
 * When no session is open, opening one starts Facebook's login, whose result comes back through
 * onActivityResult and must be passed to the session before the status callback can see it opened.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;

import rmn.androidscreenlibrary.ASSL;

/**
 * Shows the invite text with the customer's referral code and the credits a friend's sign-up earns,
 * and sends the invite message through the device's share chooser or the Facebook feed dialog.
 * The statics are set by every login and offers load.
 */
public class InviteFriends extends Activity {

    /**
     * All six start empty, so the screen shows blank text and shares an empty message if it is
     * opened before they are set; inviteText is what is shown, while inviteMessage is only what
     * gets shared.
     */
    public static String inviteText = "", inviteMessage = "", ReferralCode = "", ReferPoints = "", fb_caption = "", fb_desc = "";

    FrameLayout frameLayout;
    ImageView back;
    TextView title, invite, referralCode, referPoints;
    Button shareBtn, facebookBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        frameLayout = (FrameLayout) findViewById(R.id.rv);
        // Scales the layout under the root frame, with the same 1184 by 720 arguments that the
        // app's other screens pass.
        new ASSL(this, frameLayout, 1184, 720, true);

        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        invite = (TextView) findViewById(R.id.inviteText);
        referralCode = (TextView) findViewById(R.id.referralCode);
        referPoints = (TextView) findViewById(R.id.referPoints);
        shareBtn = (Button) findViewById(R.id.shareBtn);
        facebookBtn = (Button) findViewById(R.id.facebookBtn);
        title.setTypeface(Data.mediumFont(getApplicationContext()));
        invite.setTypeface(Data.regularFont(getApplicationContext()));
        referralCode.setTypeface(Data.mediumFont(getApplicationContext()));

        invite.setText(inviteText);
        referralCode.setText(ReferralCode);
        // ReferPoints is put in as it stands, so "50" reads "50 credits for every friend who joins
        // with your code".
        referPoints.setText(ReferPoints + " credits for every friend who joins with your code");

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                i.setType("text/plain");
                // The chooser lets the user pick the sending app each time; inviteMessage travels
                // as EXTRA_TEXT.
                startActivity(Intent.createChooser(i, "Invite friends via:"));
            }
        });
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                // A session that is still open is reused, so the feed dialog appears without a new
                // login.
                if (session != null && session.isOpened()) {
                    facebookFeed(session);
                } else {
                    // true allows Facebook's login UI; the callback runs as the session changes
                    // state, and only an opened session leads on to the feed dialog, so a refused
                    // or failed login does nothing.
                    Session.openActiveSession(InviteFriends.this, true, new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            if (session.isOpened()) {
                                facebookFeed(session);
                            }
                        }
                    });
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish, so the screen closes with the left slide animations
                // instead of the default transition.
                overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
            }
        });
    }

    /**
     * Posts fb_caption and fb_desc through the Facebook feed dialog.
     */
    void facebookFeed(Session session) {
        new WebDialog.FeedDialogBuilder(this, session).setCaption(fb_caption).setDescription(fb_desc)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A post id in the result is the only sign that the post was made.
                        if (error == null && values != null && values.getString("post_id") != null) {
                            ApiCalls.dialogPopup(InviteFriends.this, "Your invite has been posted on Facebook.");
                        } else if (error == null || error instanceof FacebookOperationCanceledException) {
                            Toast.makeText(InviteFriends.this, "Sharing cancelled", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(InviteFriends.this, "Network Error", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).build().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands Facebook's login result to the active session; without this, the login started by
        // openActiveSession would not complete and the feed dialog would not open.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
