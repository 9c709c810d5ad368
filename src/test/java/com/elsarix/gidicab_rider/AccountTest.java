/*
 * Robolectric tests that drive the account screens through their views against a test server, then
 * check both the screens and the server's stored user. Each test signs in first. Helpers from the
 * base class and DrawerTest open account settings, type, tap, and wait for dialogs, toasts or
 * server changes. The main looper is idled after taps so that posted UI work has run before the
 * assertions.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.utilities.GetEncrypt;
import com.elsarix.gidicab_rider.views.AboutUs;
import com.elsarix.gidicab_rider.views.AccountSettings.AccountSettingsActivtity;
import com.elsarix.gidicab_rider.views.ChangePasswordActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.HomeNotifications.NotificationItem;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.Profile.EditProfileOTPActivity;
import com.elsarix.gidicab_rider.views.Profile.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Account settings: the profile and its mobile number, the photo, the password, the language,
 * about us and signing out.
 */
public class AccountTest extends AppTestBase {

    /**
     * Runs after each test, so a language chosen in one test leaves later tests on the US default
     * locale.
     */
    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    /**
     * Finds a view by its shown text anywhere in the activity's window and clicks it; idling the
     * main looper then runs the work the click posted. Used for buttons found by label rather than
     * by id.
     */
    static void tapText(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the profile screen from account settings and taps the update button once. The tests
     * type only after this first tap and tap the button again to save.
     */
    private ProfileActivity profile() throws Exception {
        click(DrawerTest.accountSettings(this), R.id.accountTv);
        ProfileActivity profile = open(ProfileActivity.class);
        click(profile, R.id.updateFab);
        return profile;
    }

    @Test
    public void nameAndEmailSavedFromTheProfile() throws Exception {
        signIn();
        ProfileActivity profile = profile();
        type(profile, R.id.fullNameEt, "Ada Bello");
        type(profile, R.id.emailIdEt, "ada.bello@example.com");
        click(profile, R.id.updateFab);
        // The save is complete once the success dialog shows. The server then holds the split-off
        // last name and the new email, and the stored full name is the typed text.
        waitForDialog(R.id.title_text_view, profile.getString(R.string.profile_updated));
        assertEquals("Bello", server.user(MOBILE).lastName);
        assertEquals("ada.bello@example.com", server.user(MOBILE).email);
        assertEquals("Ada Bello", new PreferenceManager(profile).getUserFullName());

        // screens.get(0) is the home screen, and its drawer header must show the new name too.
        HomeActivity home = (HomeActivity) screens.get(0).get();
        DrawerTest.openDrawer(this, home);
        assertEquals("Ada Bello", text(home, R.id.usernameTextViewNav));
    }

    @Test
    public void profileChecksAndANewMobileVerifiedByOtp() throws Exception {
        signIn();
        server.addUser("+2348022222222", "secret2", "Bola", "Ade", "bola@example.com");
        backend.Backend.User rider = server.user(MOBILE);
        ProfileActivity profile = profile();
        // The checks run in order: an empty name, then an email with no dot in its domain, then a
        // five-digit mobile number. Each leaves its error on its own field.
        type(profile, R.id.fullNameEt, "");
        click(profile, R.id.updateFab);
        assertEquals(profile.getString(R.string.full_name_must_not_be_empty), ((EditText) profile.findViewById(R.id.fullNameEt)).getError());
        type(profile, R.id.fullNameEt, "Ada Obi");
        type(profile, R.id.emailIdEt, "ada@example");
        click(profile, R.id.updateFab);
        assertEquals(profile.getString(R.string.enter_a_valid_email_address), ((EditText) profile.findViewById(R.id.emailIdEt)).getError());
        type(profile, R.id.emailIdEt, "ada@example.com");

        click(profile, R.id.changeMobileBT);
        type(profile, R.id.mobileIdEt, "80333");
        click(profile, R.id.updateFab);
        assertEquals(profile.getString(R.string.invalid_mobile_number), ((EditText) profile.findViewById(R.id.mobileIdEt)).getError());
        // A number already held by the user added above is rejected by the server, not by the
        // form.
        type(profile, R.id.mobileIdEt, "8022222222");
        click(profile, R.id.updateFab);
        waitForDialog(R.id.message_text_view, "This mobile number is already registered");

        type(profile, R.id.mobileIdEt, "8033333333");
        click(profile, R.id.updateFab);
        // A free number starts the code screen, with the country prefix added to the typed digits.
        Intent started = nextIntent(EditProfileOTPActivity.class);
        assertEquals("+2348033333333", started.getStringExtra("mobile"));
        // Starting the code screen from the captured intent makes it run with the same extras the
        // profile screen sent.
        EditProfileOTPActivity otp = org.robolectric.Robolectric.buildActivity(EditProfileOTPActivity.class, started).setup().get();
        type(otp, R.id.otpET1, "1");
        tapText(otp, otp.getString(R.string.label_verify));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.errorTV).getVisibility());
        assertEquals(otp.getString(R.string.invalid_otp), text(otp, R.id.errorTV));

