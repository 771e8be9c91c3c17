/*
 * Drives a card transaction form: the user picks a DESPESA, RECEITA, TRANSFERENCIA or PAGAMENTO
 * type, one or two accounts, a category, an amount, a date and an optional repetition. Form state
 * lives in the inherited formData bundle under keys such as "trsTipoTransacao", "trsCntOrigemId",
 * "trsCntDestinoId", "trsDataFatura" and "trsPgmFatura", and the widgets mirror it. loadTransacao
 * fills the form, and later edits flow through applyTipo, setContas and the spinner listener. Each
 * of these ends in updateFaturaPanel, which calls computeFaturaDates to derive invoice closing
 * times from the selected card. montarTransacao validates and builds the entry to save, and
 * repetition conflicts raise dialogs whose answers return through onAcaoDialogo or
 * onDialogoConfirmado.
 */
package com.obnotec.controller.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import app.billing.AccountManager2.AccountBalance;
import app.billing.CategoryManager;
import app.billing.InvoiceManager;
import app.billing.RecurrenceService;
import app.dao.TransacaoDao;
import app.model.Transaction;
import com.obnotec.model.types.CardBrand;
import com.obnotec.model.types.CardTransactionType;
import com.obnotec.model.types.InstallmentType;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.model.types.RecurrenceUnit;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.TreeSet;

/**
 * Builds on TransacaoFormActivity, which provides formData, the lookup maps contasPorId,
 * itensPorId, categoriasPorId and contasSemCartaoPorId, plus semCategoriaId, transferenciaId,
 * dataCriacao and the shared save path; this class only adds the card-specific rules. A card is
 * recognised throughout by having an entry in itensPorId.
 */
public class TransacaoCartaoActivity extends TransacaoFormActivity {

    /**
     * Created in onCreate just before vincularViews fills it, so any method that touches widgets
     * must run after that point.
     */
    protected ActivityViews views;

    /**
     * Counts selections on the repetition spinner. The first selection callback raises it to 1
     * without scrolling, and later non-NENHUMA selections raise it past 1 and scroll the form.
     * onRestoreInstanceState sets it to -1, so the selections replayed while restoring do not
     * scroll.
     */
    private int repetitionChanges = 0;

    /**
     * Set true by the touch listener on the repetition spinner, so warning dialogs appear only
     * when the user changes the selection by hand, not when loadTransacao or a dialog handler
     * calls setSelection. It is cleared after each non-NENHUMA selection and in onNothingSelected,
     * but a NENHUMA selection leaves it as it is.
     */
    private boolean repetitionTouched = false;

