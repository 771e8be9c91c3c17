/*
 * Drives a two-page form for creating, editing or deleting one installment record: page 0
 * (DescricaoFragment) holds category, name and the start and end months, and page 1
 * (ValorFragment) holds total, current balance, monthly amount and the juros rate. The activity
 * keeps the dates, ids and category in formBundle and reads the amounts straight from the value
 * fragment's EditTexts. Field edits reach recalculateValue or updateStatusPanel, which call
 * InstallmentService to suggest a monthly amount or an end date. Saving builds an entry through
 * both fragments' validateEntry, hands it to InstallmentService, resets DataManager caches, starts
 * a sync and finishes with result 100. While the activity is resumed, a "doSync" event makes it
 * compare the stored sync timestamp with the database row.
 */
package com.obnotec.controller.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnotec.R;
import com.obnotec.exception.ObjetoNaoEncontradoException;

import app.events.EventHub;
import app.cache.DataManager;
import app.database.DatabaseHelper;
import app.database.SonhoCategory;
import app.model.Installment;
import com.obnotec.model.types.ActionType;
import app.billing.InstallmentService;
import com.obnotec.controller.custom.MonthYearPicker;
import com.obnotec.sync.SyncActions;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.DialogUtils.DialogAction;
import com.obnotec.utils.DialogUtils.DialogListener;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;

public class SonhoActivity extends BaseActivity implements DialogListener {

    /**
     * Index of the visible pager page. It is 0 for the description page and 1 for the value page,
     * and onCreateOptionsMenu uses it to choose which menu items to show.
     */
    private int currentItem = 0;
    private ViewPager viewPager;
    /**
     * Shared form state that both fragments read and write: sonId, sonDataInicio, sonDataFim,
     * sonDataAtual, sonDataInicioOriginal, syncTimestamp, sonCatSonhoId and sonCatImageId. It is
     * saved under "form" in onSaveInstanceState.
     */
    private Bundle formBundle = new Bundle();
    private ValorFragment valorFragment;
    private DescricaoFragment descricaoFragment;
    private ImageView imageView;
    /**
     * First day of the current month in millis. It is the lower bound for a new start date and the
     * target date used when the balance already covers the total.
     */
    private long currentMonthMillis;

    /**
     * Runs on each "doSync" event for an existing record only (sonId > 0). It reloads the row by
     * id and checks its sync timestamp against the one captured in initForm.
     */
    private EventHub.SyncListener syncListener = new EventHub.SyncListener() {
        @Override
        public void onEvent(FragmentActivity context, Object... objects) {
            if (formBundle.getInt("sonId") > 0) {
                final long syncTimestamp = formBundle.getLong("syncTimestamp");
                final SQLiteDatabase db = DatabaseHelper.getInstance(context);
                final Installment dbEntry = new InstallmentService(context).findById(db, formBundle.getInt("sonId"));

                // The error dialog shows if the row is gone, if the row now has a timestamp but
                // the form loaded none (stored as 0), or if the two differ, for example 1000
                // loaded against 2000 now. A row with a null timestamp never triggers it.
                if (dbEntry == null ||
                        (dbEntry.getSyncTimestamp() != null && syncTimestamp == 0) ||
                        (dbEntry.getSyncTimestamp() != null && dbEntry.getSyncTimestamp().compareTo(syncTimestamp) != 0)
                    ) {
                    showTimestampError();
                }
            }
        }
    };

    /**
     * Returns true only when formBundle is filled, both fragments have bound their views, all four
     * amounts parse, the three dates are non-zero, the start is not after the end and juros is not
     * negative. A new record (id <= 0) must also have a balance below the total. Any failed check
     * gives false rather than an exception.
     */
    private boolean isFormValid() {
        if (formBundle != null && !formBundle.isEmpty() &&
                valorFragment.views != null && valorFragment.views.bound &&
                descricaoFragment.views != null && descricaoFragment.views.bound) {

            final int id = formBundle.getInt("sonId");
            final long dataFim = formBundle.getLong("sonDataFim");
            final long dataAtual = formBundle.getLong("sonDataAtual");
            final long dataInicio = formBundle.getLong("sonDataInicio");
            final BigDecimal valorJuros = DateMoneyUtils.parseBigDecimal(valorFragment.views.juros.getText().toString());
            final BigDecimal valorTotal = DateMoneyUtils.parseBigDecimal(valorFragment.views.valorTotal.getText().toString());
            final BigDecimal valorAtual = DateMoneyUtils.parseBigDecimal(valorFragment.views.saldoAtual.getText().toString());
            final BigDecimal valorMensal = DateMoneyUtils.parseBigDecimal(valorFragment.views.valorMensal.getText().toString());

            if (valorJuros != null && valorTotal != null && valorAtual != null && valorMensal != null &&
                    dataInicio != 0 && dataFim != 0 && dataAtual != 0) {
                if (dataInicio > dataFim) {
                    return false;
                } else if (valorJuros.signum() < 0) {
                    return false;
                } else {
                    // This applies to new records only; an existing record may already have
                    // reached its total.
                    if (id <= 0 && valorAtual.compareTo(valorTotal) >= 0){
                        return false;
                    } else {
                        return true;
                    }
                }

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes all whitespace, commas and dots, then reads the remaining digits as cents. For
     * example "1.234,56" becomes "123456", which becomes 1234.56, and null or empty input becomes
     * 0.00. The watcher depends on this shift: typing a 5 after "12,34" gives 123.45.
     */
    private static BigDecimal parseCurrency(final String valor) {
        String valorBrl = valor == null || valor.isEmpty() ? "0" : valor.trim().replaceAll("[\\s,.]", "");
        int pos = valorBrl.indexOf('.');
        int lastPos = valorBrl.lastIndexOf('.');
        while (pos != -1 && pos != lastPos) {
            valorBrl = valorBrl.substring(0, lastPos) + valorBrl.substring(lastPos + 1, valorBrl.length());
            pos = valorBrl.indexOf('.');
            lastPos = valorBrl.lastIndexOf('.');
        }
        return new BigDecimal(valorBrl).movePointLeft(2);
    }

    /**
     * Cleans percent input on each keystroke. It keeps only digits, commas and dots, treats a
     * comma as a dot and keeps only the first dot. For example "1.2.3" becomes "1.23", and empty
     * input becomes "0".
     */
    private static String normalizeDecimalInput(final String value) {
        String valorBrl = value == null || value.isEmpty() ? "0" : value.trim().replaceAll("[^0-9,.]", "");
        {
            valorBrl = valorBrl.isEmpty() ? "0" : valorBrl.replaceAll("[,]", ".");

            int pos = valorBrl.indexOf('.');
            int lastPos = valorBrl.lastIndexOf('.');
            // Each pass drops the last remaining dot and joins its two sides, so the loop stops
            // with exactly one dot.
            while (pos != -1 && pos != lastPos) {
                valorBrl = valorBrl.substring(0, lastPos) + valorBrl.substring(lastPos + 1, valorBrl.length());
                pos = valorBrl.indexOf('.');
                lastPos = valorBrl.lastIndexOf('.');
            }

            //strip a leading zero, but preserve sole 0
            if (valorBrl.length() > 1 && valorBrl.charAt(0) == '0' && valorBrl.charAt(1) != '.')
                valorBrl = valorBrl.substring(1);

            // When the text has more than two decimals, or exactly two ending in 0, one trailing
            // character is dropped, so "12.345" becomes "12.34" and "12.50" becomes "12.5". Only
            // one character goes per call, which is enough because the watcher runs after every
            // keystroke. A leading dot (pos 0) is not trimmed.
            pos = valorBrl.indexOf('.');
            if (pos > 0) {
                final String decBrl = valorBrl.substring(pos + 1);
                if (decBrl.length() > 2 || (decBrl.length() == 2 && decBrl.charAt(1) == '0'))
                    valorBrl = valorBrl.substring(0, valorBrl.length() - 1);
            }
        }
        return valorBrl;
    }

    /**
     * Builds the entry to save. It copies the id only for an existing record and uses sonDataAtual
     * as createdAt. The description page is validated first, then the value page, and the first
     * error message is shown in a dialog and gives null. Each validateEntry also copies its fields
     * into the entry.
     */
    private Installment buildInstallment() {
        final InstallmentService.InstallmentEntry entry = new InstallmentService.InstallmentEntry();

        if (formBundle.getInt("sonId") > 0) {
            entry.setInstallmentId(formBundle.getInt("sonId"));
        }

        entry.setCreatedAt(formBundle.getLong("sonDataAtual"));

        String errorMessage;
        if ((errorMessage = descricaoFragment.validateEntry(entry)) != null) {
            showError(errorMessage);
            return null;
        }

        if ((errorMessage = valorFragment.validateEntry(entry)) != null) {
            showError(errorMessage);
            return null;
        }

        return entry;
    }

    /**
     * Looks up the header image and gives it the shared-element transition name passed in the
     * "transition_key" extra. The adapter reads descricaoFragment and valorFragment only when it
     * asks for a page, so those fields may be set later in onCreate.
     */
    private void setupViewPager() {
        imageView = (ImageView) findViewById(R.id.imageView);
        ViewCompat.setTransitionName(imageView, getIntent().getStringExtra("transition_key"));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);

            final SonhoPagerAdapter adapter = new SonhoPagerAdapter(this, getSupportFragmentManager());
            viewPager.setAdapter(adapter);

            final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }
            viewPager.setCurrentItem(currentItem, false);
        }
    }

