/*
 * Checks that the value calculator, which the expense form starts, computes 7 × 3 and returns the
 * result to the form's value field. The reset, account, drawer and money helpers come from
 * FormTesting through a static import.
 */
package com.obnotec.controller.activities;

import static com.obnotec.controller.activities.FormTesting.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obnotec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The amount calculator the expense form opens for its value. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() {
        // The call is qualified because an unqualified tearDown() here would resolve to this
        // method rather than to the statically imported one.
        FormTesting.tearDown();
    }

    @Test
    public void sevenTimesThreeReturnsTwentyOneToTheForm() {
        account("Banco", "0.00");
        // The intent from the expense FAB opens the form, and setup takes the form through its
        // start.
        TransacaoActivity form = Robolectric.buildActivity(TransacaoActivity.class, AdminTesting.tapFab(drawer(), R.string.fab_despesa)).setup().get();
        // The form starts the calculator by itself, so the next started intent is its request.
        Intent request = shadowOf(form).getNextStartedActivity();
        TransacaoValorDefaultActivity calculator = Robolectric.buildActivity(TransacaoValorDefaultActivity.class, request).setup().get();

        // The keys are 7, point, times, 3 and continue; the point adds no decimals, so 7 × 3 gives
        // 21.
        for (int id : new int[]{R.id.bt7, R.id.btPonto, R.id.btMultiplicar, R.id.bt3, R.id.btContinuar}) {
            calculator.findViewById(id).performClick();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(calculator).getResultCode());
        // The result is handed to the form by hand with the same request intent, since Robolectric
        // does not deliver it.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(calculator).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(money("21.00"), ((TextView) form.findViewById(R.id.trsValor)).getText().toString());
    }
}
