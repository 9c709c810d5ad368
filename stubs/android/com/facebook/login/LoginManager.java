// Stands in for com.facebook.login.LoginManager of the Facebook SDK (facebook-login): a sign-in
// answers, on the main looper, through the registered callback: onSuccess with a new token for the
// account whose profile was set with setProfile, or onCancel when no profile is set (the user
// closed the sign-in).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject profile;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The Facebook account a sign-in signs in to (id, name, first_name, last_name, email, gender, picture); null for none. */
    public static synchronized void setProfile(JSONObject profile) {
        LoginManager.profile = profile;
    }

    public static synchronized JSONObject getProfile() {
        return profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject account = getProfile();
            if (account == null) {
                if (callback != null) {
                    callback.onCancel();
                }
                return;
            }
            byte[] token = new byte[48];
            new SecureRandom().nextBytes(token);
            AccessToken accessToken = new AccessToken(Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    account.optString("id"));
            if (callback != null) {
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    /** The stand-in keeps no session: every sign-in asks again. */
    public void logOut() {
    }
}
