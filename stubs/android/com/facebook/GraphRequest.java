// Stand-in for the Facebook Android SDK (facebook-core/-login 5.x), which needs the pre-AndroidX support
// libraries and cannot serve this app. There is no Facebook app or server here: a login attempt ends
// in the callback's onError, as when Facebook is unavailable on the device.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(org.json.JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** No graph server is reachable: the callback gets no object. */
    public void executeAsync() {
        callback.onCompleted(null, new GraphResponse());
    }
}