    /**
     * A single listener serves both the type spinner and the repetition spinner, and the branches
     * below tell them apart by view id.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            Spinner spinner = (Spinner)adapter;
            if (spinner != null) {
                if (spinner.getId() == R.id.trsTipo) {
                    CardTransactionType tipo = CardTransactionType.fromIndex(spinner.getSelectedItemPosition());
                    if (tipo == null) {
                        return;
                    }

                    // A transfer needs at least two entries in contasPorId. When there are fewer,
                    // the spinner goes back to the type already stored in formData (or DESPESA if
                    // none is stored) and applyTipo is skipped, so formData keeps its previous
                    // type.
                    if (CardTransactionType.TRANSFERENCIA.matches(tipo.getValue()) && contasPorId.size() < 2) {
                        // mensagem de erro: precisa de pelo menos duas contas para transferência.
                        tipo = CardTransactionType.parse(formData.getChar("trsTipoTransacao"));
                        if (tipo == null) {
                            tipo = CardTransactionType.DESPESA;
                        }
                        spinner.setSelection(tipo.getIndex());

                        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.ACAO_ERRO, getString(R.string.error_mais_uma_conta_transferencia));
                    } else {
                        applyTipo(tipo);
                    }
                } else if (spinner.getId() == R.id.trsRepeticao) {
                    InstallmentType tipo = InstallmentType.fromIndex(spinner.getSelectedItemPosition());
                    if (tipo == null) {
                        return;
                    }

                    // NENHUMA only hides the repetition panel. The interval, installment and
                    // occurrence fields keep their text, but montarTransacao ignores them while
                    // NENHUMA is selected.
                    if (InstallmentType.NENHUMA.matches(tipo.getCode())) {
                        ++repetitionChanges;
                        views.painelRepeticao.setVisibility(View.GONE);
                    } else {
                        // checkRepeticaoWarnings runs before the panel is shown, so a conflicting
                        // paid flag, invoice date or payment is reported as soon as the user picks
                        // a repetition.
                        if (repetitionTouched) {
                            checkRepeticaoWarnings();
                        }

                        repetitionTouched = false;

                        views.painelRepeticao.setVisibility(View.VISIBLE);
                        // PARCELAMENTO hides the interval and indefinite controls and always shows
                        // the installment range and total. For any other repetition, the
                        // indefinite check box decides the rest: checked hides the occurrences,
                        // installment and total panels, and unchecked shows all three.
                        boolean isParcelamento = InstallmentType.PARCELAMENTO.matches(tipo.getCode());
                        views.painelIntervalo.setVisibility(isParcelamento ? View.GONE : View.VISIBLE);
                        views.painelIndefinidamente.setVisibility(isParcelamento ? View.GONE : View.VISIBLE);
                        views.painelOcorrencias.setVisibility(isParcelamento || views.indefinidamente.isChecked() ? View.GONE : View.VISIBLE);
                        views.painelParcela.setVisibility(isParcelamento || !views.indefinidamente.isChecked() ? View.VISIBLE : View.GONE);
                        views.painelTotalRepeticao.setVisibility(isParcelamento || !views.indefinidamente.isChecked() ? View.VISIBLE : View.GONE);
                        updateTotalRepeticao();

                        // Empty fields get "1" so the form starts from the first installment and
                        // an interval of one. montarTransacao rejects an empty or zero value in
                        // either field.
                        if (views.parcelaInicio.getText().toString().length() == 0) {
                            views.parcelaInicio.setText("1");
                        }
                        if (views.intervalo.getText().toString().length() == 0) {
                            views.intervalo.setText("1");
                        }

                        // The pre-increment means the very first callback (count becomes 1) never
                        // scrolls, and every later one (2, 3, ...) does.
                        if (++repetitionChanges > 1) {
                            new DelayedScrollTask().execute();
                        }
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> av) {
            repetitionTouched = false;
        }
    };

    /**
     * Attached in vincularViews to the last-installment, occurrences, first-installment and amount
     * fields. Any keystroke in one of them recomputes the repetition total.
     */
    private final TextWatcher recalcWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateTotalRepeticao();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Does nothing in the background, so onPostExecute simply runs later on the main thread. This
     * delays focusing the description and opening the keyboard until the current UI work has
     * finished.
     */
    private class ShowKeyboardTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            views.trsDescricao.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(getSelf().INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(views.trsDescricao, 1);
        }
    }

    /**
     * Uses the same deferral as ShowKeyboardTask to drop focus from the description and the scroll
     * view after layout changes, such as returning from a picker screen or loading a transaction.
     */
    private class ClearFocusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            views.trsDescricao.clearFocus();
            views.scrollTransacao.clearFocus();
        }
    }

    /**
     * Opens a month picker for the key "trsDataFatura" or "trsPgmFatura". It returns without doing
     * anything when no card is involved, because computeFaturaDates then yields -1 for both dates.
     * The payment button is disabled whenever the payment date is -1, so the picker is not seeded
     * from -1 through that button.
     */
    private void showDatePicker(final String key) {
        long faturaDate = -1L;
        long pgmDate = -1L;

        long[] nums = computeFaturaDates(false);
        faturaDate = nums[0];
        pgmDate = nums[1];

        if ((faturaDate == -1) && (pgmDate == -1)) {
            return;
        }

        boolean faturaClicked = key.compareToIgnoreCase("trsDataFatura") == 0;
        final Calendar c = DateMoneyUtils.getCalendar(faturaClicked ? faturaDate : pgmDate);

        InstallmentType tipoRepeticao = InstallmentType.fromIndex(views.repeticao.getSelectedItemPosition());
        // While any repetition is selected, a dialog is shown instead of the picker. Its answer
        // either resets the repetition to NENHUMA or keeps it, and in the second case no date is
        // picked.
        if ((tipoRepeticao != null) && !InstallmentType.NENHUMA.matches(tipoRepeticao.getCode())) {
            DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.DATAFATURA_RECURSIVA, R.string.txt_transacao_repeticao,
                    getString(R.string.txt_datafatura_com_repeticao), R.string.txt_continuar, R.string.txt_cancelar);
        } else {
            final MonthYearPicker picker = new MonthYearPicker(this);
            picker.setMinYear(2000);
            picker.buildWithTitle(R.string.txt_escolha_data, c.get(Calendar.MONTH), c.get(Calendar.YEAR), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picked value is today's calendar moved to day 1 of the chosen month and
                    // year, so the override always falls on the first of a month. Storing it under
                    // key makes the next computeFaturaDates(false) use it in place of the derived
                    // date.
                    Calendar cal = DateMoneyUtils.getToday();
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.YEAR, picker.getSelectedYear());
                    cal.set(Calendar.MONTH, picker.getSelectedMonth());

                    formData.putLong(key, cal.getTimeInMillis());
                    updateFaturaPanel();
                }
            }, null);

            picker.show();
        }
    }

    /**
     * Returns {invoice closing time, paid-invoice closing time}, with -1 for a date that cannot be
     * derived. With ignorarDataFatura set, the "trsDataFatura" override is skipped and the pure
     * date-driven result is returned, which callers compare against the normal result to detect an
     * override. Both dates stay -1 without a transaction date or a selected card.
     */
    private long[] computeFaturaDates(boolean ignorarDataFatura) {
        CardTransactionType tipo = CardTransactionType.parse(formData.getChar("trsTipoTransacao"));
        int trsCntOrigemId = formData.getInt("trsCntOrigemId", -1);
        int trsCntDestinoId = -1;
        // The destination is taken into account only for a transfer, or for a PAGAMENTO with the
        // debit box ticked. For DESPESA or RECEITA, only the source card matters.
        if (CardTransactionType.TRANSFERENCIA.matches(tipo) || (views.isCntDebito.isChecked() && CardTransactionType.PAGAMENTO.matches(tipo))) {
            trsCntDestinoId = formData.getInt("trsCntDestinoId", -1);
        }

        InvoiceManager.CardInvoice cntOrigem = null;
        if (trsCntOrigemId > 0) {
            cntOrigem = itensPorId.get(trsCntOrigemId);
        }

        InvoiceManager.CardInvoice cntDestino = null;
        if (trsCntDestinoId > 0) {
            cntDestino = itensPorId.get(trsCntDestinoId);
        }

        long faturaDate = -1L;
        long pgmDate = -1L;
        long trsDate = formData.getLong("trsDataTransacao", -1L);
        if ((trsDate != -1L) && ((cntOrigem != null) || (cntDestino != null))) {
            // The source card is used when the source is a card, otherwise the destination card.
            // The invoice base is the override if one is stored, else card.getDueTime(trsDate),
            // and the returned date is the card's closing time for that base.
            InvoiceManager.CardInvoice card = (cntOrigem == null ? cntDestino : cntOrigem);
            faturaDate = ignorarDataFatura ? -1 : formData.getLong("trsDataFatura", -1L);
            if (faturaDate == -1) {
                faturaDate = card.getDueTime(trsDate);
            }

            long dataFaturaBase = faturaDate;
            faturaDate = card.getClosingTime(faturaDate);
            // The paid invoice is computed only for a PAGAMENTO whose source is a card. Without a
            // "trsPgmFatura" override it defaults to one month before the invoice base: for a
            // March base, addMonthsAndDays(base, -1, 0) lands in February before getClosingTime is
            // applied.
            if (CardTransactionType.PAGAMENTO.matches(tipo) && (cntOrigem != null)) {
                pgmDate = formData.getLong("trsPgmFatura", -1L);
                if (pgmDate == -1) {
                    // define a fatura do mês anterior
                    pgmDate = DateMoneyUtils.addMonthsAndDays(dataFaturaBase, -1, 0);
                }

                pgmDate = card.getClosingTime(pgmDate);
            }
        }

        return new long[] {faturaDate, pgmDate};
    }

    /**
     * Shows at most one warning per call, checked in this order: the trsConsolidada box, then an
     * invoice-date override, then a PAGAMENTO type. The dialog handlers clear the conflict they
     * warned about and call this method again, so the remaining conflicts surface one after
     * another.
     */
    private void checkRepeticaoWarnings() {
        InstallmentType tipoRepeticao = InstallmentType.fromIndex(views.repeticao.getSelectedItemPosition());
        if (tipoRepeticao == null) {
            return;
        }

        if (InstallmentType.NENHUMA.matches(tipoRepeticao.getCode())) {
            return;
        }

        if (views.trsConsolidada.isChecked()) {
            DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.REPETIR_CONSOLIDADA, R.string.txt_transacao_repeticao,
                    getString(R.string.txt_repetir_consolidada), R.string.txt_continuar, R.string.txt_cancelar);
            return;
        }

        long[] nums = computeFaturaDates(false);
        long faturaDate = nums[0];
        long pgmDate = nums[1];
        // Runs only when a card is involved. An override is detected by computing the invoice date
        // a second time without "trsDataFatura" and comparing the two closing times.
        if ((faturaDate != -1) || (pgmDate != -1)) {
            nums = computeFaturaDates(true);
            long faturaDateAtual = nums[0];

            if (faturaDate != faturaDateAtual) {
                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.REPETIR_DATAFATURA, R.string.txt_transacao_repeticao,
                        getString(R.string.txt_repetir_com_datafatura), R.string.txt_continuar, R.string.txt_cancelar);
            } else if (CardTransactionType.PAGAMENTO.matches(formData.getChar("trsTipoTransacao"))) {
                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.REPETIR_PGMFATURA, R.string.txt_transacao_repeticao,
                        getString(R.string.txt_pgmfatura_com_repeticao), R.string.txt_continuar, R.string.txt_cancelar);
            }
        }
    }

    /**
     * Prepares a loaded transaction for the form. For a transfer with a positive amount, it swaps
     * transaction id with group id and source with target account; otherwise it keeps the ids and
     * makes the amount positive. Either way the amount shown is non-negative.
     */
    private void adjustRecorrencia(final Transaction transacao, long trsDataOriginal, final boolean trsFuturas) {
        if (CardTransactionType.TRANSFERENCIA.matches(transacao.getType())) {
            if (transacao.getAmount().signum() > 0) {
                Integer tmp = transacao.getTransactionId();
                transacao.setTransactionId(transacao.getGroupId());
                transacao.setGroupId(tmp);
                tmp = transacao.getSourceAccountId();
                transacao.setSourceAccountId(transacao.getTargetAccountId());
                transacao.setTargetAccountId(tmp);
            } else {
                transacao.setAmount(transacao.getAmount().abs());
            }
        }

        if (transacao.getUnit() != null) {
            // When the opened occurrence date differs from the stored series date and a count
            // exists, both installment values move by the occurrences between the two dates minus
            // one. For example, with stored first installment 1 and count 10, a result of 4 from
            // calcularOcorrencias gives p0 = 3, first installment 4 and count 7.
            if ((transacao.getDate().longValue() != trsDataOriginal) && (transacao.getPayerId() != null)) {
                // recalcula o índice da primeira parcela
                RecurrenceUnit unidade = RecurrenceUnit.parse(transacao.getUnit());
                Calendar cStart = DateMoneyUtils.getCalendar(trsDataOriginal);
                Calendar cEnd = DateMoneyUtils.getCalendar(transacao.getDate());
                Integer p0 = TransacaoDao.calcularOcorrencias(cEnd, cStart, unidade, transacao.getInvoiceId());
                if (p0 != null) {
                    --p0;
                    transacao.setDueDay(transacao.getDueDay() + p0);
                    transacao.setPayerId(transacao.getPayerId() - p0);
                }
            }

            // The edit becomes a single transaction when future occurrences are not being edited,
            // or when exactly one occurrence remains. A counted series gets a " (first / last)"
            // suffix on its description, for example "Rent (4 / 10)", before all repetition fields
            // are cleared. An indefinite series loses its repetition without a suffix.
            if (!trsFuturas || ((transacao.getPayerId() != null) && (transacao.getPayerId().compareTo(1) == 0))) {
                if (transacao.getPayerId() != null) {
                    // recalcula o nome da transação
                    transacao.setDescription(transacao.getDescription() + " (" + transacao.getDueDay() + " / " + transacao.getClosingDay() + ")");
                }

                // a partir deste momento a transação deixa de ser recorrente
                transacao.setUnit(null);
                transacao.setInvoiceId(null);
                transacao.setClosingDay(null);
                transacao.setDueDay(null);
                transacao.setPayerId(null);
            }
        }

        // A stored payment date marks the transaction as PAGAMENTO again. When a target account
        // exists, the accounts are swapped back, undoing the swap montarTransacao makes for a
        // debit payment, so the card shows as the source again.
        if (transacao.getInvoicePaymentDate() != null) {
            transacao.setType(CardTransactionType.PAGAMENTO.getValue());
            if (transacao.getTargetAccountId() != null) {
                int tmp = transacao.getTargetAccountId();
                transacao.setTargetAccountId(transacao.getSourceAccountId());
                transacao.setSourceAccountId(tmp);
            }
        }
    }

    /**
     * Carrega os dados da transação na tela.
     *
     * @param contaId Integer
     * @param categoriaId Integer
     * @param trsId Integer
     * @param trsData long
     * @param trsTipo char
     * @param trsFuturas boolean
     */
    private void loadTransacao(Integer contaId, Integer categoriaId, Integer trsId, long trsData, char trsTipo, boolean trsFuturas) {
        // A preset account is dropped when contasPorId does not know it, or when it is not a card
        // and the type is not a transfer. The category falls back to semCategoriaId when it is
        // missing or unknown.
        if ((contaId != null) && ((contasPorId.get(contaId) == null) || (!CardTransactionType.TRANSFERENCIA.matches(trsTipo)
                && (itensPorId.get(contaId) == null)))) {
            contaId = null;
        }

        if ((categoriaId == null) || (categoriasPorId.get(categoriaId) == null)) {
            categoriaId = semCategoriaId;
        }

        Transaction trs = null;
        // Editing reads the row through TransacaoDao. A missing row, or one without an id, shows
        // exibirErroTimestamp and returns with the form left unfilled.
        if (trsId != null) {
            TransacaoDao dao = new TransacaoDao(this);
            trs = dao.buscarPorId(trsId);
            if ((trs == null) || (trs.getTransactionId() == null)) {
                exibirErroTimestamp();
                return;
            }

            adjustRecorrencia(trs, trsData, trsFuturas);
        } else {
            // For a new entry without an account, the single active card is preselected. If two or
            // more cards are active, the loop resets contaId to null on the second one and stops,
            // so the user must choose.
            if ((contaId == null) && !itensPorId.isEmpty()) {
                for (InvoiceManager.CardInvoice card : itensPorId.values()) {
                    if (card.getCardData().isActive()) {
                        if (contaId == null) {
                            contaId = card.getAccountId();
                        } else {
                            contaId = null;
                            break;
                        }
                    }
                }
            }

            trs = RecurrenceService.RecurringEntryInput.createNew(trsData, contaId, categoriaId, trsTipo);
        }

        // The type is stored before setDataTransacao and updateFaturaPanel because
        // computeFaturaDates reads "trsTipoTransacao" from formData.
        formData.putChar("trsTipoTransacao", trs.getType());
        if (trs.getTransactionId() != null) {
            formData.putInt("trsId", trs.getTransactionId());
        }
        formData.putBoolean("trsFuturas", trsFuturas);
        formData.putLong("trsDataOriginal", trsData);

        // The form date is the trsData argument, which is the occurrence the user opened, not
        // necessarily the date stored on the row.
        setDataTransacao(trsData);
        if (trs.getSyncTimestamp() != null) {
            formData.putLong("syncTimestamp", trs.getSyncTimestamp());
        }

        if (trs.getInvoiceDate() != null) {
            formData.putLong("trsDataFatura", trs.getInvoiceDate());
        }

        // A stored payment with a target account means it was paid from a debit account, so the
        // debit box is ticked and mirrored into "trsIsCntDebito" for applyTipo and
        // isOcultarCategoria.
        if (trs.getInvoicePaymentDate() != null) {
            formData.putLong("trsPgmFatura", trs.getInvoicePaymentDate());
            if (trs.getTargetAccountId() != null) {
                views.isCntDebito.setChecked(true);
            }
            formData.putBoolean("trsIsCntDebito", views.isCntDebito.isChecked());
        }

        updateFaturaPanel();
        // A null account id becomes 0, which setContas treats as "clear this side" rather than
        // "leave unchanged".
        int trsCntOrigemId = (trs.getSourceAccountId() == null ? 0 : trs.getSourceAccountId());
        int trsCntDestinoId = (trs.getTargetAccountId() == null ? 0 : trs.getTargetAccountId());
        setContas(trsCntOrigemId, trsCntDestinoId);

        setCategoria(trs.getCategoryId());
        formData.putString("trsValor", DateMoneyUtils.formatCurrencyWithoutSymbol(trs.getAmount(), true));
        views.trsValor.setText(formData.getString("trsValor"));
        views.trsConsolidada.setChecked(trs.isPaid());
        String reference = (trs.getReference() == null ? "" : trs.getReference());
        views.trsNota.setText(reference);

        CardTransactionType tipo = CardTransactionType.parse(trs.getType());
        if (tipo != null) {
            formData.putChar("trsTipoTransacao", tipo.getValue());
            views.tipoTransacao.setSelection(tipo.getIndex());
        }

        String desc = (trs.getDescription() == null ? "" : trs.getDescription());
        views.trsDescricao.setText(desc);
        // A description equal to the "txt_transacao_sem_descricao" text is blanked, so that
        // placeholder is never shown as if the user had typed it.
        clearDefaultDescription();

        // A stored interval means AVANCADO, upgraded to PARCELAMENTO only when the interval is 1,
        // the unit is MES and the count equals last - first + 1. For example, installments 1..12
        // with count 12 monthly load as PARCELAMENTO, and count 5 loads as AVANCADO showing 5
        // occurrences.
        int repeticao = InstallmentType.NENHUMA.getIndex();
        if (trs.getInvoiceId() != null) {
            repeticao = InstallmentType.AVANCADO.getIndex();

            views.intervalo.setText(String.valueOf(trs.getInvoiceId()));
            RecurrenceUnit unidade = RecurrenceUnit.parse(trs.getUnit());
            if (unidade != null) {
                views.unidade.setSelection(unidade.getOrdinal());
            }

            if (trs.getPayerId() != null) {
                views.parcelaFim.setText(String.valueOf(trs.getClosingDay()));
                views.parcelaInicio.setText(String.valueOf(trs.getDueDay()));

                int nrParcelas = trs.getClosingDay() - trs.getDueDay() + 1;
                if ((trs.getInvoiceId().compareTo(1) == 0) && RecurrenceUnit.MES.matches(trs.getUnit()) &&
                        (trs.getPayerId().compareTo(nrParcelas) == 0)) {
                    repeticao = InstallmentType.PARCELAMENTO.getIndex();
                }

                if (trs.getPayerId().compareTo(nrParcelas) != 0) {
                    views.nrOcorrencias.setText(String.valueOf(trs.getPayerId()));
                }

                // The total shown is the amount times the stored count, for example 50.00 × 7 =
                // 350.00. Later edits recompute it through recalcWatcher.
                BigDecimal totalRepeticao = trs.getAmount().multiply(new BigDecimal(trs.getPayerId()));
                views.totalRepeticao.setText(DateMoneyUtils.formatCurrency(totalRepeticao, true));
            } else {
                // A null count means the series has no end. onToggleIndefinidamente is given the
                // CheckBox itself, so it only adjusts the panels without toggling the box again.
                views.indefinidamente.setChecked(true);
                onToggleIndefinidamente(views.indefinidamente);
            }
        } else {
            views.intervalo.setText("");
            views.parcelaFim.setText("");
            views.parcelaInicio.setText("");
            views.nrOcorrencias.setText("");
            views.totalRepeticao.setText("");
            views.indefinidamente.setChecked(false);
        }

        // This is set last, after the fields are filled, so the listener's visibility rules and
        // total see the loaded values.
        views.repeticao.setSelection(repeticao);

        if (trsId == null) {
            views.painelMaisOpcoes.setVisibility(View.GONE);
        }

        new ClearFocusTask().execute();
    }

    /**
     * Recomputes the invoice panels from computeFaturaDates(false). Every caller that changes the
     * type, accounts, date or overrides goes through here, so the panels always follow formData.
     */
    private void updateFaturaPanel() {
        long faturaDate = -1L;
        long pgmDate = -1L;

        long[] nums = computeFaturaDates(false);
        faturaDate = nums[0];
        pgmDate = nums[1];

        if ((faturaDate == -1) && (pgmDate == -1)) {
            views.painelDataFatura.setVisibility(View.GONE);
            views.painelDadosPagamento.setVisibility(View.GONE);
            views.painelPgmFatura.setVisibility(View.GONE);
            views.contaFaturaValor.setVisibility(View.GONE);
            views.painelIsPgmFatura.setVisibility(View.GONE);
        } else {
            views.painelDataFatura.setVisibility(View.VISIBLE);
            views.trsDataFatura.setText(DateMoneyUtils.formatLongDate(faturaDate));

            CardTransactionType tipo = CardTransactionType.parse(formData.getChar("trsTipoTransacao"));
            // The payment panel appears only for a PAGAMENTO whose source is a card. The
            // paid-invoice date button is enabled only when that date could be derived.
            if (CardTransactionType.PAGAMENTO.matches(tipo) && (itensPorId.get(formData.getInt("trsCntOrigemId", -1)) != null)) {
                views.painelDadosPagamento.setVisibility(View.GONE);
                views.painelPgmFatura.setVisibility(View.VISIBLE);
                views.contaFaturaValor.setVisibility(View.VISIBLE);
                views.painelIsPgmFatura.setVisibility(View.GONE);

                views.pgmFatura.setEnabled(pgmDate != -1);
                views.pgmFatura.setText((pgmDate != -1 ? DateMoneyUtils.formatMediumDateMillis(pgmDate) : ""));

                BigDecimal totalFatura = new BigDecimal("0.00");

                if (pgmDate != -1L) {
                    int cntOrigemId = formData.getInt("trsCntOrigemId", -1);
                    // Loads the source card's invoice for the first day of the paid month. An
                    // unknown invoice leaves the total at 0.00 and the status panel hidden.
                    InvoiceManager.Invoice fatura = new InvoiceManager(this).getInvoice(cntOrigemId, DateMoneyUtils.getFirstDayOfMonthMillis(pgmDate));
                    if (fatura != null) {

                        // With the debit box ticked and no destination yet, the card's debit
                        // account is filled in. setContas calls this method again; on that pass
                        // the destination is set, so the condition fails and the recursion stops.
                        if (views.isCntDebito.isChecked() && (formData.getInt("trsCntDestinoId", -1) == -1) && (fatura.getCard().getDebitAccountId() != null)) {
                            setContas(null, fatura.getCard().getDebitAccountId());
                        }

                        totalFatura = fatura.getAmountAt(false, dataCriacao);
                        // The status panel needs at least one invoice transaction. The remaining
                        // balance is the amount at dataCriacao minus sumPending(true, -1L); for
                        // example 800.00 - 300.00 shows 500.00.
                        if (fatura.getTransactions().size() > 0) {
                            views.painelDadosPagamento.setVisibility(View.VISIBLE);

                            BigDecimal pago = fatura.sumPending(true, -1L);
                            String msg = null;
                            int cor = -1;

                            // A payment status not listed here leaves msg null, which hides the
                            // status label.
                            switch (fatura.getPaymentStatus(dataCriacao)) {
                                case NAO_PAGO:
                                    msg = getString(R.string.txt_nao_pago);
                                    cor = R.color.fatura_pgm_nao_pago;
                                    break;

                                case AGENDADO:
                                    msg = getString(R.string.txt_pagamento_agendado);
                                    cor = R.color.fatura_pgm_agendado;
                                    break;

                                case PARCIAL:
                                    msg = getString(R.string.txt_pagamento_parcial);
                                    cor = R.color.fatura_pgm_parcial;
                                    break;

                                case A_PAGAR:
                                    msg = getString(R.string.txt_a_pagar);
                                    cor = R.color.fatura_pgm_a_pagar;
                                    break;

                                case PAGO:
                                    msg = getString(R.string.txt_pago);
                                    cor = R.color.fatura_pgm_pago;
                                    break;
                            }

                            if (msg == null) {
                                views.pgmStatus.setVisibility(View.GONE);
                            } else {
                                views.pgmStatus.setText(msg);
                                views.pgmStatus.setVisibility(View.VISIBLE);
                                UiUtils.setDrawableColor(views.pgmStatus.getBackground(), cor);
                            }

                            views.pgmSaldo.setText(formatarTextoDestaque(R.string.txt_saldo_restante_pagar_fatura, DateMoneyUtils.formatCurrency(totalFatura.subtract(pago), true)));
                        }
                    }
                }
                views.contaFaturaValor.setText(DateMoneyUtils.formatCurrency(totalFatura, true));
            } else {
                views.painelPgmFatura.setVisibility(View.GONE);
                views.painelDadosPagamento.setVisibility(View.GONE);
                views.contaFaturaValor.setVisibility(View.GONE);

                // The "is payment" hint is shown for RECEITA, or for a TRANSFERENCIA from a
                // non-card account into a card. It stays hidden for DESPESA, for transfers leaving
                // a card and for transfers without a card destination.
                if (!CardTransactionType.RECEITA.matches(tipo) && (!CardTransactionType.TRANSFERENCIA.matches(tipo) ||
                        ((itensPorId.get(formData.getInt("trsCntOrigemId", -1)) != null) || (itensPorId.get(formData.getInt("trsCntDestinoId", -1)) == null))
                )) {
                    views.painelIsPgmFatura.setVisibility(View.GONE);
                } else {
                    views.painelIsPgmFatura.setVisibility(View.VISIBLE);
                }
            }

            // When the derived date differs from the shown one, an override is active. The panel
            // is then highlighted and a message is shown with a bold "txt_atencao" prefix and the
            // date the transaction date alone would give.
            long nextFaturaDate = computeFaturaDates(true)[0];
            if (nextFaturaDate == faturaDate) {
                views.infoDataFatura.setVisibility(View.GONE);
                views.trsDataFaturaLabel.setTextColor(getResources().getColor(R.color.light_gray));
                views.painelDataFatura.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else {
                views.infoDataFatura.setVisibility(View.VISIBLE);
                views.trsDataFaturaLabel.setTextColor(getResources().getColor(R.color.field_text_color));
                views.painelDataFatura.setBackgroundColor(getResources().getColor(R.color.yellow_transparent));

                String atencao = getString(R.string.txt_atencao), newDate = getString(R.string.msg_data_fatura_alterada, DateMoneyUtils.formatLongDate(nextFaturaDate));
                SpannableStringBuilder spn = new SpannableStringBuilder(atencao + " " + newDate);
                spn.setSpan(new StyleSpan(Typeface.BOLD), 0, atencao.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                views.infoDataFatura.setText(spn);
            }
        }
    }

    private void clearDefaultDescription() {
        String desc = DateMoneyUtils.toTrimmedString(views.trsDescricao.getText());
        String descNova = getString(R.string.txt_transacao_sem_descricao);
        if ((desc != null) && (desc.compareTo(descNova) == 0)) {
            views.trsDescricao.setText("");
        }
    }

    /**
     * Switches the form to a type and carries accounts across from the previous type. A PAGAMENTO
     * with an active repetition only raises a dialog and returns, leaving formData untouched until
     * the user answers.
     */
    private void applyTipo(CardTransactionType tipo) {
        if (CardTransactionType.PAGAMENTO.matches(tipo.getValue())) {
            InstallmentType tipoRepeticao = InstallmentType.fromIndex(views.repeticao.getSelectedItemPosition());
            if ((tipoRepeticao != null) && !InstallmentType.NENHUMA.matches(tipoRepeticao.getCode())) {
                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.PGMFATURA_RECURSIVA, R.string.txt_transacao_repeticao,
                        getString(R.string.txt_pgmfatura_com_repeticao), R.string.txt_continuar, R.string.txt_cancelar);
                return;
            }
        }

        // The previous type is read before being overwritten because the account moves below
        // depend on where the form is coming from.
        char oldTipo = formData.getChar("trsTipoTransacao");
        formData.putChar("trsTipoTransacao", tipo.getValue());

        if (CardTransactionType.TRANSFERENCIA.matches(tipo.getValue())) {
            views.trsValorLabel.setText(R.string.txt_valor);
            views.trsDataLabel.setText(R.string.txt_data_transacao);
            views.painelCategoria.setVisibility(View.GONE);
            views.painelIsCntDebito.setVisibility(View.GONE);
            views.painelContaDestino.setVisibility(View.VISIBLE);
            views.contaLabel.setText(R.string.txt_conta_origem);
            views.contaDestinoLabel.setText(R.string.txt_conta_destino);

            // Coming from RECEITA, the card moves to the destination side. setContas(null, tmp)
            // sets the destination, notices it equals the source, and clears the source through
            // setContas(0, null).
            if (CardTransactionType.RECEITA.matches(oldTipo)) {
                int tmp = formData.getInt("trsCntOrigemId", 0);
                if (tmp != 0) {
                    setContas(null, tmp);
                }
            } else if (CardTransactionType.PAGAMENTO.matches(oldTipo)) {
                int cntDestinoId = formData.getInt("trsCntDestinoId", 0);
                int cntOigemId = formData.getInt("trsCntOrigemId", 0);

                // inverte origem e destino
                setContas(cntDestinoId, cntOigemId);
            }
        } else if (CardTransactionType.PAGAMENTO.matches(tipo.getValue())) {
            views.trsValorLabel.setText(R.string.txt_valor_ser_pago);
            views.trsDataLabel.setText(R.string.txt_data_pagamento);
            views.painelIsCntDebito.setVisibility(View.VISIBLE);
            views.contaLabel.setText(R.string.txt_fatura_cartao);
            views.contaDestinoLabel.setText(R.string.txt_debito_conta);

            // Coming from a transfer, the accounts are swapped so the card becomes the source. If
            // there was a source, the debit box is ticked and stored, so the former source stays
            // as the debit account.
            if (CardTransactionType.TRANSFERENCIA.matches(oldTipo)) {
                int trsCntOrigemId = formData.getInt("trsCntOrigemId", 0);
                int trsCntDestinoId = formData.getInt("trsCntDestinoId", 0);
                setContas(trsCntDestinoId, trsCntOrigemId);

                if ((trsCntOrigemId != 0) && !views.isCntDebito.isChecked()) {
                    views.isCntDebito.setChecked(true);
                    formData.putBoolean("trsIsCntDebito", views.isCntDebito.isChecked());
                }
            }

            // A PAGAMENTO needs a card as the source and a non-card account (contasSemCartaoPorId)
            // as the destination. Any other selection on either side is cleared.
            if (itensPorId.get(formData.getInt("trsCntOrigemId")) == null) {
                setContas(0, null);
            }

            if (contasSemCartaoPorId.get(formData.getInt("trsCntDestinoId")) == null) {
                setContas(null, 0);
            }

            // Paying from a debit account uses the destination panel instead of a category.
            // Without debit, the category shows, and a category left on transferenciaId is reset
            // to semCategoriaId, since montarTransacao rejects it.
            if (formData.getBoolean("trsIsCntDebito")) {
                views.painelCategoria.setVisibility(View.GONE);
                views.painelContaDestino.setVisibility(View.VISIBLE);
            } else {
                views.painelCategoria.setVisibility(View.VISIBLE);
                views.painelContaDestino.setVisibility(View.GONE);

                if ((formData.getInt("trsCategoriaId") > 0) && (transferenciaId.compareTo(formData.getInt("trsCategoriaId")) == 0)) {
                    setCategoria(semCategoriaId);
                }
            }
        } else {
            views.trsValorLabel.setText(R.string.txt_valor);
            views.trsDataLabel.setText(R.string.txt_data_transacao);
            views.painelIsCntDebito.setVisibility(View.GONE);
            views.painelContaDestino.setVisibility(View.GONE);
            views.painelCategoria.setVisibility(View.VISIBLE);
            views.contaLabel.setText(R.string.txt_cartao_credito);

            // Going from a transfer to RECEITA, the destination becomes the source. setContas(cnt,
            // null) then finds the source equal to the destination and clears the destination
            // through setContas(null, 0).
            if (CardTransactionType.TRANSFERENCIA.matches(oldTipo) && CardTransactionType.RECEITA.matches(tipo.getValue())) {
                int cntDestinoId = formData.getInt("trsCntDestinoId", 0);
                if (cntDestinoId != 0) {
                    setContas(cntDestinoId, null);
                }
            }

            // DESPESA and RECEITA accept only a card as the source, and the transfer category is
            // replaced exactly as in the PAGAMENTO branch.
            if (itensPorId.get(formData.getInt("trsCntOrigemId")) == null) {
                setContas(0, null);
            }

            if ((formData.getInt("trsCategoriaId") > 0) && (transferenciaId.compareTo(formData.getInt("trsCategoriaId")) == 0)) {
                setCategoria(semCategoriaId);
            }
        }

        aplicarTema('A', tipo);

        updateFaturaPanel();
    }

    /**
     * Shows the repetition total only for PARCELAMENTO, or for AVANCADO without the indefinite
     * box. It needs a positive amount and 0 < first < last. The total is amount × (last - first +
     * 1); for code 'A', the occurrences value replaces that count when it is not larger, and "-"
     * is shown when it is.
     */
    private void updateTotalRepeticao() {
        InstallmentType tipo = InstallmentType.fromIndex(views.repeticao.getSelectedItemPosition());
        if (tipo == null) {
            return;
        }

        if (InstallmentType.PARCELAMENTO.matches(tipo.getCode()) || (InstallmentType.AVANCADO.matches(tipo.getCode()) && !views.indefinidamente.isChecked())) {
            BigDecimal value = DateMoneyUtils.parseBigDecimal(views.trsValor.getText());
            Integer pFim = DateMoneyUtils.parseInteger(views.parcelaFim.getText());
            Integer pInicio = DateMoneyUtils.parseInteger(views.parcelaInicio.getText());
            Integer numOcorrencias = DateMoneyUtils.parseInteger(views.nrOcorrencias.getText());
            String total = "-";

            if ((value != null) && (pInicio != null) && (pFim != null) && (value.signum() > 0) &&
                    (pInicio.compareTo(0) > 0) && (pInicio.compareTo(pFim) < 0)) {
                // For example, 50.00 from installment 3 to 12 gives 10 × 50.00 = 500.00. With 4
                // occurrences on code 'A' it gives 200.00, and with 11 occurrences it shows "-".
                Integer totalOcorrencias = pFim - pInicio + 1;
                if ((tipo.getCode() == 'A') && (numOcorrencias != null)) {
                    // compara a quant. de Ocorrências com o Total de Ocorrências.
                    totalOcorrencias = (numOcorrencias.compareTo(totalOcorrencias) <= 0 ? numOcorrencias : null);
                }

                if (totalOcorrencias != null) {
                    value = value.multiply(new BigDecimal(totalOcorrencias));
                    total = DateMoneyUtils.formatCurrency(value, true);
                }
            }

            views.totalRepeticao.setText(total);
        }
    }

    /**
     * Adds the card-specific widgets to FormViews, which supplies the shared ones used here such
     * as trsValor, trsDescricao, trsData, trsConsolidada and the category widgets.
     */
    private class ActivityViews extends FormViews {
        Button salvarNova, pgmFatura;
        Spinner tipoTransacao;
        EditText parcelaFim, nrOcorrencias, parcelaInicio;
        View painelPgmFatura, painelIsPgmFatura, painelIsCntDebito, painelContaDestino, painelDadosPagamento;
        TextView contaDestinoLabel, pgmStatus, pgmSaldo, contaLabel, contaFaturaValor;
        CheckBox isPagamento, isCntDebito;
        Button contaDestinoNome, contaValue;
        CircleView contaDestinoIcone, contaIcone;

        Spinner repeticao, unidade;
        TextView totalRepeticao, textIsPagamento;
        EditText intervalo;
        LinearLayout painelRepeticao, painelParcela, painelIntervalo, painelTotalRepeticao, painelOcorrencias;
        RelativeLayout painelIndefinidamente;
        CheckBox indefinidamente;
    }

    /**
     * The date is normalised through DateMoneyUtils.getCalendar before it is compared with
     * getToday, so a value equal to today shows the "txt_hoje" text. The normalised millis are
     * what get stored.
     */
    public void setDataTransacao(long date) {
        long millis = DateMoneyUtils.getCalendar(date).getTimeInMillis();
        String dtFormatted = (millis == DateMoneyUtils.getToday().getTimeInMillis() ? getString(R.string.txt_hoje):
                DateMoneyUtils.formatMediumDateMillis(millis));

        views.trsData.setText(dtFormatted);
        formData.putLong("trsDataTransacao", millis);
    }

    /**
     * After a date change, a dialog is raised only when an invoice override exists and no longer
     * matches the invoice the new date derives; without an override both results are equal. The
     * override is then replaced by the first day of the derived month, and the dialog names both
     * months.
     */
    @Override
    protected void atualizarData(long data) {
        setDataTransacao(data);
        long faturaDate = computeFaturaDates(false)[0];

        if (faturaDate != -1) {
            long nextFaturaDate = computeFaturaDates(true)[0];
            if (faturaDate != nextFaturaDate) {
                formData.putLong("trsDataFatura", DateMoneyUtils.getFirstDayOfMonthMillis(nextFaturaDate));

                // avisa que a data da fatura foi alterada.
                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.NENHUMA, R.string.txt_fatura_cartao,
                        getString(R.string.msg_alterar_datafatura, DateMoneyUtils.formatMonthSlashShortYearUpper(faturaDate),
                                DateMoneyUtils.formatMonthSlashShortYearUpper(nextFaturaDate)),
                        R.string.btn_ok, -1);
            }
        }

        updateFaturaPanel();
    }

    /**
     * Handles one answer to the repetition dialogs. The *_RECURSIVA actions drop the repetition,
     * and PGMFATURA_RECURSIVA then applies PAGAMENTO again, now that no repetition blocks it. The
     * REPETIR_* actions remove the conflicting value and re-run checkRepeticaoWarnings so any
     * later conflict is reported.
     */
    @Override
    public boolean onAcaoDialogo(DialogUtils.DialogAction acao, Object... params) {
        if (DialogUtils.DialogAction.CONSOLIDAR_RECURSIVA.matchesCode(acao) || DialogUtils.DialogAction.DATAFATURA_RECURSIVA.matchesCode(acao) ||
                DialogUtils.DialogAction.PGMFATURA_RECURSIVA.matchesCode(acao)) {
            views.repeticao.setSelection(InstallmentType.NENHUMA.getIndex());
            if (DialogUtils.DialogAction.PGMFATURA_RECURSIVA.matchesCode(acao)) {
                views.tipoTransacao.setSelection(CardTransactionType.PAGAMENTO.getIndex());
                applyTipo(CardTransactionType.PAGAMENTO);
                updateFaturaPanel();
            }
        } else if (DialogUtils.DialogAction.REPETIR_CONSOLIDADA.matchesCode(acao)) {
            views.trsConsolidada.setChecked(false);
            checkRepeticaoWarnings();
        } else if (DialogUtils.DialogAction.REPETIR_DATAFATURA.matchesCode(acao)) {
            // limpa o valor
            formData.remove("trsDataFatura");
            updateFaturaPanel();

            checkRepeticaoWarnings();
        } else if (DialogUtils.DialogAction.REPETIR_PGMFATURA.matchesCode(acao)) {
            // Leaving PAGAMENTO for RECEITA and dropping "trsPgmFatura" removes the payment
            // conflict with the repetition.
            views.tipoTransacao.setSelection(CardTransactionType.RECEITA.getIndex());
            applyTipo(CardTransactionType.RECEITA);

            formData.remove("trsPgmFatura");
            updateFaturaPanel();

            checkRepeticaoWarnings();
        }

        return super.onAcaoDialogo(acao, params);
    }

    /**
     * A null id, 0 or an unknown id becomes semCategoriaId, which is assumed to be in
     * categoriasPorId because cat is used without a null check. Color.parseColor throws
     * IllegalArgumentException on a malformed colour string.
     */
    @Override
    protected void setCategoria(Integer id) {
        if ((id == null) || (id.compareTo(0) == 0) || categoriasPorId.get(id) == null) {
            id = semCategoriaId;
        }

        CategoryManager.CategoryNode cat = categoriasPorId.get(id);
        formData.putInt("trsCategoriaId", id);
        views.trsCategoriaNome.setText(cat.getName());
        views.trsCategoriaIcone.setImageResourceId(app.database.Category.CorRepository.getIconResource(cat.getIconId()));
        views.trsCategoriaIcone.setFillColor(Color.parseColor(cat.getColor()));
    }

    /**
     * Sets either side independently. Null leaves a side untouched, while 0 or an unknown id
     * clears it and removes its key from formData. After one side is set, the other side is
     * cleared when it holds the same account, or when both sides are cards, which also raises an
     * error. The recursive calls only clear a side, so they cannot recurse again.
     */
    @Override
    protected void setContas(Integer cntOrigemId, Integer cntDestinoId) {
        if (cntOrigemId != null) {
            AccountBalance cnt = null;
            if ((cntOrigemId.compareTo(0) == 0) || (contasPorId.get(cntOrigemId) == null)) {
                views.contaValue.setText("");
                formData.remove("trsCntOrigemId");
            } else {
                cnt = contasPorId.get(cntOrigemId);
                views.contaValue.setText(cnt.getName());
                formData.putInt("trsCntOrigemId", cnt.getAccountId());

                if (formData.getInt("trsCntDestinoId") > 0) {
                    // verifica se origem e destino são iguais
                    if (cnt.getAccountId().compareTo(formData.getInt("trsCntDestinoId")) == 0) {
                        setContas(null, 0);
                    } else if ((itensPorId.get(cnt.getAccountId())) != null && (itensPorId.get(formData.getInt("trsCntDestinoId"))) != null) {
                        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.ACAO_ERRO,
                                getString(R.string.error_conta_origem_e_destino_cartao_credito));
                        setContas(null, 0);
                    }
                }
            }

            // The icon shows the brand image. The account's letters are shown only when the brand
            // is NENHUMA, and the colour falls back to R.color.cor_icone.
            CardBrand bandeira = CardBrand.NENHUMA;
            String digitos = "";
            int color = ContextCompat.getColor(getBaseContext(), R.color.cor_icone);
            if (cnt != null) {
                bandeira = CardBrand.fromObject(cnt.getFlagId());
                digitos = (cnt.getLetter() == null ? "" : cnt.getLetter());
                if (cnt.getColor() != null) {
                    color = Color.parseColor(cnt.getColor());
                }
            }

            views.contaIcone.setFillColor(color);
            views.contaIcone.setImageResourceId(bandeira.getIconRes());
            views.contaIcone.setTitleText(CardBrand.NENHUMA.matches(bandeira) ? digitos : "");
        }

        if (cntDestinoId != null) {
            AccountBalance cnt = null;
            if ((cntDestinoId.compareTo(0) == 0) || (contasPorId.get(cntDestinoId) == null)) {
                views.contaDestinoNome.setText("");
                formData.remove("trsCntDestinoId");
            } else {
                cnt = contasPorId.get(cntDestinoId);
                views.contaDestinoNome.setText(cnt.getName());
                formData.putInt("trsCntDestinoId", cnt.getAccountId());

                if (formData.getInt("trsCntOrigemId") > 0) {
                    // verifica se origem e destino são iguais
                    if (cnt.getAccountId().compareTo(formData.getInt("trsCntOrigemId")) == 0) {
                        setContas(0, null);
                    } else if ((itensPorId.get(cnt.getAccountId())) != null && (itensPorId.get(formData.getInt("trsCntOrigemId"))) != null) {
                        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.ACAO_ERRO,
                                getString(R.string.error_conta_origem_e_destino_cartao_credito));
                        setContas(0, null);
                    }
                }
            }

            CardBrand bandeira = CardBrand.NENHUMA;
            String digitos = "";
            int color = ContextCompat.getColor(getBaseContext(), R.color.cor_icone);
            if (cnt != null) {
                bandeira = CardBrand.fromObject(cnt.getFlagId());
                digitos = (cnt.getLetter() == null ? "" : cnt.getLetter());
                if (cnt.getColor() != null) {
                    color = Color.parseColor(cnt.getColor());
                }
            }

            views.contaDestinoIcone.setFillColor(color);
            views.contaDestinoIcone.setImageResourceId(bandeira.getIconRes());
            views.contaDestinoIcone.setTitleText(CardBrand.NENHUMA.matches(bandeira) ? digitos : "");
        }

        // Every call ends here, including the nested clearing calls, so the invoice panels always
        // match the final account pair.
        updateFaturaPanel();
    }

    @Override
    public ActivityViews getViews() {
        return views;
    }

    /**
     * Reads the type from formData rather than the spinner. While a dialog is pending, the spinner
     * may already show a type that applyTipo has not yet accepted.
     */
    protected CardTransactionType getTipoTransacao() {
        return CardTransactionType.parse(formData.getChar("trsTipoTransacao"));
    }

    /**
     * Used by the save-and-new button. It hides the keyboard, builds and stores the entry, then
     * reloads a blank form that keeps the saved source account, date and type. Finally it scrolls
     * to the top and reopens the value dialog for the next entry.
     */
    public void salvarTransacao() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((imm != null) && (getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        RecurrenceService.RecurringEntryInput trs = montarTransacao();
        if ((trs != null) && atualizarTransacao(trs)) {
            loadTransacao(trs.getSourceAccountId(), null, null, trs.getDate(), trs.getType(), false);
            views.scrollTransacao.smoothScrollTo(0, 0);
            onClickValor(null);
        }
    }

    /**
     * The category picker answers with request code 113, handled in onActivityResult.
     */
    public void alterarCategoria(View view) {
        new ClearFocusTask().execute();
        startActivityForResult(new Intent(this, CategoriasActivity.SelectCategoriasActivity.class).putExtra("categoriaId", formData.getInt("trsCategoriaId")),
                113);
    }

    /**
     * Opens the account picker for the destination side, answered with request code 115. For
     * PAGAMENTO it asks for a debit account with the source-style header; for other types it uses
     * the destination header and TIPO_DESTINO.
     */
    public void alterarCntDestino(View view) {
        new ClearFocusTask().execute();
        Intent intent = new Intent(this, ContasActivity.SelectContasActivity.class);
        intent.putExtra("contaId", formData.getInt("trsCntDestinoId"));
        intent.putExtra("titleColor", R.color.header_conta_destino);
        intent.putExtra("titleImage", R.drawable.header_conta_destino);

        CardTransactionType tipo = CardTransactionType.fromIndex(views.tipoTransacao.getSelectedItemPosition());
        if (CardTransactionType.PAGAMENTO.matches(tipo)) {
            intent.putExtra("titleColor", R.color.header_conta_origem);
            intent.putExtra("cntTipo", ContasActivity.TIPO_DEBITO);
            intent.putExtra("titleImage", R.drawable.header_conta_origem);
            intent.putExtra("titleText", getString(R.string.txt_selecione_conta_debito));
            intent.putExtra("headerText", getString(R.string.txt_selecione_origem_pagamento));
            intent.putExtra("tipoConta", PaymentMethod.DEBITO.getCode());
        } else {
            intent.putExtra("cntTipo", ContasActivity.TIPO_DESTINO);
            intent.putExtra("titleText", getString(R.string.txt_selecione_destino));
            intent.putExtra("headerText", getString(R.string.txt_selecione_destino_transferencia));
        }

        startActivityForResult(intent, 115);
    }

    /**
     * Opens the account picker for the source side, answered with request code 112. Non-transfer
     * types restrict the list to PaymentMethod.CARTAO.
     */
    public void alterarCntOrigem(View view) {
        new ClearFocusTask().execute();
        Intent intent = new Intent(this, ContasActivity.SelectContasActivity.class);
        intent.putExtra("contaId", formData.getInt("trsCntOrigemId"));

        CardTransactionType tipo = CardTransactionType.fromIndex(views.tipoTransacao.getSelectedItemPosition());
        if (CardTransactionType.TRANSFERENCIA.matches(tipo)) {
            intent.putExtra("titleColor", R.color.header_conta_origem);
            intent.putExtra("cntTipo", ContasActivity.TIPO_ORIGEM);
            intent.putExtra("titleImage", R.drawable.header_conta_origem);
            intent.putExtra("titleText", getString(R.string.txt_selecione_origem));
        } else if (CardTransactionType.PAGAMENTO.matches(tipo)) {
            intent.putExtra("titleColor", R.color.header_conta_destino);
            intent.putExtra("titleImage", R.drawable.header_conta_destino);
            intent.putExtra("titleText", getString(R.string.txt_selecione_cartao_credito));
            intent.putExtra("tipoConta", PaymentMethod.CARTAO.getCode());
        } else {
            intent.putExtra("titleImage", R.drawable.header_conta);
            intent.putExtra("titleText", getString(R.string.txt_selecione_cartao_credito));
            intent.putExtra("tipoConta", PaymentMethod.CARTAO.getCode());
        }

        startActivityForResult(intent, 112);
    }

    public void alterarData(View view) {
        abrirSeletorData();
    }

    @Override
    protected TransacaoFormActivity getTelaAtual() {
        return getSelf();
    }

    /**
     * A "trsId" of -1 means a new entry, which selects the "new" string for the current type.
     * Without a matching type, the generic transaction title is used.
     */
    @Override
    protected int getTitulo() {
        int trsId = formData.getInt("trsId", -1);
        CardTransactionType tipo = this.getTipoTransacao();
        int title = (trsId == -1 ? R.string.txt_nova_transacao : R.string.txt_editar_transacao);
        if (CardTransactionType.DESPESA.matches(tipo)) {
            title = (trsId == -1 ? R.string.txt_nova_despesa : R.string.txt_editar_despesa);
        } else if (CardTransactionType.RECEITA.matches(tipo)) {
            title = (trsId == -1 ? R.string.txt_novo_credito : R.string.txt_editar_credito);
        } else if (CardTransactionType.TRANSFERENCIA.matches(tipo)) {
            title = (trsId == -1 ? R.string.txt_nova_transferencia : R.string.txt_editar_transferencia);
        } else if (CardTransactionType.PAGAMENTO.matches(tipo)) {
            title = (trsId == -1 ? R.string.txt_novo_pagamento : R.string.txt_editar_pagamento);
        }

        return title;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int msgid = -1;
        // Request 111 returns the "valor" and "tipo" extras, with DESPESA as the fallback type.
        // The value and type are applied, and the keyboard opens only for a new entry with an
        // empty description.
        if (requestCode == 111) {
            if ((resultCode == Activity.RESULT_OK) && (data.getExtras() != null)) {
                String valor = data.getStringExtra("valor");
                char trsTipo = data.getCharExtra("tipo", CardTransactionType.DESPESA.getValue());

                formData.putString("trsValor", valor);
                views.trsValor.setText(valor);

                CardTransactionType tipo = CardTransactionType.parse(trsTipo);
                if (tipo != null) {
                    views.tipoTransacao.setSelection(tipo.getIndex());
                }

                if (views.painelMaisOpcoes.getVisibility() == View.GONE) {
                    applyTipo(tipo);
                }

                if ((formData.getInt("trsId") > 0) || (views.trsDescricao.getText().length() > 0)) {
                    new ClearFocusTask().execute();
                } else {
                    new ShowKeyboardTask().execute();
                }

                // For a card payment, the entered value is compared with the paid invoice's amount
                // due, less what is already paid on it, excluding this transaction when editing.
                // For example, 800.00 due with 300.00 paid leaves 500.00, and entering 450.00
                // shows the "less than invoice" notice. The dialog is informational and changes
                // nothing.
                if (CardTransactionType.PAGAMENTO.matches(tipo) && (itensPorId.get(formData.getInt("trsCntOrigemId", -1)) != null)) {
                    long faturaDate = -1L;

                    long[] nums = computeFaturaDates(false);
                    faturaDate = nums[1];

                    if (faturaDate != -1L) {
                        int cntOrigemId = formData.getInt("trsCntOrigemId", -1);
                        InvoiceManager.Invoice fatura = new InvoiceManager(this).getInvoice(cntOrigemId, DateMoneyUtils.getFirstDayOfMonthMillis(faturaDate));
                        if (fatura != null) {
                            BigDecimal totalFatura = fatura.getAmountDueAt(dataCriacao);

                            TreeSet<Integer> ibs = null;
                            int trsId = formData.getInt("trsId", -1);
                            if (trsId > 0) {
                                // desconsidera a transação que será atualizada.
                                ibs = new TreeSet<>(Collections.singletonList(trsId));
                            }
                            BigDecimal pago = fatura.sumPendingFiltered(true, ibs, -1L);
                            if (pago.signum() > 0) {
                                totalFatura = totalFatura.subtract(pago);
                            }

                            BigDecimal valorPagamento = DateMoneyUtils.parseBigDecimal(valor);
                            int result = totalFatura.compareTo(valorPagamento);
                            if (result != 0) {
                                msgid = (result > 0 ? R.string.txt_valor_pagamento_menor_valor_fatura : R.string.txt_valor_pagamento_maior_valor_fatura);
                                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.NENHUMA, R.string.txt_valor_pagamento, getString(msgid), R.string.ok, -1);
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 113) {
            carregarDados();
            if (resultCode == Activity.RESULT_OK) {
                Integer id = DateMoneyUtils.toInteger(data.getAction());
                setCategoria(id);

                // For a new entry without a source account, choosing a category leads straight on
                // to the source picker.
                if ((formData.getInt("trsId") < 1) && (formData.getInt("trsCntOrigemId") < 1)) {
                    alterarCntOrigem(null);
                }
            }
        } else if (requestCode == 112) {
            carregarDados();
            if (resultCode == Activity.RESULT_OK) {
                Integer id = DateMoneyUtils.toInteger(data.getAction());
                setContas(id, null);

                // For a new transfer without a destination, choosing the source leads straight on
                // to the destination picker.
                if ((formData.getInt("trsId") < 1) && (formData.getInt("trsCntDestinoId") < 1)) {
                    char tipo = formData.getChar("trsTipoTransacao");
                    if (CardTransactionType.TRANSFERENCIA.matches(tipo)) {
                        alterarCntDestino(null);
                    }
                }
            }
        } else if (requestCode == 115) {
            carregarDados();
            if (resultCode == Activity.RESULT_OK) {
                Integer id = DateMoneyUtils.toInteger(data.getAction());
                setContas(null, id);
            }
        }
    }

    /**
     * Opens the value dialog with the current amount text, the selected type and the number of
     * known accounts. Without a selected type, nothing opens.
     */
    public void onClickValor(View view) {
        CardTransactionType tipo = CardTransactionType.fromIndex(views.tipoTransacao.getSelectedItemPosition());
        if (tipo != null) {
            String valorFatura = DateMoneyUtils.toTrimmedString(views.trsValor.getText());
            abrirValorDialog('A', tipo.getValue(), valorFatura, contasPorId.size());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_transacao_cartao);

        // A missing or non-positive "trsId" extra means a new entry, and only new entries show the
        // save-and-new button.
        Integer trsId = getIntent().getIntExtra("trsId", 0);
        if (trsId.compareTo(0) <= 0) {
            trsId = null;
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        }

        views = new ActivityViews();
        vincularViews();
        views.salvarNova.setVisibility(trsId == null ? View.VISIBLE : View.GONE);

        // The form is loaded only on a fresh start; after recreation, onRestoreInstanceState
        // rebuilds the widgets from the restored formData. When exactly one account exists, it is
        // preselected for a new entry.
        if (savedInstanceState == null) {
            Integer contaId = getIntent().getIntExtra("contaId", 0),
                    categoriaId = getIntent().getIntExtra("categoriaId", 0);
            long trsData = getIntent().getLongExtra("trsData", dataCriacao);
            boolean trsFuturas = getIntent().getBooleanExtra("trsFuturas", false);
            char trsTipo = getIntent().getCharExtra("trsTipo", CardTransactionType.DESPESA.getValue());

            contaId = (contaId.intValue() <= 0 ? null : contaId);
            categoriaId = (categoriaId.intValue() <= 0 ? null : categoriaId);

            if ((contaId == null) && (trsId == null) && (contasPorId != null) && (contasPorId.size() == 1)) {
                contaId = contasPorId.keySet().iterator().next();
            }

            loadTransacao(contaId, categoriaId, trsId, trsData, trsTipo, trsFuturas);

            if (trsId == null) {
                onClickValor(null);
                setPainelMaisOpcoes(View.GONE);
            } else {
                setPainelMaisOpcoes(View.VISIBLE);
            }

            // applyTipo runs after loadTransacao so labels, panels and account rules match the
            // loaded type, with DESPESA as the fallback.
            CardTransactionType tipo = CardTransactionType.parse(formData.getChar("trsTipoTransacao", CardTransactionType.DESPESA.getValue()));
            applyTipo(tipo);

            new ClearFocusTask().execute();
            Analytics.sendScreenName(getResources().getString(R.string.screen_transacao));
        }
    }

    /**
     * Rebuilds category, amount, date, accounts and type from formData. repetitionChanges is set
     * to -1 first so the selections replayed during restore do not scroll.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            repetitionChanges = -1;

            setCategoria(formData.getInt("trsCategoriaId"));
            views.trsValor.setText(formData.getString("trsValor"));
            setDataTransacao(formData.getLong("trsDataTransacao"));
            setContas(formData.getInt("trsCntOrigemId"), formData.getInt("trsCntDestinoId"));

            CardTransactionType tipo = CardTransactionType.parse(formData.getChar("trsTipoTransacao", CardTransactionType.DESPESA.getValue()));
            applyTipo(tipo);
        }
    }

    /**
     * Clicks on the surrounding label also toggle the box. Re-applying PAGAMENTO then switches
     * between the debit-account panel and the category panel.
     */
    public void onToggleCntDebito(View view) {
        if (view != null && !(view instanceof CheckBox)) {
            views.isCntDebito.toggle();
        }

        formData.putBoolean("trsIsCntDebito", views.isCntDebito.isChecked());
        applyTipo(CardTransactionType.PAGAMENTO);
    }

    /**
     * Any view that is not the CheckBox, including null, toggles the box first. Ticking it while a
     * repetition is selected raises CONSOLIDAR_RECURSIVA, whose answer either unticks it or drops
     * the repetition.
     */
    public void onToggleConsolidada(View view) {
        if (!(view instanceof CheckBox)) {
            views.trsConsolidada.toggle();
        }

        InstallmentType tipo = InstallmentType.fromIndex(views.repeticao.getSelectedItemPosition());
        if (tipo == null) {
            return;
        }

        if (views.trsConsolidada.isChecked() && !InstallmentType.NENHUMA.matches(tipo.getCode())) {
            DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.CONSOLIDAR_RECURSIVA, R.string.txt_transacao_repeticao,
                    getString(R.string.txt_consolidar_com_repeticao), R.string.txt_continuar, R.string.txt_cancelar);
        }
    }

    /**
     * Unticking shows the installment, occurrences and total panels and scrolls to them; ticking
     * hides them.
     */
    public void onToggleIndefinidamente(View view) {
        if (!(view instanceof CheckBox)) {
            views.indefinidamente.toggle();
        }

        if (views.indefinidamente.isChecked()) {
            views.painelParcela.setVisibility(View.GONE);
            views.painelOcorrencias.setVisibility(View.GONE);
            views.painelTotalRepeticao.setVisibility(View.GONE);
        } else {
            views.painelParcela.setVisibility(View.VISIBLE);
            views.painelOcorrencias.setVisibility(View.VISIBLE);
            views.painelTotalRepeticao.setVisibility(View.VISIBLE);
            new DelayedScrollTask().execute();
        }
    }

    /**
     * The check box works as a one-shot button: ticking it switches the type to PAGAMENTO and then
     * unticks it. applyTipo is called here only while the extra options panel is hidden.
     */
    public void onTogglePgmFatura(View view) {
        if (view != null && !(view instanceof CheckBox)) {
            views.isPagamento.toggle();
        }

        if (views.isPagamento.isChecked()) {
            views.tipoTransacao.setSelection(CardTransactionType.PAGAMENTO.getIndex());
            if (views.painelMaisOpcoes.getVisibility() == View.GONE) {
                applyTipo(CardTransactionType.PAGAMENTO);
            }

            views.isPagamento.setChecked(false);
        }
    }

    /**
     * Builds on the base form's entry and returns null after showing the first validation error. A
     * PAGAMENTO is stored as TRANSFERENCIA when paid from a debit account and as RECEITA
     * otherwise.
     */
    @Override
    protected RecurrenceService.RecurringEntryInput montarTransacao() {
        RecurrenceService.RecurringEntryInput trs = super.montarTransacao();
        if (trs == null) {
            return null;
        }

        CardTransactionType tipo = CardTransactionType.fromIndex(views.tipoTransacao.getSelectedItemPosition());
        if (tipo == null) {
            exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_tipo_transacao)));
            return null;
        }

        if (CardTransactionType.PAGAMENTO.matches(tipo)) {
            if (views.isCntDebito.isChecked()) {
                tipo = CardTransactionType.TRANSFERENCIA;
            } else {
                tipo = CardTransactionType.RECEITA;
            }
        }

        boolean isTransferencia = CardTransactionType.TRANSFERENCIA.matches(tipo);
        trs.setType(tipo.getValue());

        // A source account is required and must exist in contasPorId. A transfer also needs a
        // known destination different from the source and always gets the transferenciaId
        // category. Other types need a known category other than transferenciaId.
        if (formData.getInt("trsCntOrigemId") > 0) {
            AccountBalance cntOrigem = contasPorId.get(formData.getInt("trsCntOrigemId"));

            if (cntOrigem != null) {
                trs.setSourceAccountId(cntOrigem.getAccountId());

                if (isTransferencia) {
                    if (formData.getInt("trsCntDestinoId") <= 0) {
                        exibirErro(getString(R.string.error_campo_obrigatorio, views.contaDestinoLabel.getText()));
                        return null;
                    }

                    AccountBalance cntDestino = contasPorId.get(formData.getInt("trsCntDestinoId"));
                    if (cntDestino == null) {
                        exibirErro(getString(R.string.error_campo_invalido, views.contaDestinoLabel.getText()));
                        return null;
                    }

                    if (trs.getSourceAccountId().compareTo(cntDestino.getAccountId()) == 0) {
                        exibirErro(getString(R.string.error_conta_origem_destino_igual));
                        return null;
                    }

                    trs.setTargetAccountId(cntDestino.getAccountId());
                    trs.setCategoryId(transferenciaId);
                } else {
                    if (formData.getInt("trsCategoriaId") <= 0) {
                        exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_categoria)));
                        return null;
                    } else if ((categoriasPorId.get(formData.getInt("trsCategoriaId")) == null) ||
                            (transferenciaId.compareTo(formData.getInt("trsCategoriaId")) == 0)) {
                        exibirErro(getString(R.string.error_campo_invalido, getString(R.string.txt_categoria)));
                        return null;
                    }

                    trs.setCategoryId(formData.getInt("trsCategoriaId"));
                }

                // Repetition is stored only for an entry that is not marked paid. PARCELAMENTO
                // always uses the MES unit, while AVANCADO takes the unit spinner.
                InstallmentType tipoRepeticao = InstallmentType.fromIndex(views.repeticao.getSelectedItemPosition());
                if ((tipoRepeticao != null) && !trs.isPaid() && !InstallmentType.NENHUMA.matches(tipoRepeticao.getCode())) {
                    boolean indefinidamente = views.indefinidamente.isChecked();
                    Integer p1 = null, p2 = null, ocorrencias = null;

                    if (InstallmentType.PARCELAMENTO.matches(tipoRepeticao.getCode())) {
                        trs.setUnit(RecurrenceUnit.MES.getCode());
                    } else {
                        RecurrenceUnit unidade = RecurrenceUnit.fromOrdinal(views.unidade.getSelectedItemPosition());
                        if (unidade == null) {
                            exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_unidade)));
                            return null;
                        }
                        trs.setUnit(unidade.getCode());
                    }

                    // The interval must be non-zero and at most 30, and it is stored through
                    // setInvoiceId.
                    Integer p0 = DateMoneyUtils.parseInteger(views.intervalo.getText());
                    if ((p0 == null) || (p0.compareTo(0) == 0)) {
                        exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_intervalo)));
                        return null;
                    }

                    if (p0.compareTo(30) > 0) {
                        exibirErro(getString(R.string.error_valor_maximo, getString(R.string.txt_intervalo), "30"));
                        return null;
                    }

                    trs.setInvoiceId(p0);
                    // The installment range is required for PARCELAMENTO, or for AVANCADO without
                    // the indefinite box. The first installment must be 1..999, the last at most
                    // 1000, and first must be below last.
                    boolean p1p2Obrigatorio = InstallmentType.PARCELAMENTO.matches(tipoRepeticao.getCode()) || !indefinidamente;

                    if (p1p2Obrigatorio) {
                        p1 = DateMoneyUtils.parseInteger(views.parcelaInicio.getText());
                        if ((p1 == null) || (p1.compareTo(0) == 0)) {
                            exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_parcela_inicio)));
                            return null;
                        }

                        if (p1.compareTo(999) > 0) {
                            exibirErro(getString(R.string.error_valor_maximo, getString(R.string.txt_parcela_inicio), "999"));
                            return null;
                        }
                        trs.setDueDay(p1);

                        p2 = DateMoneyUtils.parseInteger(views.parcelaFim.getText());
                        if ((p2 == null) || (p2.compareTo(0) == 0)) {
                            exibirErro(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_parcela_fim)));
                            return null;
                        }

                        if (p2.compareTo(1000) > 0) {
                            exibirErro(getString(R.string.error_valor_maximo, getString(R.string.txt_parcela_fim), "1000"));
                            return null;
                        }

                        if (trs.getDueDay() != null) {
                            if (trs.getDueDay().compareTo(p2) >= 0) {
                                exibirErro(getString(R.string.error_parcelas_invalidas));
                                return null;
                            }

                            trs.setClosingDay(p2);
                        }

                        // An AVANCADO occurrences value must lie between 2 and the range size.
                        // Otherwise the count is the range size, for example first 3 and last 12
                        // give 10.
                        ocorrencias = DateMoneyUtils.parseInteger(views.nrOcorrencias.getText());
                        if (InstallmentType.AVANCADO.matches(tipoRepeticao.getCode()) && (ocorrencias != null) &&
                                ocorrencias.compareTo(0) > 0) {
                            int nrParcelas = trs.getClosingDay() - trs.getDueDay() + 1;
                            if (ocorrencias.compareTo(nrParcelas) > 0) {
                                exibirErro(getString(R.string.error_ocorrencias_invalido, String.valueOf(nrParcelas + 1)));
                                return null;
                            }

                            if (ocorrencias.compareTo(2) < 0) {
                                exibirErro(getString(R.string.error_valor_minimo, getString(R.string.txt_ocorrencias), "2"));
                                return null;
                            }

                            trs.setPayerId(ocorrencias);
                        } else {
                            trs.setPayerId(trs.getClosingDay() - trs.getDueDay() + 1);
                        }
                    }
                }

                // Invoice dates are stored only without a repetition unit, as the first day of
                // each closing month. For a debit payment, source and target are swapped so the
                // bank account is saved as the source and the card as the target;
                // adjustRecorrencia swaps them back on load.
                long faturaDate = -1L;
                long pgmDate = -1L;

                long[] nums = computeFaturaDates(false);
                if (trs.getUnit() == null) {
                    faturaDate = nums[0];
                    pgmDate = nums[1];

                    if ((faturaDate != -1) || (pgmDate != -1)) {
                        trs.setInvoiceDate(DateMoneyUtils.getFirstDayOfMonthMillis(faturaDate));
                        if (pgmDate != -1) {
                            trs.setInvoicePaymentDate(DateMoneyUtils.getFirstDayOfMonthMillis(pgmDate));
                            if (trs.getTargetAccountId() != null) {
                                int tmp = trs.getSourceAccountId();
                                trs.setSourceAccountId(trs.getTargetAccountId());
                                trs.setTargetAccountId(tmp);
                            }
                        }
                    }
                }

                return trs;
            } else {
                exibirErro(getString(R.string.error_campo_invalido, views.contaLabel.getText()));
                return null;
            }
        } else {
            exibirErro(getString(R.string.error_campo_obrigatorio, views.contaLabel.getText()));
            return null;
        }
    }

    /**
     * Handles the other answer to the repetition dialogs. CONSOLIDAR_RECURSIVA unticks the paid
     * box. PGMFATURA_RECURSIVA returns the spinner to the type still held in formData, falling
     * back to DESPESA. The REPETIR_* actions drop the repetition, keeping the conflicting value.
     */
    @Override
    public boolean onDialogoConfirmado(DialogUtils.DialogAction acao, Object... params) {
        if (DialogUtils.DialogAction.CONSOLIDAR_RECURSIVA.matchesCode(acao)) {
            views.trsConsolidada.setChecked(false);
        }

        if (DialogUtils.DialogAction.PGMFATURA_RECURSIVA.matchesCode(acao)) {
            CardTransactionType tipo = CardTransactionType.parse(formData.getChar("trsTipoTransacao"));

            views.tipoTransacao.setSelection((tipo != null ? tipo : CardTransactionType.DESPESA).getIndex());
            if (views.painelMaisOpcoes.getVisibility() == View.GONE) {
                applyTipo(tipo);
            }

            updateFaturaPanel();
        } else if (DialogUtils.DialogAction.REPETIR_CONSOLIDADA.matchesCode(acao) || DialogUtils.DialogAction.REPETIR_DATAFATURA.matchesCode(acao) ||
                DialogUtils.DialogAction.REPETIR_PGMFATURA.matchesCode(acao)) {
            views.repeticao.setSelection(InstallmentType.NENHUMA.getIndex());
        }

        return super.onDialogoConfirmado(acao, params);
    }

    /**
     * Binds the card widgets after the base bindings. It must run once views has been created, and
     * it installs every listener this form relies on.
     */
    @Override
    protected void vincularViews() {
        super.vincularViews();
        views.salvarNova = (Button) findViewById(R.id.btSalvarNova);
        views.tipoTransacao = (Spinner) findViewById(R.id.trsTipo);
        views.intervalo = (EditText)findViewById(R.id.trsIntervalo);
        views.parcelaFim = (EditText) findViewById(R.id.trsParcelaFim);
        views.repeticao = (Spinner) findViewById(R.id.trsRepeticao);
        views.nrOcorrencias = (EditText) findViewById(R.id.trsNrOcorrencias);
        views.parcelaInicio = (EditText) findViewById(R.id.trsParcelaInicio);
        views.painelPgmFatura = findViewById(R.id.painelPgmFatura);
        views.pgmFatura = (Button) findViewById(R.id.trsPgmFatura);
        views.contaFaturaValor = (TextView)findViewById(R.id.trsContaFaturaValor);
        views.isPagamento = (CheckBox)findViewById(R.id.trsIsPagamento);
        views.painelIsPgmFatura = findViewById(R.id.painelIsPgmFatura);
        views.textIsPagamento = (TextView)findViewById(R.id.textIsPagamento);
        views.painelIsCntDebito = findViewById(R.id.painelIsCntDebito);
        views.isCntDebito = (CheckBox)findViewById(R.id.trsIsCntDebito);
        views.contaValue = (Button) findViewById(R.id.trsContaValue);
        views.contaLabel = (TextView) findViewById(R.id.trsContaLabel);
        views.contaIcone = (CircleView) findViewById(R.id.trsContaIcone);
        views.painelContaDestino = findViewById(R.id.painelContaDestino);
        views.contaDestinoNome = (Button) findViewById(R.id.trsContaDestinoNome);
        views.contaDestinoLabel = (TextView) findViewById(R.id.trsContaDestinoLabel);
        views.contaDestinoIcone = (CircleView) findViewById(R.id.trsContaDestinoIcone);
        views.painelDadosPagamento = findViewById(R.id.painelDadosPagamento);
        views.pgmSaldo = (TextView) findViewById(R.id.pgm_saldo);
        views.pgmStatus = (TextView) findViewById(R.id.pgm_status);
        views.unidade = (Spinner) findViewById(R.id.trsUnidade);
        views.totalRepeticao = (TextView) findViewById(R.id.trsTotalRepeticao);
        views.indefinidamente = (CheckBox) findViewById(R.id.trsIndefinidamente);
        views.painelParcela = (LinearLayout)findViewById(R.id.painelParcela);
        views.painelIntervalo = (LinearLayout)findViewById(R.id.painelIntervalo);
        views.painelRepeticao = (LinearLayout)findViewById(R.id.painelRepeticao);
        views.painelOcorrencias = (LinearLayout)findViewById(R.id.painelOcorrencias);
        views.painelTotalRepeticao = (LinearLayout)findViewById(R.id.painelTotalRepeticao);
        views.painelIndefinidamente = (RelativeLayout)findViewById(R.id.painelIndefinidamente);

        views.salvarNova.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvarTransacao();
            }
        });

        views.parcelaFim.addTextChangedListener(recalcWatcher);
        views.nrOcorrencias.addTextChangedListener(recalcWatcher);
        views.parcelaInicio.addTextChangedListener(recalcWatcher);
        views.trsValor.addTextChangedListener(recalcWatcher);

        // Spinner positions follow the order of these resource arrays, which the fromIndex,
        // getIndex and fromOrdinal lookups assume. The unit spinner starts on MES.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipoTransacaoCartao, R.layout.spinner_text);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        views.tipoTransacao.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.tipoRepeticao, R.layout.spinner_text);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        views.repeticao.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.unidade, R.layout.spinner_text);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        views.unidade.setAdapter(adapter);
        views.unidade.setSelection(RecurrenceUnit.MES.getOrdinal());

        // Returning false leaves the touch to the spinner. The listener only marks the next
        // selection as user-driven.
        views.repeticao.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                repetitionTouched = true;
                return false;
            }
        });
        
        // The selection listeners are attached after the adapters and the default unit, so those
        // setup steps do not go through the listener.
        views.tipoTransacao.setOnItemSelectedListener(itemSelectedListener);
        views.repeticao.setOnItemSelectedListener(itemSelectedListener);

        // adicionado para autocomplete do nome da transação...
        views.trsDescricao.setAdapter(TransacaoCartaoActivity.this.sugestoesAdapter);
        views.trsDescricao.addTextChangedListener(new SearchTextWatcher());

        // A suggestion's tag holds "accountId_categoryId", split on "_". A transfer takes the
        // account as its source. A PAGAMENTO takes it as the debit account when it is not a card,
        // or takes the category without debit. Other types take the category, and the account only
        // when it is a card.
        views.trsDescricao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout linearLayout = (LinearLayout)view;
                TextView viewTemp = (TextView)linearLayout.getChildAt(0);
                views.trsDescricao.setText(viewTemp.getText().toString());

                String[] vals = ((String)viewTemp.getTag()).split("_");
                Integer cntId = Integer.valueOf(vals[0]);
                Integer catId = Integer.valueOf(vals[1]);

                if (CardTransactionType.TRANSFERENCIA.matches(TransacaoCartaoActivity.this.getTipoTransacao())) {
                    TransacaoCartaoActivity.this.setContas(cntId, null);
                } else if (CardTransactionType.PAGAMENTO.matches(TransacaoCartaoActivity.this.getTipoTransacao())) {
                    if (formData.getBoolean("trsIsCntDebito")) {
                        if (itensPorId.get(cntId) == null) {
                            TransacaoCartaoActivity.this.setContas(null, cntId);
                        }
                    } else {
                        TransacaoCartaoActivity.this.setCategoria(catId);
                    }
                } else {
                    if (itensPorId.get(cntId) != null) {
                        TransacaoCartaoActivity.this.setContas(cntId, null);
                    }

                    TransacaoCartaoActivity.this.setCategoria(catId);
                }

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if ((imm != null) && (views.trsDescricao.getWindowToken() != null)) {
                    imm.hideSoftInputFromWindow(TransacaoCartaoActivity.this.views.trsDescricao.getWindowToken(), 0);
                }

                new ClearFocusTask().execute();
            }
        });

        // The "next" action on the description closes the keyboard and drops focus instead of
        // moving on, and reports the event as handled.
        views.trsDescricao.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ((imm != null) && (v.getWindowToken() != null)) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    new ClearFocusTask().execute();

                    return true;
                }

                return false;
            }
        });

        // Both date buttons open the same month picker, keyed by the formData entry each one
        // overrides.
        views.trsDataFatura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker("trsDataFatura");
            }
        });

        views.pgmFatura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker("trsPgmFatura");
            }
        });

        views.textIsPagamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.NENHUMA, R.string.txt_pagamento_de_fatura,
                        getString(R.string.txt_transacao_pgmfatura_dica),
                        R.string.btn_ok, -1);
            }
        });
    }

    /**
     * The category is hidden for transfers and for debit payments, the same cases in which
     * montarTransacao uses transferenciaId or a destination account instead of a chosen category.
     */
    @Override
    protected boolean isOcultarCategoria() {
        return CardTransactionType.TRANSFERENCIA.matches(getTipoTransacao()) ||
                (CardTransactionType.PAGAMENTO.matches(getTipoTransacao()) && formData.getBoolean("trsIsCntDebito"));
    }

    /**
     * Lets inner classes and the base class reach this activity as its own type; getTelaAtual
     * returns this value.
     */
    protected TransacaoCartaoActivity getSelf() {
        return this;
    }

}
