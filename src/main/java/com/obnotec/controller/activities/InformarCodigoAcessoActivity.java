/*
 * Access-code screen, launched from MeconActivity with request 117, that adds a menu with about,
 * feedback, help and sign-out, and turns off the up button. Signing out rewrites the stored user
 * inside one transaction, clears any saved auth token and restarts the app at InicioActivity in a
 * fresh task.
 */
package com.obnotec.controller.activities;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;

import com.obnotec.R;
import com.obnotec.utils.DialogUtils;

import app.database.DatabaseHelper;
import app.dao.UsuarioDao;
import app.model.UserSettings;

public class InformarCodigoAcessoActivity extends CodigoAcessoActivity {
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_codigoacesso, menu);
        return true;
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_sobre:
                DialogUtils.showAboutDialog(getSupportFragmentManager());
                return true;
            case R.id.menu_item_feedback:
                sendFeedbackEmail();
                return true;
            case R.id.menu_item_ajuda:
                Intent intent = new Intent(this, AjudaActivity.class);
                // REORDER_TO_FRONT brings an existing help screen forward instead of stacking a
                // second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return true;
            case R.id.menu_item_sair:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendFeedbackEmail() {
        // Opens a chooser listing apps that handle text/html sends, prefilled with the subject and
        // recipient from resources.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/html")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_feedback_subject))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.txt_feedback_to)});
        startActivity(Intent.createChooser(intent, getString(R.string.txt_complete_acao_usando) + ":"));
    }

    protected void logout() {
        SQLiteDatabase dbGrava = null;
        try {
            // The transaction is marked successful only when a user row exists, so endTransaction
            // in the finally block commits in that case and rolls back otherwise.
            dbGrava = DatabaseHelper.getInstance(this);
            dbGrava.beginTransaction();
            UsuarioDao dao = new UsuarioDao(this);
            UserSettings usuario = dao.findFirst(dbGrava);
            if(usuario != null) {

                dao.insertUserWithoutLogin(dbGrava, usuario);

                // The transaction is marked successful before the preference work, so the database
                // change is still committed if invalidating the token throws.
                dbGrava.setTransactionSuccessful();

                SharedPreferences sp = getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
                // Caso exista a autenticacao do google, apague-a.
                if (sp.contains("authToken")) {
                    // A missing authServico counts as google, so the token is invalidated through
                    // AccountManager unless another service is recorded; both keys are then
                    // removed.
                    if ("google".equals(sp.getString("authServico", "google"))) {
                        AccountManager.get(this).invalidateAuthToken("com.google",
                                sp.getString("authToken", null));
                    }
                    sp.edit().remove("authServico").remove("authToken").apply();
                }
            }
        } finally {
            if (dbGrava != null) {
                dbGrava.endTransaction();
            }
        }

        // Runs even when no user was found; NEW_TASK with CLEAR_TASK drops every screen in the
        // current task.
        Intent intent = new Intent(getApplicationContext(), InicioActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
