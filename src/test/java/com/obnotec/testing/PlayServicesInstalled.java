package com.obnotec.testing;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host set-up: Robolectric's device has no Play services app, so the purchase screen would stop at
 * Play services' error dialog. This shadow reports it installed, as on a phone with the Play Store.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesInstalled {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
