// Stands in for com.google.android.gms.common.api.Api of Google Play services (play-services-base):
// an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NoOptions extends ApiOptions {
        }
    }
}
