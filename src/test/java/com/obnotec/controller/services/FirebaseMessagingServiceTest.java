/*
 * Feeds RemoteMessages, built from notification bundles, into FirebaseMessagingService and checks
 * the single notification it posts: its title and text, and whether tapping it opens
 * InicioActivity. A value stored under flutter.accountToken in FlutterSharedPreferences changes
 * the outcome: the notification then has no content intent. A separate test checks that a new FCM
 * token reaches MeconApplication.fcmToken.
 */
package com.obnotec.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obnotec.controller.activities.InicioActivity;
import com.obnotec.controller.activities.MeconApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    /** A push message as Firebase hands it over: a notification part with a title and a body. */
    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        // With gcm.n.e set to "1", Firebase's RemoteMessage treats the bundle as carrying a
        // notification part. Its title and body are read from gcm.n.title and gcm.n.body.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    private static Notification receive(RemoteMessage message) {
        Context app = RuntimeEnvironment.getApplication();
        // Creates the service and calls the callback directly instead of going through Firebase
        // delivery.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted per message, otherwise receive fails here.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void messageShowsNotificationOpeningInicioWithoutFlutterAccount() {
        Notification notification = receive(message("Fatura fechada", "Sua fatura de maio fechou"));

        assertEquals("Fatura fechada", shadowOf(notification).getContentTitle());
        assertEquals("Sua fatura de maio fechou", shadowOf(notification).getContentText());
        // The PendingIntent's saved intent is what a tap on the notification would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InicioActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void messageForFlutterAccountHasNoTapAction() {
        // Puts a token in Flutter's preferences file before the message arrives, and writes it
        // synchronously with commit.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("flutter.accountToken", "abc").commit();

        Notification notification = receive(message("Aviso", "Conta vence hoje"));

        assertEquals("Aviso", shadowOf(notification).getContentTitle());
        // With that token present, the notification is posted with no tap action at all.
        assertNull(notification.contentIntent);
    }

    @Test
    public void newTokenIsKept() {
        Robolectric.setupService(FirebaseMessagingService.class).onNewToken("token-novo");

        // The service's onNewToken must store the token in this static field.
        assertEquals("token-novo", MeconApplication.fcmToken);
    }
}
