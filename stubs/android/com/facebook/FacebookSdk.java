// Stands in for com.facebook.FacebookSdk of the Facebook SDK (facebook-core). The stand-in sign-in
// needs no set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
