package com.elsarix.gidicab_rider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.Login.OTPActivity;
import com.elsarix.gidicab_rider.views.Login.loginInputActivity;
import com.elsarix.gidicab_rider.views.Registration.RegistrationActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The sign-in screens as a logged-out user meets them, from the launcher on.
 */
public abstract class SignInFlow extends AppTestBase {

    /** The digits typed for MOBILE; the country code field starts on Nigeria (+234). */
    protected static final String DIGITS = "8012345678";

    protected NewLoginActivity startApp() {
        launchApp();
        return next(NewLoginActivity.class);
    }

    /** From the launcher through "Get started" to the mobile number screen. */
    protected loginInputActivity openMobileStep() {
        click(startApp(), R.id.getStatBT);
        return next(loginInputActivity.class);
    }

    protected void sendMobile(loginInputActivity screen, String digits) {
        type(screen, R.id.mobileNoTV, digits);
        click(screen, R.id.continueBT);
    }

    /** A new number verified with the code the SMS brought: the registration screen's intent. */
    protected Intent verifyNewNumber(loginInputActivity screen) {
        sendMobile(screen, DIGITS);
        OTPActivity otp = next(OTPActivity.class);
        type(otp, R.id.otpET, server.lastOtp(MOBILE));
        clickText(otp, R.string.label_verify);
        return nextIntent(RegistrationActivity.class);
    }

    /** Taps the view showing just this text, as a user finds the buttons that have no id. */
    protected void clickText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, string(text), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(string(text))) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** True while the screen's progress overlay is up. */
    protected boolean busy(Activity activity) {
        View progress = activity.findViewById(R.id.loadingIV);
        return progress != null && progress.isShown();
    }

    /** The message of the alert on screen, or "" when none is up. */
    protected String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : dialogMessage();
    }

    protected void waitForAlert(String text) {
        waitFor(() -> alert().contains(text));
    }

    /** The FCM token of this device, which updategcmid hands to the server. */
    protected String deviceToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /** Lets the 60 s resend countdown run out: only its last second is left to tick. */
    protected void endCountdown(Activity screen) throws Exception {
        Field counter = screen.getClass().getDeclaredField("countDownCounter");
        counter.setAccessible(true);
        counter.setInt(screen, 1);
        waitFor(() -> text(screen, R.id.resendTV).equals("Resend Code"));
    }
}
