/*
 * Tests account creation and phone confirmation end to end against the server AppTest starts. The
 * flows covered are sign-up form checks, a gallery or camera profile photo that is cropped before
 * upload, and the OTP screen's number change, resend, wrong code and right code. They also cover a
 * sign-up through the REST service called directly and a code filled in from an incoming SMS.
 * Tests move between screens by taking the intent the current activity started and launching it.
 * Issued codes are read back with server.lastOtp, keyed by the phone number or e-mail they were
 * sent for.
 */
package product.clicklabs.bistrocustomerapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.activities.OTPVerificationScreen;
import product.clicklabs.bistrocustomerapp.activities.SignupScreen;
import product.clicklabs.bistrocustomerapp.activities.UpcomingScreen;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AccountSignupTest extends AccountTest {

    @Test
    public void emailSignupWithPhoto() {
        ActivityController<SignupScreen> c = signupScreen();
        SignupScreen signup = c.get();
        // Submitting the empty form flags the username field; each later step fixes one field and
        // submits again to reach the next error.
        click(signup, R.id.btnSignup);
        assertEquals("Username required", error(signup, R.id.etUsername));
        // Both the five-digit phone and the e-mail with no domain ending are wrong here, but only
        // the phone field's error is read; the e-mail's is checked once the phone passes.
        fillSignup(signup, "meera rao", "meera@example", "98123");
        click(signup, R.id.btnSignup);
        assertEquals("Please enter a valid phone number", error(signup, R.id.etPhoneNumber));
        fillSignup(signup, "meera rao", "meera@example", "9812345678");
        click(signup, R.id.btnSignup);
        assertEquals("Invalid email id", error(signup, R.id.etEmail));
        type(signup, R.id.etEmail, "meera@example.com");

        // choosePhoto feeds an 80 by 60 picture through the gallery and crop screens; the profile
        // image then holds a 60 by 60 bitmap.
        choosePhoto(signup);
        Bitmap photo = ((BitmapDrawable) ((ImageView) signup.findViewById(R.id.profileImage)).getDrawable()).getBitmap();
        assertEquals("60x60", photo.getWidth() + "x" + photo.getHeight());

        click(signup, R.id.btnSignup);
        // The OTP screen's intent carries the typed number unchanged, and a non-null lastOtp shows
        // the server issued a code for it.
        Intent otp = next(c, OTPVerificationScreen.class);
        assertEquals("9812345678", otp.getStringExtra("phone_number"));
        assertNotNull(server.lastOtp("9812345678"));
    }

    /**
     * Native graphics lets the JPEG written by takePhoto and the picture fetched from the upload
     * URL be encoded and decoded for real, so their sizes can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void otpVerifiesEmailSignup() throws Exception {
        ActivityController<OTPVerificationScreen> c = signUp("Meera Rao", "meera@example.com", "9812345678");
        OTPVerificationScreen otp = c.get();
        // The screen shows the number with a +91 prefix.
        assertEquals("+919812345678", text(otp, R.id.phoneNumber));
        assertTrue(otp.findViewById(R.id.change_number).isShown());
        type(otp, R.id.change_number_edit, "9811111111");
        click(otp, R.id.change_number);
        // After the change, codes are read for the new number, not the one used at sign-up.
        waitFor("the new number", () -> "+919811111111".equals(text(otp, R.id.phoneNumber)));
        click(otp, R.id.resend_text);
        waitDialog("OTP has been sent successfully.");
        // wrongCode always differs from the real code, so this submit must bring the incorrect-OTP
        // dialog.
        type(otp, R.id.otp_edit, wrongCode(server.lastOtp("9811111111")));
        click(otp, R.id.btnSave);
        waitDialog("You have entered Incorrect OTP! Please try again");
        type(otp, R.id.otp_edit, server.lastOtp("9811111111"));
        click(otp, R.id.btnSave);
        next(c, UpcomingScreen.class);
        assertEquals("Meera Rao", Data.customerName);
        assertTrue(Data.customerImage, Data.customerImage.contains("/uploads/"));
        // The URL is opened over HTTP, so the size check reads the bytes the server stored, not
        // the bitmap in a view.
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(Data.customerImage).openStream());
        assertEquals("60x60", uploaded.getWidth() + "x" + uploaded.getHeight()); // the camera's 80x60, cropped
        assertTrue(prefs("app_access_token").length() > 0);
        // The verified e-mail is now suggested on the login screen.
        AutoCompleteTextView email = (AutoCompleteTextView) loginScreen().get().findViewById(R.id.emailEt);
        assertEquals("meera@example.com", email.getAdapter().getItem(0));
    }

    @Test
    public void fieldMapSignupUploadsPhoto() throws Exception {
        // A sign-up through the field-map call with a photo: once verified, the customer has that picture.
        File photo = new File(context().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("email", "meera@example.com");
        fields.put("password", "secret1");
        fields.put("user_name", "Meera Rao");
        fields.put("phone_no", "9812345678");
        fields.put("image_flag", "1");
        // A one-element array lets the anonymous callback store its answer where the waitFor
        // conditions can see it.
        String[] answer = new String[1];
        Callback<String> keep = new Callback<String>() {
            public void success(String s, Response response) { answer[0] = s; }
            // A failure stores the error's text too, so the wait ends either way and the final
            // contains check is what fails.
            public void failure(RetrofitError error) { answer[0] = "" + error; }
        };
        RestClient.getApiService(null).signupWithFields(fields, new TypedFile("image/jpeg", photo), keep);
        waitFor("the sign-up", () -> answer[0] != null);
        // Cleared so the next wait ends only on the verification's own answer.
        answer[0] = null;
        RestClient.getApiService(null).otpVerification(server.lastOtp("9812345678"), "meera@example.com", "", "", "", "", "", "", "", "", "", keep);
        waitFor("the verification", () -> answer[0] != null);
        // The verification's raw answer carries the uploaded photo's path.
        assertTrue(answer[0].contains("/uploads/"));
    }

    @Test
    public void smsFillsOtp() throws Exception {
        // Pooja has not confirmed her phone: logging in asks for the code sent to it.
        ActivityController<LoginActivity> login = loginScreen();
        type(login.get(), R.id.emailEt, "pooja@example.com");
        type(login.get(), R.id.passwordEt, "pooja123");
        click(login.get(), R.id.loginBtn);
        // Logging in with this unconfirmed account starts the OTP screen instead of the home
        // screens.
        ActivityController<OTPVerificationScreen> c = launch(OTPVerificationScreen.class, next(login, OTPVerificationScreen.class));
        // Here the code is keyed by the login e-mail, not a phone number.
        String code = server.lastOtp("pooja@example.com");
        Shadows.shadowOf(c.get()).setCurrentFocus(c.get().findViewById(R.id.otp_edit));
        // sms() builds the delivery broadcast; the screen takes the code out of the message body.
        context().sendBroadcast(sms("56161", "Your one time password to verify your phone: " + code));
        idle(100);
        assertEquals(code, text(c.get(), R.id.otp_edit));
        // No save button is clicked: the filled code alone takes the screen on to UpcomingScreen.
        next(c, UpcomingScreen.class);
        // Once the code screen has gone, a later text fills nothing.
        c.destroy();
        context().sendBroadcast(sms("56161", "Your one time password to verify your phone: " + wrongCode(code)));
        idle(100);
        assertEquals(code, text(c.get(), R.id.otp_edit));
    }

    @Test
    public void signupWithRegisteredEmailLeadsToLogin() {
        ActivityController<SignupScreen> c = signupScreen();
        fillSignup(c.get(), "Asha", "asha@example.com", "9812345678");
        click(c.get(), R.id.btnSignup);
        waitDialog("Email is already registered with us");
        // The dialog's OK button is what starts the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(c.get()).getComponent().getClassName());
    }
}
