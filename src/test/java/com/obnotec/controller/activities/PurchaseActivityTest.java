/*
 * Opens the premium purchase screen under Robolectric, with Play Services reported as installed
 * and no stored user. It checks the ad-removal offer and the yearly price texts, and that every
 * one of the three offers has its buy button enabled. It then clicks the first buy and answers the
 * started request 150 with RESULT_OK and no data. Afterwards ads are still shown, no card purchase
 * is held and the first button is still enabled.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.testing.AppState;
import com.obnotec.testing.PlayServicesInstalled;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The premium offers, and a buy through the billing helper (the stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesInstalled.class)
public class PurchaseActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void premiumOffersShowAsNotBoughtAndABuyEndsUnpaid() throws Exception {
        AppState.storeUser(null);
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        List<String> texts = AdminTesting.rows(screen);
        assertTrue(texts.toString(), texts.contains("REMOVER PUBLICIDADE"));
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.txt_purchase_valor_por_ano, "R$ 7,95")));

        // Nothing was bought (the store answers unpaid), so every offer can still be bought.
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Exactly three offers must be laid out as list children; the loop below checks each one's
        // button.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View offer = list.getChildAt(i);
            assertTrue(((Button) offer.findViewById(R.id.btn_comprar)).isEnabled());
        }

        // A buy opens the store's purchase flow; the store answers unpaid, so nothing is unlocked.
        list.getChildAt(0).findViewById(R.id.btn_comprar).performClick();
        ShadowActivity.IntentForResult store = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 150 identifies the purchase flow started for result by the buy button.
        assertEquals(150, store.requestCode);
        // The reply has RESULT_OK but no data intent, so nothing marks a purchase, and the three
        // checks after it find the app state unchanged.
        shadowOf(screen).receiveResult(store.intent, Activity.RESULT_OK, null);
        assertTrue(ActivityHelper.shouldShowAds(screen));
        assertFalse(ActivityHelper.hasCardPurchase(screen));
        assertTrue(((Button) list.getChildAt(0).findViewById(R.id.btn_comprar)).isEnabled());
    }
}
