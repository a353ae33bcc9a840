package product.clicklabs.bistrocustomerapp;

import android.content.Intent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.activities.OTPVerificationScreen;
import product.clicklabs.bistrocustomerapp.activities.SignupScreen;
import product.clicklabs.bistrocustomerapp.activities.UpcomingScreen;
import product.clicklabs.bistrocustomerapp.common.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountFacebookTest extends AccountTest {

    /** Signs in with Facebook as this person from a new login screen; the screen it opens. */
    static Intent facebook(String id, String name, String email, Class<?> expected) {
        System.setProperty("facebook.user.id", id);
        System.setProperty("facebook.user.name", name);
        System.setProperty("facebook.user.email", email);
        ActivityController<LoginActivity> login = loginScreen();
        click(login.get(), R.id.facebookSigninRl);
        return next(login, expected);
    }

    /** A new Facebook user fills the sign-up form; the OTP screen it opens. */
    static Intent facebookSignup() {
        ActivityController<SignupScreen> c = launch(SignupScreen.class,
                facebook("100000000000009", "Dev Patel", "dev@example.com", SignupScreen.class));
        assertEquals("Dev Patel", text(c.get(), R.id.etUsername));
        assertEquals("dev@example.com", text(c.get(), R.id.etEmail));
        // The Facebook photo is on its way to the form's picture.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) c.get().findViewById(R.id.profileImage))
                .startsWith(Data.fbImageLink));
        fillSignup(c.get(), "Dev Patel", null, "9812300000");
        click(c.get(), R.id.btnSignup);
        return next(c, OTPVerificationScreen.class);
    }

    @Test
    public void facebookLogin() {
        facebook("100002", "Ravi Kumar", "ravi@example.com", UpcomingScreen.class);
        assertEquals("Ravi Kumar", Data.customerName);
        assertEquals("100002", prefs("facebook_id"));
        assertEquals("facebook", prefs("login_via"));
        facebook("100000000000009", "Dev Patel", "dev@example.com", SignupScreen.class);
    }

    @Test
    public void facebookSignupAsksForOtp() {
        assertEquals("9812300000", facebookSignup().getStringExtra("phone_number"));
        // Signing in again before the code is given asks for it once more.
        facebook("100000000000009", "Dev Patel", "dev@example.com", OTPVerificationScreen.class);
        assertEquals("+919812300000", Data.userPhoneNumber);
    }

    @Test
    public void otpVerifiesFacebookSignup() {
        ActivityController<OTPVerificationScreen> c = launch(OTPVerificationScreen.class, facebookSignup());
        type(c.get(), R.id.otp_edit, server.lastOtp("9812300000"));
        click(c.get(), R.id.btnSave);
        next(c, UpcomingScreen.class);
        assertEquals("100000000000009", prefs("facebook_id"));
        // The server now knows this Facebook user: the next sign-in goes straight in.
        facebook("100000000000009", "Dev Patel", "dev@example.com", UpcomingScreen.class);
    }
}
