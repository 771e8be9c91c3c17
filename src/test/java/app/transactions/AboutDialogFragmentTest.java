/*
 * Opens the access-code screen with a stored user, clicks the about item of its menu and checks
 * the dialog that comes up. The test reads the dialog's title and its single text view, which must
 * contain the rate-on-store text and the version line.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.obnotec.R;
import com.obnotec.controller.activities.InformarCodigoAcessoActivity;
import com.obnotec.testing.AppState;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The about dialog opens from the about item of the access-code screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogFragmentTest {
    @Test
    public void aboutMenuItemOpensAboutDialog() throws Exception {
        AppState.reset();
        AppState.storeUser("1234");
        InformarCodigoAcessoActivity activity = Robolectric.setupActivity(InformarCodigoAcessoActivity.class);

        shadowOf(activity).clickMenuItem(R.id.menu_item_sobre);
        // The dialog is shown through the main looper, so the looper is run before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.txt_sobre), shadowOf(dialog).getTitle().toString());
        // The dialog's view is read as one TextView, and the checks look for substrings in its
        // full text.
        String text = ((TextView) shadowOf(dialog).getView()).getText().toString();
        assertTrue(text, text.contains(activity.getString(R.string.txt_avaliar_googleplay)));
        assertTrue(text, text.contains("Versão 1.0"));
    }
}
