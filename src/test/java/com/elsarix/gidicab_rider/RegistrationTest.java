/*
 * Covers the registration screen a new number reaches after OTP verification. The tests fill the
 * form and attach a photo through the gallery or camera pick flows. They check the order of field
 * checks, the terms dialog and referral validation, and that registering works when the Firebase
 * instance id cannot be fetched. Each test walks the real sign-in screens from SignInFlow to get
 * the registration intent, then drives RegistrationActivity with typed text and clicks. Picker
 * answers are fed back with Robolectric's receiveResult, and results are read from the fake
 * backend's stored user and from the preferences the app wrote.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;
import com.elsarix.gidicab_rider.views.Registration.RegistrationActivity;
import com.elsarix.gidicab_rider.views.Registration.TermsActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import backend.Backend;

public class RegistrationTest extends SignInFlow {

    /**
     * Opens the form with the intent the OTP screen produced, so it carries the verified number
     * and the ids the server returned.
     */
    private RegistrationActivity openRegistration() {
        return launch(RegistrationActivity.class, verifyNewNumber(openMobileStep()));
    }

    /** Taps the photo, picks "gallery" and answers with what the gallery returned. */
    private void pickFromGallery(RegistrationActivity screen, Intent result) {
        // Storage permission is granted before the tap, so the photo flow goes on without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen, R.id.profilePicIv);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the chooser dialog is the gallery, and it must start an ACTION_PICK intent.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The answer arrives as RESULT_OK with the given data, which callers may pass as null to
        // stand for an empty answer.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
    }

    private void register(RegistrationActivity screen) {
        clickText(screen, R.string.label_register);
    }

    @Test
    public void newRiderRegistersWithGalleryPhoto() throws Exception {
        // This second rider's referral code is typed into the form; after registration the
        // referrer's wallet must hold 500.
        Backend.User friend = server.addUser("+2348099999999", "friend1", "Bola", "Ade", "bola@example.com");
        RegistrationActivity screen = openRegistration();
        type(screen, R.id.firstNameEt, "Ada");
        type(screen, R.id.middleNameEt, "Ngozi");
        type(screen, R.id.lastNameEt, "Obi");
        type(screen, R.id.emailIdEt, "ada@example.com");
        type(screen, R.id.passwordEt, PASSWORD);
        type(screen, R.id.confirmPasswordEt, PASSWORD);
        ((Spinner) screen.findViewById(R.id.genderSpinner)).setSelection(2);
        type(screen, R.id.referralCodeEt, friend.referralCode);
        File photo = new File(screen.getCacheDir(), "gallery_photo.png");
        // A real 64x64 PNG is written to the cache, so the picked uri points at an image that can
        // be decoded.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        pickFromGallery(screen, new Intent().setData(Uri.fromFile(photo)));
        register(screen);

        // Registration ends on the payment screen, marked as coming from registration and from
        // payment options, with the task cleared.
        Intent payment = nextIntent(PaymentActivity.class);
        assertTrue(payment.getBooleanExtra("is_from_registration", false));
        assertTrue(payment.getBooleanExtra("is_from_payment_options", false));
        assertTrue((payment.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Backend.User rider = server.user(MOBILE);
        assertEquals("Ngozi", rider.middleName);
        assertEquals(PASSWORD, rider.password);
        // Spinner position 2 reaches the server as f.
        assertEquals("f", rider.gender);
        assertNotNull(rider.photo);
        assertEquals(500, friend.wallet, 0);
        // The server must hold this device's FCM token for the new rider.
        assertEquals(deviceToken(), rider.deviceToken);
        PreferenceManager prefs = new PreferenceManager(RuntimeEnvironment.getApplication());
        assertEquals(rider.id, prefs.getUserId());
        // Signing up leaves the welcome coupon line in preferences.
        assertEquals("Use code WELCOME", prefs.getCouponTextline1());
    }

    @Test
    public void termsScreenRegistersWhenThePushTokenCannotBeHad() {
        // Starts TermsActivity directly, reusing the verified intent's extras and adding the ones
        // the form would pass, so no form is filled.
        Intent terms = new Intent(verifyNewNumber(openMobileStep())).setClass(RuntimeEnvironment.getApplication(), TermsActivity.class)
                .putExtra("first_name", "Ada").putExtra("last_name", "Obi").putExtra("email", "ada@example.com")
                .putExtra("gender", "f").putExtra("account_type", "normal").putExtra("password", PASSWORD);
        // The instance id fetch now fails, so registration has to go ahead without a push token.
        FirebaseInstanceId.setFailure(new IOException("SERVICE_NOT_AVAILABLE"));
        // onClickNext with a null view submits as if Next were tapped.
        launch(TermsActivity.class, terms).onClickNext(null);
        nextIntent(PaymentActivity.class);
    }

    @Test
    public void checksInOrderTermsPhotoAndServerError() {
        RegistrationActivity screen = openRegistration();
        // Each row holds five field values, then the field that must show the error and the
        // expected message; together the rows show each check runs only once every earlier field
        // passes.
        Object[][] steps = {
                {"", "", "", "", "", R.id.firstNameEt, R.string.please_fill_first_name},
                {"Al", "", "", "", "", R.id.firstNameEt, R.string.first_name_must_have_min_3_letters},
                {"Ada", "", "", "", "", R.id.lastNameEt, R.string.please_fill_surname},
                {"Ada", "Ob", "", "", "", R.id.lastNameEt, R.string.last_name_must_have_min_3_letters},
                {"Ada", "Obi", "", "", "", R.id.emailIdEt, R.string.email_must_not_be_empty},
                {"Ada", "Obi", "ada@", "", "", R.id.emailIdEt, R.string.enter_a_valid_email_address},
                {"Ada", "Obi", "ada@example.com", "", "", R.id.passwordEt, R.string.password_is_empty},
                {"Ada", "Obi", "ada@example.com", "abc", "", R.id.passwordEt, R.string.password_required_minimum_6_letters},
                {"Ada", "Obi", "ada@example.com", PASSWORD, "secret2", R.id.confirmPasswordEt, R.string.passwords_donot_match},
        };
        // These fields line up with columns 0 to 4 of each step.
        int[] fields = {R.id.firstNameEt, R.id.lastNameEt, R.id.emailIdEt, R.id.passwordEt, R.id.confirmPasswordEt};
        for (Object[] step : steps) {
            for (int i = 0; i < fields.length; i++) {
                type(screen, fields[i], (String) step[i]);
            }
            register(screen);
            assertEquals(string((Integer) step[6]), error(screen, (Integer) step[5]));
        }
        // Once all fields are valid, the missing gender is reported next, as a toast rather than a
        // field error.
        type(screen, R.id.confirmPasswordEt, PASSWORD);
        register(screen);
        waitForToast(string(R.string.please_select_gender));

        // The first clickable span in the agreement text opens the terms alert.
        TextView agreement = screen.findViewById(R.id.agreeTextTv);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        waitForAlert("Trips are booked with licensed drivers");
        tapInDialog(R.id.button_ok);

        // A gallery answer with no data ends in the image-selection-failed toast.
        pickFromGallery(screen, null);
        waitForToast(string(R.string.image_selection_failed));
        // the camera app answers without a picture: no extras, or extras without one
        for (Intent answer : new Intent[]{new Intent(), new Intent().putExtra("output", "none")}) {
            // Toasts are reset each round so that lastToast reflects only this answer.
            ShadowToast.reset();
            click(screen, R.id.profilePicIv);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Item 0 of the chooser is the camera, which starts ACTION_IMAGE_CAPTURE.
            Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, answer);
            assertEquals(string(R.string.image_selection_failed), lastToast());
        }

        ((Spinner) screen.findViewById(R.id.genderSpinner)).setSelection(1);
        // Gender position 1 passes the check, but the server rejects an unknown referral code and
        // no screen is started.
        type(screen, R.id.referralCodeEt, "NOBODY");
        register(screen);
        waitForAlert("The referral code is not valid");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // registered while the push token can't be had: payment options still open
        FirebaseInstanceId.setFailure(new IOException("SERVICE_NOT_AVAILABLE"));
        // The referral code is cleared, since an unknown one would stop registration again.
        type(screen, R.id.referralCodeEt, "");
        register(screen);
        nextIntent(PaymentActivity.class);
    }
}
