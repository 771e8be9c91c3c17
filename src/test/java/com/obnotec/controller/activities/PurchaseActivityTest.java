package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void premiumOffersShowAsNotBought() throws Exception {
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        List<String> texts = AdminTesting.rows(screen);
        assertTrue(texts.toString(), texts.contains("REMOVER PUBLICIDADE"));
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.txt_purchase_valor_por_ano, "R$ 7,95")));

        // Nothing was bought (the store answers unpaid), so every offer can still be bought.
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View offer = list.getChildAt(i);
            assertTrue(((Button) offer.findViewById(R.id.btn_comprar)).isEnabled());
        }
    }
}
