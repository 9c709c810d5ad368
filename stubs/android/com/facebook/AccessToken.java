// Stands in for com.facebook.AccessToken of the Facebook SDK (facebook-core). The stand-in's "me"
// request answers for the profile set with LoginManager.setProfile, so the token carries nothing.
package com.facebook;

public final class AccessToken {
}
