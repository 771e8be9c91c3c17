/*
 * Checks that the help item in the access-code screen's menu starts AjudaActivity. The help list
 * it opens must have five topics, with the accounts topic first.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.testing.AppState;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The help item of the access-code screen's menu opens the help topics. */
@RunWith(RobolectricTestRunner.class)
public class AjudaActivityTest {
    @Test
    public void helpMenuItemOpensHelpTopics() throws Exception {
        AppState.reset();
        // A user with code 1234 is stored before the access-code screen is created.
        AppState.storeUser("1234");
        InformarCodigoAcessoActivity host = Robolectric.setupActivity(InformarCodigoAcessoActivity.class);

        shadowOf(host).clickMenuItem(R.id.menu_item_ajuda);
        // The shadow records the started intent, which is then used to build the help activity.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AjudaActivity.class.getName(), started.getComponent().getClassName());

        AjudaActivity ajuda = Robolectric.buildActivity(AjudaActivity.class, started).setup().get();
        // Idling lets queued work run before the list's child 0 is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = ajuda.findViewById(R.id.list_ajuda);
        // Five is the adapter's item count, not the number of row views attached.
        assertEquals(5, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.help_title);
        assertEquals(ajuda.getString(R.string.txt_ajuda_contas), first.getText().toString());
    }
}
