/*
 * Walks each sign-in path of the rider app under Robolectric against the fake backend. The paths
 * are: mobile number then password; a new number verified by OTP and sent to registration; a known
 * password-less number verified by OTP; password reset by OTP; and Facebook sign-in for known and
 * new profiles. Tests check field errors, toasts and alerts, the next screen's intent and flags,
 * the stored preferences and the FCM token the server received. The Facebook profile is set
 * through LoginManager.setProfile and cleared after each test, so one test's profile cannot leak
 * into the next. Some tests make the instance id fetch fail to show sign-in still reaches home.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.Login.ForgotPasswordNewActivity;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.Login.OTPActivity;
import com.elsarix.gidicab_rider.views.Login.PasswordActivity;
import com.elsarix.gidicab_rider.views.Login.loginInputActivity;
import com.elsarix.gidicab_rider.views.Registration.RegistrationActivity;
import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import backend.Backend;

public class SignInTest extends SignInFlow {

    @After
    public void signOutOfFacebook() {
        LoginManager.setProfile(null);
    }

    private PreferenceManager prefs() {
        return new PreferenceManager(RuntimeEnvironment.getApplication());
    }

    /** A rider who signed up with Facebook: no password. */
    private Backend.User facebookRider() {
        // An empty password makes this rider password-less; its fbId matches the profile that
        // setFacebookProfile gives in the tests that sign in.
        Backend.User rider = server.addUser(MOBILE, "", "Ada", "Obi", "ada@example.com");
        rider.fbId = "fb-1001";
        rider.accountType = "facebook";
        return rider;
    }

    private void setFacebookProfile(String id) throws Exception {
        // The picture URL points at the fake server, so the photo the server stores can be
        // compared with it exactly.
        LoginManager.setProfile(new JSONObject().put("id", id).put("name", "Ada Obi").put("email", "ada@example.com")
                .put("gender", "female").put("picture", new JSONObject().put("data", new JSONObject()
                        .put("url", server.url() + "/public_html/images/faces/fb.png"))));
    }

    @Test
    public void passwordSignInOpensHome() {
        server.addUser(MOBILE, PASSWORD, "Ada", "Obi", "ada@example.com");
        sendMobile(openMobileStep(), DIGITS);
        PasswordActivity password = next(PasswordActivity.class);
        // The password screen shows the full international number, +234 followed by the typed
        // digits.
        assertEquals(MOBILE, text(password, R.id.phNoET));
        type(password, R.id.passwordET, PASSWORD);
        click(password, R.id.continueBT);

        Intent home = nextIntent(HomeActivity.class);
        // Home replaces the whole sign-in stack.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Backend.User rider = server.user(MOBILE);
        assertEquals(rider.id, prefs().getUserId());
        // The share message saved at sign-in contains the rider's referral code.
        assertTrue(prefs().getReferalCodeShareMessage().contains(rider.referralCode));
        // updategcmid is accepted only with the token the sign-in stored
        assertEquals(deviceToken(), rider.deviceToken);
    }

    @Test
    public void passwordSignInOpensHomeWhenThePushTokenCannotBeHad() {
        server.addUser(MOBILE, PASSWORD, "Ada", "Obi", "ada@example.com");
        // The token fetch fails before the flow starts, and sign-in must still reach home.
        FirebaseInstanceId.setFailure(new IOException("SERVICE_NOT_AVAILABLE"));
        sendMobile(openMobileStep(), DIGITS);
        PasswordActivity password = next(PasswordActivity.class);
        type(password, R.id.passwordET, PASSWORD);
        click(password, R.id.continueBT);
        nextIntent(HomeActivity.class);
    }

    @Test
    public void mobileStepChecksServerErrorAndCountryPicker() {
        loginInputActivity screen = openMobileStep();
        click(screen, R.id.continueBT);
        assertEquals(string(R.string.mobile_number_required), error(screen, R.id.mobileNoTV));
        // Nine digits fail the local length check with a field error.
        sendMobile(screen, "801234567");
        assertEquals(string(R.string.invalid_mobile_number), error(screen, R.id.mobileNoTV));
        // Seventeen digits are reported by a toast instead, and Continue is enabled again
        // afterwards.
        sendMobile(screen, "80123456789012345");
        waitForToast("Please enter a valid mobile number");
        assertTrue(screen.findViewById(R.id.continueBT).isEnabled());

        click(screen, R.id.mobileCodeTV);
        // Searching for Ghana narrows the picker list to a single country.
        type(screen, R.id.searchET, "Ghana");
        RecyclerView countries = screen.findViewById(R.id.recyclerView);
        // The main looper is idled so the filtered list is bound before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, countries.getAdapter().getItemCount());
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("233", ((CountryCodePicker) screen.findViewById(R.id.mobileCodeTV)).getSelectedCountryCode());
        sendMobile(screen, "2441234567");
        // The OTP screen receives plus, the picked code and the digits: 233 with 2441234567 gives
        // +2332441234567.
        assertEquals("+2332441234567", nextIntent(OTPActivity.class).getStringExtra("mobile"));
    }

    @Test
    public void passwordStepChecksAndWrongPassword() {
        server.addUser(MOBILE, PASSWORD, "Ada", "Obi", "ada@example.com");
        sendMobile(openMobileStep(), DIGITS);
        PasswordActivity password = next(PasswordActivity.class);
        // Checks run in order: empty, then five characters below the six minimum, then a wrong
        // password the server rejects, with no screen started and no token stored.
        click(password, R.id.continueBT);
        assertEquals(string(R.string.password_is_empty), error(password, R.id.passwordET));
        type(password, R.id.passwordET, "abc12");
        click(password, R.id.continueBT);
        assertEquals(string(R.string.password_required_minimum_6_letters), error(password, R.id.passwordET));
        type(password, R.id.passwordET, "secret9");
        click(password, R.id.continueBT);
        waitForToast("The password you entered is incorrect");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals("", prefs().getToken());
    }

    @Test
    public void newNumberVerifiedGoesToRegistration() {
        Intent registration = verifyNewNumber(openMobileStep());
        assertEquals(MOBILE, registration.getStringExtra("mobile"));
        assertEquals("normal", registration.getStringExtra("account_type"));
        // The verified new number already has a user id, but the rider is not logged in until
        // registration.
        assertFalse(registration.getStringExtra("user_id").isEmpty());
        assertFalse(prefs().isUserLogged());
    }

    @Test
    public void otpShortCodeResendVoiceAndWrongCode() throws Exception {
        sendMobile(openMobileStep(), DIGITS);
        OTPActivity otp = next(OTPActivity.class);
        // A three-digit code fails the code check on the field itself.
        type(otp, R.id.otpET, "123");
        clickText(otp, R.string.label_verify);
        assertEquals(string(R.string.invalid_otp), error(otp, R.id.otpET));

        // Resend is ignored while the countdown runs; endCountdown leaves only its last second.
        click(otp, R.id.resendTV);
        assertFalse(busy(otp)); // before the countdown ends nothing is sent
        endCountdown(otp);
        click(otp, R.id.resendTV);
        waitForToast("Otp has been sent");
        // A successful resend restarts the countdown text.
        assertTrue(text(otp, R.id.resendTV).startsWith("Resend code in"));

        String code = server.lastOtp(MOBILE);
        // Asking for a voice call leaves the server's code unchanged.
        click(otp, R.id.voiceCallTV);
        waitFor(() -> !busy(otp));
        assertEquals(code, server.lastOtp(MOBILE));
        // Picks a code that cannot match the first digit: a code starting with 9 gets 1000, any
        // other gets 9999.
        type(otp, R.id.otpET, code.startsWith("9") ? "1000" : "9999");
        clickText(otp, R.string.label_verify);
        waitForToast("The OTP you entered is incorrect");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void registeredNumberVerifiedByOtpOpensHomeWithToken() {
        // With this password-less rider, the known number goes to OTP rather than the password
        // screen.
        Backend.User rider = facebookRider();
        loginInputActivity mobile = openMobileStep();
        sendMobile(mobile, DIGITS);
        OTPActivity otp = next(OTPActivity.class);
        type(otp, R.id.otpET, server.lastOtp(MOBILE));
        clickText(otp, R.string.label_verify);
        next(HomeActivity.class);
        assertEquals(rider.id, prefs().getUserId());
        assertEquals(deviceToken(), rider.deviceToken);
        // The mobile step finishes once home opens.
        assertTrue(mobile.isFinishing());
    }

    @Test
    public void forgottenPasswordIsReset() {
        server.addUser(MOBILE, PASSWORD, "Ada", "Obi", "ada@example.com");
        sendMobile(openMobileStep(), DIGITS);
        PasswordActivity password = next(PasswordActivity.class);
        // Forgot password sends an OTP, which the reset screen takes together with the new
        // password typed twice.
        click(password, R.id.forgotPasswordTV);
        ForgotPasswordNewActivity forgot = next(ForgotPasswordNewActivity.class);
        type(forgot, R.id.otpET, server.lastOtp(MOBILE));
        type(forgot, R.id.passwordET, "newpass1");
        type(forgot, R.id.confirmPasswordET, "newpass1");
        click(forgot, R.id.continueBT);
        waitForAlert("Your password has been reset");
        tapInDialog(R.id.button_ok);
        // Back on the password screen after the reset, the old password now fails and the new one
        // signs in.
        assertTrue(forgot.isFinishing());

        type(password, R.id.passwordET, PASSWORD);
        click(password, R.id.continueBT);
        waitForToast("The password you entered is incorrect");
        type(password, R.id.passwordET, "newpass1");
        click(password, R.id.continueBT);
        nextIntent(HomeActivity.class);
    }

    @Test
    public void resetChecksWrongCodeAndResend() throws Exception {
        server.addUser(MOBILE, PASSWORD, "Ada", "Obi", "ada@example.com");
        sendMobile(openMobileStep(), DIGITS);
        click(next(PasswordActivity.class), R.id.forgotPasswordTV);
        ForgotPasswordNewActivity forgot = next(ForgotPasswordNewActivity.class);
        // All three fields are wrong at once, and one submit shows each field's own error.
        type(forgot, R.id.otpET, "12");
        type(forgot, R.id.passwordET, "abc");
        type(forgot, R.id.confirmPasswordET, "abd");
        click(forgot, R.id.continueBT);
        assertEquals(string(R.string.password_required_minimum_6_letters), error(forgot, R.id.passwordET));
        assertEquals(string(R.string.passwords_donot_match), error(forgot, R.id.confirmPasswordET));
        assertEquals(string(R.string.invalid_otp), error(forgot, R.id.otpET));
        // With both passwords empty, only the password field errors, and the earlier confirm error
        // is cleared.
        type(forgot, R.id.passwordET, "");
        type(forgot, R.id.confirmPasswordET, "");
        click(forgot, R.id.continueBT);
        assertEquals(string(R.string.password_is_empty), error(forgot, R.id.passwordET));
        assertNull(error(forgot, R.id.confirmPasswordET));

        String code = server.lastOtp(MOBILE);
        // Same mismatch trick as on the OTP screen, with valid matching passwords so that only the
        // code is wrong.
        type(forgot, R.id.otpET, code.startsWith("9") ? "1000" : "9999");
        type(forgot, R.id.passwordET, "newpass1");
        type(forgot, R.id.confirmPasswordET, "newpass1");
        click(forgot, R.id.continueBT);
        waitForAlert("The OTP you entered is incorrect");
        tapInDialog(R.id.button_ok);
        // A wrong code gives an alert, keeps the screen open and leaves the server password
        // unchanged.
        assertFalse(forgot.isFinishing());
        assertEquals(PASSWORD, server.user(MOBILE).password);

        // Resend works once the countdown is forced to its end.
        endCountdown(forgot);
        click(forgot, R.id.resendTV);
        waitForToast("Otp has been sent");
    }

    @Test
    public void facebookRiderSignsInToHome() throws Exception {
        Backend.User rider = facebookRider();
        NewLoginActivity login = startApp();
        clickText(login, R.string.label_continue_with_facebook); // sign-in closed: nothing happens
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // With the profile set to the rider's fbId, the same tap signs in directly.
        setFacebookProfile("fb-1001");
        clickText(login, R.string.label_continue_with_facebook);
        nextIntent(HomeActivity.class);
        assertEquals(rider.id, prefs().getUserId());
        assertEquals(deviceToken(), rider.deviceToken);
    }

    @Test
    public void facebookSignInOpensHomeWhenThePushTokenCannotBeHad() throws Exception {
        facebookRider();
        setFacebookProfile("fb-1001");
        FirebaseInstanceId.setFailure(new IOException("SERVICE_NOT_AVAILABLE"));
        clickText(startApp(), R.string.label_continue_with_facebook);
        nextIntent(HomeActivity.class);
    }

    @Test
    public void newFacebookUserRegistersThroughMobileAndOtp() throws Exception {
        // An unknown fbId leads to the mobile step, then OTP, then registration as a facebook
        // account.
        setFacebookProfile("fb-2002");
        clickText(startApp(), R.string.label_continue_with_facebook);
        Intent registration = verifyNewNumber(next(loginInputActivity.class));
        assertEquals("facebook", registration.getStringExtra("account_type"));
        RegistrationActivity screen = launch(RegistrationActivity.class, registration);
        // The form is prefilled from the profile, with the full name in the first name field and
        // the password fields hidden.
        assertEquals("Ada Obi", text(screen, R.id.firstNameEt));
        assertEquals("ada@example.com", text(screen, R.id.emailIdEt));
        assertEquals(View.GONE, screen.findViewById(R.id.passwordEt).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.confirmPasswordEt).getVisibility());

        // Only the last name is typed; the gender reaches the server as f from the profile.
        type(screen, R.id.lastNameEt, "Obi");
        clickText(screen, R.string.label_register);
        nextIntent(PaymentActivity.class);
        Backend.User rider = server.user(MOBILE);
        assertEquals("facebook", rider.accountType);
        assertEquals("fb-2002", rider.fbId);
        assertEquals("f", rider.gender);
        assertEquals(server.url() + "/public_html/images/faces/fb.png", rider.photo);
        assertEquals(deviceToken(), rider.deviceToken);
    }
}
