// Stand-in for the Facebook Android SDK (facebook-core/-login 5.x), which needs the pre-AndroidX support
// libraries and cannot serve this app. There is no Facebook app or server here: a login attempt ends
// in the callback's onError, as when Facebook is unavailable on the device.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback != null) {
            callback.onError(new FacebookException("Facebook indisponível neste aparelho"));
        }
    }

    public void logOut() {
    }
}
