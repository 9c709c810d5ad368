// Stands in for com.facebook.login.LoginManager of the Facebook SDK (facebook-login): a sign-in
// answers, on the main looper, through the registered callback: onSuccess when a profile was set
// with setProfile, or onCancel when no profile is set (the user closed the sign-in).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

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
            if (getProfile() == null) {
                if (callback != null) {
                    callback.onCancel();
                }
                return;
            }
            if (callback != null) {
                callback.onSuccess(new LoginResult(new AccessToken()));
            }
        });
    }

    /** The stand-in keeps no session: every sign-in asks again. */
    public void logOut() {
    }
}