        // The countdown runs out, and the rider asks for the code again.
        DrawerTest.write(otp, "countDownCounter", 0);
        // The field write above skips the wait; the resend link is live once its label ends with
        // the resend text.
        waitFor(() -> text(otp, R.id.resendCodeTV).endsWith("RESEND CODE"));
        DrawerTest.tapLink(otp.findViewById(R.id.resendCodeTV));
        waitForToast("Otp has been sent");
        String code = server.lastOtp("+2348033333333");
        // The server's latest code for the new number is typed one digit per box, across the four
        // boxes in order.
        for (int i = 0; i < 4; i++) {
            type(otp, new int[]{R.id.otpET1, R.id.otpET2, R.id.otpET3, R.id.otpET4}[i], code.substring(i, i + 1));
        }
        tapText(otp, otp.getString(R.string.label_verify));
        // Passes the code screen's result back to the profile screen by hand, which then completes
        // the update.
        shadowOf(profile).receiveResult(started, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
        waitForDialog(R.id.title_text_view, profile.getString(R.string.profile_updated));
        // The same user record now answers to the new number, so the number was changed rather
        // than a user being added.
        assertEquals(rider, server.user("+2348033333333"));
        assertEquals("+2348033333333", text(profile, R.id.mobileIdEt));

        // A later edit on the same screen keeps the new number and needs no code.
        click(profile, R.id.updateFab);
        type(profile, R.id.fullNameEt, "Ada Obi-Bello");
        click(profile, R.id.updateFab);
        waitFor(() -> "Obi-Bello".equals(server.user("+2348033333333").lastName));
        // No screen was started, so no new code was asked for.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Native graphics mode makes the JPEG file and the camera bitmap below real images.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheGalleryOrTheCamera() throws Exception {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountSettingsActivtity settings = DrawerTest.accountSettings(this);
        click(settings, R.id.changePicBtn);
        tapInDialog(R.id.galleryLL);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(settings.getCacheDir(), "face.jpg");
        // A 40×40 black JPEG written to the cache directory is returned as the picked image's Uri.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast(settings.getString(R.string.profile_photo_updates_successfully));
        String url = new PreferenceManager(settings).getUserProfileImage();
        // The stored image URL is the server's faces path plus the photo name the server saved for
        // this user.
        assertEquals(server.url() + "/public_html/images/faces/" + server.user(MOBILE).photo, url);

        click(settings, R.id.profilePicIv);
        tapInDialog(R.id.cameraLL);
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        // The camera returns a bitmap in the "data" extra. Success shows as the stored URL
        // changing from the gallery one.
        waitFor(() -> !url.equals(new PreferenceManager(settings).getUserProfileImage()));

        // A null result and a result with no data extra both end with the failure toast.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.image_selection_failed), lastToast());
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, new Intent()); // an answer without a picture
        assertEquals(settings.getString(R.string.image_selection_failed), lastToast());
    }

    @Test
    public void passwordChecksThenTheNewPasswordSignsIn() throws Exception {
        signIn();
        ProfileActivity profile = profile();
        click(profile, R.id.changePasswordTV);
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        String button = change.getString(R.string.label_change_password);
        // With both fields empty, both errors show at once.
        tapText(change, button);
        assertEquals(change.getString(R.string.please_enter_your_current_password), ((EditText) change.findViewById(R.id.currentPasswordET)).getError());
        assertEquals(change.getString(R.string.please_enter_your_new_password), ((EditText) change.findViewById(R.id.newPasswordET)).getError());
        type(change, R.id.currentPasswordET, "secr");
        type(change, R.id.newPasswordET, "new");
        tapText(change, button);
        // Four and three characters both fall under the six-character minimum, so each field gets
        // the length error.
        assertEquals(change.getString(R.string.password_required_minimum_6_letters), ((EditText) change.findViewById(R.id.currentPasswordET)).getError());
        assertEquals(change.getString(R.string.password_required_minimum_6_letters), ((EditText) change.findViewById(R.id.newPasswordET)).getError());

        type(change, R.id.currentPasswordET, "wrong12");
        type(change, R.id.newPasswordET, "better7");
        tapText(change, button);
        // The wrong current password passes the form checks and is rejected by the server.
        waitForDialog(R.id.message_text_view, "Your current password is incorrect");
        type(change, R.id.currentPasswordET, PASSWORD);
        tapText(change, button);
        waitForDialog(R.id.message_text_view, "Your password has been changed");
        tapInDialog(R.id.button_ok);
        assertTrue(change.isFinishing());

        String key = GetEncrypt.md5Encrypt();
        // Checks the server directly: the new password verifies, and the old one no longer does.
        assertTrue(post("/android/Passenger/verify_login_password", "appkey", key, "mobile", MOBILE, "password", "better7").getBoolean("status"));
        assertFalse(post("/android/Passenger/verify_login_password", "appkey", key, "mobile", MOBILE, "password", PASSWORD).getBoolean("status"));
    }

    @Test
    public void frenchChosenShowsFrenchScreensAndIsSent() throws Exception {
        signIn();
        AccountSettingsActivtity settings = DrawerTest.accountSettings(this);
        // The user starts on the default language name, while the chosen language is sent as its
        // code.
        assertEquals("english", server.user(MOBILE).language);
        click(settings, R.id.languageTv);
        RecyclerView languages = ShadowDialog.getLatestDialog().findViewById(R.id.languageRv);
        // The dialog's list is measured and laid out by hand so that its rows exist as children to
        // search and click.
        languages.measure(0, 0);
        languages.layout(0, 0, 400, 400);
        for (int i = 0; i < languages.getChildCount(); i++) {
            if (find(languages.getChildAt(i), "French") != null) {
                languages.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Reopening the settings screen shows it in French, including the title and the language
        // label.
        AccountSettingsActivtity french = open(AccountSettingsActivtity.class);
        assertEquals("Paramètres du compte", french.getSupportActionBar().getTitle());
        assertEquals("Profil", text(french, R.id.accountTv));
        assertEquals("Se déconnecter", text(french, R.id.logoutTv));
        assertEquals("Langue : French", text(french, R.id.languageTv));
        click(french, R.id.aboutTv);
        open(AboutUs.class);
        // The language reaches the server later, so the test waits for it rather than asserting at
        // once.
        waitFor(() -> "fr".equals(server.user(MOBILE).language));
    }

    @Test
    public void signOutResetsTheDeviceOnTheServerAndOpensLogin() throws Exception {
        signIn();
        server.user(MOBILE).deviceToken = "device-1";
        AccountSettingsActivtity settings = DrawerTest.accountSettings(this);
        // A stored notification is added so the test can see sign-out empty the local database.
        new CabDatabase(settings).insertNotification(new NotificationItem(1, "2026-01-01 10:00:00", "Welcome", false));
        click(settings, R.id.logoutTv);
        assertEquals(settings.getString(R.string.are_you_sure_want_to_logout), dialogText(R.id.message_text_view));
        tapInDialog(R.id.button_ok);
        Intent login = nextIntent(NewLoginActivity.class);
        // Masks out the other flags: the login intent must carry CLEAR_TASK so that no signed-in
        // screen remains beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertFalse(new PreferenceManager(settings).isUserLogged());
        assertFalse(new CabDatabase(settings).hasNotifications());
        // Sign-out clears the preference flag and the notification table, and, once the server has
        // been told, the device token.
        waitFor(() -> server.user(MOBILE).deviceToken == null);
    }

    @Test
    public void aboutUsShowsTheTextAndDialsTheContact() throws Exception {
        signIn();
        click(DrawerTest.accountSettings(this), R.id.aboutTv);
        AboutUs about = open(AboutUs.class);
        // The content comes from the server, so the test waits for it before dialling.
        waitFor(() -> text(about, R.id.contentTV).startsWith("About us"));
        click(about, R.id.aboutBtnCall);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+2348000000767", dial.getDataString());

        // With the server stopped, a fresh screen reports no connection, and the call button shows
        // a toast instead of dialling.
        server.stop();
        AboutUs offline = org.robolectric.Robolectric.buildActivity(AboutUs.class).setup().get();
        waitForDialog(R.id.message_text_view, offline.getString(R.string.no_internet_connection));
        click(offline, R.id.aboutBtnCall);
        assertEquals("Please try again later.", lastToast());
    }
}
