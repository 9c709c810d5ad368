// Stands in for com.facebook.FacebookException of the Facebook SDK (facebook-core).
package com.facebook;

public class FacebookException extends RuntimeException {
}
