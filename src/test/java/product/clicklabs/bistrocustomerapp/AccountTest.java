/*
 * Gives the account tests their screen-level helpers: typing and clicking by view id, reading
 * texts, errors and saved preferences, and waiting for dialogs or the next started activity. It
 * also holds recorded flows for login, sign-up and the profile photo. Flows chain by taking the
 * intent an activity started from its shadow and launching it with AppTest.launch. The photo
 * helpers answer the sign-up screen's chooser dialog and play the gallery or camera app by
 * returning a picture as an activity result. They then run the crop screen and hand its result
 * back.
 */
package product.clicklabs.bistrocustomerapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import eu.janmuller.android.simplecropimage.CropImage;

import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.activities.OTPVerificationScreen;
import product.clicklabs.bistrocustomerapp.activities.SignupScreen;
import product.clicklabs.bistrocustomerapp.activities.UpcomingScreen;

import static org.junit.Assert.assertEquals;

/** What the account tests share: typing, the next screen, logging in and signing up through the screens. */
public abstract class AccountTest extends AppTest {

    static void type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        // Focus moves in the view tree and in the shadow's record of the current focus, so code
        // that reads the activity's focused view sees this field before its text is set.
        field.requestFocus();
        Shadows.shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    static String prefs(String key) {
        // Reads the MyPref file in private mode; a missing key gives an empty string, so callers
        // can test its length.
        return context().getSharedPreferences("MyPref", 0).getString(key, "");
    }

    /** The screen opened next, once the server has answered and the window has its focus back. */
    static Intent next(ActivityController<?> c, Class<?> expected) {
        // The intent is kept in an array because getNextStartedActivity removes it from the
        // shadow's queue; a second call would give the following one or null.
        final Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName(), () -> {
            // Focus is handed back on every round, so a screen that moves on only once it regains
            // focus does so after the server's answer arrives.
            c.windowFocusChanged(true);
            return (next[0] = nextStarted(c.get())) != null;
        });
        // The first activity started must be the expected one; any other fails here rather than
        // timing out.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static String wrongCode(String code) {
        // Always differs from code: "1234" gives "0000", and "0000" gives "1111".
        return "0000".equals(code) ? "1111" : "0000";
    }

    static void waitDialog(String message) {
        // dialogMessage is empty while no custom dialog shows, so this polls until the latest
        // dialog shows exactly this text.
        waitFor("\"" + message + "\"", () -> message.equals(dialogMessage()));
    }

    static ActivityController<LoginActivity> loginScreen() {
        return launch(LoginActivity.class, new Intent(context(), LoginActivity.class));
    }

    /** Logs in from the login screen; returns the screen it lands on. */
    static Intent login(String email, String password) {
        ActivityController<LoginActivity> c = loginScreen();
        type(c.get(), R.id.emailEt, email);
        type(c.get(), R.id.passwordEt, password);
        click(c.get(), R.id.loginBtn);
        return next(c, UpcomingScreen.class);
    }

    static ActivityController<SignupScreen> signupScreen() {
        ActivityController<LoginActivity> login = loginScreen();
        click(login.get(), R.id.signupText);
        return launch(SignupScreen.class, nextStarted(login.get()));
    }

    /** Signs up with e-mail and a camera photo from the login screen's "Sign up"; the OTP screen it opens, launched. */
    static ActivityController<OTPVerificationScreen> signUp(String name, String email, String phone) throws IOException {
        ActivityController<SignupScreen> c = signupScreen();
        fillSignup(c.get(), name, email, phone);
        takePhoto(c.get());
        click(c.get(), R.id.btnSignup);
        // The photo is taken before submitting, so the sign-up request carries it; the OTP intent
        // is launched so the caller gets a live screen.
        return launch(OTPVerificationScreen.class, next(c, OTPVerificationScreen.class));
    }

    /** Picks a picture in the gallery for the profile photo and crops it. */
    static void choosePhoto(SignupScreen signup) {
        click(signup, R.id.profileImage);
        ShadowDialog.getLatestDialog().findViewById(R.id.b2).performClick();
        Intent pick = nextStarted(signup);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The shadow content resolver serves the PNG for this URI; the URI only has to match
        // between registration and the result below.
        Shadows.shadowOf(signup.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Delivered to the sign-up screen's onActivityResult as the gallery's answer, after which
        // it starts the crop screen.
        Shadows.shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        crop(signup);
    }

    /** Takes the profile photo with the camera app, which writes its picture where the intent says, and crops it. */
    static void takePhoto(SignupScreen signup) throws IOException {
        click(signup, R.id.profileImage);
        ShadowDialog.getLatestDialog().findViewById(R.id.b1).performClick();
        Intent shoot = nextStarted(signup);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The camera intent names its target in EXTRA_OUTPUT; an 80 by 60 JPEG is written there
        // through the media provider AppTest registers.
        try (OutputStream out = signup.getContentResolver().openOutputStream(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data: the picture is already at the output URI.
        Shadows.shadowOf(signup).receiveResult(shoot, Activity.RESULT_OK, null);
        crop(signup);
    }

    /** Crops the picture in the crop screen the sign-up screen opened. */
    static void crop(SignupScreen signup) {
        Intent crop = nextStarted(signup);
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // setup runs the crop screen through its lifecycle; whatever result code and intent it has
        // set by then go back to the sign-up screen.
        ShadowActivity cropper = Shadows.shadowOf(Robolectric.buildActivity(CropImage.class, crop).setup().get());
        Shadows.shadowOf(signup).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
    }

    static void fillSignup(Activity a, String name, String email, String phone) {
        type(a, R.id.etUsername, name);
        // A null e-mail leaves that field untouched.
        if (email != null) type(a, R.id.etEmail, email);
        type(a, R.id.etPhoneNumber, phone);
        // Both password fields get the same value, so the retype check passes.
        type(a, R.id.etPassword, "secret1");
        type(a, R.id.etRetypePassword, "secret1");
    }

    /** An SMS-DELIVER intent as the phone broadcasts it for an incoming text. */
    static Intent sms(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 4, (byte) from.length(), (byte) 0x81});
        // Sender digits go in pairs with the second digit in the high nibble and 15 filling an odd
        // last slot: "56161" gives 0x65, 0x61, 0xF1.
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0', high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 15;
            pdu.write(high << 4 | low);
        }
        pdu.write(new byte[]{0, 0, 0x52, 0x10, 0x51, 0x01, 0, 0, 0});
        // The body follows, packed in the GSM 7-bit alphabet.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        // The pdus array and the format extra are what receivers read through
        // getMessagesFromIntent.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
