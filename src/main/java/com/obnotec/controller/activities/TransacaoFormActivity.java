/*
 * Shared base of the transaction forms (TransacaoActivity, TransacaoCartaoActivity and
 * TransacaoPagamentoActivity), written from what the three forms call. It keeps the form state in
 * formData (saved with the instance state), loads the accounts, cards and categories the forms
 * pick from, binds the fields every form layout has, builds the common part of the entry
 * (date, description, amount, paid flag, note), saves and deletes it through RecurrenceService,
 * opens the calculator (request 111) and the date picker, and turns dialog answers into
 * onAcaoDialogo (positive button) and onDialogoConfirmado (negative button). Leaving the form
 * starts a sync.
 */
package com.obnotec.controller.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.controller.custom.CustomDatePickerDialog;
import com.obnotec.exception.ObjetoNaoEncontradoException;
import com.obnotec.model.types.CategoryType;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.model.types.TransactionTypes;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.DialogUtils.DialogAction;
import com.obnotec.utils.UiUtils;

import app.billing.AccountManager2.AccountBalance;
import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.billing.InvoiceManager;
import app.billing.RecurrenceService;
import app.billing.RecurrenceService.RecurringEntryInput;
import app.cache.DataManager;
import app.dao.TransacaoDao;
import app.database.DatabaseHelper;
import app.model.Transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TransacaoFormActivity extends BaseActivity
        implements DialogUtils.DialogListener, CustomDatePickerDialog.CustomDatePickerListener {

    /** Fields every form layout has; each form extends it with its own. */
    protected class FormViews {
        Toolbar toolbar;
        NestedScrollView scrollTransacao;
        AutoCompleteTextView trsDescricao;
        TextView trsValor, trsValorLabel, trsData, trsDataLabel;
        CheckBox trsConsolidada;
        EditText trsNota;
        View painelCategoria, painelMaisOpcoes, btMaisOpcoes;
        TextView trsCategoriaNome;
        CircleView trsCategoriaIcone;
        View painelDataFatura;
        TextView trsDataFatura, trsDataFaturaLabel, infoDataFatura;
    }

    /** The form's values by field key ("trsCntOrigemId", "trsDataTransacao", ...). */
    protected Bundle formData = new Bundle();

    /** Every account (cards included), the accounts that are not cards, and the cards, by account id. */
    protected Map<Integer, AccountBalance> contasPorId;
    protected Map<Integer, AccountBalance> contasSemCartaoPorId;
    protected Map<Integer, InvoiceManager.CardInvoice> itensPorId;
    protected Map<Integer, CategoryManager.CategoryNode> categoriasPorId;
    protected Integer semCategoriaId;
    protected Integer transferenciaId;

    /** When the screen was opened: the reference time for invoice amounts and the default date. */
    protected long dataCriacao = System.currentTimeMillis();

    protected SugestoesAdapter sugestoesAdapter;

    public abstract FormViews getViews();

    protected abstract TransacaoFormActivity getTelaAtual();

    protected abstract int getTitulo();

    /** True when the form is in a mode that hides the category panel (transfers, debit payments). */
    protected abstract boolean isOcultarCategoria();

    protected abstract void atualizarData(long data);

    protected abstract void setCategoria(Integer categoriaId);

    protected abstract void setContas(Integer cntOrigemId, Integer cntDestinoId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBundle("formData") != null) {
            formData = savedInstanceState.getBundle("formData");
        }
        sugestoesAdapter = new SugestoesAdapter();
        carregarDados();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("formData", formData);
    }

    /** Sends what the form saved, as the other forms do. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.runSync(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setPainelMaisOpcoes(formData.getInt("painelMaisOpcoes", View.GONE));
        getViews().painelCategoria.setVisibility(isOcultarCategoria() ? View.GONE : View.VISIBLE);
    }

    /** Reloads the accounts, cards and categories, e.g. after a picker screen may have changed them. */
    protected void carregarDados() {
        SQLiteDatabase db = DatabaseHelper.getInstance(this);
        contasPorId = new LinkedHashMap<>();
        contasSemCartaoPorId = new LinkedHashMap<>();
        for (AccountBalance conta : new AccountManager2(this).loadAccounts(db)) {
            contasPorId.put(conta.getAccountId(), conta);
            if (!PaymentMethod.CARTAO.matches(conta.getTypeCode())) {
                contasSemCartaoPorId.put(conta.getAccountId(), conta);
            }
        }
        itensPorId = new LinkedHashMap<>();
        for (InvoiceManager.CardInvoice cartao : new InvoiceManager(this).loadInvoices(db)) {
            itensPorId.put(cartao.getAccountId(), cartao);
        }
        CategoryManager categoryManager = new CategoryManager(this);
        categoriasPorId = new LinkedHashMap<>();
        for (CategoryManager.CategoryNode categoria : categoryManager.listCategories()) {
            categoriasPorId.put(categoria.getCategoryId(), categoria);
        }
        semCategoriaId = categoryManager.getCategoryIdByCode(CategoryType.SEM_CATEGORIA.getCode());
        transferenciaId = categoryManager.getCategoryIdByCode(CategoryType.TRANSFERENCIA.getCode());
    }

    protected void vincularViews() {
        FormViews views = getViews();
        views.toolbar = findViewById(R.id.toolbar);
        views.scrollTransacao = findViewById(R.id.scrollTransacao);
        views.trsDescricao = findViewById(R.id.trsDescricao);
        views.trsValor = findViewById(R.id.trsValor);
        views.trsValorLabel = findViewById(R.id.trsValorLabel);
        views.trsData = findViewById(R.id.trsData);
        views.trsDataLabel = findViewById(R.id.trsDataLabel);
        views.trsConsolidada = findViewById(R.id.trsConsolidada);
        views.trsNota = findViewById(R.id.trsNota);
        views.painelCategoria = findViewById(R.id.painelCategoria);
        views.painelMaisOpcoes = findViewById(R.id.painelMaisOpcoes);
        views.btMaisOpcoes = findViewById(R.id.btMaisOpcoes);
        views.trsCategoriaNome = findViewById(R.id.trsCategoriaNome);
        views.trsCategoriaIcone = findViewById(R.id.trsCategoriaIcone);
        views.painelDataFatura = findViewById(R.id.painelDataFatura);
        views.trsDataFatura = findViewById(R.id.trsDataFatura);
        views.trsDataFaturaLabel = findViewById(R.id.trsDataFaturaLabel);
        views.infoDataFatura = findViewById(R.id.infoDataFatura);
    }

    /** Shows or hides the extra options; the "more options" button shows while they are hidden. */
    protected void setPainelMaisOpcoes(int visibility) {
        formData.putInt("painelMaisOpcoes", visibility);
        getViews().painelMaisOpcoes.setVisibility(visibility);
        getViews().btMaisOpcoes.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void onClickMaisOpcoes(View view) {
        setPainelMaisOpcoes(View.VISIBLE);
        new DelayedScrollTask().execute();
    }

    /**
     * Colours the toolbar and status bar for the transaction kind ('C' account, 'A' card, 'B'
     * payment) and type, and sets the title the form gives for it.
     */
    protected void aplicarTema(char tipoTransacao, Object tipo) {
        int[] cores = TransactionTypes.colorsFor(tipoTransacao, tipo);
        if (getViews().toolbar != null) {
            getViews().toolbar.setBackgroundColor(ContextCompat.getColor(this, cores[0]));
        }
        if (UiUtils.isLollipopOrLater()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, cores[1]));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getTitulo());
        }
    }

    /** The text of resId with the value in bold. */
    protected CharSequence formatarTextoDestaque(int resId, String valor) {
        String texto = getString(resId, valor);
        SpannableStringBuilder ssb = new SpannableStringBuilder(texto);
        int inicio = texto.lastIndexOf(valor);
        if (inicio >= 0) {
            ssb.setSpan(new StyleSpan(Typeface.BOLD), inicio, inicio + valor.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    protected void exibirErro(String mensagem) {
        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogAction.ACAO_ERRO, mensagem);
    }

    /** The transaction changed or vanished meanwhile (e.g. by a sync): the form closes on OK. */
    protected void exibirErroTimestamp() {
        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogAction.ACAO_ERRO_TIMESTAMP, getString(R.string.error_transacao_alterada));
    }

    /**
     * Opens the calculator for request 111: floating on large screens, full screen otherwise.
     * tipoTransacao names the kind of form; tipoValor, when given, lets the calculator change the type.
     */
    protected void abrirValorDialog(char tipoTransacao, Character tipoValor, String valor, int totalContas) {
        boolean grande = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        Intent intent = new Intent(this, grande ? TransacaoValorDialogActivity.class : TransacaoValorDefaultActivity.class);
        intent.putExtra("tipoTransacao", tipoTransacao);
        if (tipoValor != null) {
            intent.putExtra("tipoValor", tipoValor.charValue());
        }
        intent.putExtra("valor", valor == null ? "" : valor);
        intent.putExtra("totalContas", totalContas);
        startActivityForResult(intent, 111);
    }

    protected void abrirSeletorData() {
        Calendar data = DateMoneyUtils.getCalendar(formData.getLong("trsDataTransacao", dataCriacao));
        new CustomDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                getTelaAtual().atualizarData(DateMoneyUtils.toMillis(year, month, dayOfMonth));
            }
        }, data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDatePickerCancelled(DialogInterface dialog, int reason, long sku) {
    }

    /**
     * The part of the entry every form shares; the form completes type, accounts and category.
     * Shows the error and returns null when the amount is missing.
     */
    protected RecurringEntryInput montarTransacao() {
        FormViews views = getViews();
        BigDecimal valor = DateMoneyUtils.parseBigDecimal(views.trsValor.getText());
        if (valor == null || valor.signum() <= 0) {
            exibirErro(getString(R.string.error_campo_obrigatorio, views.trsValorLabel.getText()));
            return null;
        }
        RecurringEntryInput trs = RecurringEntryInput.createNew(formData.getLong("trsDataTransacao", dataCriacao), null, null, null);
        if (formData.getInt("trsId", -1) > 0) {
            trs.setTransactionId(formData.getInt("trsId"));
        }
        if (formData.containsKey("syncTimestamp")) {
            trs.setSyncTimestamp(formData.getLong("syncTimestamp"));
        }
        // The occurrence being edited, and whether the following ones change with it.
        trs.setDueDate(formData.getLong("trsDataOriginal", trs.getDate()));
        trs.setFuture(formData.getBoolean("trsFuturas"));
        trs.setAmount(valor);
        String descricao = DateMoneyUtils.toTrimmedString(views.trsDescricao.getText());
        trs.setDescription(descricao == null ? getString(R.string.txt_transacao_sem_descricao) : descricao);
        trs.setPaid(views.trsConsolidada.isChecked());
        trs.setReference(DateMoneyUtils.toTrimmedString(views.trsNota.getText()));
        return trs;
    }

    /** Saves the entry; false when the stored transaction is gone. */
    protected boolean atualizarTransacao(RecurringEntryInput trs) {
        try {
            new RecurrenceService(this).save(trs);
        } catch (ObjetoNaoEncontradoException e) {
            exibirErroTimestamp();
            return false;
        }
        DataManager.getInstance().invalidate();
        setResult(RESULT_OK);
        return true;
    }

    /** Deletes the edited transaction (with the following occurrences when trsFuturas is set). */
    protected void excluirTransacao() {
        RecurringEntryInput trs = new RecurringEntryInput();
        trs.setTransactionId(formData.getInt("trsId"));
        trs.setDueDate(formData.getLong("trsDataOriginal"));
        trs.setFuture(formData.getBoolean("trsFuturas"));
        try {
            new RecurrenceService(this).update(trs);
        } catch (ObjetoNaoEncontradoException e) {
            exibirErroTimestamp();
            return;
        }
        DataManager.getInstance().invalidate();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transacao, menu);
        menu.findItem(R.id.menu_item_excluir).setVisible(formData.getInt("trsId", -1) > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_salvar) {
            hideKeyboard();
            RecurringEntryInput trs = montarTransacao();
            if (trs != null && atualizarTransacao(trs)) {
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_item_excluir) {
            DialogUtils.showActionDialog(getSupportFragmentManager(), DialogAction.APAGAR_OBJETO, R.string.txt_excluir_transacao,
                    getString(formData.getBoolean("trsFuturas") ? R.string.msg_excluir_transacao_futuras : R.string.msg_excluir_transacao),
                    R.string.btn_excluir, R.string.btn_cancelar);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Positive answer of a dialog shown by the form. */
    public boolean onAcaoDialogo(DialogAction acao, Object... params) {
        if (DialogAction.APAGAR_OBJETO.matchesCode(acao)) {
            excluirTransacao();
        } else if (DialogAction.ACAO_ERRO_TIMESTAMP.matchesCode(acao)) {
            finish();
        }
        return true;
    }

    /** Negative answer of a dialog shown by the form. */
    public boolean onDialogoConfirmado(DialogAction acao, Object... params) {
        return true;
    }

    @Override
    public boolean onPositiveClick(DialogAction type, Object... params) {
        return onAcaoDialogo(type, params);
    }

    @Override
    public boolean onNegativeClick(DialogAction type, Object... params) {
        return onDialogoConfirmado(type, params);
    }

    @Override
    public void onSingleChoiceClick(DialogAction type, Bundle params, int choice) {
    }

    @Override
    public void onMultiChoiceConfirm(DialogAction type, Bundle params, boolean[] selectedState) {
    }

    @Override
    public void onCancelClick(DialogAction type, Bundle params) {
    }

    /** Scrolls a panel that was just shown into view, once it has been laid out. */
    protected class DelayedScrollTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            getViews().scrollTransacao.smoothScrollBy(0, 500);
        }
    }

    /**
     * Suggestions for the description: earlier entries whose description holds the typed text.
     * Each row's text carries the tag "accountId_categoryId" the forms read on a pick.
     */
    protected class SugestoesAdapter extends ArrayAdapter<Transaction> {
        SugestoesAdapter() {
            super(TransacaoFormActivity.this, R.layout.item_sugestao, new ArrayList<Transaction>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sugestao, parent, false);
            }
            Transaction trs = getItem(position);
            TextView texto = (TextView) ((ViewGroup) convertView).getChildAt(0);
            texto.setText(trs.getDescription());
            texto.setTag(trs.getSourceAccountId() + "_" + trs.getCategoryId());
            return convertView;
        }

        /** The list is already the search result: the filter passes it on as it is. */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return ((Transaction) resultValue).getDescription();
                }
            };
        }
    }

    /** Refreshes the suggestions as the description is typed; the transfer category is left out. */
    protected class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!getViews().trsDescricao.hasFocus()) {
                return;
            }
            List<Transaction> encontradas = new TransacaoDao(TransacaoFormActivity.this).buscarDescricoesSimilares(
                    DatabaseHelper.getInstance(TransacaoFormActivity.this), s.toString(), new int[]{transferenciaId});
            sugestoesAdapter.clear();
            sugestoesAdapter.addAll(encontradas);
        }
    }
}
