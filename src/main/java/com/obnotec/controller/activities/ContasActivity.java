/*
 * Lists the user's accounts and credit cards in a sectioned RecyclerView, and a tap on a row
 * either opens an editor or returns the row's id, depending on the subclass. onCreate builds the
 * views and reads the contaId and tipoConta extras, then starts LoadContasTask. That task fetches
 * balances off the main thread, filters them by tipoConta into the shared contas list and calls
 * populateSections to rebuild the adapter. Sync events and the floating-button events, subscribed
 * in onResume, reload the list or launch the account and card editors with request code 112, and a
 * result of 100 for that code reloads again. The two nested subclasses supply the layout and the
 * isSelectMode switch that ContaTouchListener reads.
 */
package com.obnotec.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.obnotec.R;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.UiUtils;
import com.tonicartos.superslim.LayoutManager;

import app.billing.AccountManager2;
import app.billing.AccountManager2.AccountBalance;
import com.obnotec.model.types.PaymentMethod;
import app.accounts.list.AccountListAdapter;
import app.events.EventHub;
import app.events.EventHub.SyncListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply getLayoutId, which onCreate passes to setContentView, and isSelectMode,
 * which decides what a tap on a row does.
 */
public abstract class ContasActivity extends BaseActivity {
    private AccountListAdapter adapter;
    private View loadingView;
    private View emptyView;
    private RecyclerView recyclerView;
    /**
     * Id of the row to mark as selected; it is null when the contaId extra is missing or not
     * positive, so no row is marked.
     */
    private Integer contaId;
    protected Toolbar toolbar;
    /**
     * Filtered accounts from the last completed load; it is cleared and refilled on the main
     * thread in onPostExecute and read only by populateSections.
     */
    private List<AccountBalance> contas = new ArrayList<>();

    /**
     * Type code filter taken from the tipoConta extra; null keeps every account type.
     */
    private Character tipoConta;

    /**
     * Values of the cntTipo extra: populateSections appends a suffix to section titles for 2, 3
     * and 4, while 1, which is also the default when the extra is missing, adds nothing.
     */
    public static int TIPO_ORIGEM = 2;
    public static int TIPO_DESTINO = 3;
    public static int TIPO_DEBITO = 4;
    public static int TIPO_TODOS = 1;

    /**
     * Builds the key/value row model the adapter renders. Every row starts with divider true, and
     * populateSections later turns it off for the last row of each section. Color.parseColor
     * throws IllegalArgumentException if getColor is not a parsable color string. Example: with
     * contaId 5, only the account whose id is 5 gets selected true.
     */
    private Map<String, Object> contaToMap(final AccountBalance conta) {
        final boolean selected = contaId != null && conta.getAccountId().compareTo(contaId) == 0;
        final Map<String, Object> m = new HashMap<>();
        m.put("id", conta.getAccountId());
        m.put("tipo", conta.getTypeCode());
        m.put("nome", conta.getName());
        m.put("ativo", conta.isActive());
        m.put("letra", conta.getLetter());
        m.put("divider", true);
        m.put("bandeira", conta.getFlagId());
        m.put("color", Color.parseColor(conta.getColor()));
        // A non-null update timestamp marks a row as bloqueado, the same test populateSections
        // uses to put a card in the blocked-cards section.
        m.put("bloqueado", conta.getUpdatedAt() != null);
        m.put("selected", selected);

        return m;
    }

