// Stands in for com.facebook.CallbackManager of the Facebook SDK (facebook-core). The stand-in's
// sign-in answers without starting an activity, so no activity result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
