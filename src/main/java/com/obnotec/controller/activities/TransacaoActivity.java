/*
 * Runs an Android form for creating or editing an expense, income or transfer, with optional
 * repetition, reminder and credit-card invoice dates. onCreate binds the widgets and then calls
 * loadTransaction. loadTransaction either reads a stored record through TransacaoDao and reshapes
 * it with prepareTransaction, or builds a new entry, and copies every field into the widgets and
 * into the shared formData store. Spinner, checkbox and text listeners keep formData and panel
 * visibility in step, while computeDates derives invoice closing and payment times from the chosen
 * accounts and updateInvoicePanel displays them. Saving goes through montarTransacao, which
 * validates the form and fills the entry, and the form then reloads as a fresh entry. Dialogs
 * about conflicts between repetition and other settings report back through onAcaoDialogo and
 * onDialogoConfirmado, which clear one side of the conflict.
 */
package com.obnotec.controller.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.obnotec.utils.DialogUtils.DialogAction;

import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.billing.InvoiceManager;
import app.billing.RecurrenceService;
import app.dao.TransacaoDao;
import app.dao.UsuarioDao;
import app.model.Account2;
import app.model.Transaction;
import app.model.UserSettings;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.CardBrand;
import com.obnotec.model.types.CardTransactionType;
import com.obnotec.model.types.InstallmentType;
import com.obnotec.model.types.RecurrenceUnit;
import com.obnotec.model.types.ReminderPeriod;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import static com.obnotec.model.types.AccountTransactionType.DESPESA;
import static com.obnotec.model.types.AccountTransactionType.RECEITA;
import static com.obnotec.model.types.AccountTransactionType.TRANSFERENCIA;
import static com.obnotec.model.types.InstallmentType.AVANCADO;
import static com.obnotec.model.types.InstallmentType.NENHUMA;
import static com.obnotec.model.types.InstallmentType.PARCELAMENTO;
import static com.obnotec.utils.DialogUtils.DialogAction.ACAO_ERRO;
import static com.obnotec.utils.DialogUtils.DialogAction.CONSOLIDAR_RECURSIVA;
import static com.obnotec.utils.DialogUtils.DialogAction.DATAFATURA_RECURSIVA;
import static com.obnotec.utils.DialogUtils.DialogAction.PGMFATURA_RECURSIVA;
import static com.obnotec.utils.DialogUtils.DialogAction.REPETIR_CONSOLIDADA;
import static com.obnotec.utils.DialogUtils.DialogAction.REPETIR_DATAFATURA;
import static com.obnotec.utils.DialogUtils.DialogAction.REPETIR_PGMFATURA;

/**
 * Adds the transaction-specific fields to the shared form activity and overrides setCategoria,
 * setContas, montarTransacao, vincularViews, getTitulo, isOcultarCategoria and the dialog
 * callbacks with the rules for account transactions.
 */
public class TransacaoActivity extends TransacaoFormActivity
{        
    /**
     * Holds the widgets this screen adds to the base form views. vincularViews assigns every
     * field, so nothing may read them before that call in onCreate.
     */
    private class ViewBindings extends FormViews
    {
        // -- Opções avançadas
        View painelPgmFatura;
        Button btPgmFatura;
        CheckBox isPagamento;
        TextView textIsPagamento;
        
        Spinner lembrete;
        TextView lembreteLabel;
        
        LinearLayout painelRepeticao;
        Spinner repeticao;
        Spinner unidade;
        LinearLayout painelIntervalo;
        EditText intervalo;
        CheckBox indefinidamente;
        RelativeLayout painelIndefinidamente;
        LinearLayout painelParcela;
        EditText parcelaFim, parcelaInicio;
        LinearLayout painelOcorrencias;
        EditText nrOcorrencias;
        LinearLayout painelTotalRepeticao;
        TextView totalRepeticao;

        // -- Botões
        Button btSalvar;
        
        Spinner tipo;
        
        Button contaNome;
        TextView contaLabel;
        CircleView contaIcone;
        
        View painelContaDestino;
        Button contaDestinoNome;
        CircleView contaDestinoIcone;      
    }
    
    /**
     * Created in onCreate just before vincularViews runs. The listeners, tasks and helpers below
     * all dereference it, so none of them may fire before then.
     */
    protected ViewBindings views;
    /**
     * Counts selections on the repetition spinner, and scrolling happens only once the count
     * exceeds 1. On a new form, the selection set by loadTransaction makes the count 1 with no
     * scroll, and the user's first pick makes it 2 and scrolls. onRestoreInstanceState sets it to
     * -1, so restored selections also leave the screen still.
     */
    private int repeatCount = 0;
    /**
     * Set by the touch listener on the repetition spinner and cleared after the next selection. It
     * makes checkRepetitionWarnings run only for selections the user made by touch, and not for
     * ones made in code such as loadTransaction.
     */
    private boolean repeatTouched = false;
    
    /**
     * Shared by the type spinner and the repetition spinner, both registered in vincularViews. It
     * tells the two apart by view id.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected( AdapterView<?> parent, View selectedItem, int position, long id )
        {
            Spinner spinner = (Spinner) parent;
            if( spinner != null )
            {
                if( spinner.getId() == R.id.trsTipo )
                {
                    // The spinner position maps to a type by index, and a position that maps to no
                    // type changes nothing.
                    AccountTransactionType transactionType = AccountTransactionType.fromIndex( spinner.getSelectedItemPosition() );
                    if( transactionType == null )
                    {
                        return;
                    }
                    else if( TRANSFERENCIA.matches( transactionType.getValue() ) && contasPorId.size() < 2 )
                    {
                        // formData still holds the previous type at this point, so the spinner
                        // goes back to it, or to expense when none was stored. The new selection
                        // comes back into this listener as a non-transfer type and is then applied
                        // normally.
                        AccountTransactionType originalType = AccountTransactionType.parse( formData.getChar( "trsTipoTransacao" ) );
                        spinner.setSelection( ( originalType == null ? DESPESA : originalType ).getIndex() );

                        // -- Transferências exigem ao menos duas contas, volta ao tipo anterior e avisa o usuário ...

                        DialogUtils.showErrorDialog( getSupportFragmentManager(), ACAO_ERRO, getString( R.string.error_mais_uma_conta_transferencia ) );
                    }
                    else applyTransactionType( transactionType );
                }
                else if( spinner.getId() == R.id.trsRepeticao )
                {
                    // Same index mapping as the type spinner, here for the repetition kind.
                    InstallmentType installmentType = InstallmentType.fromIndex( spinner.getSelectedItemPosition() );
                    if( installmentType == null )
                    {
                        return;
                    }
                    else if( NENHUMA.matches( installmentType.getCode() ) )
                    {
                        // Choosing no repetition hides the whole repetition panel. The counter
                        // still advances, so the next real choice is counted the same way as any
                        // other.
                        repeatCount++;
                        views.painelRepeticao.setVisibility( View.GONE );

                        return;
                    }

                    // Repetition conflict warnings are shown only when the user touched the
                    // spinner. The flag is reset straight away, so the next programmatic selection
                    // does not warn.
                    if( repeatTouched ) checkRepetitionWarnings();
                    repeatTouched = false;

                    views.painelRepeticao.setVisibility( View.VISIBLE);

                    // Installment mode has no interval and no open end of its own, so those
                    // controls are hidden for it and shown for the other repeating kind.
                    boolean isInstallment = PARCELAMENTO.matches( installmentType.getCode() );

                    views.painelIntervalo.setVisibility( isInstallment ? View.GONE : View.VISIBLE );
                    views.painelIndefinidamente.setVisibility( isInstallment ? View.GONE : View.VISIBLE );
                    // Occurrences appear only for a bounded, non-installment repetition. The
                    // installment range and total appear for installments or whenever the
                    // repetition has an end. For example, advanced mode with the indefinite box
                    // checked hides occurrences, range and total but shows the interval and the
                    // indefinite box.
                    views.painelOcorrencias.setVisibility( isInstallment || views.indefinidamente.isChecked() ? View.GONE : View.VISIBLE );
                    views.painelParcela.setVisibility( isInstallment || !views.indefinidamente.isChecked() ? View.VISIBLE : View.GONE );
                    views.painelTotalRepeticao.setVisibility( isInstallment || !views.indefinidamente.isChecked() ? View.VISIBLE : View.GONE );

                    // Refreshes the total at once. The default placed in parcelaInicio below also
                    // triggers recalcWatcher, so the total is computed again with that value.
                    updateTotal();
                    
                    // Start installment and interval default to 1 when empty, the lowest value
                    // montarTransacao accepts, since it rejects blank or zero.
                    if( views.parcelaInicio.getText().toString().length() == 0 ) views.parcelaInicio.setText( "1" );
                    if( views.intervalo.getText().toString().length() == 0 ) views.intervalo.setText( "1" );
                    // The pre-increment makes the first counted selection skip the delayed scroll,
                    // and every later one scroll.
                    if( ++repeatCount > 1 ) new TransacaoFormActivity.DelayedScrollTask().execute();
                }
            }
        }

        @Override
        public void onNothingSelected( AdapterView<?> parent )
        {
            // With nothing selected, no touch-driven change is pending, so no warning should
            // follow.
            repeatTouched = false;
        }
    };
    
    /**
     * Attached in vincularViews to the end, occurrences, start and amount fields. Every keystroke
     * recomputes the repetition total.
     */
    private final TextWatcher recalcWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

