/*
 * The main screen: a navigation drawer listing the MenuSection sections, each shown by its own
 * fragment. The section comes from the "secao" extra (a MenuSection key) when started, from the
 * drawer afterwards. Its settings entries open the accounts and categories lists and set, change and
 * remove the access code. The state bundle is shared by the section fragments (selected month, filters)
 * and survives recreation.
 */
package com.obnotec.controller.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.obnotec.R;
import com.obnotec.model.types.MenuSection;

import app.dao.UsuarioDao;
import app.database.DatabaseHelper;
import app.model.UserSettings;
import app.transactions.AccountBalanceFragment;
import app.transactions.BudgetFragment;
import app.transactions.GraphFragment;
import app.transactions.InvoiceCardsFragment;
import app.transactions.NotificationsFragment;
import app.transactions.OverviewFragment;
import app.transactions.SonhosFragment;
import app.transactions.TransactionsFragment2;

public class NavigationDrawerActivity extends ScreenHostActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final int GROUP_SECTIONS = 1;
    private static final int GROUP_MORE = 2;
    private static final int GROUP_SETTINGS = 3;
    private static final int ITEM_SET_CODE = 100;
    private static final int ITEM_CHANGE_CODE = 101;
    private static final int ITEM_REMOVE_CODE = 102;
    private static final int ITEM_ACCOUNTS = 103;
    private static final int ITEM_CATEGORIES = 104;
    private static final int REQUEST_SET_CODE = 119;
    private static final int REQUEST_CHANGE_CODE = 120;
    private static final int REQUEST_REMOVE_CODE = 121;
    private static final int REQUEST_NEW_CODE = 122;
    /** The code asked after a return from the background (AccessCodeLifecycle). */
    private static final int REQUEST_ACCESS_CODE = 117;

    /** The code being replaced while the new one is typed; put back if that is abandoned. */
    private String replacedCode;

    private MenuSection section;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        ActivityHelper.setupFabMenu(this, (FloatingActionMenu) findViewById(R.id.fab_button), 6);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_abrir, R.string.nav_fechar);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        buildMenu(navigationView.getMenu());
        navigationView.setNavigationItemSelectedListener(this);

        initStateBundle(savedInstanceState);
        if (savedInstanceState != null) {
            section = MenuSection.parse(savedInstanceState.getString("section"));
            replacedCode = savedInstanceState.getString("replacedCode");
            showTitle();
        } else {
            showSection(sectionOf(getIntent()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            getStateBundle().putAll(intent.getExtras());
        }
        showSection(sectionOf(intent));
    }

    private MenuSection sectionOf(Intent intent) {
        MenuSection requested = intent.getExtras() == null ? null : MenuSection.parse(intent.getExtras().get("secao"));
        if (requested == null || (requested == MenuSection.CARTAO_CREDITO && !ActivityHelper.isCardFeatureEnabled())) {
            return MenuSection.VISAO_GERAL;
        }
        return requested;
    }

    /**
     * One item per section, ordered by index; the sections from index 6 on form a second group, so
     * the drawer draws its divider where index 5 is skipped. Item ids are the positions plus one.
     */
    private void buildMenu(Menu menu) {
        for (MenuSection ms : MenuSection.values()) {
            if (ms == MenuSection.CARTAO_CREDITO && !ActivityHelper.isCardFeatureEnabled()) {
                continue;
            }
            int group = ms.getIndex() < MenuSection.ORCAMENTO.getIndex() ? GROUP_SECTIONS : GROUP_MORE;
            menu.add(group, ms.getPosition() + 1, ms.getIndex(), titleOf(ms)).setCheckable(true);
        }
        menu.add(GROUP_SETTINGS, ITEM_ACCOUNTS, 98, R.string.txt_editar_contas);
        menu.add(GROUP_SETTINGS, ITEM_CATEGORIES, 99, R.string.txt_editar_categorias);
        menu.add(GROUP_SETTINGS, ITEM_SET_CODE, 100, R.string.nav_codigo_acesso);
        menu.add(GROUP_SETTINGS, ITEM_CHANGE_CODE, 101, R.string.nav_alterar_codigo);
        menu.add(GROUP_SETTINGS, ITEM_REMOVE_CODE, 102, R.string.nav_remover_codigo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean hasCode = storedCode() != null;
        Menu menu = navigationView.getMenu();
        menu.findItem(ITEM_SET_CODE).setVisible(!hasCode);
        menu.findItem(ITEM_CHANGE_CODE).setVisible(hasCode);
        menu.findItem(ITEM_REMOVE_CODE).setVisible(hasCode);
    }

    private String storedCode() {
        UserSettings user = new UsuarioDao(this).findLoggedUser();
        return user == null || user.getAccessCode() == null || user.getAccessCode().isEmpty() ? null : user.getAccessCode();
    }

    private void saveCode(String code) {
        SQLiteDatabase db = DatabaseHelper.getInstance(this);
        UsuarioDao dao = new UsuarioDao(this);
        UserSettings user = dao.findFirst(db);
        user.setAccessCode(code);
        dao.saveUser(db, user);
    }

    /**
     * The access code screen sets a code when none is stored (its result action is the new code)
     * and otherwise asks for the stored one (empty action when right): then the code is removed,
     * or typed anew to change it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean ok = resultCode == RESULT_OK && data != null;
        if ((requestCode == REQUEST_SET_CODE || requestCode == REQUEST_NEW_CODE) && ok && !TextUtils.isEmpty(data.getAction())) {
            saveCode(data.getAction());
            replacedCode = null;
            Toast.makeText(this, R.string.txt_codigo_salvo, Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_NEW_CODE && replacedCode != null) {
            saveCode(replacedCode);
            replacedCode = null;
        } else if (requestCode == REQUEST_REMOVE_CODE && ok) {
            saveCode(null);
            Toast.makeText(this, R.string.txt_codigo_removido, Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_ACCESS_CODE && resultCode != RESULT_OK) {
            // The code asked after a return from the background was not given: close the app.
            getSharedPreferences("MeconPreferences", MODE_PRIVATE).edit().putBoolean("inBackground", true).apply();
            finish();
            moveTaskToBack(true);
        } else if (requestCode == REQUEST_CHANGE_CODE && ok) {
            replacedCode = storedCode();
            saveCode(null);
            startActivityForResult(new Intent(this, CodigoAcessoActivity.class), REQUEST_NEW_CODE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        int request = item.getItemId() == ITEM_SET_CODE ? REQUEST_SET_CODE
                : item.getItemId() == ITEM_CHANGE_CODE ? REQUEST_CHANGE_CODE
                : item.getItemId() == ITEM_REMOVE_CODE ? REQUEST_REMOVE_CODE : 0;
        if (request != 0) {
            startActivityForResult(new Intent(this, CodigoAcessoActivity.class), request);
            return false;
        } else if (item.getItemId() == ITEM_ACCOUNTS || item.getItemId() == ITEM_CATEGORIES) {
            startActivity(new Intent(this, item.getItemId() == ITEM_ACCOUNTS
                    ? ContasActivity.EditContasActivity.class : CategoriasActivity.EditCategoriasActivity.class));
            return false;
        }
        MenuSection selected = MenuSection.fromPosition(item.getItemId() - 1);
        if (selected != null && selected != section) {
            showSection(selected);
        }
        return true;
    }

    /** Replaces the shown fragment with the section's, which builds its own strips under the toolbar. */
    private void showSection(MenuSection selected) {
        section = selected;
        AppBarLayout appBar = findViewById(R.id.appbar_layout);
        for (int i = appBar.getChildCount() - 1; i > 0; i--) {
            appBar.removeViewAt(i);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, createFragment(selected)).commit();
        showTitle();
    }

    private void showTitle() {
        if (section == null) {
            return;
        }
        navigationView.setCheckedItem(section.getPosition() + 1);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleOf(section));
        }
    }

    private Fragment createFragment(MenuSection ms) {
        switch (ms) {
            case SALDO_CONTAS:
                return new AccountBalanceFragment();
            case CARTAO_CREDITO:
                return new InvoiceCardsFragment();
            case EXTRATO_MENSAL:
                return new TransactionsFragment2();
            case GRAFICO_MENSAL:
                return new GraphFragment();
            case ORCAMENTO:
                return new BudgetFragment();
            case SONHOS:
                return new SonhosFragment();
            case NOTIFICACOES:
                return new NotificationsFragment();
            default:
                return new OverviewFragment();
        }
    }

    private static int titleOf(MenuSection ms) {
        switch (ms) {
            case SALDO_CONTAS:
                return R.string.nav_saldo_contas;
            case CARTAO_CREDITO:
                return R.string.nav_cartao_credito;
            case EXTRATO_MENSAL:
                return R.string.nav_extrato_mensal;
            case GRAFICO_MENSAL:
                return R.string.nav_grafico_mensal;
            case ORCAMENTO:
                return R.string.nav_orcamento;
            case SONHOS:
                return R.string.nav_sonhos;
            case NOTIFICACOES:
                return R.string.nav_notificacoes;
            default:
                return R.string.nav_visao_geral;
        }
    }

    public Bundle getDrawerBundle() {
        return getStateBundle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("section", section == null ? null : section.getKey());
        outState.putString("replacedCode", replacedCode);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