    private void showInvalidValuesError() {
        DialogUtils.showErrorDialog(getSupportFragmentManager(),
                DialogAction.ACAO_ERRO, getString(R.string.error_sonho_valores_invalidos));
    }

    private void showTimestampError() {
        DialogUtils.showErrorDialog(getSupportFragmentManager(),
                DialogAction.ACAO_ERRO_TIMESTAMP, getString(R.string.error_sonho_alterada_servidor));
    }

    private void showError(final String message) {
        DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), message);
    }

    /**
     * For an existing record (resId not null) it loads the entry for the current month and derives
     * the category from entry.getNumber(). Otherwise it builds defaults from the category chosen
     * by tipoSonhoId. In both cases it then copies the dates and ids into formBundle and passes
     * the entry to both fragments, which fill their fields when their views are created.
     */
    private void initForm(final Integer resId, final Integer tipoSonhoId) {
        final InstallmentService.InstallmentEntry entry;
        final SonhoCategory category;

        if (resId != null) {
            entry = (new InstallmentService(this)).loadEntry(currentMonthMillis, resId);
            category = SonhoCategory.SonhoCategoryFactory.createCategory(getResources(), entry.getNumber());
        } else {
            entry = new InstallmentService.InstallmentEntry();
            category = SonhoCategory.SonhoCategoryFactory.createCategory(getResources(), tipoSonhoId);
            // The defaults are 0.50 for juros and 0.00 for the balance, with the start at the
            // first day of the current month and createdAt one month earlier. The total is the
            // category's target value and the end date is offset from the start by the category's
            // period.
            entry.setValue(new BigDecimal("0.50"));
            entry.setDiscount(new BigDecimal("0.00"));
            entry.setUpdatedAt(DateMoneyUtils.getCurrentFirstDayOfMonthMillis());
            entry.setCreatedAt(DateMoneyUtils.addMonthsAndDays(entry.getUpdatedAt(), -1, 0));
            entry.setDescription(category.getName());
            entry.setInterest(category.getTargetValue());
            entry.setNumber(category.getCategoryId());
            entry.setDueDate(DateMoneyUtils.addMonthsAndDays(entry.getUpdatedAt(), category.getPeriodDays(), 0));
            // Turns the percent into a growth factor, so 0.50 gives 0.0050 + 1 = 1.0050. The
            // monthly amount is then solved for the category's period plus one payment.
            final BigDecimal juros = entry.getValue().movePointLeft(2).add(BigDecimal.ONE);
            entry.setPrincipal(
                    InstallmentService.solveInstallment(entry.getDiscount(), entry.getInterest(), juros, category.getPeriodDays() + 1));
        }

        // Only a stored record has an id. New records leave sonId unset, so getInt returns 0,
        // which marks the form as new throughout the class.
        if (entry.getInstallmentId() != null) {
            formBundle.putInt("sonId", entry.getInstallmentId());
            formBundle.putLong("sonDataInicioOriginal", entry.getUpdatedAt());
            if (entry.getSyncTimestamp() != null) {
                formBundle.putLong("syncTimestamp", entry.getSyncTimestamp());
            }
        }

        formBundle.putLong("sonDataFim", entry.getDueDate());
        formBundle.putLong("sonDataInicio", entry.getUpdatedAt());
        formBundle.putInt("sonCatImageId", category.getImageResId());
        formBundle.putInt("sonCatSonhoId", entry.getNumber());
        // sonDataAtual is createdAt moved to noon. It is the date the current balance refers to
        // and the start point for months-between calculations.
        formBundle.putLong("sonDataAtual", DateMoneyUtils.getNoonMillis(entry.getCreatedAt()));
        imageView.setImageResource(category.getImageResId());

        valorFragment.setData(currentMonthMillis, entry, category);
        descricaoFragment.setData(currentMonthMillis, entry, category);
    }

    /**
     * Fades the current image out and swaps in the new drawable only when the fade-out ends, then
     * fades it back in, so the change never shows mid-animation.
     */
    private void animateCategoryImage(final int resId) {
        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(resId);
                imageView.startAnimation(fadeIn);
            }
        });
        imageView.startAnimation(fadeOut);
    }

    /**
     * Fills the alert panel on the value page with what the current amounts imply and offers up to
     * two radio options that apply a suggestion. It starts from a green check with both rows
     * visible, and an invalid form just hides the panel.
     */
    private void updateStatusPanel() {
        if (!isFormValid()) {
            valorFragment.views.alertLayout.setVisibility(View.GONE);
            return;
        }

        valorFragment.views.statusIcon.setImageResource(R.drawable.ic_check_circle_black_24dp);
        valorFragment.views.statusIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.green));
        // The listeners are detached before the radios are unchecked, so clearing them cannot fire
        // applySuggestedDate from a previous suggestion.
        valorFragment.views.radio1.setOnCheckedChangeListener(null);
        valorFragment.views.radio2.setOnCheckedChangeListener(null);
        valorFragment.views.optionRow1.setVisibility(View.VISIBLE);
        valorFragment.views.optionRow2.setVisibility(View.VISIBLE);
        valorFragment.views.radio1.setChecked(false);
        valorFragment.views.radio2.setChecked(false);

        final int id = formBundle.getInt("sonId");
        final long dataFim = formBundle.getLong("sonDataFim");
        final long dataAtual = formBundle.getLong("sonDataAtual");
        // juros is read through normalizeDecimalInput because the percent field shows a locale
        // decimal separator rather than the money format the other fields use.
        final BigDecimal valorJuros = new BigDecimal(normalizeDecimalInput(valorFragment.views.juros.getText().toString()));
        final BigDecimal valorTotal = DateMoneyUtils.parseBigDecimal(valorFragment.views.valorTotal.getText().toString());
        final BigDecimal valorAtual = DateMoneyUtils.parseBigDecimal(valorFragment.views.saldoAtual.getText().toString());
        final BigDecimal valorMensal = DateMoneyUtils.parseBigDecimal(valorFragment.views.valorMensal.getText().toString());

        // An existing record whose balance already covers the total, and whose end is not the
        // current month, gets only option 1, which moves the end date to this month and keeps the
        // monthly amount.
        if (id > 0 && dataFim != currentMonthMillis && valorAtual.compareTo(valorTotal) >= 0) {
            {//anticipate
                valorFragment.views.alertText.setText(R.string.msg_realizar_sonho_antes_previsto);
                valorFragment.views.statusIcon.setImageResource(R.drawable.ic_warning_circle_black_24dp);
                valorFragment.views.statusIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.yellow));
                valorFragment.views.alertLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.yellow_transparent));

                valorFragment.views.valorText1.setTypeface(null, Typeface.NORMAL);
                valorFragment.views.valorText1.setText(getString(R.string.txt_valor_por_mes,
                        DateMoneyUtils.formatCurrency(valorMensal, true)));
                valorFragment.views.dataText1.setTypeface(null, Typeface.BOLD);
                valorFragment.views.dataText1.setText(getString(R.string.txt_data_prevista,
                        DateMoneyUtils.formatMediumDateMillis(currentMonthMillis)));
                valorFragment.views.radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        applySuggestedDate(currentMonthMillis, null);
                    }
                });
                valorFragment.views.alertLayout.setVisibility(View.VISIBLE);
                valorFragment.views.optionRow2.setVisibility(View.GONE);
            }
        } else if (valorAtual.compareTo(valorTotal) >= 0) {
            valorFragment.views.alertLayout.setVisibility(View.GONE);
        } else {
            // valorProprio is the monthly amount that reaches the total exactly at dataFim, and
            // dataBaseMes is the end date that amount produces. dataBaseCalc is the end date the
            // user's own monthly amount produces, and it is computed only when that amount is
            // positive.
            final BigDecimal juros = valorJuros.movePointLeft(2).add(BigDecimal.ONE);
            final int diasFim = DateMoneyUtils.monthsBetween(dataAtual, dataFim);
            final BigDecimal valorProprio = InstallmentService.solveInstallment(valorAtual, valorTotal,
                    juros, diasFim + 1);
            final Long dataBaseMes = InstallmentService.calculateEndDate(valorAtual, valorTotal,
                    juros, valorProprio, dataAtual);
            final Long dataBaseCalc;

            if (valorMensal.signum() > 0) {
                dataBaseCalc = InstallmentService.calculateEndDate(valorAtual, valorTotal,
                        juros, valorMensal, dataAtual);
            } else {
                dataBaseCalc = null;
            }

            // A null end date counts as a match (0). dataFlag > 0 means the user's amount finishes
            // after dataFim, valorFlag != 0 means the solved amount misses dataFim because of
            // rounding to months, and dataFlag2 != 0 means the user's amount differs from the
            // solved one.
            final int dataFlag = dataBaseCalc != null ? dataBaseCalc.compareTo(dataFim) : 0;
            final int valorFlag = dataBaseMes != null ? dataBaseMes.compareTo(dataFim) : 0;
            final int dataFlag2 = valorProprio.compareTo(valorMensal);

            // When both computed end dates land on dataFim, the plan already fits and the panel
            // stays hidden.
            if (dataFlag == 0 && valorFlag == 0) {
                valorFragment.views.alertLayout.setVisibility(View.GONE);
            } else {
                valorFragment.views.alertLayout.setVisibility(View.VISIBLE);
                if (dataFlag > 0) { //atrasado
                    valorFragment.views.alertText.setText(R.string.msg_realizar_sonho_depois_previsto);
                    valorFragment.views.statusIcon.setImageResource(R.drawable.ic_warning_circle_black_24dp);
                    valorFragment.views.statusIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.red));
                    valorFragment.views.alertLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.red_transparent));
                } else { //adiantado
                    valorFragment.views.alertText.setText(R.string.msg_realizar_sonho_antes_previsto);
                    valorFragment.views.statusIcon.setImageResource(R.drawable.ic_warning_circle_black_24dp);
                    valorFragment.views.statusIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.yellow));
                    valorFragment.views.alertLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.yellow_transparent));
                }

                // Option 1 suggests the solved amount, the solved date, or both, depending on
                // which differs. A bold font marks each value that would change, and novaData with
                // valorRecalc are captured for the radio listener. If neither differs, radio1
                // keeps no listener.
                if (dataFlag2 != 0 || valorFlag != 0) {
                    final Long novaData;
                    final BigDecimal valorRecalc;
                    if (dataFlag2 != 0 && valorFlag != 0) {
                        valorFragment.views.radio1.setText(R.string.txt_alterar_contribuicao_mensal_data_prevista);
                        valorFragment.views.valorText1.setTypeface(null, Typeface.BOLD);
                        valorFragment.views.valorText1.setText(getString(R.string.txt_valor_por_mes, DateMoneyUtils.formatCurrency(valorProprio, true)));
                        valorFragment.views.dataText1.setTypeface(null, Typeface.BOLD);
                        valorFragment.views.dataText1.setText(getString(R.string.txt_data_prevista, DateMoneyUtils.formatMediumDateMillis(dataBaseMes)));
                        novaData = dataBaseMes;
                        valorRecalc = valorProprio;
                    } else if (dataFlag2 != 0) {
                        valorFragment.views.radio1.setText(R.string.txt_alterar_contribuicao_mensal);
                        valorFragment.views.valorText1.setTypeface(null, Typeface.BOLD);
                        valorFragment.views.valorText1.setText(getString(R.string.txt_valor_por_mes, DateMoneyUtils.formatCurrency(valorProprio, true)));
                        valorFragment.views.dataText1.setTypeface(null, Typeface.NORMAL);
                        valorFragment.views.dataText1.setText(getString(R.string.txt_data_prevista, DateMoneyUtils.formatMediumDateMillis(dataFim)));
                        novaData = dataFim;
                        valorRecalc = valorProprio;
                    } else {
                        valorFragment.views.radio1.setText(R.string.txt_alterar_data_prevista);
                        valorFragment.views.valorText1.setTypeface(null, Typeface.NORMAL);
                        valorFragment.views.valorText1.setText(getString(R.string.txt_valor_por_mes, DateMoneyUtils.formatCurrency(valorMensal, true)));
                        valorFragment.views.dataText1.setTypeface(null, Typeface.BOLD);
                        valorFragment.views.dataText1.setText(getString(R.string.txt_data_prevista, DateMoneyUtils.formatMediumDateMillis(dataBaseMes)));
                        novaData = dataBaseMes;
                        valorRecalc = valorMensal;
                    }

                    valorFragment.views.radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            applySuggestedDate(novaData, valorRecalc);
                        }
                    });
                }

                // Option 2 keeps the user's monthly amount and moves the end to the date it
                // reaches. It appears only when that date exists and differs from the option 1
                // date; otherwise its row is hidden.
                if (dataBaseCalc != null && dataBaseMes != null && dataBaseCalc.compareTo(dataBaseMes) != 0) {
                    valorFragment.views.radio2.setText(R.string.txt_alterar_data_prevista);
                    valorFragment.views.valorText2.setTypeface(null, Typeface.NORMAL);
                    valorFragment.views.valorText2.setText(getString(R.string.txt_valor_por_mes, DateMoneyUtils.formatCurrency(valorMensal, true)));
                    valorFragment.views.dataText2.setTypeface(null, Typeface.BOLD);
                    valorFragment.views.dataText2.setText(getString(R.string.txt_data_prevista, DateMoneyUtils.formatMediumDateMillis(dataBaseCalc)));

                    final Long novaData = dataBaseCalc;
                    valorFragment.views.radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            applySuggestedDate(novaData, null);
                        }
                    });
                } else {
                    valorFragment.views.optionRow2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Stores the chosen end date and shows it on the description page. When a new monthly amount
     * is given it also rewrites that field, where MoneyTextWatcher reformats it. It then marks the
     * plan as consistent by hiding the panel and restoring the green icon.
     */
    private void applySuggestedDate(final long dataFim, final BigDecimal novoValorMensal) {
        formBundle.putLong("sonDataFim", dataFim);
        descricaoFragment.views.dataFim.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(
                formBundle.getLong("sonDataFim"))));

        if (novoValorMensal != null) {
            valorFragment.views.valorMensal.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(novoValorMensal, true));
        }

        valorFragment.views.alertLayout.setVisibility(View.GONE);
        valorFragment.views.statusIcon.setImageResource(R.drawable.ic_check_circle_black_24dp);
        valorFragment.views.statusIcon.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.green));
    }

    /**
     * For a new record, this replaces the monthly amount with the one that reaches the total by
     * the end date, then refreshes the panel. An existing record only gets the panel, so its
     * stored monthly amount is never rewritten automatically.
     */
    private void recalculateValue() {
        if (!isFormValid()) {
            valorFragment.views.alertLayout.setVisibility(View.GONE);
            return;
        }

        final int id = formBundle.getInt("sonId");
        if (id > 0) {
            updateStatusPanel();
            return;
        }

        final long dataFim = formBundle.getLong("sonDataFim");
        final long dataAtual = formBundle.getLong("sonDataAtual");
        final BigDecimal valorJuros = DateMoneyUtils.parseBigDecimal(valorFragment.views.juros.getText().toString());
        final BigDecimal valorTotal = DateMoneyUtils.parseBigDecimal(valorFragment.views.valorTotal.getText().toString());
        final BigDecimal valorAtual = DateMoneyUtils.parseBigDecimal(valorFragment.views.saldoAtual.getText().toString());
        final BigDecimal valorMensal = DateMoneyUtils.parseBigDecimal(valorFragment.views.valorMensal.getText().toString());
        final BigDecimal juros = valorJuros.movePointLeft(2).add(BigDecimal.ONE);
        final int diasFim = DateMoneyUtils.monthsBetween(dataAtual, dataFim);
        final BigDecimal valorRecalc = InstallmentService.solveInstallment(valorAtual, valorTotal,
                juros, diasFim + 1);
        final Long dataRecalc = InstallmentService.calculateEndDate(valorAtual, valorTotal,
                juros, valorMensal, dataAtual);

        final BigDecimal valorAjustado;
        // A solved amount of zero or less, for example when juros alone covers the gap, becomes
        // 0.01, the same floor the monthly field's focus listener enforces.
        if (valorRecalc.signum() == 1) {
            valorAjustado = valorRecalc;
        } else {
            valorAjustado = new BigDecimal("0.01");
        }

        // dataRecalc is unboxed for the comparison. If the typed monthly amount already ends
        // exactly at dataFim, the field is left as typed.
        if (dataRecalc != null && dataRecalc != dataFim) {
            valorFragment.views.valorMensal.setText(
                    DateMoneyUtils.formatCurrencyWithoutSymbol(valorAjustado, true));
        }

        updateStatusPanel();
    }

    /**
     * Applies a category picked by the user. The old category id is read with a default of -1, and
     * nothing happens when the same id is picked again.
     */
    private void onCategoriaSelected(final int categoriaId) {
        final int oldCategoriaId = formBundle.getInt("sonCatSonhoId", -1);

        if (oldCategoriaId == categoriaId) {
            return;
        }

        final SonhoCategory newCategory = SonhoCategory.SonhoCategoryFactory.createCategory(getResources(), categoriaId);
        final SonhoCategory oldCategory = SonhoCategory.SonhoCategoryFactory.createCategory(getResources(), oldCategoriaId);

        if (newCategory != null && oldCategory != null) {
            final long oldDataFim = DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), oldCategory.getPeriodDays(), 0);
            // The end date and total move to the new category's defaults only while they still
            // equal the old category's defaults. Values the user edited are kept.
            if (oldDataFim == formBundle.getLong("sonDataFim")) {
                final long newDataFim = DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), newCategory.getPeriodDays(), 0);
                descricaoFragment.views.dataFim.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(newDataFim)));
                formBundle.putLong("sonDataFim", newDataFim);
            }

            final BigDecimal valorTotalAtual = DateMoneyUtils.parseBigDecimal(valorFragment.views.valorTotal.getText());
            if (valorTotalAtual != null && oldCategory.getTargetValue().compareTo(valorTotalAtual) == 0) {
                valorFragment.views.valorTotal.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(newCategory.getTargetValue(), true));
            }

            formBundle.putInt("sonCatImageId", newCategory.getImageResId());

            animateCategoryImage(newCategory.getImageResId());

            // The new id is stored before recalculateValue so the recalculation and any later save
            // see it. The fragments get a null entry, so only their category changes.
            formBundle.putInt("sonCatSonhoId", categoriaId);

            recalculateValue();

            valorFragment.setData(currentMonthMillis, null, newCategory);
            descricaoFragment.setData(currentMonthMillis, null, newCategory);
        }
    }

    /**
     * Opens a month and year picker for "sonDataInicio" or "sonDataFim". It does nothing when that
     * key is absent from formBundle, and it starts at the stored month.
     */
    private void showDatePicker(final String field) {
        if (formBundle.get(field) == null) return;

        final Calendar calendar = DateMoneyUtils.getCalendar(formBundle.getLong(field));
        final MonthYearPicker picker = new MonthYearPicker(this);
        picker.build(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Calendar calendar = DateMoneyUtils.getToday();

                // The day is set to 1 so that a chosen month shorter than today's day number
                // cannot roll over. For example, choosing February on the 31st would otherwise
                // resolve to early March.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, picker.getSelectedYear());
                calendar.set(Calendar.MONTH, picker.getSelectedMonth());

                if (field.equalsIgnoreCase("sonDataFim")) {
                    formBundle.putLong("sonDataFim", calendar.getTimeInMillis());
                    descricaoFragment.views.dataFim.setText(DateMoneyUtils.capitalize(
                            DateMoneyUtils.formatLongMonthYear(formBundle.getLong("sonDataFim"))));
                } else if (field.equalsIgnoreCase("sonDataInicio")) {
                    // Changing the start also moves the balance date (sonDataAtual) to noon one
                    // month earlier and relabels the balance field, matching the defaults built in
                    // initForm.
                    formBundle.putLong("sonDataInicio", calendar.getTimeInMillis());
                    formBundle.putLong("sonDataAtual",
                            DateMoneyUtils.getNoonMillis(DateMoneyUtils.addMonthsAndDays(calendar.getTimeInMillis(), -1, 0)));
                    descricaoFragment.views.dataInicio.setText(DateMoneyUtils.capitalize(
                            DateMoneyUtils.formatLongMonthYear(formBundle.getLong("sonDataInicio"))));
                    valorFragment.views.labelSaldoAtual.setText(getString(R.string.txt_saldo_em,
                            DateMoneyUtils.formatMediumDateMillis(formBundle.getLong("sonDataAtual"))));
                }

                recalculateValue();
            }
        }, null);

        picker.show();
    }

    /**
     * Deletes the record by id alone. A missing row shows the timestamp dialog and keeps the form
     * open; on success it clears the caches, starts a sync and finishes with result 100.
     */
    private void apagarSonho() {

        final Installment entry = new Installment();

        entry.setInstallmentId(formBundle.getInt("sonId"));

        try {
            (new InstallmentService(this)).deleteEntry(entry);
        } catch (ObjetoNaoEncontradoException e) {
            showTimestampError();
            return;
        }

        DataManager.getInstance().resetCaches(false);
        DataManager.getInstance().invalidate();

        SyncActions.startSync(this, false);

        Toast.makeText(this, R.string.txt_sonho_apagado_sucesso, Toast.LENGTH_LONG).show();

        setResult(100);
        finish();
    }

    @Override
    public boolean onPositiveClick(DialogAction action, Object... args) {
        if (DialogAction.BACK_PRESSED.matchesCode(action)) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && getCurrentFocus() != null &&
                    getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            setResult(RESULT_CANCELED);
            finish();
        } else if (DialogAction.ACAO_ERRO_TIMESTAMP.matchesCode(action)) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && getCurrentFocus() != null &&
                    getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            setResult(100);
            finish();
        } else if (DialogAction.APAGAR_OBJETO.matchesCode(action)) {
            apagarSonho();
        }
        return true;
    }

    /**
     * The keyboard is hidden before the dialog opens. A new record (sonId 0) has nothing to
     * delete, so no dialog is shown; otherwise the answer returns through onPositiveClick as
     * APAGAR_OBJETO.
     */
    public void confirmDelete() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getCurrentFocus() != null &&
                getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        final int id = formBundle.getInt("sonId");

        if (id == 0) {
            return;
        }

        DialogUtils.showActionDialog(getSupportFragmentManager(),
                DialogAction.APAGAR_OBJETO, R.string.txt_apagar, getString(R.string.msg_apagar_sonho),
                R.string.txt_apagar, R.string.txt_cancelar);
    }

    /**
     * Saves the record if buildInstallment accepts it, inserting when it has no id and updating
     * otherwise. A missing row during the update shows the timestamp dialog, an
     * IllegalArgumentException from the service shows the invalid-values dialog, and either one
     * keeps the form open.
     */
    public void salvarSonho() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getCurrentFocus() != null &&
                getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        final Installment sonho = buildInstallment();

        if (sonho != null) {
            final boolean isInsert = sonho.getInstallmentId() == null;
            try {
                final ActionType actionType = isInsert ? ActionType.INSERIR : ActionType.ATUALIZAR;
                (new InstallmentService(this)).saveEntry(sonho, actionType);
            } catch (ObjetoNaoEncontradoException oe) {
                showTimestampError();
                return;
            } catch (IllegalArgumentException e) {
                showInvalidValuesError();
                return;
            }

            DataManager.getInstance().resetCaches(false);
            DataManager.getInstance().invalidate();

            SyncActions.startSync(this, false);

            Toast.makeText(this, R.string.txt_sonho_salvo_sucesso, Toast.LENGTH_LONG).show();

            setResult(100);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves straight away; the confirmation dialog decides, through
        // onPositiveClick.
        DialogUtils.showActionDialog(getSupportFragmentManager(),
                DialogAction.BACK_PRESSED, R.string.txt_cancelar_alteracao,
                getString(R.string.msg_alteracoes_serao_perdidas),
                R.string.txt_sim, R.string.txt_nao);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The floating-window layout is applied before super.onCreate and setContentView.
        if (isFloatingWindow()) {
            this.applyFloatingWindowLayout(R.dimen.dialog_valor_floating_width,
                    R.dimen.dialog_valor_floating_height, 1, 0.6f);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sonho);
        ActivityHelper.notifyProgressTask(this);

        // Extras that are missing or <= 0 become null, which initForm reads as "new record" and
        // "no category".
        Integer resId = getIntent().getIntExtra("sonId", 0);
        if (resId.compareTo(0) <= 0) {
            resId = null;
        }

        Integer tipoSonhoId = getIntent().getIntExtra("sonCatId", 0);
        if (tipoSonhoId.compareTo(0) <= 0) {
            tipoSonhoId = null;
        }

        currentMonthMillis = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(resId == null ?
                    R.string.txt_novo_sonho : R.string.txt_editar_sonho);
        }

        setupViewPager();

        // A fresh start creates both fragments and fills the form. After recreation, formBundle,
        // the page index and both fragment instances come back from the keys written in
        // onSaveInstanceState, and the fragments get only the category again, because their
        // restore path reads formBundle instead.
        if (savedInstanceState == null) {
            valorFragment = new ValorFragment();
            descricaoFragment = new DescricaoFragment();
            initForm(resId, tipoSonhoId);
        } else {
            formBundle = savedInstanceState.getBundle("form");
            formBundle = formBundle == null ? new Bundle() : formBundle;
            currentItem = savedInstanceState.getInt("currentItem", 0);
            imageView.setImageResource(formBundle.getInt("sonCatImageId"));

            final FragmentManager fm = getSupportFragmentManager();
            valorFragment = (ValorFragment) fm.getFragment(savedInstanceState, "fragmentValor");
            descricaoFragment = (DescricaoFragment) fm.getFragment(savedInstanceState, "fragmentDescricao");

            SonhoCategory category = SonhoCategory.SonhoCategoryFactory.createCategory(getResources(),
                    formBundle.getInt("sonCatSonhoId", -1));
            descricaoFragment.setData(currentMonthMillis, null, category);
            valorFragment.setData(currentMonthMillis, null, category);
        }

        if (savedInstanceState == null) {
            Analytics.sendScreenName(getResources().getString(R.string.screen_sonho));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sonho, menu);

        // For a new record, Save appears only on page 1 and Next only on page 0; an existing
        // record shows Save and Delete on both pages. The pageListener calls invalidateOptionsMenu
        // so this is rerun on each page change.
        final boolean isNovo = formBundle.getInt("sonId") <= 0;
        final MenuItem menuAjuda = menu.findItem(R.id.menu_item_ajuda);
        final MenuItem menuSalvar = menu.findItem(R.id.menu_item_salvar);
        final MenuItem menuApagar = menu.findItem(R.id.menu_item_apagar);
        final MenuItem menuProximo = menu.findItem(R.id.menu_item_proximo);

        if (menuSalvar != null) {
            menuSalvar.setVisible(!isNovo || currentItem == 1);
        }

        if (menuProximo != null) {
            menuProximo.setVisible(isNovo && currentItem == 0);
        }

        if (menuApagar != null) {
            menuApagar.setVisible(!isNovo);
        }

        if (menuAjuda != null && isNovo) {
            menuAjuda.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.destroyBannerAd(this);
        super.onDestroy();
        ActivityHelper.runSync(this);
        // The "doSync" subscription is dropped in onPause, onStop and here, and it is added again
        // only in onResume.
        EventHub.unsubscribe("doSync", this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_apagar:
                confirmDelete();
                return true;
            case R.id.menu_item_proximo:
                viewPager.setCurrentItem(1, true);
                return true;
            case R.id.menu_item_salvar:
                salvarSonho();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.unregisterSyncReceiver(this);
        ActivityHelper.pauseBannerAd(this);
        EventHub.unsubscribe("doSync", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.registerSyncReceiver(this);
        ActivityHelper.setupBannerAd(this);
        EventHub.subscribe("doSync", this, syncListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final FragmentManager fm = getSupportFragmentManager();
        // These keys must match the ones onCreate uses with getFragment to recover the same
        // fragment instances.
        fm.putFragment(outState, "fragmentValor", valorFragment);
        fm.putFragment(outState, "fragmentDescricao", descricaoFragment);
        outState.putBundle("form", formBundle);
        outState.putInt("currentItem", currentItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.notifyLoginExpired(this);
        EventHub.unsubscribe("doSync", this);
    }

    @Override
    public void onCancelClick(DialogAction action, Bundle args) {
        ActivityHelper.showTaskResult(this, action, args);
    }

    @Override
    public boolean onNegativeClick(DialogAction action, Object... args) {
        return true;
    }

    @Override
    public void onSingleChoiceClick(DialogAction action, Bundle args, int index) {
    }

    @Override
    public void onMultiChoiceConfirm(DialogAction action, Bundle args, boolean[] flags) {
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            // Page 0 is the description fragment and page 1 the value fragment, the same order
            // getItem uses. refreshValues clears the focus on the newly shown page.
            BaseSonhoFragment focusedFragment = position == 0 ? descricaoFragment : valorFragment;
            focusedFragment.refreshValues();
            invalidateOptionsMenu();
        }
    };

    /**
     * Serves the two fragment instances the activity holds instead of creating new ones, so the
     * activity and the pager work on the same objects. Tab titles come from the string resources
     * in page order, in upper case.
     */
    private class SonhoPagerAdapter extends FragmentStatePagerAdapter {
        private Context context;
        private Integer[] titles = {R.string.txt_descricao, R.string.txt_valores};

        public SonhoPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(titles[position]).toUpperCase();
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? descricaoFragment : valorFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Common state for both pages: the entry to show, which is null after a category change or
     * recreation, its category and the current month. Both are filled through setData.
     */
    public abstract static class BaseSonhoFragment extends Fragment {
        protected InstallmentService.InstallmentEntry entry;
        protected SonhoCategory category;
        protected long currentMonthMillis;

        public SonhoActivity getSonhoActivity() {
            return (SonhoActivity) getActivity();
        }

        public abstract void refreshValues();

        public void setData(long mes,
                            final InstallmentService.InstallmentEntry entry, final SonhoCategory category) {
            this.currentMonthMillis = mes;
            this.entry = entry;
            this.category = category;
        }
    }

    public static class DescricaoFragment extends BaseSonhoFragment {
        private DescricaoViews views;
        // set by a touch so only user-made selections change the category
        private boolean spinnerTouched = false;

        private AdapterView.OnItemSelectedListener categoriaListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (!spinnerTouched) {
                    return;
                }

                spinnerTouched = false;

                final Spinner spinner = (Spinner) parent;

                if (spinner == null) {
                    return;
                }

                if (spinner.getId() == R.id.sonCategoria) {
                    // Spinner positions are zero-based while category ids start at 1, so position
                    // 0 is category 1.
                    final int categoriaId = (views.categoria.getSelectedItemPosition() + 1);
                    getSonhoActivity().onCategoriaSelected(categoriaId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerTouched = false;
            }
        };

        private class DescricaoViews {
            public Spinner categoria;
            public EditText nome;
            public Button dataFim;
            public Button dataInicio;

            private boolean bound = false;
        }

        /**
         * The background step is empty, so onPostExecute runs on the main thread after the current
         * work and clears the name field's focus once the page is shown. It stops if the activity
         * is gone or finishing.
         */
        private class ClearNameFocusTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (getSonhoActivity() == null || getSonhoActivity().isFinishing()) {
                    return;
                }
                views.nome.clearFocus();
            }
        }

        private void setupListeners() {
            views.dataInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSonhoActivity().showDatePicker("sonDataInicio");
                }
            });

            views.dataFim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSonhoActivity().showDatePicker("sonDataFim");
                }
            });

            views.categoria.setOnItemSelectedListener(categoriaListener);
            views.categoria.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    spinnerTouched = true;
                    return false;
                }
            });
        }

        private void bindViews(final View view) {
            views = new DescricaoViews();
            views.categoria = (Spinner) view.findViewById(R.id.sonCategoria);
            views.nome = (EditText) view.findViewById(R.id.sonNome);
            views.dataFim = (Button) view.findViewById(R.id.sonDataFim);
            views.dataInicio = (Button) view.findViewById(R.id.sonDataInicio);

            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.categoriaSonho, R.layout.spinner_text);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            views.categoria.setAdapter(adapter);

            views.bound = true;
        }

        /**
         * Copies the category, name and both dates into entry and returns the first error message,
         * or null when all are valid. A blank name falls back to the category name.
         */
        public String validateEntry(final InstallmentService.InstallmentEntry entry) {
            entry.setNumber(views.categoria.getSelectedItemPosition() + 1);

            String sonho = DateMoneyUtils.toTrimmedString(views.nome.getText());

            if (sonho == null || sonho.isEmpty()) {
                sonho = category.getName();
            }

            if (sonho == null || sonho.isEmpty())
                return getString(R.string.error_campo_obrigatorio,
                        getString(R.string.txt_meu_sonho_e));

            entry.setDescription(sonho);

            if (getSonhoActivity().formBundle.getLong("sonDataInicio") == 0)
                return getString(R.string.error_campo_obrigatorio,
                        getString(R.string.txt_vou_comecar_poupar));

            entry.setUpdatedAt(getSonhoActivity().formBundle.getLong("sonDataInicio"));

            if (getSonhoActivity().formBundle.getLong("sonDataFim") == 0)
                return getString(R.string.error_campo_obrigatorio,
                        getString(R.string.txt_pretendo_realizalo_em));

            entry.setDueDate(getSonhoActivity().formBundle.getLong("sonDataFim"));

            // A new record may not start before the current month. An existing one may keep its
            // original earlier start, but moving it to any other earlier month is rejected; for
            // example, with the current month March and an original start in January, keeping
            // January passes and choosing February fails.
            if (entry.getInstallmentId() == null) {
                if (entry.getUpdatedAt().compareTo(currentMonthMillis) < 0)
                    return getString(R.string.error_campo_menor_que, getString(R.string.txt_vou_comecar_poupar),
                            DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(currentMonthMillis)));
            } else {
                if (entry.getUpdatedAt().compareTo(currentMonthMillis) < 0) {
                    final long originalDataInicio = getSonhoActivity().formBundle.getLong("sonDataInicioOriginal");
                    if (entry.getUpdatedAt().compareTo(originalDataInicio) != 0)
                        return getString(R.string.error_campo_menor_que, getString(R.string.txt_vou_comecar_poupar),
                                DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(currentMonthMillis)));
                }
            }

            if (entry.getDueDate().compareTo(entry.getUpdatedAt()) < 0)
                return getString(R.string.error_campo_menor_campo,
                        getString(R.string.txt_pretendo_realizalo_em),
                        getString(R.string.txt_vou_comecar_poupar));

            return null;
        }

        /**
         * Does nothing without an entry and category, as after a category change or recreation. A
         * name equal to the category name (ignoring case) is left out of the field, so
         * validateEntry falls back to the category name again.
         */
        public void fillFields() {
            if (entry == null || category == null) {
                return;
            }

            views.categoria.setSelection(entry.getNumber() - 1);

            if (!category.getName().equalsIgnoreCase(entry.getDescription())) {
                views.nome.setText(entry.getDescription());
            }
            views.dataFim.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(entry.getDueDate())));
            views.dataInicio.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(entry.getUpdatedAt())));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_sonho_descricao, container, false);
            bindViews(view);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // On a fresh view the fields come from entry; after recreation only the date buttons
            // are rebuilt from formBundle. The listeners are attached last in both cases.
            if (savedInstanceState == null) {
                fillFields();
                refreshValues();
            } else {
                views.dataFim.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(
                        getSonhoActivity().formBundle.getLong("sonDataFim"))));
                views.dataInicio.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonthYear(
                        getSonhoActivity().formBundle.getLong("sonDataInicio"))));
            }
            setupListeners();
        }

        @Override
        public void refreshValues() {
            new ClearNameFocusTask().execute();
        }
    }

    public static class ValorFragment extends BaseSonhoFragment {
        private ValorViews views;
        private String currencySymbol;

        /**
         * Done hides the keyboard and clears focus. Losing focus makes MoneyFocusListener run the
         * recalculation.
         */
        public class DoneActionListener implements TextView.OnEditorActionListener {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null && v.getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    v.clearFocus();
                    return true;
                }
                return false;
            }
        }

        /**
         * Rewrites the percent field after each edit. The watcher removes itself before setText
         * and adds itself back afterwards, since setText would otherwise call it again. The field
         * is held weakly, and if it is gone the edit is left as is.
         */
        public class PercentTextWatcher implements TextWatcher {
            private final WeakReference<EditText> fieldRef;
            private final BigDecimal maxValueValid = new BigDecimal("100.00");

            public PercentTextWatcher(EditText field) {
                fieldRef = new WeakReference<EditText>(field);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            /**
             * A trailing dot is parsed as ".0", and values above 100 become "100", so "150" gives
             * "100". Other text keeps the normalized digits, with the dot shown as the locale
             * decimal separator.
             */
            private String normalizePercent(final String valorFmt) {
                final String result = normalizeDecimalInput(valorFmt);
                final BigDecimal valor = result.charAt(result.length() - 1) == '.' ?
                        new BigDecimal(result + "0") : new BigDecimal(result);
                return valor.compareTo(maxValueValid) > 0 ? "100" :
                        result.replace('.', DateMoneyUtils.getDecimalSeparator().charValue());
            }

            @Override
            public void afterTextChanged(Editable s) {
                final EditText targetField = fieldRef.get();

                if (targetField == null) {
                    return;
                }

                targetField.removeTextChangedListener(this);
                final String valorFmt = normalizePercent(s.toString());
                targetField.setText(valorFmt);
                targetField.setSelection(valorFmt.length());
                targetField.addTextChangedListener(this);
            }
        }

        /**
         * Reformats a money field after each edit with parseCurrency, so digits shift in from the
         * cents side. Values above 9999999.99 are capped, the cursor goes to the end, and the
         * watcher detaches around setText for the same reason as the percent watcher.
         */
        public class MoneyTextWatcher implements TextWatcher {
            private final WeakReference<EditText> fieldRef;
            private final BigDecimal maxValueValid = new BigDecimal("9999999.99");

            public MoneyTextWatcher(EditText field) {
                fieldRef = new WeakReference<EditText>(field);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final EditText targetField = fieldRef.get();

                if (targetField == null) {
                    return;
                }

                targetField.removeTextChangedListener(this);
                final BigDecimal valor = parseCurrency(s.toString());
                final String valorFmt = DateMoneyUtils.formatCurrencyWithoutSymbol(valor.compareTo(maxValueValid) > 0 ? maxValueValid : valor, true);
                targetField.setText(valorFmt);
                targetField.setSelection(valorFmt.length());
                targetField.addTextChangedListener(this);
            }
        }

        /**
         * Remembers the text when the field gains focus. When it loses focus with changed text,
         * values below minValue are raised to minValue and a ValorUpdateTask is queued; losing
         * focus with unchanged text does nothing.
         */
        public class MoneyFocusListener implements View.OnFocusChangeListener {
            private String previousText;
            private BigDecimal minValue = new BigDecimal("0.00");

            public MoneyFocusListener(BigDecimal minValue) {
                this.minValue = minValue;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!(v instanceof EditText)) {
                    return;
                }

                final EditText field = (EditText) v;
                final String text = field.getText().toString();

                if (hasFocus) {
                    previousText = text;
                } else if (!previousText.equalsIgnoreCase(text)) {
                    if (parseCurrency(text).compareTo(minValue) < 0) {
                        field.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(minValue, true));
                    }
                    new ValorUpdateTask(v.getId()).execute();
                }
            }
        }//public class MoneyFocusListener

        /**
         * Views of the value page. bound tells isFormValid that they have been looked up.
         */
        private class ValorViews {
            public EditText valorTotal, juros, saldoAtual, valorMensal;
            public ImageView statusIcon;
            public TextView labelSaldoAtual;
            public LinearLayout alertLayout;
            public TextView alertText;
            public RelativeLayout optionRow1;
            public RadioButton radio1;
            public TextView valorText1;
            public TextView dataText1;
            public RelativeLayout optionRow2;
            public RadioButton radio2;
            public TextView valorText2;
            public TextView dataText2;

            private boolean bound = false;
        }

        private void setupListeners() {
            views.juros.setOnEditorActionListener(new DoneActionListener());
            views.juros.addTextChangedListener(new PercentTextWatcher(views.juros));
            views.juros.setOnFocusChangeListener(new MoneyFocusListener(new BigDecimal("0.00")));

            views.saldoAtual.setOnEditorActionListener(new DoneActionListener());
            views.saldoAtual.addTextChangedListener(new MoneyTextWatcher(views.saldoAtual));
            views.saldoAtual.setOnFocusChangeListener(new MoneyFocusListener(new BigDecimal("0.00")));

            views.valorTotal.setOnEditorActionListener(new DoneActionListener());
            views.valorTotal.addTextChangedListener(new MoneyTextWatcher(views.valorTotal));
            views.valorTotal.setOnFocusChangeListener(new MoneyFocusListener(new BigDecimal("0.01")));

            views.valorMensal.setOnEditorActionListener(new DoneActionListener());
            views.valorMensal.addTextChangedListener(new MoneyTextWatcher(views.valorMensal));
            views.valorMensal.setOnFocusChangeListener(new MoneyFocusListener(new BigDecimal("0.01")));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            currencySymbol = DateMoneyUtils.getCurrencySymbol();
        }

        private void bindViews(View view) {
            views = new ValorViews();
            views.valorTotal = (EditText) view.findViewById(R.id.sonValorTotal);
            views.juros = (EditText) view.findViewById(R.id.sonJuros);
            views.valorMensal = (EditText) view.findViewById(R.id.sonValorMensal);
            // The status icon is the view with id labelValorMensal.
            views.statusIcon = (ImageView) view.findViewById(R.id.labelValorMensal);
            views.saldoAtual = (EditText) view.findViewById(R.id.sonSaldoAtual);
            views.labelSaldoAtual = (TextView) view.findViewById(R.id.labelSaldoAtual);
            views.alertLayout = (LinearLayout) view.findViewById(R.id.view_alterar_valores);
            views.alertLayout.setVisibility(View.GONE);
            // The alert panel is read by child position: child 0 is the message, 1 and 2 are the
            // option rows, and each row holds radio, amount text and date text at positions 0 to
            // 2. Reordering the layout breaks these casts.
            views.alertText = (TextView) views.alertLayout.getChildAt(0);
            views.optionRow1 = (RelativeLayout) views.alertLayout.getChildAt(1);
            views.radio1 = (RadioButton) views.optionRow1.getChildAt(0);
            views.valorText1 = (TextView) views.optionRow1.getChildAt(1);
            views.dataText1 = (TextView) views.optionRow1.getChildAt(2);
            views.optionRow2 = (RelativeLayout) views.alertLayout.getChildAt(2);
            views.radio2 = (RadioButton) views.optionRow2.getChildAt(0);
            views.valorText2 = (TextView) views.optionRow2.getChildAt(1);
            views.dataText2 = (TextView) views.optionRow2.getChildAt(2);

            final TextView labelValorTotal = (TextView) view.findViewById(R.id.txtValorTotal);
            labelValorTotal.setText(getString(R.string.txt_meu_sonho_custa, currencySymbol));

            final TextView labelSaldoAtual = (TextView) view.findViewById(R.id.txtSaldoAtual);
            labelSaldoAtual.setText(getString(R.string.txt_ja_consegui_economizar, currencySymbol));

            final TextView labelValorMensal = (TextView) view.findViewById(R.id.txtValorMensal);
            labelValorMensal.setText(getString(R.string.txt_preciso_economizar_mes, currencySymbol));
            views.bound = true;
        }

        /**
         * Copies the amounts into entry as interest (total, > 0), principal (monthly, > 0),
         * discount (balance, >= 0) and value (juros, 0 to 100). It returns the first error
         * message, or null when all are valid. A new record must also have a balance below its
         * total.
         */
        public String validateEntry(final InstallmentService.InstallmentEntry entry) {
            BigDecimal valorTotal = valorTotal = DateMoneyUtils.parseBigDecimal(views.valorTotal.getText());

            if (valorTotal == null || valorTotal.signum() <= 0)
                return getString(R.string.error_campo_obrigatorio,
                        getString(R.string.txt_meu_sonho_custa, currencySymbol));

            entry.setInterest(valorTotal);

            BigDecimal valorMensal = valorMensal = DateMoneyUtils.parseBigDecimal(views.valorMensal.getText());

            if (valorMensal == null || valorMensal.signum() <= 0)
                return getString(R.string.error_campo_obrigatorio,
                        getString(R.string.txt_preciso_economizar_mes, currencySymbol));

            entry.setPrincipal(valorMensal);

            BigDecimal valorAtual = valorAtual = DateMoneyUtils.parseBigDecimal(views.saldoAtual.getText());

            if (valorAtual == null || valorAtual.signum() < 0) {
                return getString(R.string.error_campo_obrigatorio,
                        getString(R.string.txt_ja_consegui_economizar, currencySymbol));
            }

            entry.setDiscount(valorAtual);

            BigDecimal juros = juros = DateMoneyUtils.parseBigDecimal(views.juros.getText());

            if (juros == null || juros.signum() < 0 ||
                    juros.compareTo(new BigDecimal("100")) > 0) {
                return getString(R.string.error_campo_obrigatorio,
                        getString(R.string.txt_taxa_juros_mensal));
            }

            entry.setValue(juros);

            if (entry.getInstallmentId() == null && entry.getDiscount().compareTo(entry.getInterest()) >= 0) {
                return getString(R.string.error_campo_maior_campo,
                        getString(R.string.txt_ja_consegui_economizar, currencySymbol),
                        getString(R.string.txt_meu_sonho_custa, currencySymbol));
            }

            return null;
        }

        /**
         * Writes the entry's amounts into the fields before setupListeners runs, so the watchers
         * do not reformat them. juros is shown as its plain decimal with the locale separator, for
         * example 0.50 as "0,50" where the separator is a comma.
         */
        public void fillFields() {
            if (entry == null || category == null) {
                return;
            }

            views.valorTotal.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(entry.getInterest(), true));
            views.valorMensal.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(entry.getPrincipal(), true));
            views.saldoAtual.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(entry.getDiscount(), true));
            views.juros.setText(String.format("%s", entry.getValue().toString().replace('.', DateMoneyUtils.getDecimalSeparator().charValue())));
            views.labelSaldoAtual.setText(getString(R.string.txt_saldo_em,
                    DateMoneyUtils.formatMediumDateMillis(getSonhoActivity().formBundle.getLong("sonDataAtual"))));
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_sonho_valor, container, false);
            bindViews(rootView);
            return rootView;
        }

        /**
         * The background step is empty, so onPostExecute runs on the main thread after the focus
         * change finishes. An edit to the monthly field only refreshes the panel, since
         * recalculating would overwrite what the user typed; any other field recalculates the
         * monthly amount.
         */
        private class ValorUpdateTask extends AsyncTask<Void, Void, Void> {
            private int fieldId;

            public ValorUpdateTask(final int id) {
                fieldId = id;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (getSonhoActivity() == null || getSonhoActivity().isFinishing()) {
                    return;
                }

                if (fieldId == views.valorMensal.getId()) {
                    getSonhoActivity().updateStatusPanel();
                } else {
                    getSonhoActivity().recalculateValue();
                }
            }
        }

        /**
         * Clears focus from all four amount fields after the current work when the page is shown.
         * It stops if the activity is gone or finishing.
         */
        private class ClearFocusTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (getSonhoActivity() == null || getSonhoActivity().isFinishing()) {
                    return;
                }

                views.valorMensal.clearFocus();
                views.valorTotal.clearFocus();
                views.saldoAtual.clearFocus();
                views.juros.clearFocus();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // The panel is refreshed on every resume, so it matches amounts that changed while the
            // fragment was hidden.
            getSonhoActivity().updateStatusPanel();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // A fresh view is filled from entry. After recreation only the balance label is
            // rebuilt, from sonDataAtual in formBundle.
            if (savedInstanceState == null) {
                fillFields();
                refreshValues();
            } else {
                views.labelSaldoAtual.setText(getString(R.string.txt_saldo_em,
                        DateMoneyUtils.formatMediumDateMillis(getSonhoActivity().formBundle.getLong("sonDataAtual"))));
            }
            setupListeners();
        }

        @Override
        public void refreshValues() {
            new ClearFocusTask().execute();
        }
    }
}
