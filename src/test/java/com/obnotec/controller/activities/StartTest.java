/*
 * Covers how the app starts, under Robolectric, each test from a reset state. It checks where the
 * launcher goes with no user, with a stored access code or with a Flutter account token, and what
 * the welcome pager's login and sign-up buttons open. It also runs e-mail sign-in, Google-token
 * sign-in and Google sign-up against a sync server started on target/sync-server. Finally it asks
 * the access code at launch, on return from the background, and when it is set, changed or removed
 * from the drawer. Results move between screens by hand through receiveResult, and
 * awaitNextActivity polls until background work starts the next screen.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.obnotec.R;
import com.obnotec.sync.SyncActions;
import com.obnotec.testing.AppState;

import app.dao.UsuarioDao;

import org.junit.Before;
import androidx.fragment.app.DialogFragment;
import android.content.DialogInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.Collections;

import io.flutter.embedding.android.FlutterFragmentActivity;
import stubs.server.SyncServer;

/**
 * The launch routes, the welcome pager, sign-in (e-mail, Google token) to
 * the drawer, sign-up's entry, the access code at launch and after background.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshState() throws Exception {
        AppState.reset();
    }

    @Test
    public void withoutUserTheLaunchShowsTheWelcomePagerWhoseLoginOpensInicio() {
        // With no stored user the launcher's first started activity must be the welcome pager.
        MeconActivity launcher = Robolectric.buildActivity(MeconActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        // The welcome pager must hold exactly two pages.
        assertEquals(2, ((ViewPager) welcome.findViewById(R.id.pager)).getAdapter().getCount());
        welcome.findViewById(R.id.btn_login).performClick();
        assertEquals(InicioActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInAgainstTheServerReachesTheDrawer() throws Exception {
        SyncServer server = SyncServer.start(Paths.get("target", "sync-server"));
        // System.nanoTime gives each run its own e-mail, so registering it cannot meet an address
        // already in the server's store.
        String email = "inicio" + System.nanoTime() + "@example.com";
        server.store().register(email, "segredo1", null, null);

        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // Settles the screen's startup work before the fields are filled and the button pressed.
        AppState.settle();
        ((EditText) inicio.findViewById(R.id.campo_email)).setText(email);
        ((EditText) inicio.findViewById(R.id.campo_senha)).setText("segredo1");
        inicio.findViewById(R.id.btn_entrar).performClick();

        Intent drawer = awaitNextActivity(inicio);
        assertEquals(NavigationDrawerActivity.class.getName(), drawer.getComponent().getClassName());
        // Setting up the drawer from the started intent checks it opens with the signed-in user's
        // data.
        Robolectric.buildActivity(NavigationDrawerActivity.class, drawer).setup();
    }

    @Test
    public void aStoredCodeIsAskedAtLaunchWrongIsRefusedRightOpensTheDrawer() {
        // A user stored with a code makes the launcher start the code screen before anything else.
        AppState.storeUser("1234");
        ActivityController<MeconActivity> launcher = Robolectric.buildActivity(MeconActivity.class).setup();
        Intent ask = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(InformarCodigoAcessoActivity.class.getName(), ask.getComponent().getClassName());

        InformarCodigoAcessoActivity code = Robolectric.buildActivity(InformarCodigoAcessoActivity.class, ask).setup().get();
        // A wrong code keeps the screen open and shows the error dialog tagged dialog_error.
        type(code, "9999");
        assertFalse(code.isFinishing());
        assertNotNull(code.getSupportFragmentManager().findFragmentByTag("dialog_error"));

        // Clearing comes before the retry, so the right code is typed from an empty entry rather
        // than after the wrong digits.
        code.onClickLimpar(null);
        type(code, "1234");
        assertTrue(code.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());

        // Handing the code screen's OK result to the launcher under the intent it started is what
        // makes it go on to the drawer.
        shadowOf(launcher.get()).receiveResult(ask, Activity.RESULT_OK, shadowOf(code).getResultIntent());
        assertEquals(NavigationDrawerActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFlutterAccountTokenSendsTheLaunchToTheFlutterScreen() {
        // FlutterSharedPreferences with flutter.-prefixed keys is where Flutter's shared
        // preferences plugin keeps its values. A token there, with first-time set, sends the
        // launch to the Flutter screen.
        SharedPreferences flutter = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        flutter.edit().putBoolean("flutter.isFirstTime", true).putString("flutter.accountToken", "sessao")
                .putString("flutter.actionIntegration", "pendente").commit();

        MeconActivity launcher = Robolectric.buildActivity(MeconActivity.class).setup().get();
        ShadowActivity.IntentForResult next = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(FlutterFragmentActivity.class.getName(), next.intent.getComponent().getClassName());
        // The Flutter screen is started for result with request 100, and the launcher finishes
        // itself at once.
        assertEquals(100, next.requestCode);
        assertTrue(launcher.isFinishing());
        assertFalse("a launch without a push message drops the pending integration", flutter.contains("flutter.actionIntegration"));
    }

    @Test
    public void criarContaOpensTheFlutterSignUpMarkedAsANewUser() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The sign-up button goes to the Flutter screen, not a native form, and marks the user as
        // new first.
        welcome.findViewById(R.id.btn_cadastro).performClick();

        ShadowActivity.IntentForResult next = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(FlutterFragmentActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(100, next.requestCode);
        // The newUser flag must be set to true in the Flutter preference file after the click.
        assertTrue(welcome.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.newUser", false));
    }

    @Test
    public void theDevicesGoogleAccountSignsInWithItsTokenAndReachesTheDrawer() throws Exception {
        SyncServer server = SyncServer.start(Paths.get("target", "sync-server"));
        String email = "google" + System.nanoTime() + "@example.com";
        // Registered with no password but a Google token, so only the token path can sign this
        // user in.
        server.store().register(email, null, "token-google", "google");

        Application app = RuntimeEnvironment.getApplication();
        // The device gets a Google account whose token for the userinfo.email scope equals the
        // registered one, and both account and contacts permissions are granted.
        Account account = new Account(email, "com.google");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email", "token-google");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);

        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        AppState.settle();
        inicio.findViewById(R.id.btn_google).performClick();

        assertEquals(NavigationDrawerActivity.class.getName(), awaitNextActivity(inicio).getComponent().getClassName());
        assertTrue(SyncActions.hasLocalUser(app));
        // authServico records the service that signed the user in; here it must be google.
        assertEquals("google", app.getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE).getString("authServico", null));
    }

    @Test
    public void aGoogleAccountTheServerDoesNotKnowSignsUpAndReachesTheDrawer() throws Exception {
        // Nothing is registered, so the server does not know the token and the Google sign-in must
        // turn into a sign-up.
        SyncServer.start(Paths.get("target", "sync-server"));
        String email = "nova" + System.nanoTime() + "@example.com";
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(email, "com.google");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email", "token-nova");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);

        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        AppState.settle();
        inicio.findViewById(R.id.btn_google).performClick();
        // Polls up to 100 times, 20 ms apart, about two seconds plus settle time, for the sign-up
        // fragment that the unknown token leads to.
        for (int i = 0; i < 100 && inicio.getSupportFragmentManager().findFragmentByTag("fragment_cadastro") == null; i++) {
            AppState.settle();
            Thread.sleep(20);
        }
        inicio.findViewById(R.id.button_enviar).performClick();
        DialogFragment welcome = null;
        // Up to 50 settles for the success dialog; if it never shows, welcome stays null and the
        // test fails on the next line.
        for (int i = 0; i < 50 && welcome == null; i++) {
            AppState.settle();
            welcome = (DialogFragment) inicio.getSupportFragmentManager().findFragmentByTag("dialog_success");
        }
        ((android.app.AlertDialog) welcome.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(NavigationDrawerActivity.class.getName(), awaitNextActivity(inicio).getComponent().getClassName());
        assertTrue(SyncActions.hasLocalUser(app));
    }

    @Test
    public void comingBackFromTheBackgroundAsksTheCodeOnceAndBackThereClosesTheApp() {
        AppState.storeUser("1234");
        ActivityController<NavigationDrawerActivity> drawer = Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // A process entry marked IMPORTANCE_CACHED makes the app read as gone to the background
        // while the drawer is stopped.
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(cached));

        // A full pause, stop, restart and resume while cached must start the code screen for
        // result with request 117.
        drawer.pause().stop().restart().resume();
        ShadowActivity.IntentForResult ask = shadowOf(drawer.get()).getNextStartedActivityForResult();
        assertEquals(InformarCodigoAcessoActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(117, ask.requestCode);

        // A pause and resume right after asks nothing again: the code is asked once per return
        // from the background.
        drawer.pause().resume();
        assertNull("a pause without going to the background asks nothing", shadowOf(drawer.get()).getNextStartedActivityForResult());

        // Back on the code screen gives no code: the drawer closes and the app goes to the background.
        shadowOf(drawer.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(drawer.get().isFinishing());
    }

    @Test
    public void settingChangingAndRemovingTheCodeFromTheDrawerIsKept() {
        AppState.storeUser(null);
        NavigationDrawerActivity drawer = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();

        // Setting a code takes it twice, the second time as confirmation, after which the stored
        // user holds 2580.
        codeFlow(drawer, R.string.nav_codigo_acesso, "2580", "2580");
        assertEquals("2580", storedCode());

        // Changing first takes the current code; the drawer then opens the screen for the new code
        // itself, which the -1 call answers by typing it twice.
        codeFlow(drawer, R.string.nav_alterar_codigo, "2580");
        codeFlow(drawer, -1, "1470", "1470");
        assertEquals("1470", storedCode());

        // Removing takes only the current code, after which the stored user has no code at all.
        codeFlow(drawer, R.string.nav_remover_codigo, "1470");
        assertNull(storedCode());
    }

    /** Picks the drawer entry (or answers the screen the drawer opened itself, with -1), types each code. */
    private static void codeFlow(NavigationDrawerActivity drawer, int entry, String... codes) {
        // With -1 no entry is picked, and the flow takes the screen the drawer had already started
        // for result.
        if (entry != -1) {
            AdminTesting.pickDrawerEntry(drawer, entry);
        }
        Intent started = shadowOf(drawer).getNextStartedActivityForResult().intent;
        CodigoAcessoActivity screen = Robolectric.buildActivity(CodigoAcessoActivity.class, started).setup().get();
        for (String code : codes) {
            type(screen, code);
        }
        // The drawer gets the screen's own result code and intent, then onResume is called
        // directly, as on a return to it.
        shadowOf(drawer).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        drawer.onResume();
    }

    private static void type(CodigoAcessoActivity screen, String digits) {
        // Each key is found under the content root by a tag equal to its digit; idling the looper
        // afterwards lets the screen act on the typed code.
        android.view.ViewGroup keypad = (android.view.ViewGroup) screen.findViewById(android.R.id.content);
        for (char d : digits.toCharArray()) {
            keypad.findViewWithTag(String.valueOf(d)).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static String storedCode() {
        // The code is read from the logged-in user's record, so null here means the code was
        // removed.
        return new UsuarioDao(RuntimeEnvironment.getApplication()).findLoggedUser().getAccessCode();
    }

    /** Waits for the sign-in task, its first sync and the delayed start of the next screen. */
    private static Intent awaitNextActivity(Activity activity) throws Exception {
        Intent next = null;
        // Tries at most 50 times and returns null if no screen was started, which makes the
        // callers' checks fail.
        for (int i = 0; i < 50 && next == null; i++) {
            AppState.settle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }
}