    @SuppressWarnings("ConstantConditions")
    private void initViews() {
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.empty_data);

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbar != null) {
            ImageView image = (ImageView) collapsingToolbar.findViewById(R.id.imageView);
            if (image != null) {
                image.setImageResource(R.drawable.header_conta);
            }
        }

        // The adapter and layout manager are attached only if the layout has this view, yet
        // populateSections assumes adapter and recyclerView are non-null.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        if (recyclerView != null) {
            adapter = new AccountListAdapter(recyclerView.getContext());
            recyclerView.setAdapter(adapter);
            LayoutManager layoutManager = new LayoutManager(recyclerView.getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnItemTouchListener(new ContaTouchListener());


            Resources resources = this.getResources();
            int bottomPadding = resources.getDimensionPixelOffset(R.dimen.main_padding_bottom);
            int bottomSpace = resources.getDimensionPixelOffset(R.dimen.value_ten);
            // Top padding is value_ten and bottom padding is main_padding_bottom; when a
            // headerText extra is present, populateSections later drops the top padding to 0.
            recyclerView.setPadding(0,bottomSpace,0,bottomPadding);
        }

        // The FAB menu is set up only when the layout includes a fab_button.
        final FloatingActionMenu fab = (FloatingActionMenu) findViewById(R.id.fab_button);
        if (fab != null) {
            ActivityHelper.setupFabMenu(this, fab, 1);
            fab.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fab.toggle(true);
                }
            });
        }
    }

    /**
     * Loads balances on a pool thread and applies them on the main thread. Each run replaces
     * contas entirely, so when several reloads overlap, the data from the task that finishes last
     * is what remains.
     */
    private class LoadContasTask extends AsyncTask<Void, Void, List<AccountBalance>> {



        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected List<AccountBalance> doInBackground(final Void... params) {
            // A new AccountManager2 is built for each run, with the activity as its context.
            AccountManager2 accountManager = new AccountManager2(ContasActivity.this);
            return accountManager.listAccounts();
        }

        @Override
        protected void onPostExecute(final List<AccountBalance> result) {
            // Filtering happens here rather than in doInBackground, so contas is touched only on
            // the main thread. A null tipoConta accepts all rows; otherwise only exact type-code
            // matches are kept.
            contas.clear();
            for (AccountBalance c : result) {
                if(tipoConta == null || tipoConta.compareTo(c.getTypeCode()) == 0) {
                    contas.add(c);
                }
            }
            populateSections();
            showLoading(false);
        }
    }

    private void loadContas() {
        // THREAD_POOL_EXECUTOR lets loads run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        new LoadContasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showLoading(final boolean shouldShow) {
        if (loadingView != null) {
            loadingView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the adapter from contas. Cards are split into active or blocked by getUpdatedAt,
     * and other accounts into active or inactive by isActive. Sections are added in a fixed order
     * (active accounts, active cards, blocked cards, inactive), and an empty group adds no
     * section.
     */
    private void populateSections() {
        adapter.clear();

        final List<Map<String, Object>> ativos = new ArrayList<>();
        final List<Map<String, Object>> cartaoAtivo = new ArrayList<>();
        final List<Map<String, Object>> inativos = new ArrayList<>();
        final List<Map<String, Object>> cartaoBloqueado = new ArrayList<>();

        for (AccountBalance b : contas) {
            Map<String, Object> c = contaToMap(b);
            if(PaymentMethod.CARTAO.matches(b.getTypeCode()))  {
                if(b.getUpdatedAt() == null)
                    cartaoAtivo.add(c);
                else
                    cartaoBloqueado.add(c);
            } else  {
                if (!b.isActive())
                    inativos.add(c);
                else
                    ativos.add(c);
            }
        }

        // An optional headerText extra goes above all sections, and the top padding is removed so
        // the header sits at the top edge.
        if(getIntent().hasExtra("headerText")) {
            adapter.addHeader(getIntent().getStringExtra("headerText"));
            recyclerView.setPadding(recyclerView.getPaddingLeft(), 0, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }

        if (!ativos.isEmpty()) {
            // The last row of each section has its divider turned off. Example: with three active
            // accounts, the first two keep divider true and the third gets false.
            ativos.get(ativos.size() - 1).put("divider", false);
            String sectionText = getString(R.string.txt_contas);
            // cntTipo picks the title suffix: 2 adds txt_origem, 3 adds txt_destino and 4 adds
            // txt_debito, while 1 (the default) or any other value leaves the plain title.
            int filtroCnt = getIntent().getIntExtra("cntTipo", TIPO_TODOS);
            if(filtroCnt != TIPO_TODOS)  {
                if(filtroCnt == TIPO_ORIGEM) {
                    sectionText +=  " "+ getString(R.string.txt_origem);
                }
                else if(filtroCnt == TIPO_DESTINO) {
                    sectionText +=  " "+getString(R.string.txt_destino);
                }
                else if(filtroCnt == TIPO_DEBITO) {
                    sectionText += " "+getString(R.string.txt_debito);
                }
            }

            adapter.addSection(sectionText, ativos);
        }

        // Active cards use the same title suffix rule as the accounts section.
        if (!cartaoAtivo.isEmpty()) {
            cartaoAtivo.get(cartaoAtivo.size() - 1).put("divider", false);
            String sectionText = getString(R.string.txt_cartoes_credito);
            int filtroCnt = getIntent().getIntExtra("cntTipo", TIPO_TODOS);
            if(filtroCnt != TIPO_TODOS)  {
                if(filtroCnt == TIPO_ORIGEM) {
                    sectionText +=  " "+ getString(R.string.txt_origem);
                }
                else if(filtroCnt == TIPO_DESTINO) {
                    sectionText +=  " "+getString(R.string.txt_destino);
                }
                else if(filtroCnt == TIPO_DEBITO) {
                    sectionText += " "+getString(R.string.txt_debito);
                }
            }

            adapter.addSection(sectionText, cartaoAtivo);
        }

        // Cards with a non-null update timestamp are listed in this section, with the same title
        // suffix rule.
        if (!cartaoBloqueado.isEmpty()) {
            cartaoBloqueado.get(cartaoBloqueado.size() - 1).put("divider", false);
            String sectionText = getString(R.string.txt_cartoes_bloqueados);
            int filtroCnt = getIntent().getIntExtra("cntTipo", TIPO_TODOS);
            if(filtroCnt != TIPO_TODOS)  {
                if(filtroCnt == TIPO_ORIGEM) {
                    sectionText +=  " "+ getString(R.string.txt_origem);
                }
                else if(filtroCnt == TIPO_DESTINO) {
                    sectionText +=  " "+getString(R.string.txt_destino);
                }
                else if(filtroCnt == TIPO_DEBITO) {
                    sectionText += " "+getString(R.string.txt_debito);
                }
            }

            adapter.addSection(sectionText, cartaoBloqueado);
        }

        // Inactive accounts never get a cntTipo suffix.
        if (!inativos.isEmpty()) {
            inativos.get(inativos.size() - 1).put("divider", false);
            adapter.addSection(getString(R.string.txt_inativas), inativos);
        }
        adapter.notifyDataSetChanged();
        // emptyView must exist in the layout; it is shown only when the adapter reports zero
        // items.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 117 is the code MeconActivity uses for InformarCodigoAcessoActivity. Any result
        // other than RESULT_OK records inBackground in preferences, closes this screen and sends
        // the task to the back.
        if (requestCode == 117) {
            if (resultCode != RESULT_OK) {
                SharedPreferences sharedPref = getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
                sharedPref.edit().putBoolean("inBackground", true).apply();
                finish();
                moveTaskToBack(true);
            }
        } else if (resultCode == 100 && requestCode == 112) {
            loadContas();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In floating mode the floating window layout is applied before super.onCreate and
        // setContentView, and the close icon replaces the back arrow.
        final boolean isFloating = isFloatingWindow();
        if(isFloating) {
            applyFloatingWindowLayout(R.dimen.dialog_valor_floating_width, R.dimen.dialog_valor_floating_height,1,0.6f);
        }
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        //Inicializa toolbar como toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setTitle(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(isFloating?R.drawable.ic_close_white_24dp:R.drawable.ic_arrow_back_white_24dp);
        }

        // initViews must run before loadContas, because populateSections uses the adapter and
        // empty view that initViews finds.
        initViews();
        // Example: a missing extra reads as 0 and becomes null, while 5 stays 5, so the row with
        // id 5 is selected.
        contaId = getIntent().getIntExtra("contaId", 0);
        contaId = contaId.compareTo(0) > 0 ? contaId : null;

        // tipoConta stays null, meaning no filter, unless the extra is present; the DEBITO default
        // is used only if the value under that key is not a char.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("tipoConta")) {
            this.tipoConta = getIntent().getCharExtra("tipoConta", PaymentMethod.DEBITO.getCode());
        }
        loadContas();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contas, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ActivityHelper runs a sync every time this screen is destroyed.
        ActivityHelper.runSync(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subscriptions are dropped here and again in onStop and re-added in onResume, so events reach
     * this screen only while it is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.unregisterSyncReceiver(this);
        EventHub.unsubscribe("doSync", this);
        EventHub.unsubscribe("actionButton_Conta", this);
        EventHub.unsubscribe("actionButton_CartaoCredito", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.registerSyncReceiver(this);
        EventHub.subscribe("doSync", this, syncListener);
        EventHub.subscribe("actionButton_Conta", this, actionListener);
        EventHub.subscribe("actionButton_CartaoCredito", this, actionListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.notifyLoginExpired(this);
        EventHub.unsubscribe("doSync", this);
        EventHub.unsubscribe("actionButton_Conta", this);
        EventHub.unsubscribe("actionButton_CartaoCredito", this);
    }

    /**
     * Any doSync event reloads the list.
     */
    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onEvent(FragmentActivity owner, Object... args) {
            loadContas();
        }
    };

    /**
     * Both floating-button events share this listener. args[0] must be the event name as a String,
     * and it picks the editor to open. Events are ignored once the activity is finishing or when
     * they carry no arguments.
     */
    private SyncListener actionListener = new SyncListener() {
        @Override
        public void onEvent(FragmentActivity owner, Object... args) {
            if (isFinishing() || args == null || args.length == 0) {
                return;
            }

            String type = (String) args[0];
            if (type.equalsIgnoreCase("actionButton_Conta")) {

                Intent intent = new Intent(ContasActivity.this, ContaActivity.class);
                startActivityForResult(intent, 112);
            } else if(type.equalsIgnoreCase("actionButton_CartaoCredito")) {
                Intent intent = new Intent(ContasActivity.this, CartaoCreditoActivity.class);
                startActivityForResult(intent, 112);
            }
        }
    };

    /**
     * isSelectMode returns true here, so a tapped row opens its editor; this subclass uses the
     * plain recyclerview layout.
     */
    public static class EditContasActivity extends ContasActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.txt_editar_contas);
            }

            // The screen name is sent only on a fresh start, not after recreation from saved
            // state.
            if (savedInstanceState == null) {
                Analytics.sendScreenName(getResources().getString(R.string.screen_contas_editar));
            }
        }

        @Override
        protected void onResume() {
            super.onResume();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(0);
            }
        }

        @Override
        protected boolean isSelectMode() {
            return true;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_recyclerview;
        }
    }

    /**
     * A tap returns the row's id to the caller; the title, header image and header color come from
     * the titleText, titleImage and titleColor extras.
     */
    public static class SelectContasActivity extends ContasActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(0);

                TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText(getIntent().getStringExtra("titleText"));

                AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
                if (mAppBarLayout != null) {
                    int titleBgColor = getIntent().getIntExtra("titleColor", -1);
                    int titleBgImage = getIntent().getIntExtra("titleImage", -1);
                    // The header image and color change only when both extras are given; -1 means
                    // not supplied.
                    if (titleBgColor != -1 && titleBgImage != -1) {
                        ImageView imageView = (ImageView) mAppBarLayout.findViewById(R.id.imageView);
                        CollapsingToolbarLayout mCollapsingToolbar = (CollapsingToolbarLayout) mAppBarLayout.findViewById(R.id.collapsing_toolbar);
                        if (imageView != null && mCollapsingToolbar != null) {
                            imageView.setImageResource(titleBgImage);
                            mCollapsingToolbar.setContentScrimColor(ContextCompat.getColor(getBaseContext(), titleBgColor));
                            mAppBarLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), titleBgColor));
                        }
                    }
                }
            }

            // The showcase and analytics run only on a fresh start, so a recreation does not show
            // the tutorial again.
            if (savedInstanceState == null) {
                showShowcase();
                Analytics.sendScreenName(getResources().getString(R.string.screen_contas_selecionar));
            }
        }

        private void showShowcase() {
            FloatingActionMenu fab = (FloatingActionMenu) findViewById(R.id.fab_button);
            if (fab == null) {
                return;
            }

            // Density is truncated to an int and floored at 1 to serve as the margin multiplier.
            // Example: 2.75 gives 2 and 40px margins; 0.75 gives 0, which is raised to 1, so the
            // margins are 20px.
            int density = Float.valueOf(getResources().getDisplayMetrics().density).intValue();
            density = density < 1 ? 1 : density;

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lps.setMargins(20 * density, 20 * density, 20 * density, 20 * density);

            // The tutorial is anchored to the FAB, and its button is placed bottom-left with the
            // margins computed above.
            UiUtils.TutorialFabTarget mButtonField = new UiUtils.TutorialFabTarget(fab, getResources());

            ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
            builder.setTarget(mButtonField);
            builder.replaceEndButton(R.layout.showcase_custom_buttom);
            builder.withMaterialShowcase();
            builder.setStyle(R.style.CustomShowcaseTheme);
            builder.setContentTitle(getResources().getText(R.string.showcase_title_contas));
            builder.setContentText(getResources().getText(R.string.showcase_body_contas));
            builder.singleShot(600L);

            ShowcaseView mButtonShowcase = builder.build();
            mButtonShowcase.setButtonText(getResources().getText(R.string.showcase_entendi));
            mButtonShowcase.setButtonPosition(lps);
        }

        @Override
        protected boolean isSelectMode() {
            return false;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_recyclerview_with_image;
        }
    }

    /**
     * Consumes only single taps on a row; other gestures pass through to the RecyclerView.
     */
    private class ContaTouchListener implements RecyclerView.OnItemTouchListener {
        private final GestureDetector gestureDetector;

        public ContaTouchListener() {
            // Because onSingleTapUp returns true, a completed single tap is reported as handled by
            // gestureDetector.onTouchEvent.
            gestureDetector = new GestureDetector(ContasActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
            View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            boolean retorno = false;

            if (childView != null && gestureDetector.onTouchEvent(motionEvent)) {
                int position = recyclerView.getChildAdapterPosition(childView);
                // Taps on section headers and other non-item positions are ignored.
                if (!adapter.isContentPosition(position)) {
                    return false;
                }

                Map<String, Object> value = adapter.getItemData(position);
                if (value == null) {
                    return false;
                }
                // The id and tipo values are the ones contaToMap put into the row.
                Integer idConta = (Integer) value.get("id");
                Character contaTipo = (Character) value.get("tipo");

                // edit conta
                if (isSelectMode()) {
                    Intent intent = null;
                    if(PaymentMethod.CARTAO.matches(contaTipo)) {
                        intent = new Intent(ContasActivity.this, CartaoCreditoActivity.class);
                    } else {
                        intent = new Intent(ContasActivity.this, ContaActivity.class);
                    }
                    intent.putExtra("cntId", idConta);
                    startActivityForResult(intent, 112);
                } else {
                    // The chosen id is passed back as the result Intent's action string, so
                    // callers must read it from getAction and parse it.
                    setResult(RESULT_OK, new Intent().setAction(String.valueOf(idConta)));
                    finish();
                }

                // Returning true intercepts the tap, so the row does not also receive it.
                retorno = true;
            }

            return retorno;
        }

        @Override
        public void onTouchEvent(RecyclerView v, MotionEvent event) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    }

    /**
     * The layout passed to setContentView in onCreate; populateSections expects it to include
     * empty_data.
     */
    protected abstract int getLayoutId();

    /**
     * Decides what a row tap does: true opens the editor, and false returns the id and finishes.
     */
    protected abstract boolean isSelectMode();

}
