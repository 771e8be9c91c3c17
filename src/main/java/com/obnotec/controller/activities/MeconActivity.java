/*
 * Routes the app at launch. It copies the launch extras, then sends the user to a Flutter screen,
 * to WelcomeActivity when there is no local user, to the access-code screen when the stored user
 * has a code, or straight to NavigationDrawerActivity. The copied extras are forwarded to the
 * drawer, and the access-code result decides whether the drawer opens or the app goes to the
 * background.
 */
package com.obnotec.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnotec.R;
import com.obnotec.sync.SyncActions;

import app.dao.UsuarioDao;
import app.model.UserSettings;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class MeconActivity extends AppCompatActivity {
    private Bundle extras = new Bundle();

    private void openNavigationDrawer() {
        // Clears the task so this router does not stay behind the drawer.
        Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the access-code screen opens the drawer; any other result sets
        // inBackground, finishes and moves the task back.
        if (requestCode == 117) {
            if (resultCode != RESULT_OK) {
                SharedPreferences sharedPref = getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
                sharedPref.edit().putBoolean("inBackground", true).apply();
                finish();
                moveTaskToBack(true);
            } else {
                openNavigationDrawer();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if(getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
            extras.putAll(getIntent().getExtras());
        }

        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // On first run the Flutter preference file is wiped once and then marked, so later
        // launches keep their stored values.
        if(!prefs.contains("flutter.isFirstTime")) {
            prefs.edit().clear().apply();
            prefs.edit().putBoolean("flutter.isFirstTime", true).apply();
        }

        // Nova experiência: abre a tela em Flutter
        if(prefs.contains("flutter.accountToken") || prefs.getBoolean("flutter.isNewExperience", false)) {
            // A pending actionIntegration entry is dropped unless this launch carries a
            // google.message_id extra.
            if(extras.get("google.message_id") == null && prefs.contains("flutter.actionIntegration")) {
                prefs.edit().remove("flutter.actionIntegration").apply();
            }
            startActivityForResult(
                    FlutterFragmentActivity.withNewEngine()
                            .build(this), 100);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // This activity finishes at once after starting the Flutter screen; onActivityResult
            // handles only request 117.
            finish();
            return;
        }

        // Routing runs only on a fresh launch, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            if (!SyncActions.hasLocalUser(this)) {
                // Sem usuário local: redireciona para a tela inicial do app.
                startActivity(new Intent(this, WelcomeActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                // Carrega o usuário
                UserSettings uSettings = (new UsuarioDao(this)).findLoggedUser();
                // A null or empty access code skips the code prompt.
                if (uSettings.getAccessCode() != null && uSettings.getAccessCode().length() > 0) {
                    startActivityForResult(new Intent(this, InformarCodigoAcessoActivity.class), 117);
                } else {
                    openNavigationDrawer();
                }
            }
        }
    }
}
