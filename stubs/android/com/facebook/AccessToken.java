// Stand-in for the Facebook Android SDK (facebook-core/-login 5.x), which needs the pre-AndroidX support
// libraries and cannot serve this app. There is no Facebook app or server here: a login attempt ends
// in the callback's onError, as when Facebook is unavailable on the device.
package com.facebook;

public final class AccessToken {
    private static AccessToken current; // no login ever succeeds here
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getToken() {
        return token;
    }
}