        @Override
        public void afterTextChanged( Editable s ) {}

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
            // updateTotal reads the fields directly instead of the CharSequence passed in, so the
            // field that changed does not matter.
            updateTotal();
        }        
    };
    
    /**
     * Opens a month/year picker for the invoice date when field is "trsDataFatura" (compared
     * ignoring case), or for the invoice payment date for any other field name. The picker starts
     * from the dates computeDates derives, and the choice is written to formData under field.
     * Nothing happens when neither date applies.
     */
    private void pickDate( final String field )
    {
        long[] transactionDates = computeDates( false /* Original */);
        // Both values at -1 mean there is no card invoice on either account, or no transaction
        // date, so there is nothing to pick.
        if( transactionDates[0] == -1 && transactionDates[1] == -1 ) return;

        // Index 0 of computeDates is the invoice closing time and index 1 the payment time. The
        // payment button is disabled when index 1 is -1, so that value does not reach here from
        // it.
        Calendar calendar = DateMoneyUtils.getCalendar( field.compareToIgnoreCase( "trsDataFatura" ) == 0 ? transactionDates[0] : transactionDates[1] );
        
        InstallmentType installmentType = InstallmentType.fromIndex( views.repeticao.getSelectedItemPosition() );
        // While any repetition is active, the date cannot be changed directly. A dialog is shown
        // instead, and onAcaoDialogo resets repetition to none for DATAFATURA_RECURSIVA.
        if( installmentType != null && !NENHUMA.matches( installmentType.getCode() ) )
        {
            DialogUtils.showActionDialog(getSupportFragmentManager(), DATAFATURA_RECURSIVA, R.string.txt_transacao_repeticao, getString( R.string.txt_datafatura_com_repeticao ), R.string.txt_continuar, R.string.txt_cancelar );
        }
        else
        {
            final MonthYearPicker picker = new MonthYearPicker( this );
            // Years before 2000 cannot be chosen in the picker.
            picker.setMinYear( 2000 );
            picker.buildWithTitle( R.string.txt_escolha_data, calendar.get( Calendar.MONTH ), calendar.get( Calendar.YEAR ), new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    // Starts from getToday and forces day 1 before setting year and month. Doing
                    // it in this order stops a day such as 31 from rolling into the following
                    // month when the chosen month is shorter.
                    Calendar calendar = DateMoneyUtils.getToday();
                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                    calendar.set( Calendar.YEAR, picker.getSelectedYear() );
                    calendar.set( Calendar.MONTH, picker.getSelectedMonth() );
                    
                    // A stored value here overrides the derived date in computeDates, which then
                    // passes it through the card's getClosingTime.
                    formData.putLong( field, calendar.getTimeInMillis() );
                    // Redraws both invoice panels, including the override warning, with the newly
                    // picked month.
                    updateInvoicePanel();
                }
            } , null );
            picker.show();
        }
    }
    
    /**
     * Normalises the date through getCalendar and shows the "today" text when it equals getToday,
     * or a medium-format date otherwise. It also stores the normalised millis in formData as
     * trsDataTransacao, which computeDates reads.
     */
    private void showDate( long dateValue )
    {
        Calendar calendar = DateMoneyUtils.getCalendar( dateValue );
        // Replaced by the normalised value, so the comparison with today and the stored value both
        // use what getCalendar produced.
        dateValue = calendar.getTimeInMillis();
        String sDate = dateValue == DateMoneyUtils.getToday().getTimeInMillis() ? getString( R.string.txt_hoje ) : DateMoneyUtils.formatMediumDateMillis( dateValue );

        views.trsData.setText( sDate );
        formData.putLong( "trsDataTransacao", dateValue );
    }
    
    // @param skipEventual: quando verdadeiro, ignora a data de fatura informada e a recalcula pela data da transação;
    private long[] computeDates( boolean skipEventual )
    {
        // Returns {invoice closing time, invoice payment time}, each -1 when it does not apply. An
        // account counts as a card only if itensPorId has an entry for it, and for a transfer the
        // target's invoice is used when the source has none.
        long transactionDate = -1, paymentDate = -1;
        AccountTransactionType transactionType = getTransactionType();
        
        InstallmentType installmentType = InstallmentType.fromIndex( views.repeticao.getSelectedItemPosition() );

        InvoiceManager.CardInvoice sourceAccount = null;
        InvoiceManager.CardInvoice targetAccount = null;

        int accSourceId = formData.getInt( "trsCntOrigemId", -1 );
        // The target account only counts for transfers. For other types it is ignored even if
        // formData still holds a target id from an earlier transfer.
        int accTargetId = TRANSFERENCIA.matches( transactionType ) ? formData.getInt( "trsCntDestinoId", -1 ) : -1;

        // Ids of zero or less mean no account, so the invoice lookup is skipped.
        if( accSourceId > 0 ) sourceAccount = itensPorId.get( accSourceId );
        if( accTargetId > 0 ) targetAccount = itensPorId.get( accTargetId );

        long creationTime = formData.getLong( "trsDataTransacao", -1 );

        // Both a transaction date and at least one card account are needed; otherwise both results
        // stay -1.
        if( creationTime != -1 && ( sourceAccount != null || targetAccount != null ) )
        {
            // When only the transfer target is a card, its invoice rules provide the dates.
            if( sourceAccount == null ) sourceAccount = targetAccount;

            // skipEventual ignores a picked invoice date. Callers run this twice, once each way,
            // and compare the results to see whether the user overrode the derived invoice.
            long invoiceDate = skipEventual ? -1 : formData.getLong( "trsDataFatura", -1 );
            // With no picked date, the due time comes from the transaction date through the card's
            // getDueTime.
            if( invoiceDate == -1 ) invoiceDate = sourceAccount.getDueTime( creationTime );

            // Index 0 is the card's closing time for that invoice date, whether the date was
            // picked or derived.
            transactionDate = sourceAccount.getClosingTime( invoiceDate );

            // A payment date applies only when the payment box is checked, the type is not an
            // expense, no repetition is set, and the money goes into a card. That means an income,
            // or a transfer with a card as target.
            if( views.isPagamento.isChecked() && !DESPESA.matches( transactionType ) )
            {
                if( InstallmentType.NENHUMA.matches( installmentType ) && ( RECEITA.matches( transactionType ) || targetAccount != null ) )
                {
                    long paymentTime = formData.getLong( "trsPgmFatura", -1 );
                    // With no picked payment date, it defaults to the invoice date moved back one
                    // month (addMonthsAndDays with -1 months and 0 days).
                    if( paymentTime == -1 ) paymentTime = DateMoneyUtils.addMonthsAndDays( invoiceDate, -1, 0 );

                    paymentDate = sourceAccount.getClosingTime( paymentTime );
                }            
            }
        }
        
        return new long[]{ transactionDate, paymentDate };
    }

    /**
     * Runs the repetition conflict checks in a fixed order and shows at most one dialog per call:
     * consolidated first, then a picked invoice date, then an invoice payment. Each REPETIR_*
     * answer in onAcaoDialogo clears that setting and calls this method again, so the checks go on
     * until no conflict is left.
     */
    private void checkRepetitionWarnings()
    {
        InstallmentType installmentType = InstallmentType.fromIndex( views.repeticao.getSelectedItemPosition() );
        if( installmentType == null )
        {
            return;
        }
        else if( NENHUMA.matches( installmentType.getCode() ) )
        {
            return;
        }
        else if( views.trsConsolidada.isChecked() )
        {
            DialogUtils.showActionDialog(getSupportFragmentManager(), REPETIR_CONSOLIDADA, R.string.txt_transacao_repeticao, getString( R.string.txt_repetir_consolidada ), R.string.txt_continuar, R.string.txt_cancelar );
        }
        else
        {
            long[] transactionDates = computeDates( false /* Original */);
            // With no invoice dates there is nothing else that can conflict with repetition.
            if( transactionDates[0] == -1 && transactionDates[1] == -1 ) return;
            
            // -- Recalcula as datas ignorando a data de fatura informada ...
            
            long[] newTransactionDates = computeDates( true );
            // Different closing times show that the stored invoice date differs from the one
            // derived from the transaction date, and this dialog flags that.
            if( transactionDates[0] != newTransactionDates[0] )
            {
                DialogUtils.showActionDialog(getSupportFragmentManager(), REPETIR_DATAFATURA, R.string.txt_transacao_repeticao, getString( R.string.txt_repetir_com_datafatura ), R.string.txt_continuar, R.string.txt_cancelar );
            }
            else if( views.isPagamento.isChecked() )
            {
                // A payment date is reached here only when the invoice date is unchanged, and a
                // checked payment box still conflicts with repetition.
                DialogUtils.showActionDialog(getSupportFragmentManager(), REPETIR_PGMFATURA, R.string.txt_transacao_repeticao, getString( R.string.txt_pgmfatura_com_repeticao ), R.string.txt_continuar, R.string.txt_cancelar );
            }
        }
    }
        
    // -- Ajusta a transação carregada para edição: inverte transferências de entrada e recalcula a parcela inicial a partir da data original ...
    private void prepareTransaction( Transaction transaction, long originalStartDate, boolean unica )
    {
        // A stored transfer leg with a positive amount is the incoming one. Swapping the two ids
        // and the two accounts shows it from the outgoing side. Otherwise the amount is made
        // positive, so the form always shows source to target with a positive value.
        if( TRANSFERENCIA.matches( transaction.getType() ) )
        {
            if( transaction.getAmount().signum() > 0 )
            {
                // The record id and the group id trade places, so the form then works with the
                // other leg's id.
                Integer transactionId = transaction.getTransactionId();
                transaction.setTransactionId( transaction.getGroupId() );
                transaction.setGroupId( transactionId );

                Integer accountId = transaction.getSourceAccountId();
                transaction.setSourceAccountId( transaction.getTargetAccountId() );
                transaction.setTargetAccountId( accountId );
            }
            else transaction.setAmount( transaction.getAmount().abs() );
        }

        // A non-null unit marks a repeating entry. Matching how loadTransaction fills the form,
        // getInvoiceId holds the interval, getDueDay the first installment, getClosingDay the
        // last, and getPayerId the occurrence count, which is null when open-ended.
        if( transaction.getUnit() != null )
        {
            // When the edit starts at an occurrence later than the stored first one, the numbering
            // shifts so it starts from that occurrence instead.
            if( transaction.getDate() != originalStartDate && transaction.getPayerId() != null )
            {
                RecurrenceUnit unit = RecurrenceUnit.parse( transaction.getUnit() );
                Calendar original = DateMoneyUtils.getCalendar( transaction.getDate() );
                Calendar finish = DateMoneyUtils.getCalendar( originalStartDate );

                Integer startNumber = TransacaoDao.calcularOcorrencias( original, finish, unit, transaction.getInvoiceId() );
                if( startNumber != null )
                {
                    // Subtracting one turns the result into an offset. A result of 3 gives offset
                    // 2, which moves the first installment from 1 to 3 and lowers an occurrence
                    // count of 10 to 8.
                    startNumber -= 1;

                    transaction.setDueDay( transaction.getDueDay() + startNumber );
                    transaction.setPayerId( transaction.getPayerId() - startNumber );
                }
            }

            // The entry becomes a single one unless unica is true and the occurrence count is not
            // 1. When it does, the installment label is added to the description and every
            // repetition field is cleared, so the form shows no repetition.
            if( !unica || ( transaction.getPayerId() != null && transaction.getPayerId().compareTo( 1 ) == 0 ) )
            {
                Integer occurrences = transaction.getPayerId();

                Integer due = transaction.getDueDay();
                Integer closing = transaction.getClosingDay();

                // Open-ended entries, with a null count, keep their description as it is. Bounded
                // ones get a suffix such as " (3 / 12)", built from the first and last
                // installment.
                if( occurrences != null )
                {
                    String description = transaction.getDescription();
                    description += " (" + due + " / " + closing + ")";

                    transaction.setDescription( description );
                }

                transaction.setUnit( null );
                transaction.setInvoiceId( null );
                transaction.setClosingDay( null );
                transaction.setDueDay( null );
                transaction.setPayerId( null );
            }        
        }        
    }
    
    /**
     * Fills formData and every widget either from a stored transaction, when transactionId is
     * given, or from a new entry built from the given account, category, date and type. It runs at
     * start-up and after each save to reset the form.
     */
    private void loadTransaction( Integer accountId, Integer categoryId, Integer transactionId, long originalStartDate, char transactionType, boolean originalUnica )
    {
        // An account id missing from contasPorId is dropped. A null or unknown category falls back
        // to semCategoriaId.
        if( accountId != null && this.contasPorId.get( accountId ) == null ) accountId = null;
        if( categoryId == null || this.categoriasPorId.get( categoryId ) == null ) categoryId = this.semCategoriaId;

        Transaction transaction;        
        if( transactionId != null )
        {
            TransacaoDao dao = new TransacaoDao( this );
            transaction = dao.buscarPorId( transactionId );

            // A missing record, or one with no id, shows an error and returns before any field is
            // touched.
            if( transaction == null || transaction.getTransactionId() == null )
            {
                exibirErroTimestamp();
                return;
            }
            prepareTransaction( transaction, originalStartDate, originalUnica );
        }
        else
        {
            // -- Sem conta informada, usa a conta padrão se houver exatamente uma ...
            
            if( accountId == null && !this.contasSemCartaoPorId.isEmpty() )
            {
                // Picks an account only when exactly one active account is in
                // contasSemCartaoPorId. A second active one makes the break leave accountId null,
                // so the user must choose.
                for( Account2 balance : contasSemCartaoPorId.values() )
                {
                    if( balance.isActive() )
                    {
                        if( accountId == null ) accountId = balance.getAccountId();
                        else
                        {
                            accountId = null;
                            break;
                        }
                    }
                }
            }
            transaction = RecurrenceService.RecurringEntryInput.createNew( originalStartDate, accountId, categoryId, transactionType );
        }

        // The type goes into formData before any widget is updated, because getTransactionType,
        // computeDates and applyTransactionType all read it from there.
        formData.putChar( "trsTipoTransacao", transaction.getType() );

        if( transaction.getTransactionId() != null ) formData.putInt( "trsId", transaction.getTransactionId() );
        // Keeps the edit scope and the original occurrence date in formData alongside the fields.
        formData.putBoolean( "trsFuturas", originalUnica );
        formData.putLong( "trsDataOriginal", originalStartDate );

        // Also stores the normalised transaction date that computeDates needs below.
        showDate( originalStartDate );

        if( transaction.getSyncTimestamp() != null ) formData.putLong( "syncTimestamp", transaction.getSyncTimestamp() );
        // Stored invoice and payment dates become picked values, which computeDates prefers over
        // derived ones.
        if( transaction.getInvoiceDate() != null ) formData.putLong( "trsDataFatura", transaction.getInvoiceDate() );
        if( transaction.getInvoicePaymentDate() != null )
        {
            views.isPagamento.setChecked( true );
            formData.putLong( "trsPgmFatura", transaction.getInvoicePaymentDate() );
        }
        else views.isPagamento.setChecked( false );

        // Runs before the accounts are set. setContas then calls updateInvoicePanel again once the
        // account ids are in formData.
        updateInvoicePanel();

        // Null ids become 0, which setContas treats as clearing that side.
        int accountSourceId = transaction.getSourceAccountId() == null ? 0 : transaction.getSourceAccountId();
        int accountTargetId = transaction.getTargetAccountId() == null ? 0 : transaction.getTargetAccountId();

        setContas( accountSourceId, accountTargetId );
        setCategoria( transaction.getCategoryId() );

        // The amount is formatted into formData first and then copied to the field, so both hold
        // the same text.
        formData.putString( "trsValor", DateMoneyUtils.formatCurrencyWithoutSymbol( transaction.getAmount(), true ) );
        views.trsValor.setText( formData.getString( "trsValor" ) );

        views.trsConsolidada.setChecked( transaction.isPaid() );
        views.trsNota.setText( transaction.getReference() != null ? transaction.getReference() : "" );

        // Changing the type spinner also reaches spinnerListener, which applies panels and theme
        // for the type.
        AccountTransactionType transType = AccountTransactionType.parse(transaction.getType());
        if( transType != null ) views.tipo.setSelection( transType.getIndex() );

        views.trsDescricao.setText( transaction.getDescription() != null ? transaction.getDescription() : "" );
        // A description that equals the placeholder text is emptied.
        clearPlaceholderDescription();
        
        // The reminder is read from getOrder. No value selects no reminder, and a value with no
        // matching period leaves the spinner unchanged.
        if( transaction.getOrder() == null )
        {
            views.lembrete.setSelection( ReminderPeriod.NENHUM.getIndex() );
        }            
        else
        {
            ReminderPeriod period = ReminderPeriod.findByValue( transaction.getOrder() );
            if( period != null ) views.lembrete.setSelection( period.getIndex() );
        }

        // The repetition kind is worked out from the data. No interval means none, and an interval
        // means advanced. An interval of 1 in months whose count equals the installment range
        // means installment: start 3 and end 12 give 10, so a count of 10 is installment and a
        // count of 5 stays advanced.
        int repeatValue = InstallmentType.NENHUMA.getIndex();

        if( transaction.getInvoiceId() != null )
        {
            repeatValue = InstallmentType.AVANCADO.getIndex();

            views.intervalo.setText( String.valueOf( transaction.getInvoiceId() ) );

            RecurrenceUnit unit = RecurrenceUnit.parse( transaction.getUnit() );
            if( unit != null ) views.unidade.setSelection( unit.getOrdinal() );

            if( transaction.getPayerId() != null )
            {            
                views.parcelaFim.setText( String.valueOf( transaction.getClosingDay() ) );
                views.parcelaInicio.setText( String.valueOf( transaction.getDueDay() ) );
                
                // Size of the installment range, counting both ends.
                int installments = transaction.getClosingDay() - transaction.getDueDay()+ 1;

                if( transaction.getInvoiceId().compareTo( 1 ) == 0 && RecurrenceUnit.MES.matches( transaction.getUnit() ) && transaction.getPayerId().compareTo( installments ) == 0 )
                {
                    repeatValue = InstallmentType.PARCELAMENTO.getIndex();
                }

                // The occurrences field is filled only when the count differs from the whole
                // range, which is what updateTotal and montarTransacao then use.
                if( transaction.getPayerId().compareTo( installments ) != 0 ) views.nrOcorrencias.setText( String.valueOf( transaction.getPayerId() ) );

                // Total is the amount times the occurrence count, the same figure updateTotal
                // shows.
                BigDecimal total = transaction.getAmount().multiply( new BigDecimal( transaction.getPayerId() ) );
                views.totalRepeticao.setText( DateMoneyUtils.formatCurrency( total, true ) );
            }
            else
            {
                // Open-ended repetition. The checkbox itself is passed in, so
                // onToggleIndefinidamente skips toggling it again and only hides the range panels.
                views.indefinidamente.setChecked( true );
                onToggleIndefinidamente( views.indefinidamente );
            }
        }
        else
        {
            // A non-repeating entry clears every repetition input, so values from the entry saved
            // before do not stay in the fields.
            views.intervalo.setText( "" );
            views.parcelaFim.setText( "" );
            views.parcelaInicio.setText( "" );
            views.nrOcorrencias.setText( "" );
            views.totalRepeticao.setText( "" );
            views.indefinidamente.setChecked( false );
        }
        // Set last, so that when the repetition listener fires, the fields it reads are already
        // filled.
        views.repeticao.setSelection( repeatValue );

        // A new entry starts with the extra options panel hidden.
        if( transactionId == null ) views.painelMaisOpcoes.setVisibility( View.GONE );            
        // Focus is cleared on a later main-thread pass, after the widget updates above have run.
        new ClearFocusTask().execute();
    }
    
    /**
     * Shows or hides the invoice-date and payment panels from computeDates. It highlights the
     * invoice-date panel when a picked date differs from the derived one. It is called after any
     * change to accounts, dates, type, repetition or the payment box.
     */
    private void updateInvoicePanel()
    {
        long[] transactionDates = computeDates( false /* Data original */);

        long transactionDate = transactionDates[0];
        long paymentDate = transactionDates[1];

        // No card invoice applies, so both panels are hidden.
        if( transactionDate == -1 && paymentDate == -1 )
        {
            views.painelPgmFatura.setVisibility( View.GONE );
            views.painelDataFatura.setVisibility( View.GONE );
        }
        else
        {
            views.painelDataFatura.setVisibility( View.VISIBLE );
            views.trsDataFatura.setText( DateMoneyUtils.formatLongMonthYear( transactionDate ) );
            
            AccountTransactionType transactionType = getTransactionType();
            // The payment panel stays hidden for expenses, and for transfers whose target account
            // is not a card.
            if( DESPESA.matches( transactionType ) )
            {
                views.painelPgmFatura.setVisibility( View.GONE );                
            }                
            else if( TRANSFERENCIA.matches( transactionType ) && itensPorId.get( formData.getInt( "trsCntDestinoId", -1) ) == null )
            {
                views.painelPgmFatura.setVisibility( View.GONE );                
            }
            else
            {
                // When the panel is about to appear, PauseTask scrolls the view down after half a
                // second so it comes into sight.
                if( views.painelPgmFatura.getVisibility() == View.GONE )
                {
                    new PauseTask().execute();
                }

                views.painelPgmFatura.setVisibility( View.VISIBLE );                
                // The button is disabled while there is no payment date, so pickDate never starts
                // from -1 for it.
                views.btPgmFatura.setEnabled( paymentDate != -1 );                
                views.btPgmFatura.setText( paymentDate != -1 ? DateMoneyUtils.formatLongMonthYear( paymentDate ) : "" );
            }

            // -- Recalcula a data da fatura ignorando a informada, para exibir o aviso quando forem diferentes ...
            
            long newTransactionDate = computeDates( true )[0];
            
            // Equal closing times mean no override. The warning is hidden and neutral colours come
            // back.
            if( newTransactionDate == transactionDate )
            {
                views.infoDataFatura.setVisibility( View.GONE );
                views.trsDataFaturaLabel.setTextColor( getResources().getColor( R.color.light_gray ) );
                views.painelDataFatura.setBackgroundColor( getResources().getColor( R.color.transparent ) );
            }
            else
            {
                views.infoDataFatura.setVisibility( View.VISIBLE );                
                views.trsDataFaturaLabel.setTextColor( getResources().getColor( R.color.field_text_color ) );
                views.painelDataFatura.setBackgroundColor( getResources().getColor( R.color.yellow_transparent ) );

                String atencao = getString( R.string.txt_atencao );
                String msg = getString( R.string.msg_data_fatura_alterada, DateMoneyUtils.formatLongMonthYear( newTransactionDate ) );

                SpannableStringBuilder ssb = new SpannableStringBuilder( atencao + " " + msg );            
                // Only the leading attention word is bold; the message after it stays plain.
                ssb.setSpan( new StyleSpan( Typeface.BOLD ), 0, atencao.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                views.infoDataFatura.setText( ssb );
            }
        }
    }
    
    /**
     * Empties the description field when its trimmed text equals the placeholder for transactions
     * without a description, so the user starts from a blank field.
     */
    private void clearPlaceholderDescription()
    {
        String description = DateMoneyUtils.toTrimmedString( views.trsDescricao.getText() );
        String original = getString( R.string.txt_transacao_sem_descricao );

        // A null result from toTrimmedString leaves the field alone.
        if( description != null && description.compareTo( original ) == 0 )
        {
            views.trsDescricao.setText( "" );
        }        
    }

    /**
     * Switches panels, account label and theme for the given type. It also moves the account
     * between source and target when changing between income and transfer. The previous type is
     * read from formData before putChar overwrites it, so that order matters.
     */
    private void applyTransactionType( AccountTransactionType transactionType )
    {
        // The given type's value is checked against CardTransactionType's transfer value.
        if( CardTransactionType.TRANSFERENCIA.matches( transactionType.getValue() ) )
        {
            views.painelCategoria.setVisibility( View.GONE );
            views.painelContaDestino.setVisibility( View.VISIBLE );
            views.contaLabel.setText( R.string.txt_conta_origem );

            // Going from income to transfer makes the income account the target. Source and target
            // are then equal, so setContas clears the source and the user picks it next.
            if( RECEITA.matches( formData.getChar( "trsTipoTransacao" ) ))
            {
                int accountId = formData.getInt( "trsCntOrigemId", 0 );
                if( accountId != 0 ) setContas( null /* Origem */, accountId /* Destino */ );
            }
            formData.putChar( "trsTipoTransacao", transactionType.getValue() );
        }

        else
        {
            views.contaLabel.setText( R.string.txt_conta );
            views.painelContaDestino.setVisibility( View.GONE );
            views.painelCategoria.setVisibility( View.VISIBLE );
            
            // Going from transfer to income makes the transfer target the income account. As in
            // the reverse move, setContas then clears the now duplicate target.
            if( TRANSFERENCIA.matches( formData.getChar( "trsTipoTransacao" ) ) && RECEITA.matches( transactionType.getValue() ) )
            {
                int accountId = formData.getInt( "trsCntDestinoId", 0 );
                if( accountId != 0 ) setContas( accountId /* Origem */, null /* Destino */ );
            }

            int categoryId = formData.getInt( "trsCategoriaId", 0 );
            // A leftover transfer category is swapped for semCategoriaId, because montarTransacao
            // rejects transferenciaId for non-transfers.
            if( categoryId > 0 && this.transferenciaId.compareTo( categoryId ) == 0 ) setCategoria( this.semCategoriaId );

            formData.putChar( "trsTipoTransacao", transactionType.getValue() );
        }
        // Applies the theme for this type, using the same 'C' code that onClickValor passes to
        // abrirValorDialog.
        aplicarTema( 'C', transactionType );

        // The type changes which invoice dates apply, so the panel is redrawn.
        updateInvoicePanel();
    }
    
    /**
     * Writes the amount times the occurrence count into totalRepeticao for installments or for
     * bounded advanced repetition, and "-" when the inputs do not allow a total. Other modes leave
     * the text as it is.
     */
    private void updateTotal()
    {
        InstallmentType installmentType = InstallmentType.fromIndex( views.repeticao.getSelectedItemPosition() );
        if( installmentType == null ) return;
        
        if( PARCELAMENTO.matches( installmentType.getCode() ) || 
          ( AVANCADO.matches( installmentType.getCode() ) && !views.indefinidamente.isChecked() ) )
        {
            BigDecimal amount = DateMoneyUtils.parseBigDecimal( views.trsValor.getText() );
            
            Integer limit = DateMoneyUtils.parseInteger( views.parcelaFim.getText() );
            Integer start = DateMoneyUtils.parseInteger( views.parcelaInicio.getText() );
            Integer occurrences = DateMoneyUtils.parseInteger( views.nrOcorrencias.getText() );
            
            String total = "-";
            
            // Needs a positive amount and a start of at least 1 that is below the end. Start 3 and
            // end 12 give a maximum of 10.
            if( amount != null && start != null && limit != null && amount.signum() > 0 && start.compareTo( 0 ) > 0 && start.compareTo( limit ) < 0 )
            {
                Integer maximum = ( limit - start ) + 1;
                
                // In mode 'A', a typed count is used unless it is above the range, in which case
                // the total shows "-". With no typed count, or in installment mode, the whole
                // range is used. With amount 50, start 3 and end 12, the total is 500, a count of
                // 4 gives 200, and a count of 15 gives "-".
                if( installmentType.getCode() == 'A' && occurrences != null )
                {
                    // -- Ignora ocorrências acima do número de parcelas ...
                    
                    if( occurrences.compareTo( maximum ) > 0 ) occurrences = null;
                }
                else occurrences = maximum;
                
                if( occurrences != null )
                {
                    total = DateMoneyUtils.formatCurrency( amount.multiply( new BigDecimal( occurrences ) ), true );
                }
            }
            
            views.totalRepeticao.setText( total );
        }        
    }
    
    @Override
    protected void atualizarData( long date )
    {        
        showDate( date );

        // -- Apenas mostra a mensagem se as datas originalmente calculadas são válidas ...
        long transactionDate = computeDates( false )[0];
        // -1 means no card invoice applies, so there is nothing to compare.
        if( transactionDate != -1 )
        {
            long newTransactionDate = computeDates( true )[0];
            // Without a stored invoice date both calls derive from the same new date and are
            // equal, so this branch is reached only when an earlier picked or loaded invoice date
            // disagrees.
            if( transactionDate != newTransactionDate )
            {
                // -- Recalcula as datas para que seja considerada a nova data, informada pelo usuário ...
                
                formData.putLong( "trsDataFatura", DateMoneyUtils.getFirstDayOfMonthMillis( newTransactionDate ) );
                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.NENHUMA, R.string.txt_fatura_cartao, getString( R.string.msg_alterar_datafatura, DateMoneyUtils.formatMonthSlashShortYearUpper( transactionDate ), DateMoneyUtils.formatMonthSlashShortYearUpper( newTransactionDate ) ), R.string.btn_ok, - 1 );
            }
        }
        // Redraws the panels with the date and invoice just stored.
        updateInvoicePanel();
    }
    
    @Override
    public boolean onAcaoDialogo( DialogAction action, Object... parametros )
    {
        if( CONSOLIDAR_RECURSIVA.matchesCode( action ) || DATAFATURA_RECURSIVA.matchesCode( action ) || PGMFATURA_RECURSIVA.matchesCode( action ) )
        {
            views.repeticao.setSelection( NENHUMA.getIndex() );
            // The payment date depends on repetition in computeDates, so the panel is redrawn with
            // repetition now off.
            if( PGMFATURA_RECURSIVA.matchesCode( action ) ) updateInvoicePanel();
        }
        else if( REPETIR_CONSOLIDADA.matchesCode( action ) )
        {
            views.trsConsolidada.setChecked( false );
            checkRepetitionWarnings();
        }
        else if( REPETIR_DATAFATURA.matchesCode( action ) )
        {
            // Removing the picked invoice date makes computeDates fall back to the derived one.
            formData.remove( "trsDataFatura" );
            updateInvoicePanel();
            checkRepetitionWarnings();
        }
        else if( REPETIR_PGMFATURA.matchesCode( action ) )
        {
            views.isPagamento.setChecked( false );
            // Unchecking the box alone would leave the picked payment date in formData, so it is
            // removed too.
            formData.remove( "trsPgmFatura" );
            updateInvoicePanel();
            checkRepetitionWarnings();
        }
        return super.onAcaoDialogo( action, parametros );
    }
    
    @Override
    protected void setCategoria( Integer categoriaId )
    {
        if( categoriaId == null || categoriaId.compareTo( 0 ) == 0 || this.categoriasPorId.get( categoriaId ) == null ) categoriaId = this.semCategoriaId;

        CategoryManager.CategoryNode categoria = this.categoriasPorId.get( categoriaId );

        formData.putInt( "trsCategoriaId", categoriaId );

        views.trsCategoriaNome.setText( categoria.getName() );
        views.trsCategoriaIcone.setImageResourceId( app.database.Category.CorRepository.getIconResource(categoria.getIconId()) );
        views.trsCategoriaIcone.setFillColor( Color.parseColor( categoria.getColor() ) );
    }

    @Override
    protected void setContas( Integer accountIdSource, Integer accountIdTarget )
    {      
        Account2 conta = null, contaDestino = null;
        
        if( accountIdSource != null )
        {
            if( accountIdSource.compareTo( 0 ) == 0 || this.contasPorId.get( accountIdSource ) == null )
            {
                views.contaNome.setText( "" );
                formData.remove( "trsCntOrigemId" );
            }
            else
            {
                conta = this.contasPorId.get( accountIdSource );

                views.contaNome.setText( conta.getName() );
                formData.putInt( "trsCntOrigemId", conta.getAccountId() );
	
                if( formData.getInt( "trsCntDestinoId" ) > 0 )
                {
                    // The same account as the target: setContas(null, 0) clears the target and
                    // keeps this source.
                    if( conta.getAccountId().compareTo( formData.getInt( "trsCntDestinoId" )  ) == 0 )
                    {
                           setContas( null, 0 );
                    }
                    else if( this.itensPorId.get( conta.getAccountId() ) != null && this.itensPorId.get( formData.getInt( "trsCntDestinoId" ) ) != null )
                    {
                        DialogUtils.showErrorDialog( getSupportFragmentManager(), ACAO_ERRO, getString( R.string.error_conta_origem_e_destino_cartao_credito ) );
                        setContas( null, 0 );
                    }
                }
            }

            // Icon defaults of no brand, an empty letter and the default colour stay in place when
            // this side was cleared.
            CardBrand brand = CardBrand.NENHUMA;
            String brandName = "";

            int color = ContextCompat.getColor( getBaseContext(), R.color.cor_icone );

            if( conta != null )
            {
                brand = CardBrand.fromObject( conta.getFlagId() );

                brandName = conta.getLetter() != null ? conta.getLetter() : "";
                if( conta.getColor() != null ) color = Color.parseColor( conta.getColor() );
            }
            
            views.contaIcone.setFillColor( color );
            views.contaIcone.setImageResourceId( brand.getIconRes() );
            // Brand icon and letter title exclude each other: the letter appears only when there
            // is no brand.
            views.contaIcone.setTitleText( !CardBrand.NENHUMA.matches( brand ) ? "" : brandName );
        }

        if( accountIdTarget != null )
        {
            if( accountIdTarget.compareTo( 0 ) == 0 || this.contasPorId.get( accountIdTarget ) == null )
            {
                views.contaDestinoNome.setText( "" );
                formData.remove( "trsCntDestinoId" );
            }
            else
            {
                contaDestino = this.contasPorId.get( accountIdTarget );

                views.contaDestinoNome.setText( contaDestino.getName() );
                formData.putInt( "trsCntDestinoId", contaDestino.getAccountId() );

                if( formData.getInt( "trsCntOrigemId" ) > 0 )
                {
                    // The same account as the source: setContas(0, null) clears the source and
                    // keeps this target.
                    if( contaDestino.getAccountId().compareTo( formData.getInt( "trsCntOrigemId" )  ) == 0 )
                    {
                        setContas( 0, null );
                    }
                    else if( this.itensPorId.get( contaDestino.getAccountId() ) != null && this.itensPorId.get( formData.getInt( "trsCntOrigemId" ) ) != null )
                    {
                        DialogUtils.showErrorDialog( getSupportFragmentManager(), ACAO_ERRO, getString( R.string.error_conta_origem_e_destino_cartao_credito ) );
                        setContas( 0, null );
                    }
                }
            }

            CardBrand brand = CardBrand.NENHUMA;
            String brandName = "";

            int color = ContextCompat.getColor( getBaseContext(), R.color.cor_icone );

            if( contaDestino != null )
            {
                brand = CardBrand.fromObject( contaDestino.getFlagId() );

                brandName = contaDestino.getLetter() != null ? contaDestino.getLetter() : "";
                if( contaDestino.getColor() != null ) color = Color.parseColor( contaDestino.getColor() );
            }

            views.contaDestinoIcone.setFillColor( color );
            views.contaDestinoIcone.setImageResourceId( brand.getIconRes() );
            // Same rule as the source icon: the letter shows only when there is no brand.
            views.contaDestinoIcone.setTitleText( CardBrand.NENHUMA.matches( brand ) ? brandName : "" );            
        }
        // Runs once per call, nested calls included, so the panel always reflects the final
        // account pair.
        updateInvoicePanel();
    }
    
    @Override
    public ViewBindings getViews()
    {
        return views;
    }
    
    /**
     * The type comes from formData, not from the spinner. It is null when nothing is stored or the
     * stored char does not parse.
     */
    protected AccountTransactionType getTransactionType()
    {
        return AccountTransactionType.parse( formData.getChar( "trsTipoTransacao" ) );
    }

    /**
     * Save-button handler for new entries. It hides the keyboard, then builds and validates
     * through montarTransacao and stores through atualizarTransacao. On success it resets the form
     * to a new entry with the same source account, date and type, scrolls to the top and reopens
     * the value dialog.
     */
    public void saveTransaction()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
        if( imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null )
        {
            imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );
        }
        
        RecurrenceService.RecurringEntryInput transaction = montarTransacao();
        if( transaction != null && atualizarTransacao( transaction ) )
        {
            // A null category and a null id start a fresh entry, and the category falls back to
            // semCategoriaId inside loadTransaction.
            loadTransaction( transaction.getSourceAccountId(), null, null, transaction.getDate(), transaction.getType(), false );
            views.scrollTransacao.smoothScrollTo( 0, 0 );
            
            onClickValor( null );
        }
    }
    
    /**
     * Opens the category picker with the current category. The result comes back as request 113 in
     * onActivityResult.
     */
    public void alterarCategoria( View view )
    {
        new ClearFocusTask().execute();
        startActivityForResult( new Intent( this, CategoriasActivity.SelectCategoriasActivity.class ).putExtra( "categoriaId", formData.getInt( "trsCategoriaId" ) ), 113 );
    }
    
    /**
     * Opens the account picker set up for the transfer target. The result comes back as request
     * 115.
     */
    public void alterarCntDestino( View view )
    {
        new ClearFocusTask().execute();
        
        Intent intent = new Intent( this, ContasActivity.SelectContasActivity.class );
        intent.putExtra( "contaId", formData.getInt( "trsCntDestinoId" ) );
        intent.putExtra( "titleColor", R.color.header_conta_destino );
        intent.putExtra( "cntTipo", ContasActivity.TIPO_DESTINO );
        intent.putExtra( "titleImage", R.drawable.header_conta_destino );
        intent.putExtra( "titleText", getString( R.string.txt_selecione_destino ) );
        intent.putExtra( "headerText", getString( R.string.txt_selecione_destino_transferencia ) );
        
        startActivityForResult( intent, 115 );
    }

    /**
     * Opens the account picker for the source account, with transfer-specific headers and filter
     * when the type is a transfer. The result comes back as request 112.
     */
    public void alterarCntOrigem( View view )
    {
        new ClearFocusTask().execute();
    
        Intent intent = new Intent( this, ContasActivity.SelectContasActivity.class );
        intent.putExtra( "contaId", formData.getInt( "trsCntOrigemId" ) );
        
        // The type here is read from the spinner position, not from formData.
        CardTransactionType transactionType = CardTransactionType.fromIndex( views.tipo.getSelectedItemPosition() );
        if( CardTransactionType.TRANSFERENCIA.matches( transactionType ) )
        {
            intent.putExtra( "titleColor", R.color.header_conta_origem );
            intent.putExtra( "cntTipo", ContasActivity.TIPO_ORIGEM );      
            
            intent.putExtra( "titleImage", R.drawable.header_conta_origem );
            intent.putExtra( "titleText", getString( R.string.txt_selecione_origem ) );
        }
        else
        {
            intent.putExtra( "cntTipo", ContasActivity.TIPO_TODOS );
            intent.putExtra( "titleImage", R.drawable.header_conta );
            intent.putExtra( "titleText", getString( R.string.txt_selecione_conta ) );
        }
        startActivityForResult( intent, 112 );
    }
    
    public void alterarData( View view ) 
    {
        abrirSeletorData();
    }
    
    @Override
    protected TransacaoFormActivity getTelaAtual()
    {
        return asTransacaoActivity();
    }

    @Override
    protected int getTitulo()
    {
        int trsId = formData.getInt( "trsId", -1 );
        AccountTransactionType transactionType = getTransactionType();
        
        int titleId = trsId == -1 ? R.string.txt_nova_transacao : R.string.txt_editar_transacao;
        
             if( DESPESA.matches( transactionType ) ) titleId = trsId ==-1 ? R.string.txt_nova_despesa : R.string.txt_editar_despesa;
        else if( RECEITA.matches( transactionType ) ) titleId = trsId ==-1 ? R.string.txt_nova_receita : R.string.txt_editar_receita;
        else if( TRANSFERENCIA.matches( transactionType ) ) titleId = trsId ==-1 ? R.string.txt_nova_transferencia : R.string.txt_editar_transferencia;
        
        return titleId;
    }
    
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        if( requestCode == 111 )
        {
            if( resultCode == Activity.RESULT_OK && data.getExtras() != null )
            {
                // The type falls back to expense when the result carries none.
                char transactionTypeCode = data.getCharExtra( "tipo", DESPESA.getValue() /* Padrão */);

                formData.putString( "trsValor", data.getStringExtra( "valor" ) );
                views.trsValor.setText( formData.getString( "trsValor" ) );

                // Moving the type spinner also goes through spinnerListener.
                AccountTransactionType transactionType = AccountTransactionType.parse( transactionTypeCode );
                if( transactionType != null ) views.tipo.setSelection( transactionType.getIndex() );
                
                // -- Esta chamada não deve sobrescrever o tema selecionado durante a edição de transações existentes ...
                
                if( views.painelMaisOpcoes.getVisibility() == View.GONE ) applyTransactionType( transactionType );

                // When editing, or when a description is already there, focus is just cleared. An
                // empty new entry gets focus and the keyboard on the description field.
                if( formData.getInt( "trsId") > 0 || views.trsDescricao.getText().length() > 0 )
                {
                    new ClearFocusTask().execute();
                }
                else new ShowKeyboardTask().execute();
            }
        }
        else if( requestCode == 113 )
        {
            // carregarDados runs before the chosen id is applied, whatever the result code.
            carregarDados();
            if( resultCode == Activity.RESULT_OK )
            {
                Integer categoryId = DateMoneyUtils.toInteger( data.getAction() );
                setCategoria( categoryId );
                
                // A new entry with no source account goes straight on to the account picker, so a
                // new entry moves from category to account.
                if( formData.getInt( "trsId" ) < 1  && formData.getInt( "trsCntOrigemId" ) < 1 ) alterarCntOrigem( null );
            }
        }
        else if( requestCode == 112 )
        {
            carregarDados();
            if( resultCode == Activity.RESULT_OK )
            {
                Integer accountId = DateMoneyUtils.toInteger( data.getAction() );
                setContas( accountId, null );

                // A new transfer with no target opens the target picker next.
                if( formData.getInt( "trsId" ) < 1 && formData.getInt( "trsCntDestinoId" ) < 1 && TRANSFERENCIA.matches( formData.getChar( "trsTipoTransacao" ) ) )
                {
                    alterarCntDestino( null );
                }
            }
        }
        else if( requestCode == 115 )
        {
            carregarDados();
            if( resultCode == Activity.RESULT_OK )
            {
                Integer accountId = DateMoneyUtils.toInteger( data.getAction() );
                // Only the target changes; the null argument keeps the source.
                setContas( null, accountId );
            }
        }
    }
    
    /**
     * Opens the value dialog with the current type, the trimmed amount text and the number of
     * accounts.
     */
    public void onClickValor( View view )
    {
        AccountTransactionType transactionType = getTransactionType();        
        
        String value = DateMoneyUtils.toTrimmedString( views.trsValor.getText() );
        abrirValorDialog( 'C', transactionType.getValue(), value, this.contasPorId.size() );
    }    

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.fragment_transacao );
        
        // Extras of zero or less mean absent, and a null transactionId means a new entry.
        Integer transactionId = getIntent().getIntExtra( "trsId", 0 );
        if( transactionId.compareTo( 0 ) <= 0 ) transactionId = null;

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        if( getSupportActionBar() != null && toolbar != null )
        {
            getSupportActionBar().setTitle( "" );
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );

            toolbar.setNavigationIcon( R.drawable.ic_close_white_24dp );
        }

        views = new ViewBindings();
        vincularViews();

        // The save button is shown only for new entries.
        views.btSalvar.setVisibility( transactionId == null ? View.VISIBLE : View.GONE );

        if( savedInstanceState == null )
        {
            Long paramDate = getIntent().getLongExtra( "trsData", 0 );
            
            Integer accountId = getIntent().getIntExtra( "contaId", 0 );
            Integer categoryId = getIntent().getIntExtra( "categoriaId", 0 );
            
            boolean isOriginalEventual = getIntent().getBooleanExtra( "trsFuturas", false );
            char transactionType = getIntent().getCharExtra( "trsTipo", DESPESA.getValue() );
            
            if( accountId <= 0 ) accountId = null;
            if( categoryId <= 0 ) categoryId = null;
            // A missing date means the current moment.
            if( paramDate <= 0 ) paramDate = new Date().getTime();
                    
            if( accountId == null && transactionId == null && this.contasPorId != null && this.contasPorId.size() == 1 )
            {
                // -- Com apenas uma conta disponível, ela é selecionada automaticamente ...
                
                accountId = this.contasPorId.keySet().iterator().next();
            }
            
            loadTransaction( accountId, categoryId, transactionId, paramDate, transactionType, isOriginalEventual );
            
            // A new entry opens the value dialog at once, with the extra options hidden; an edit
            // shows them.
            if( transactionId == null )
            {
                onClickValor( null );
                setPainelMaisOpcoes( View.GONE );
            }
            else setPainelMaisOpcoes( View.VISIBLE );
            
            new ClearFocusTask().execute();            
            
            // Applied explicitly after loading, so panels and theme match the type even when the
            // spinner position did not change and no selection event fired.
            applyTransactionType( AccountTransactionType.parse( formData.getChar( "trsTipoTransacao", DESPESA.getValue() ) ) );
            Analytics.sendScreenName( getResources().getString( R.string.screen_transacao) );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
        if( savedInstanceState != null )
        {
            // -1 keeps the restored repetition selections from counting toward the delayed scroll.
            repeatCount = -1;
            
            setCategoria( formData.getInt( "trsCategoriaId" ) );
            views.trsValor.setText( formData.getString( "trsValor" ) );

            showDate( formData.getLong( "trsDataTransacao" ) );
            // Both sides are restored together, and the same-account and card-pair checks in
            // setContas run again.
            setContas( formData.getInt( "trsCntOrigemId" ), formData.getInt( "trsCntDestinoId" ) );

            applyTransactionType( AccountTransactionType.parse( formData.getChar( "trsTipoTransacao", DESPESA.getValue() ) ) );
        }
    }
        
    public void onToggleConsolidada( View view )
    {
        if( !( view instanceof CheckBox ) ) views.trsConsolidada.toggle();
        
        InstallmentType installmentType = InstallmentType.fromIndex( views.repeticao.getSelectedItemPosition() );
        if( installmentType == null )
        {
            return;
        }
        else if( views.trsConsolidada.isChecked() && !NENHUMA.matches( installmentType.getCode() ) )
        {
            DialogUtils.showActionDialog(getSupportFragmentManager(), CONSOLIDAR_RECURSIVA, R.string.txt_transacao_repeticao, getString( R.string.txt_consolidar_com_repeticao ), R.string.txt_continuar, R.string.txt_cancelar );
        }
    }
    
    public void onToggleIndefinidamente( View view )
    {
        if( !( view instanceof CheckBox ) ) views.indefinidamente.toggle();
        if( views.indefinidamente.isChecked() )
        {
            views.painelParcela.setVisibility( View.GONE );
            views.painelOcorrencias.setVisibility( View.GONE );
            views.painelTotalRepeticao.setVisibility( View.GONE );
        }
        else
        {
            views.painelParcela.setVisibility( View.VISIBLE );
            views.painelOcorrencias.setVisibility( View.VISIBLE );
            views.painelTotalRepeticao.setVisibility( View.VISIBLE );

            new TransacaoFormActivity.DelayedScrollTask().execute();
        }
    }    
    
    public void onTogglePgmFatura( View view )
    {
        if( view != null && ( !( view instanceof CheckBox ) ) ) views.isPagamento.toggle();
        InstallmentType installmentType = InstallmentType.fromIndex( views.repeticao.getSelectedItemPosition() );

        if( installmentType == null )
        {
            return;
        }
        else if( views.isPagamento.isChecked() && !NENHUMA.matches( installmentType.getCode() ) )
        {
            DialogUtils.showActionDialog(getSupportFragmentManager(), PGMFATURA_RECURSIVA, R.string.txt_transacao_repeticao, getString( R.string.txt_pgmfatura_com_repeticao ), R.string.txt_continuar, R.string.txt_cancelar );
        }
        updateInvoicePanel();
    }

    @Override
    protected RecurrenceService.RecurringEntryInput montarTransacao()
    {
        RecurrenceService.RecurringEntryInput transaction = super.montarTransacao();
        if( transaction == null ) return null;

        AccountTransactionType transactionType = getTransactionType();
        // The spinner is not read here; the type comes from formData.
        transaction.setType( transactionType.getValue() );

        boolean isTransferencia = AccountTransactionType.TRANSFERENCIA.matches( transaction.getType() );

        // A source account is required for every type, and an id not in contasPorId is reported as
        // invalid at the end.
        if( formData.getInt( "trsCntOrigemId" ) > 0 )
        {
            Account2 sourceAccount = contasPorId.get( formData.getInt( "trsCntOrigemId" ) );
            if( sourceAccount != null )
            {
                transaction.setSourceAccountId( sourceAccount.getAccountId() );

                if( isTransferencia )
                {
                    // A transfer needs a target that exists in contasPorId and differs from the
                    // source.
                    if( formData.getInt( "trsCntDestinoId" ) <= 0 )
                    {
                        exibirErro( getString( R.string.error_campo_obrigatorio, this.getString( R.string.txt_conta_destino ) ) );
                        return null;
                    }

                    Account2 targetAccount = contasPorId.get( formData.getInt( "trsCntDestinoId" ) );
                    if( targetAccount == null )
                    {
                        exibirErro( getString( R.string.error_campo_invalido, this.getString( R.string.txt_conta_destino ) ) );
                        return null;
                    }

                    if( transaction.getSourceAccountId().compareTo( targetAccount.getAccountId() ) == 0 )
                    {
                        exibirErro( getString( R.string.error_conta_origem_destino_igual ) );
                        return null;
                    }
                    transaction.setTargetAccountId( targetAccount.getAccountId() );
                    // Transfers are always given the transferenciaId category.
                    transaction.setCategoryId( this.transferenciaId );
                }
                else
                {
                    // Non-transfers need a category that is known and is not the transfer
                    // category.
                    if( formData.getInt( "trsCategoriaId" ) <= 0 )
                    {
                        exibirErro( getString( R.string.error_campo_obrigatorio, getString( R.string.txt_categoria ) ) );
                        return null;
                    }
                    else if( this.categoriasPorId.get( formData.getInt( "trsCategoriaId" ) ) == null || this.transferenciaId.compareTo( formData.getInt( "trsCategoriaId" ) ) == 0 )
                    {
                        exibirErro( getString( R.string.error_campo_invalido, getString( R.string.txt_categoria ) ) );
                        return null;
                    }

                    transaction.setCategoryId( formData.getInt( "trsCategoriaId" ) );
                }

                ReminderPeriod period = ReminderPeriod.findByIndex( views.lembrete.getSelectedItemPosition() );
                // The reminder is stored through setOrder, the same field loadTransaction reads it
                // from.
                if( period != null ) transaction.setOrder( period.getValue() );

                InstallmentType repeatLimit = InstallmentType.fromIndex( views.repeticao.getSelectedItemPosition() );
                // Repetition is skipped for consolidated (paid) entries, whatever the spinner
                // shows.
                if( repeatLimit != null && !transaction.isPaid() && !InstallmentType.NENHUMA.matches( repeatLimit.getCode() ) )
                {
                    boolean eventual = views.indefinidamente.isChecked();
                    if( PARCELAMENTO.matches( repeatLimit.getCode() ) )
                    {
                        // -- O parcelamento é sempre mensal ...
                        transaction.setUnit( RecurrenceUnit.MES.getCode() );
                    }
                    else
                    {
                        // In advanced mode the unit comes from the unit spinner position.
                        RecurrenceUnit unit = RecurrenceUnit.fromOrdinal( views.unidade.getSelectedItemPosition() );
                        if( unit == null )
                        {
                            exibirErro( getString( R.string.error_campo_obrigatorio, getString( R.string.txt_unidade ) ) );
                            return null;
                        }
                        transaction.setUnit( unit.getCode() );
                    }

                    // The interval cannot be blank or zero and cannot be above 30, and it is
                    // stored through setInvoiceId.
                    Integer intervalo = DateMoneyUtils.parseInteger( views.intervalo.getText() );
                    if( intervalo == null || intervalo.compareTo( 0 ) == 0 )
                    {
                        exibirErro( getString( R.string.error_campo_obrigatorio, this.getString( R.string.txt_intervalo ) ) );
                        return null;
                    }
                    else if( intervalo.compareTo( 30 ) > 0 )
                    {
                        exibirErro( getString( R.string.error_valor_maximo, this.getString( R.string.txt_intervalo ), "30" ) );
                        return null;
                    }
                    transaction.setInvoiceId( intervalo );

                    // A bounded repetition needs a start of at most 999 and an end of at most
                    // 1000, neither of them blank or zero, with the start below the end. An
                    // open-ended advanced repetition skips all of this and keeps a null count.
                    if( PARCELAMENTO.matches( repeatLimit.getCode() ) || !eventual )
                    {
                        Integer inicio = DateMoneyUtils.parseInteger( views.parcelaInicio.getText() );
                        if( inicio == null || inicio.compareTo( 0 ) == 0 )
                        {
                            exibirErro( getString( R.string.error_campo_obrigatorio, this.getString( R.string.txt_parcela_inicio ) ) );
                            return null;
                        }
                        else if( inicio.compareTo( 999 ) > 0 )
                        {
                            exibirErro( getString( R.string.error_valor_maximo, this.getString( R.string.txt_parcela_inicio ), "999" ) );
                            return null;
                        }
                        transaction.setDueDay( inicio );

                        Integer parcelas = DateMoneyUtils.parseInteger( views.parcelaFim.getText() );
                        if( parcelas == null || parcelas.compareTo( 0 ) == 0 )
                        {
                            exibirErro( getString( R.string.error_campo_obrigatorio, this.getString( R.string.txt_parcela_fim ) ) );
                            return null;
                        }
                        else if( parcelas.compareTo( 1000 ) > 0 )
                        {
                            exibirErro( getString( R.string.error_valor_maximo, this.getString( R.string.txt_parcela_fim ), "1000" ) );
                            return null;
                        }

                        // getDueDay was just set above, so this check always runs.
                        if( transaction.getDueDay() != null )
                        {
                            if( transaction.getDueDay().compareTo( parcelas ) >= 0 )
                            {
                                exibirErro( getString( R.string.error_parcelas_invalidas ) );
                                return null;
                            }
                            transaction.setClosingDay( parcelas );
                        }

                        Integer nrOcorrencias = DateMoneyUtils.parseInteger( views.nrOcorrencias.getText() );
                        // Advanced mode accepts a typed count from 2 up to the range size.
                        // Otherwise the count is the whole range, so start 3 and end 12 give 10.
                        if( AVANCADO.matches( repeatLimit.getCode() )
                        && nrOcorrencias != null && nrOcorrencias.compareTo( 0 ) > 0 )
                        {
                            int maximum = transaction.getClosingDay() - transaction.getDueDay() + 1;
                            if( nrOcorrencias.compareTo( maximum ) > 0 )
                            {
                                exibirErro( getString( R.string.error_ocorrencias_invalido, String.valueOf( maximum + 1 ) ) );
                                return null;
                            }
                            else if( nrOcorrencias.compareTo( 2 ) < 0 )
                            {
                                exibirErro( getString( R.string.error_valor_minimo, this.getString( R.string.txt_ocorrencias ), "2" ) );
                                return null;
                            }

                            transaction.setPayerId( nrOcorrencias );
                        }
                        else transaction.setPayerId( transaction.getClosingDay() - transaction.getDueDay() + 1 );
                    }
                }
                
                // Invoice dates are stored only for non-repeating entries, where the unit is still
                // null, and each is moved to the first day of its month.
                long[] transactionDates = computeDates( false /* Original */);
                
                if( transaction.getUnit() == null && ( transactionDates[0] != -1 || transactionDates[1] != -1 ) )
                {
                    long transactionDate = transactionDates[0], paymentDate = transactionDates[1];

                    transaction.setInvoiceDate( DateMoneyUtils.getFirstDayOfMonthMillis( transactionDate ) );
                    if( paymentDate != -1 ) transaction.setInvoicePaymentDate( DateMoneyUtils.getFirstDayOfMonthMillis( paymentDate ) );
                }
            }
            else
            {
                exibirErro( getString( R.string.error_campo_invalido, views.contaLabel.getText() ) );
                return null;
            }
        }
        else
        {
            exibirErro( getString( R.string.error_campo_obrigatorio, views.contaLabel.getText() ) );
            return null;
        }
        return transaction;
    }

    @Override
    public boolean onDialogoConfirmado( DialogAction action, Object... parametros )
    {
        if( CONSOLIDAR_RECURSIVA.matchesCode( action ) ) views.trsConsolidada.setChecked( false );

        if( PGMFATURA_RECURSIVA.matchesCode( action ) )
        {
            views.isPagamento.setChecked( false );
            updateInvoicePanel();
        }
        else if( REPETIR_CONSOLIDADA.matchesCode( action ) || REPETIR_DATAFATURA.matchesCode( action ) || REPETIR_PGMFATURA.matchesCode( action ) )
        {
            views.repeticao.setSelection( NENHUMA.getIndex() );
        }
        return super.onDialogoConfirmado( action, parametros );
    }

    protected TransacaoActivity asTransacaoActivity()
    {
        return this;
    }
    
    /**
     * Binds this screen's widgets after the parent binds its own, then wires listeners, adapters
     * and label texts. It must run before any method that reads views.
     */
    @Override
    protected void vincularViews()
    {
        super.vincularViews();
        
        views.btSalvar = findViewById( R.id.btSalvarNova );
        
        views.lembrete = findViewById( R.id.trsLembrete );
        views.tipo = findViewById( R.id.trsTipo );

        views.intervalo = findViewById( R.id.trsIntervalo );
        views.parcelaFim = findViewById( R.id.trsParcelaFim );
        views.repeticao = findViewById( R.id.trsRepeticao );
        views.nrOcorrencias = findViewById( R.id.trsNrOcorrencias );
        views.parcelaInicio = findViewById( R.id.trsParcelaInicio );
        views.painelPgmFatura = findViewById( R.id.painelPgmFatura );
        views.btPgmFatura = findViewById( R.id.trsPgmFatura );
        views.isPagamento = findViewById( R.id.trsIsPagamento );
        views.textIsPagamento = findViewById( R.id.textIsPagamento );

        views.unidade = findViewById( R.id.trsUnidade );

        views.contaNome = findViewById( R.id.trsContaNome );
        views.contaDestinoNome = findViewById( R.id.trsContaDestinoNome );

        views.totalRepeticao = findViewById( R.id.trsTotalRepeticao );
        views.indefinidamente = findViewById( R.id.trsIndefinidamente );
        
        views.contaIcone = findViewById( R.id.trsContaIcone );
        views.contaDestinoIcone = findViewById( R.id.trsContaDestinoIcone );      
        views.contaLabel = findViewById( R.id.trsContaLabel );

        views.lembreteLabel = findViewById( R.id.trsLembreteLabel );

        views.painelContaDestino= findViewById( R.id.painelContaDestino );        
        views.painelParcela = findViewById( R.id.painelParcela );        
        views.painelIntervalo = findViewById( R.id.painelIntervalo );
        views.painelRepeticao = findViewById( R.id.painelRepeticao );
        views.painelOcorrencias = findViewById( R.id.painelOcorrencias );
        views.painelTotalRepeticao = findViewById( R.id.painelTotalRepeticao );
        views.painelIndefinidamente = findViewById( R.id.painelIndefinidamente );

        views.btSalvar.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {    
                saveTransaction();
            }
        } );
        
        // The interval field has no watcher, since it does not change the total.
        views.parcelaFim.addTextChangedListener( recalcWatcher );
        views.nrOcorrencias.addTextChangedListener( recalcWatcher );
        views.parcelaInicio.addTextChangedListener( recalcWatcher );
        views.trsValor.addTextChangedListener( recalcWatcher );
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.tipoTransacao, R.layout.spinner_text );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        views.tipo.setAdapter( adapter );

        adapter = ArrayAdapter.createFromResource( this, R.array.lembrete, R.layout.spinner_text );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        views.lembrete.setAdapter( adapter );

        adapter = ArrayAdapter.createFromResource( this, R.array.tipoRepeticao, R.layout.spinner_text );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        views.repeticao.setAdapter( adapter );

        adapter = ArrayAdapter.createFromResource( this, R.array.unidade, R.layout.spinner_text );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        views.unidade.setAdapter( adapter );
        // The unit defaults to months.
        views.unidade.setSelection( RecurrenceUnit.MES.getOrdinal() );
        
        // Returning false lets the spinner handle the touch normally; the listener only records
        // that the next selection came from the user.
        views.repeticao.setOnTouchListener( new View.OnTouchListener()
        {
            @SuppressLint( "ClickableViewAccessibility" )
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                repeatTouched = true;
                return false;
            }
        } );

        views.tipo.setOnItemSelectedListener( spinnerListener );
        views.repeticao.setOnItemSelectedListener( spinnerListener );
    
        views.trsDescricao.setAdapter( this.sugestoesAdapter );
        views.trsDescricao.addTextChangedListener( new SearchTextWatcher() );

        views.trsDescricao.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View selectedView, int position, long id )
            {
                // Each suggestion row is a LinearLayout whose first child holds the description
                // text and a tag shaped as "accountId_categoryId".
                LinearLayout layout = (LinearLayout) selectedView;
                TextView textView = (TextView) layout.getChildAt( 0 );

                // -- Preenche a descrição com a sugestão escolhida ...
                
                views.trsDescricao.setText( textView.getText().toString() );

                // -- Seleciona a conta e categoria associadas à descrição automaticamente ...
                
                String[] tags = ((String) textView.getTag()).split( "_" );

                final Integer accountId = Integer.valueOf( tags[0] );                    
                final Integer categoryId = Integer.valueOf( tags[1] );
                
                setContas( accountId, null );
                // Transfers take no category from the suggestion, so only the account is applied.
                if( !TRANSFERENCIA.matches( getTransactionType() ) ) setCategoria( categoryId );

                // -- Esconde o teclado e limpa o foco ...
                
                InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                if( imm != null && views.trsDescricao.getWindowToken() != null )
                {
                    imm.hideSoftInputFromWindow( views.trsDescricao.getWindowToken(), 0 );
                }
                new ClearFocusTask().execute();
            }
        } );

        views.trsDescricao.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                boolean handled = false;
                // The Next key closes the keyboard and clears focus instead of moving to another
                // field.
                if( actionId == EditorInfo.IME_ACTION_NEXT )
                {
                    // -- Fecha o teclado ...

                    InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                    if( imm != null && v.getWindowToken() != null )
                    {
                        imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                    }
                    
                    new ClearFocusTask().execute();
                    handled = true;
                }
                return handled;
            }
        } );
    
        // The reminder label depends on the logged-in user's notification setting.
        UserSettings usuario = new UsuarioDao( this ).findLoggedUser();
        if( usuario != null && usuario.isNotifications() )
        {
            views.lembreteLabel.setText( R.string.txt_lembrete_email_notificacao );
        }
        else views.lembreteLabel.setText( R.string.txt_lembrete_via_email );
        
        // Both buttons go through pickDate, which tells the two dates apart by the field name.
        views.trsDataFatura.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v ){ pickDate( "trsDataFatura" ); }
        } );
        views.btPgmFatura.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v ){ pickDate( "trsPgmFatura" ); }
        } );
        
        views.textIsPagamento.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Shows an explanatory dialog about invoice payment, with a single OK button.
                DialogUtils.showActionDialog(getSupportFragmentManager(), DialogUtils.DialogAction.NENHUMA, R.string.txt_pagamento_de_fatura, getString( R.string.txt_transacao_pgmfatura_dica ), R.string.btn_ok, -1 );
            }
        } );        
    }
    
    @Override
    protected boolean isOcultarCategoria()
    {
        return TRANSFERENCIA.matches( formData.getChar( "trsTipoTransacao" ) ); 
    }
    
    /**
     * The empty background step only defers the work to onPostExecute, which runs on the main
     * thread after the current event has finished, and there the description field gets focus and
     * the keyboard.
     */
    private class ShowKeyboardTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground( Void... params )
        {
            return null;
        }

        @Override
        protected void onPostExecute( final Void unused )
        {
            views.trsDescricao.requestFocus();
            InputMethodManager m = (InputMethodManager) asTransacaoActivity().getSystemService( INPUT_METHOD_SERVICE );
            m.showSoftInput( views.trsDescricao, 1 );
        }
    }
    
    /**
     * Sleeps half a second off the main thread, then scrolls the form down 500 pixels so the
     * payment panel that just appeared comes into view.
     */
    private class PauseTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground( Void... params )
        {
            try
            {
                Thread.sleep( 500 );
            }
            catch( InterruptedException e ){}
            return null;
        }
        
        @Override
        protected void onPostExecute( final Void unused )
        {
            views.scrollTransacao.smoothScrollBy( 0, 500 );
        }
    }
    
    /**
     * Clears focus from the description and the scroll view on a later main-thread pass, after the
     * pending widget updates.
     */
    private class ClearFocusTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground( Void... params ) { return null; }
  
        @Override
        protected void onPostExecute( final Void unused )
        {
            views.trsDescricao.clearFocus();
            views.scrollTransacao.clearFocus();
        }
    }
}
