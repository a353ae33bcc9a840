/*
 * Drives the login-side screens end to end under Robolectric, using the server object from
 * AccountTest: saved sessions, e-mail login with its field checks, password reset, the camera
 * preview, OTP verification and an expired token. Each test launches activities, clicks and types
 * into their views, then checks the next started intent, the dialogs shown, Data fields and the
 * MyPref preferences.
 */
package product.clicklabs.bistrocustomerapp;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import product.clicklabs.bistrocustomerapp.activities.CameraActivity;
import product.clicklabs.bistrocustomerapp.activities.ForgotPasswordActivity;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.activities.OTPVerificationScreen;
import product.clicklabs.bistrocustomerapp.activities.PhotoPreviewActivity;
import product.clicklabs.bistrocustomerapp.activities.SplashNewActivity;
import product.clicklabs.bistrocustomerapp.activities.UpcomingScreen;
import product.clicklabs.bistrocustomerapp.common.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountLoginTest extends AccountTest {

    @Test
    public void savedSessionFetchesAndLands() {
        login("asha@example.com", "asha123");
        Data.customerName = null; // the app starts again with its session saved
        ActivityController<SplashNewActivity> splash = launch(SplashNewActivity.class,
                context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
        next(splash, UpcomingScreen.class);
        // The name cleared above comes back, so the splash fetched the profile again rather than
        // reusing what was in memory.
        assertEquals("Asha Verma", Data.customerName);
    }

    @Test
    public void emailLogin() {
        // The e-mail suggestions an earlier version of the app kept are no bar to the screen.
        SQLiteDatabase older = context().openOrCreateDatabase("bistro_customer_database", 0, null);
        // Creates the app's database file with an e-mail table at schema version 1 before the
        // screen opens, so the screen has to cope with a database that already exists.
        older.execSQL("CREATE TABLE table_email_suggestions (email TEXT NOT NULL)");
        older.setVersion(1);
        older.close();
        LoginActivity login = loginScreen().get();
        // Each click reports one problem as the field's error, in order: empty e-mail, then empty
        // password, then e-mail format.
        click(login, R.id.loginBtn);
        assertEquals("Email can't be empty", error(login, R.id.emailEt));
        // This address is flagged as badly formed only once the password is filled in, which shows
        // the format check runs after both emptiness checks.
        type(login, R.id.emailEt, "asha@example");
        click(login, R.id.loginBtn);
        assertEquals("Password can't be empty", error(login, R.id.passwordEt));
        type(login, R.id.passwordEt, "asha124");
        click(login, R.id.loginBtn);
        assertEquals("Invalid email format.", error(login, R.id.emailEt));
        type(login, R.id.emailEt, "asha@example.com");
        ConnectivityManager net = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        Shadows.shadowOf(net).setActiveNetworkInfo(null); // offline: no loading left over the screen
        click(login, R.id.loginBtn);
        assertFalse(Data.isDialogShowing());
        Shadows.shadowOf(net).setActiveNetworkInfo(online);
        click(login, R.id.loginBtn);
        waitDialog("Email and Password combination does not match. Please try again.");
        type(login, R.id.emailEt, "nobody@example.com");
        click(login, R.id.loginBtn);
        waitDialog("You are not registered with us. Please signup first.");

        login("asha@example.com", "asha123");
        assertEquals("asha@example.com", prefs("user_email"));
        assertEquals("email", prefs("login_via"));
    }

    @Test
    public void forgotPassword() {
        ActivityController<LoginActivity> login = loginScreen();
        type(login.get(), R.id.emailEt, "asha@example.com");
        click(login.get(), R.id.forgotPasswordText);
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, nextStarted(login.get())).get();
        assertEquals("asha@example.com", text(forgot, R.id.etEmail));
        click(forgot, R.id.forgotPasswordBtn);
        waitDialog("The instructions for resetting the password have been sent to your email.");
        String mail = server.lastMail("asha@example.com");
        click(forgot, R.id.backToLoginText);
        assertEquals(LoginActivity.class.getName(), nextStarted(forgot).getComponent().getClassName());
        // The new password is taken as the last space-separated word of the recorded mail; a mail
        // ending "password is x7k2" gives "x7k2", and logging in with it proves the reset worked.
        login("asha@example.com", mail.substring(mail.lastIndexOf(' ') + 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraFromLogin() {
        LoginActivity login = loginScreen().get();
        assertTrue(login.findViewById(R.id.openCamera).isShown());
        click(login, R.id.openCamera);
        CameraActivity camera = launch(CameraActivity.class, nextStarted(login)).get();
        click(camera, R.id.captureBtn);
        Intent preview = nextStarted(camera);
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertNotNull(CameraActivity.imgbitmap);
        ImageView image = (ImageView) launch(PhotoPreviewActivity.class, preview).get().findViewById(R.id.previewImg);
        // The preview may set its image after launch, so the test polls rather than reading it at
        // once.
        waitFor("the photo", () -> image.getDrawable() instanceof BitmapDrawable);
        // The stand-in camera's frame, the right way up: sky above, lawn below.
        Bitmap photo = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Sampling a quarter and three quarters down the middle column tells an upright frame from
        // a flipped one: blue above, green below.
        int sky = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 4);
        int lawn = photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 3 / 4);
        assertEquals("960x1280", photo.getWidth() + "x" + photo.getHeight());
        assertTrue(Color.blue(sky) > 200 && Color.green(lawn) > 150 && Color.blue(lawn) < 100);
    }

    @Test
    public void landingOpensHome() {
        ActivityController<UpcomingScreen> upcoming = launch(UpcomingScreen.class, new Intent(context(), UpcomingScreen.class));
        // The landing screen only forwards: it starts HomeActivity and finishes itself.
        assertEquals(HomeActivity.class.getName(), nextStarted(upcoming.get()).getComponent().getClassName());
        assertTrue(upcoming.get().isFinishing());
    }

    @Test
    public void sessionEndReturnsToLogin() {
        // A session with an expired token plus the e-mail login data, so the test can check that
        // all three are wiped.
        context().getSharedPreferences("MyPref", 0).edit().putString("app_access_token", "expired")
                .putString("login_via", "email").putString("user_email", "asha@example.com").commit();
        ActivityController<OTPVerificationScreen> otp = launch(OTPVerificationScreen.class,
                new Intent(context(), OTPVerificationScreen.class).putExtra("phone_number", "9876500001"));
        type(otp.get(), R.id.otp_edit, "1234");
        click(otp.get(), R.id.btnSave);
        // Sending the OTP with the expired token leads back to login.
        Intent login = next(otp, LoginActivity.class);
        // CLEAR_TASK must be set so that back cannot return to screens of the ended session.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Joining the three values makes one check that passes only when every one of them reads
        // back empty.
        assertEquals("", prefs("app_access_token") + prefs("login_via") + prefs("user_email"));
    }

    @Test
    public void sessionEndAtStartOpensOnlyLogin() {
        context().getSharedPreferences("MyPref", 0).edit().putString("app_access_token", "expired").commit();
        ActivityController<SplashNewActivity> splash = launch(SplashNewActivity.class,
                context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
        next(splash, LoginActivity.class);
        // Lets two seconds pass so that any delayed second navigation from the splash would have
        // happened; none may follow LoginActivity.
        idle(2000);
        assertNull(nextStarted(splash.get()));
    }

    @Test
    public void phoneVerificationWithOtp() {
        login("asha@example.com", "asha123");
        ActivityController<OTPVerificationScreen> c = launch(OTPVerificationScreen.class,
                new Intent(context(), OTPVerificationScreen.class).putExtra("phone_number", "9876500011"));
        OTPVerificationScreen otp = c.get();
        // Resending first makes the server's latest code for this number the one to check against.
        click(otp, R.id.resend_text);
        waitDialog("OTP has been sent successfully.");
        // A code other than the last one sent must be refused with a dialog before the right one
        // is accepted.
        type(otp, R.id.otp_edit, wrongCode(server.lastOtp("9876500011")));
        click(otp, R.id.btnSave);
        waitDialog("Incorrect verification code");
        type(otp, R.id.otp_edit, server.lastOtp("9876500011"));
        click(otp, R.id.btnSave);
        // The screen may finish only after the server replies, so the test waits for isFinishing.
        waitFor("the verified number", otp::isFinishing);
        Intent result = Shadows.shadowOf(otp).getResultIntent();
        assertTrue(result.getBooleanExtra("verified", false));
        // The ten-digit number typed in comes back with the +91 prefix added.
        assertEquals("+919876500011", result.getStringExtra("phone"));
    }
}
