/*
 * Builds the form that records a payment of a credit-card invoice as a transaction. onCreate binds
 * the views, picks the card from the intent's "contaId" (or the first key of itensPorId), loads
 * the invoice for the month of the payment date, and loadTransacao prefills the amount still owed,
 * the accounts and the category. All field state lives in formData under keys such as
 * trsCntOrigemId, trsIsCntDebito and trsDataFatura, which every method reads and writes;
 * updateStatus re-derives the invoice dates and status panel after each change. montarTransacao
 * validates that state and builds the RecurringEntryInput, either a RECEITA entry with a category
 * or, in debit-account mode, a transfer.
 */
package com.obnotec.controller.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.controller.custom.MonthYearPicker;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.UiUtils;

import app.accounts.list.ItemSpinnerAdapter;
import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.billing.InvoiceManager;
import app.billing.RecurrenceService.RecurringEntryInput;
import app.model.Account2;
import app.model.Transaction;
import com.obnotec.model.types.CardBrand;
import com.obnotec.model.types.DebitTransactionType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TransacaoPagamentoActivity extends TransacaoFormActivity {

    /**
     * Payment-specific widgets added to the base form views; they are only filled in by
     * vincularViews, so every method that touches them needs onCreate to have bound them first.
     */
    private class TransacaoViews extends TransacaoFormActivity.FormViews {
        View painelDados;
        CircleView contaIcone;
        TextView contaValue;
        TextView pgmSaldo;
        TextView pgmStatus;
        TextView pgmFatura;
        TextView faturaValor;
        View painelContaDestino;
        CheckBox isContaDebito;
        CircleView contaDebitoIcone;
        Spinner contaDebitoSpinner;
    }

    /**
     * Does no work in the background; its only purpose is that onPostExecute runs later on the UI
     * thread, so focus is cleared from the description and the scroll view after the code that
     * scheduled it has finished.
     */
    private class FocusClearTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            views.trsDescricao.clearFocus();
            views.scrollTransacao.clearFocus();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }


    /**
     * Invoice being paid, looked up by card account id and the first-of-month payment date in
     * onCreate or onRestoreInstanceState. updateStatus, loadTransacao and onActivityResult
     * dereference it without a null check, so it must be loaded before any of them runs.
     */
    private InvoiceManager.Invoice transacao;
    /**
     * Adapter over the non-card accounts for the debit-account spinner; built in carregarDados.
     */
    private ItemSpinnerAdapter contaAdapter;

    protected TransacaoViews views;

    /**
     * Opens a month/year picker seeded from the invoice date (key "trsDataFatura") or, for any
     * other key, the payment date, and stores the first day of the chosen month under that key.
     * Because getDatasFatura prefers a stored value, this becomes a manual override of the date
     * the card schedule would give.
     */
    private void pickDate(final String chave) {
        final long[] datas = getDatasFatura(false);

        // Both dates are -1 only when no card could be resolved, so there is nothing to pick.
        if (datas[0] == -1l && datas[1] == -1l) return;

        final Calendar calendar = DateMoneyUtils.getCalendar(chave.compareToIgnoreCase("trsDataFatura") == 0 ? datas[0] : datas[1]);

        final MonthYearPicker picker = new MonthYearPicker(this);
        // Years before 2000 cannot be chosen in the picker.
        picker.setMinYear(2000);
        picker.buildWithTitle(R.string.txt_escolha_data, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar selecionado = DateMoneyUtils.getToday();
                        // The day is set to 1 before the month so a lenient Calendar cannot roll
                        // over: starting on the 31st and setting February would otherwise land in
                        // March.
                        selecionado.set(Calendar.DAY_OF_MONTH, 1);
                        selecionado.set(Calendar.YEAR, picker.getSelectedYear());
                        selecionado.set(Calendar.MONTH, picker.getSelectedMonth());

                        formData.putLong(chave, selecionado.getTimeInMillis());
                        // Refreshes the date label and the "date changed" warning with the new
                        // override.
                        updateStatus();
                    }
                }, null);
        picker.show();
    }

    // Returns {invoice date, invoice payment date}, or -1 for both when no card is selected
    private long[] getDatasFatura(boolean ignorarDataFatura) {
        long dataTransacao, dataFatura, dataPgmFatura;
        InvoiceManager.CardInvoice cartao;

        // The card comes from the source account, or from the destination only while debit mode is
        // on; ids of 0 or less count as none, and an id that is not a key of itensPorId also
        // yields null.
        int cntOrigemId = formData.getInt("trsCntOrigemId", -1);
        int cntDestinoId = formData.getBoolean("trsIsCntDebito") ? formData.getInt("trsCntDestinoId", -1) : -1;
        InvoiceManager.CardInvoice cartaoOrigem = (cntOrigemId > 0) ? itensPorId.get(cntOrigemId) : null;
        InvoiceManager.CardInvoice cartaoDestino = (cntDestinoId > 0) ? itensPorId.get(cntDestinoId) : null;

        if (cartaoOrigem != null || cartaoDestino != null) {
            // When both sides resolve to a card, the source card wins.
            cartao = (cartaoOrigem != null) ? cartaoOrigem : cartaoDestino;

            // With ignorarDataFatura set, the stored override is discarded and the result is what
            // the card's schedule alone produces; updateStatus and atualizarData compare both
            // variants to detect a manual change.
            dataFatura = ignorarDataFatura ? -1 : formData.getLong("trsDataFatura", -1);

            if (dataFatura == -1) {
                // With no override, the due time is derived from the transaction date in formData.
                dataFatura = cartao.getDueTime(formData.getLong("trsDataTransacao", -1));
            }

            // Element 0 of the result is this closing time, derived from the due time, not the due
            // time itself.
            dataTransacao = cartao.getClosingTime(dataFatura);

            dataPgmFatura = formData.getLong("trsPgmFatura", -1);
            if (dataPgmFatura == -1) {
                // Without a stored payment date, the default is the due time shifted by -1 months
                // and 0 days.
                dataPgmFatura = DateMoneyUtils.addMonthsAndDays(dataFatura, -1, 0);
            }
        } else {
            // -1 in both slots is the "no card" sentinel every caller checks for.
            dataTransacao = dataPgmFatura = -1;
        }

        return new long[] {dataTransacao, dataPgmFatura};
    }

    /**
     * Prefills the form for a new payment dated dataOriginal. The amount is what is still owed:
     * amount due at dataCriacao minus the positive sum reported by sumPending(true, -1L); e.g. due
     * 500.00 and paid 200.00 gives 300.00. If the payments reach or exceed the due amount (500.00
     * - 600.00 = -100.00) the amount is left as createNew set it.
     */
    private void loadTransacao(long dataOriginal) {
        Transaction trs = RecurringEntryInput.createNew(dataOriginal, null, semCategoriaId, null);
        trs.setDescription(getString(R.string.txt_pagamento_de_fatura));
        if (transacao.getCard() != null) {
            trs.setSourceAccountId(transacao.getCard().getAccountId());

            BigDecimal amount = transacao.getAmountDueAt(dataCriacao);
            BigDecimal paid = transacao.sumPending(true, -1L);

            if (paid.signum() > 0){
                amount = amount.subtract(paid);
            }

            if (amount.signum() > 0){
                trs.setAmount(amount);
            }

            // A card with a configured debit account starts in debit mode, which turns the payment
            // into a transfer in montarTransacao.
            if (transacao.getCard().getDebitAccountId() != null) {
                trs.setTargetAccountId(transacao.getCard().getDebitAccountId());
                formData.putBoolean("trsIsCntDebito", true);
                views.isContaDebito.setChecked(true);
            }
        }

        formData.putLong("trsDataOriginal", dataOriginal);
        // The transaction date must be stored before updateStatus, since the invoice dates are
        // derived from it.
        setDataTransacao(dataOriginal);
        updateStatus();

        // Null ids become 0; setContas treats a destination of 0 as "none" and removes
        // trsCntDestinoId.
        int cntOrigemId = trs.getSourceAccountId() == null ? 0 : trs.getSourceAccountId();
        int cntDestinoId = trs.getTargetAccountId() == null ? 0 : trs.getTargetAccountId();

        setContas(cntOrigemId, cntDestinoId);
        setCategoria(trs.getCategoryId());

        // The amount is kept in formData as text without a currency symbol, the same text shown in
        // the field.
        formData.putString("trsValor", DateMoneyUtils.formatCurrencyWithoutSymbol(trs.getAmount(), true));
        views.trsValor.setText(formData.getString("trsValor"));

        views.trsConsolidada.setChecked(trs.isPaid());
        views.trsDescricao.setText(trs.getDescription() == null ? "" : trs.getDescription());
        // Empties the description only if it holds the "no description" placeholder text.
        clearDefaultDescription();

        // The invoice panel shows the full amount due, unlike the prefilled payment value, which
        // subtracts what was already paid.
        BigDecimal valorDevido = transacao.getAmountDueAt(dataCriacao);

        views.faturaValor.setText(DateMoneyUtils.formatCurrency(valorDevido, true));
        views.pgmFatura.setText(DateMoneyUtils.formatMediumDateMillis(transacao.getDueDate()));

        (new FocusClearTask()).execute();
    }

    /**
     * Refreshes everything derived from the current dates and invoice: the invoice-date label, the
     * status badge and remaining balance (only when the invoice has transactions), and a
     * highlighted warning when the invoice date in effect differs from the one the card schedule
     * gives.
     */
    private void updateStatus() {
        long[] datas = getDatasFatura(false);

        views.trsDataFatura.setText(datas[0] != -1 ? DateMoneyUtils.formatLongDate(datas[0]) : "");

        if (transacao.getTransactions().size() > 0) {
            views.painelDados.setVisibility(View.VISIBLE);

            // Remaining balance = invoice total at dataCriacao minus the paid sum; e.g. 800.00 -
            // 300.00 shows 500.00.
            BigDecimal valorFaturaTotal = transacao.getAmountAt(false, dataCriacao);
            BigDecimal valorPago = transacao.sumPending(true, -1L);

            // If the status matches none of the five cases, txtStatus stays null and the badge is
            // hidden.
            int cor = -1;
            String txtStatus = null;

            switch (transacao.getPaymentStatus(dataCriacao)) {
                case AGENDADO:
                    cor = R.color.fatura_pgm_agendado;
                    txtStatus = getString(R.string.txt_pagamento_agendado);

                    break;
                case NAO_PAGO:
                    cor = R.color.fatura_pgm_nao_pago;
                    txtStatus = getString(R.string.txt_nao_pago);

                    break;
                case A_PAGAR:
                    cor = R.color.fatura_pgm_a_pagar;
                    txtStatus = getString(R.string.txt_a_pagar);

                    break;
                case PARCIAL:
                    cor = R.color.fatura_pgm_parcial;
                    txtStatus = getString(R.string.txt_pagamento_parcial);

                    break;
                case PAGO:
                    cor = R.color.fatura_pgm_pago;
                    txtStatus = getString(R.string.txt_pago);

                    break;
            }

            if (txtStatus == null) {
                views.pgmStatus.setVisibility(View.GONE);
            } else {
                views.pgmStatus.setText(txtStatus);
                views.pgmStatus.setVisibility(View.VISIBLE);

                // Tints the badge's background drawable with the status colour.
                UiUtils.setDrawableColor(views.pgmStatus.getBackground(), cor);
            }

            views.pgmSaldo.setText(formatarTextoDestaque(R.string.txt_saldo_restante_pagar_fatura,
                    DateMoneyUtils.formatCurrency(valorFaturaTotal.subtract(valorPago), true)));
        } else {
            views.painelDados.setVisibility(View.GONE);
        }

        long[] datasReais = getDatasFatura(true);

        // Equal values mean no manual override is in effect (or there is no card, both -1), so the
        // warning and highlight are removed.
        if (datasReais[0] == datas[0]) {
            views.infoDataFatura.setVisibility(View.GONE);
            views.trsDataFaturaLabel.setTextColor(getResources().getColor(R.color.light_gray));
            views.painelDataFatura.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            views.infoDataFatura.setVisibility(View.VISIBLE);
            views.trsDataFaturaLabel.setTextColor(getResources().getColor(R.color.field_text_color));
            views.painelDataFatura.setBackgroundColor(getResources().getColor(R.color.yellow_transparent));
            String attention = getString(R.string.txt_atencao);
            String text = getString(R.string.msg_data_fatura_alterada, DateMoneyUtils.formatLongDate(datasReais[0]));

            Spannable spannable = new SpannableStringBuilder(attention + " " + text);
            // Bold covers only the "attention" prefix, the span [0, attention.length()), not the
            // message after the space.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, attention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            views.infoDataFatura.setText(spannable);
        }
    }

    /**
     * toTrimmedString can yield null, hence the check; the comparison is exact and case-sensitive.
     */
    private void clearDefaultDescription() {
        String descricao = DateMoneyUtils.toTrimmedString(views.trsDescricao.getText());
        String defaultDesc = getString(R.string.txt_transacao_sem_descricao);

        if (descricao != null && (descricao.compareTo(defaultDesc) == 0)) {
            views.trsDescricao.setText("");
        }
    }

    /**
     * Switches the layout between debit mode (destination account shown, category hidden) and
     * category mode. When leaving debit mode with the transfer category still selected, it resets
     * to uncategorised, because montarTransacao rejects the transfer category for non-transfer
     * entries. updateStatus runs last because getDatasFatura only considers the destination while
     * trsIsCntDebito is set.
     */
    private void refreshContaDebitoView() {
        if (formData.getBoolean("trsIsCntDebito")) {
            views.painelCategoria.setVisibility(View.GONE);
            views.painelContaDestino.setVisibility(View.VISIBLE);
        } else {
            views.painelContaDestino.setVisibility(View.GONE);
            views.painelCategoria.setVisibility(View.VISIBLE);

            if (formData.getInt("trsCategoriaId") > 0 &&
                    (transferenciaId.compareTo(formData.getInt("trsCategoriaId")) == 0)) {
                setCategoria(semCategoriaId);
            }
        }

        aplicarTema('B', null);
        updateStatus();
    }

    @Override
    protected void atualizarData(long dataSelecionada) {
        setDataTransacao(dataSelecionada);
        long dataDe = getDatasFatura(false)[0], dataPara;

        if (dataDe != -1 && dataDe != (dataPara = getDatasFatura(true)[0])) {
            formData.putLong("trsDataFatura", DateMoneyUtils.getFirstDayOfMonthMillis(dataPara));

            DialogUtils.showActionDialog(getSupportFragmentManager(),
                    DialogUtils.DialogAction.NENHUMA,
                    R.string.txt_fatura_cartao,
                    getString(R.string.msg_alterar_datafatura, DateMoneyUtils.formatMonthSlashShortYearUpper(dataDe),
                            DateMoneyUtils.formatMonthSlashShortYearUpper(dataPara)),
                    R.string.btn_ok, -1);
        }

        updateStatus();
    }

    @Override
    protected void carregarDados() {
        super.carregarDados();

        List<AccountManager2.AccountBalance> contas = new ArrayList<AccountManager2.AccountBalance>();

        for (AccountManager2.AccountBalance conta : contasSemCartaoPorId.values()) {
            contas.add(conta);
        }

        contaAdapter = new ItemSpinnerAdapter(this, R.layout.spinner_text, contas);

        // views is created in onCreate only after super.onCreate returns, so this guard covers
        // calls made before binding; vincularViews attaches the adapter too.
        if (views != null && views.contaDebitoSpinner != null) {
            views.contaDebitoSpinner.setAdapter(contaAdapter);
        }
    }

    @Override
    protected void setCategoria(Integer idCategoria) {
        if (idCategoria == null || (idCategoria.compareTo(0) == 0) || categoriasPorId.get(idCategoria) == null)
            idCategoria = semCategoriaId;

        CategoryManager.CategoryNode categoria = categoriasPorId.get(idCategoria);
        formData.putInt("trsCategoriaId", idCategoria);

        views.trsCategoriaNome.setText(categoria.getName());
        views.trsCategoriaIcone.setImageResourceId(app.database.Category.CorRepository.getIconResource(categoria.getIconId()));
        views.trsCategoriaIcone.setFillColor(Color.parseColor(categoria.getColor()));
    }

    @Override
    protected void setContas(Integer idOrigem, Integer idDestino) {
        String txt;
        Account2 conta;

        if (idOrigem != null) {
            int cor = ContextCompat.getColor(getBaseContext(), R.color.cor_icone);
            CardBrand logo = CardBrand.NENHUMA;

            if ((conta = contasPorId.get(idOrigem)) != null) {
                views.contaValue.setText(conta.getName());
                formData.putInt("trsCntOrigemId", conta.getAccountId());
                logo = CardBrand.fromObject(conta.getFlagId());
                txt = (conta.getLetter() == null ? "" : conta.getLetter());
                if (conta.getColor() != null) cor = Color.parseColor(conta.getColor());
            } else {
                txt = "";
            }

            views.contaIcone.setFillColor(cor);
            views.contaIcone.setImageResourceId(logo.getIconRes());
            views.contaIcone.setTitleText(CardBrand.NENHUMA.matches(logo) ? txt : "");
        }

        if (idDestino != null) {
            conta = null;
            int cor = ContextCompat.getColor(getBaseContext(), R.color.cor_icone);
            CardBrand logo = CardBrand.NENHUMA;

            // A destination of 0 or one outside the non-card accounts clears trsCntDestinoId,
            // which montarTransacao then reports as a missing debit account in debit mode.
            if ((idDestino.compareTo(0) == 0) || contasSemCartaoPorId.get(idDestino) == null) {
                formData.remove("trsCntDestinoId");
            } else {
                conta = contasSemCartaoPorId.get(idDestino);

                if (conta != null) {
                    views.contaDebitoSpinner.setSelection(contaAdapter.findPositionById(conta.getAccountId()));
                    formData.putInt("trsCntDestinoId", conta.getAccountId());
                }
            }

            if (conta != null) {
                logo = CardBrand.fromObject(conta.getFlagId());
                txt = (conta.getLetter() == null ? "" : conta.getLetter());
                if (conta.getColor() != null) cor = Color.parseColor(conta.getColor());
            } else {
                txt = "";
            }

            views.contaDebitoIcone.setFillColor(cor);
            views.contaDebitoIcone.setImageResourceId(logo.getIconRes());
            views.contaDebitoIcone.setTitleText(CardBrand.NENHUMA.matches(logo) ? txt : "");
        }

        updateStatus();
    }

    /**
     * Reads the position from the spinner itself and only reacts to the ctcContaDebito spinner,
     * passing null as the source so the card side is left alone.
     */
    private AdapterView.OnItemSelectedListener contaDebitoListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spinner = (Spinner)parent;

            if (spinner != null) {
                position = spinner.getSelectedItemPosition();

                switch (spinner.getId()) {
                    case R.id.ctcContaDebito:
                        Account2 conta = contaAdapter.getItem(position);
                        setContas(null, conta == null ? null : conta.getAccountId());

                        break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * The "today" label appears only when the normalised date equals getToday() to the
     * millisecond; other dates show in medium format.
     */
    public void setDataTransacao(long data) {
        Calendar calendar = DateMoneyUtils.getCalendar(data);
        long millis = calendar.getTimeInMillis();

        String txt = (millis == DateMoneyUtils.getToday().getTimeInMillis() ? getString(R.string.txt_hoje)
                : DateMoneyUtils.formatMediumDateMillis(millis));

        views.trsData.setText(txt);
        formData.putLong("trsDataTransacao", millis);
    }

    @Override
    public TransacaoViews getViews() {
        return views;
    }

    protected DebitTransactionType getTipoTransacao() {
        return formData.getBoolean("trsIsCntDebito") ? DebitTransactionType.TRANSFERENCIA : DebitTransactionType.RECEITA;
    }

    /**
     * Opens category selection with the current id; the result arrives in onActivityResult under
     * request code 113.
     */
    public void alterarCategoria(View v) {
        (new FocusClearTask()).execute();

        startActivityForResult(new Intent(this, CategoriasActivity.SelectCategoriasActivity.class)
                .putExtra("categoriaId", formData.getInt("trsCategoriaId")), 113);
    }

    public void alterarData(View v) {
        abrirSeletorData();
    }

    @Override
    protected TransacaoFormActivity getTelaAtual() {
        return getSelf();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111) {
            // With RESULT_OK, data is dereferenced without a null check, so a result intent is
            // required here.
            if (resultCode == RESULT_OK && data.getExtras() != null) {
                String valor = data.getStringExtra("valor");

                formData.putString("trsValor", valor);
                views.trsValor.setText(valor);

                (new FocusClearTask()).execute();

                BigDecimal amount = transacao.getAmountDueAt(dataCriacao);
                BigDecimal paid = transacao.sumPending(true, -1L);

                if (paid.signum() > 0){
                    amount = amount.subtract(paid);
                }

                int comp = amount.compareTo(DateMoneyUtils.parseBigDecimal(valor));

                if (comp != 0) {
                    int msgId = comp > 0 ? R.string.txt_valor_pagamento_menor_valor_fatura
                            : R.string.txt_valor_pagamento_maior_valor_fatura;

                    DialogUtils.showActionDialog(getSupportFragmentManager(),
                            DialogUtils.DialogAction.NENHUMA,
                            R.string.txt_valor_pagamento, getString(msgId),
                            R.string.ok, -1);
                }
            }
        } else if (requestCode == 113) {
            carregarDados();

            if (resultCode == RESULT_OK) {
                setCategoria(DateMoneyUtils.toInteger(data.getAction()));
            }
        }
    }

    /**
     * Opens the value dialog with the current amount text and the number of non-card accounts.
     */
    public void onClickValor(View view) {
        abrirValorDialog('B', null, DateMoneyUtils.toTrimmedString(views.trsValor.getText()),
                    contasSemCartaoPorId.size());
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setContentView(R.layout.fragment_transacao_pagamento);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        }

        views = new TransacaoViews();

        vincularViews();

        if (saved == null) {
            int cntOrigemId = getIntent().getIntExtra("contaId", -1);
            Long dataTransacao = getIntent().getLongExtra("trsData", dataCriacao);

            // Without a "contaId" extra, the first key that itensPorId's iteration yields is used;
            // if the map is empty the id stays -1.
            if (cntOrigemId < 0 && itensPorId != null && itensPorId.size() > 0) {
                cntOrigemId = itensPorId.keySet().iterator().next();
            }

            // The invoice is keyed by the first day of the transaction's month, also kept in
            // formData for restore and montarTransacao.
            formData.putLong("trsDataPagamento", DateMoneyUtils.getFirstDayOfMonthMillis(dataTransacao));

            transacao = new InvoiceManager(this).getInvoice(cntOrigemId, formData.getLong("trsDataPagamento"));

            loadTransacao(dataTransacao);
            setPainelMaisOpcoes(View.GONE);
            refreshContaDebitoView();

            (new FocusClearTask()).execute();
            Analytics.sendScreenName(getResources().getString(R.string.screen_transacao_fatura));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);

        if (saved != null) {
            transacao = new InvoiceManager(this).getInvoice(formData.getInt("trsCntOrigemId"), formData.getLong("trsDataPagamento"));

            setCategoria(formData.getInt("trsCategoriaId"));

            views.trsValor.setText(formData.getString("trsValor"));

            setDataTransacao(formData.getLong("trsDataTransacao"));
            setContas(formData.getInt("trsCntOrigemId"), formData.getInt("trsCntDestinoId"));

            BigDecimal valorDevido = transacao.getAmountDueAt(dataCriacao);

            views.faturaValor.setText(DateMoneyUtils.formatCurrency(valorDevido, true));
            views.pgmFatura.setText(DateMoneyUtils.formatMediumDateMillis(transacao.getDueDate()));

            refreshContaDebitoView();
        }
    }

    /**
     * Handles clicks on the checkbox and its row; only a row click needs an explicit toggle, since
     * the checkbox toggles itself. Debit mode is refused with an error when there is no non-card
     * account to pay from.
     */
    public void onToggleCntDebito(View v) {
        if (!(v instanceof CheckBox)) views.isContaDebito.toggle();

        if (views.isContaDebito.isChecked() && contasSemCartaoPorId.size() < 1) {
            views.isContaDebito.setChecked(false);
            DialogUtils.showErrorDialog(getSupportFragmentManager(),
                    DialogUtils.DialogAction.ACAO_ERRO,
                    getString(R.string.error_mais_uma_conta_debito_pagamento));
        }

        formData.putBoolean("trsIsCntDebito", views.isContaDebito.isChecked());

        refreshContaDebitoView();
    }

    /**
     * Same row/checkbox pattern; only the checkbox state changes here.
     */
    public void onToggleConsolidada(View v) {
        if (!(v instanceof CheckBox)) views.trsConsolidada.toggle();
    }

    @Override
    protected RecurringEntryInput montarTransacao() {
        RecurringEntryInput t = super.montarTransacao();

        if (t == null) return null;

        t.setType(getTipoTransacao().getValue());

        boolean isTransferencia = DebitTransactionType.TRANSFERENCIA.matches(t.getType());

        if (formData.getInt("trsCntOrigemId") > 0) {
            AccountManager2.AccountBalance cntOrigem = contasPorId.get(formData.getInt("trsCntOrigemId"));

            if (cntOrigem == null) {
                exibirErro(getString(R.string.error_campo_invalido, getString(R.string.txt_fatura_cartao)));
                return null;
            } else {
                t.setSourceAccountId(cntOrigem.getAccountId());
            }

            if (isTransferencia) {
                if (formData.getInt("trsCntDestinoId") <= 0) {
                    exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_debito_conta)));
                    return null;
                }

                AccountManager2.AccountBalance cntDestino = contasPorId.get(formData.getInt("trsCntDestinoId"));

                if (cntDestino == null) {
                    exibirErro(getString(R.string.error_campo_invalido, getString(R.string.txt_debito_conta)));
                    return null;
                }

                // The equality test runs before the swap, while the source is still the card
                // account.
                if (t.getSourceAccountId().compareTo(cntDestino.getAccountId()) == 0) {
                    exibirErro(getString(R.string.error_conta_origem_destino_igual));
                    return null;
                }

                t.setTargetAccountId(t.getSourceAccountId());
                t.setSourceAccountId(cntDestino.getAccountId());
                t.setCategoryId(transferenciaId);
            } else {
                if (formData.getInt("trsCategoriaId") <= 0) {
                    exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_categoria)));
                    return null;
                }

                if (categoriasPorId.get(formData.getInt("trsCategoriaId")) == null ||
                        (transferenciaId.compareTo(formData.getInt("trsCategoriaId")) == 0)) {
                    exibirErro(getString(R.string.error_campo_invalido, getString(R.string.txt_categoria)));
                    return null;
                }

                t.setCategoryId(formData.getInt("trsCategoriaId"));
            }

            long[] datas = getDatasFatura(false);

            // Invoice dates are only filled in when the base left the payment date empty and a
            // card date exists; the invoice date is the first day of the closing time's month.
            if (t.getInvoicePaymentDate() == null && datas[0] != -1) {
                long dataTransacao = datas[0];

                t.setInvoicePaymentDate(formData.getLong("trsDataPagamento"));
                t.setInvoiceDate(DateMoneyUtils.getFirstDayOfMonthMillis(dataTransacao));
            }
        } else {
            exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_fatura_cartao)));
            return null;
        }

        return t;
    }

    @Override
    protected int getTitulo() {
        return R.string.txt_pagar_fatura;
    }

    @Override
    protected void vincularViews() {
        super.vincularViews();

        views.painelDados = findViewById(R.id.painelDadosPagamento);
        views.pgmSaldo = (TextView) findViewById(R.id.pgm_saldo);
        views.pgmStatus = (TextView) findViewById(R.id.pgm_status);
        views.contaValue = (TextView) findViewById(R.id.trsContaValue);
        views.contaIcone = (CircleView) findViewById(R.id.trsContaIcone);
        views.painelContaDestino = findViewById(R.id.painelContaDestino);
        views.contaDebitoSpinner = (Spinner) findViewById(R.id.ctcContaDebito);
        views.isContaDebito = (CheckBox) findViewById(R.id.trsIsCntDebito);
        views.contaDebitoIcone = (CircleView) findViewById(R.id.ctcContaDebitoIcone);
        views.pgmFatura = (TextView) findViewById(R.id.trsPgmFatura);
        views.faturaValor = (TextView) findViewById(R.id.trsContaFaturaValor);

        views.contaDebitoSpinner.setAdapter(contaAdapter);
        views.contaDebitoSpinner.setOnItemSelectedListener(contaDebitoListener);

        views.trsDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the "next" action, so focus does not jump to another
                // field; instead the keyboard is hidden and focus cleared.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null && v.getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    (new FocusClearTask()).execute();

                    return true;
                }

                return false;
            }
        });

        // Tapping the invoice date opens the month picker that stores a manual override.
        views.trsDataFatura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate("trsDataFatura");
            }
        });

        views.trsDataLabel.setText(R.string.txt_data_pagamento);
        views.trsValorLabel.setText(R.string.txt_valor_ser_pago);
    }

    @Override
    protected boolean isOcultarCategoria() {
        // Category is hidden for transfers here, as refreshContaDebitoView hides the category
        // panel in debit mode.
        return DebitTransactionType.TRANSFERENCIA.matches(getTipoTransacao());
    }

    protected TransacaoPagamentoActivity getSelf() {
        return this;
    }

}
