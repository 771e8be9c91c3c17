package app.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.obnotec.R;
import com.obnotec.controller.activities.InformarCodigoAcessoActivity;
import com.obnotec.testing.AppState;

import app.dao.UsuarioDao;
import app.database.DatabaseHelper;
import app.model.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J26: the about dialog opens from the about item of the access-code screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogFragmentTest {
    @Test
    public void aboutMenuItemOpensAboutDialog() throws Exception {
        AppState.reset();
        storeUserWithAccessCode();
        InformarCodigoAcessoActivity activity = Robolectric.setupActivity(InformarCodigoAcessoActivity.class);

        shadowOf(activity).clickMenuItem(R.id.menu_item_sobre);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.txt_sobre), shadowOf(dialog).getTitle().toString());
        String text = ((TextView) shadowOf(dialog).getView()).getText().toString();
        assertTrue(text, text.contains(activity.getString(R.string.txt_avaliar_googleplay)));
        assertTrue(text, text.contains("Versão 1.0"));
    }

    /** A signed-in user with an access code: the app asks for it on this screen. */
    private static void storeUserWithAccessCode() {
        UserSettings user = new UserSettings();
        user.setUserId(7);
        user.setLastUpdate(1L);
        user.setLastUpdateId(1L);
        user.setDeviceId("robolectric");
        user.setEmail("sobre@example.com");
        user.setPassword("segredo1");
        user.setAccessCode("1234");
        new UsuarioDao(RuntimeEnvironment.getApplication()).saveUser(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()), user);
    }
}
