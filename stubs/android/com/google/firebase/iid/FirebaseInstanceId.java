// Stands in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID (firebase-iid):
// the token is made on the device, at random, the first time it is asked for, and kept in the
// app's shared preferences; getInstanceId() completes with it at once and its listeners run on the
// main thread. A run can make it fail instead, as it does when Google's servers can't be reached.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static final String PREFERENCES = "firebase_instance_id";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static Exception failure;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** While set, getInstanceId() fails with this exception; null lets it succeed again. */
    public static void setFailure(Exception exception) {
        failure = exception;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        Context context = ActivityThread.currentApplication();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = random(8) + ":" + random(105);
            preferences.edit().putString("token", token).apply();
        }
        final String instanceToken = token;
        return Tasks.forResult(() -> instanceToken);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
