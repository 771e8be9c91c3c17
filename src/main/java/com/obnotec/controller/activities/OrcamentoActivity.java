/*
 * Lets the user create or edit a yearly budget from a forecast income and a savings percentage,
 * and derives the expected savings and expense from them. A new budget goes through steps 0 to 2,
 * moved forward by menu_item_proximo and back by the back key, while an existing budget opens
 * straight on step 3, a single editing screen. The formState bundle holds the budget id, year,
 * sync timestamp and current step, and survives recreation. Saving and deleting go through
 * GoalManager, then reset the DataManager caches, start a sync and finish with result 100. While
 * resumed, a sync event handler compares timestamps to catch a budget changed elsewhere.
 */
package com.obnotec.controller.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.exception.ObjetoNaoEncontradoException;
import com.obnotec.sync.SyncActions;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.DialogUtils.DialogAction;
import com.obnotec.utils.DialogUtils.DialogListener;

import app.events.EventHub;
import app.events.EventHub.SyncListener;
import app.cache.DataManager;
import app.billing.GoalManager;
import app.billing.GoalManager.GoalProgress;
import app.model.YearBudget;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements DialogListener so that the confirmation and error dialogs opened through DialogUtils
 * report their button clicks back to onPositiveClick, onNegativeClick and onCancelClick.
 */
public class OrcamentoActivity extends BaseActivity
		implements DialogListener {

	/**
	 * Holds the views that initViews looks up once, so the other methods reuse them instead of
	 * searching the layout again.
	 */
	private class ViewHolder {
		
		public View anoView;
		public View resumoView;
		public View valorRendaView;
		public View valorDespesaView;
		public TextView anoEditarView;
		
		public Spinner anoSpinner;
		public EditText previstoReceitaField;
		public SeekBar porcentagemSeekBar;
		public TextView valorEconomiaLabel;
		public TextView previstoDespesaLabel;
		public TextView resumoText;
		public TextView resumoPorcentagemLabel;
		public TextView resumoValorEconomiaLabel;
		public TextView resumoPrevistoReceitaLabel;
		public TextView resumoPrevistoDespesaLabel;
	}
	
	/**
	 * Stays null until initViews runs in onCreate, and every listener and update method reads
	 * views through it.
	 */
	private ViewHolder views;
	/**
	 * Keys in use are "orcId" (nonzero only for an existing budget), "orcAno", "syncTimestamp" and
	 * "currentView". A missing int reads as 0, which the code treats as new budget and first step.
	 * The bundle is written under "form" in onSaveInstanceState and read back in onCreate.
	 */
	private Bundle formState = new Bundle();
	/**
	 * Backs the year spinner, so a spinner position is a direct index into this list; initViews
	 * fills it with five years.
	 */
	private List<Integer> availableYears = new ArrayList<Integer>();
	/**
	 * Comes from the intent extra "anosComOrcamento" and is read by initViews, so onCreate must
	 * set it before calling initViews.
	 */
	private List<Integer> yearsWithBudget;
	
	/**
	 * Recomputes the savings and expense labels on every progress change, whether it comes from
	 * the user or from setProgress.
	 */
	private class SeekBarListener implements OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			updateSummary();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	/**
	 * Treats the typed digits as cents and rewrites the field as money after each edit. For
	 * example, typing 5 after "12,34" gives "12,345", which parseCurrency reads as 123.45 before
	 * the field is formatted again.
	 */
	private class CurrencyTextWatcher implements TextWatcher {

		/**
		 * Held weakly so this watcher does not keep the field alive by itself; if the field is
		 * gone, afterTextChanged does nothing.
		 */
		private final WeakReference<EditText> editTextRef;
		/**
		 * Parsed amounts above this cap are replaced by it, so extra digits past 9999999.99 have
		 * no effect.
		 */
		private final BigDecimal maxValue = new BigDecimal("9999999.99");

		public CurrencyTextWatcher(EditText editText) {
			editTextRef = new WeakReference<EditText>(editText);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			EditText editText = editTextRef.get();

			if (editText == null) {
				return;
			}

			// Detached before setText and reattached at the end; otherwise setText would call
			// afterTextChanged again and loop without end.
			editText.removeTextChangedListener(this);

			BigDecimal parsed = parseCurrency(s.toString());
			if (parsed.compareTo(maxValue) > 0) {
				parsed = maxValue;
			}
			
			String formatted = DateMoneyUtils.formatCurrencyWithoutSymbol(parsed, true);

			editText.setText(formatted);
			// Puts the caret at the end so the next digit is appended to the cents.
			editText.setSelection(formatted.length());
			editText.addTextChangedListener(this);
		}
	}
	
	/**
	 * Removes whitespace, commas and periods, then reads the remaining digits as an integer number
	 * of cents. For example, "1.234,56" becomes "123456" and then 1234.56. Null or empty input, or
	 * input made only of separators, becomes 0.00. Any other characters reach the BigDecimal
	 * constructor, which throws NumberFormatException when they do not form a number.
	 */
	private static BigDecimal parseCurrency(String toParse) {
		String tmp = "0";

		if (toParse != null && !toParse.isEmpty()) {
			tmp = toParse.trim().replaceAll("[\\s,.]", "");
		}

		// Texto sem digitos apos remover os separadores (ex.: so uma virgula)
		if (tmp.isEmpty()) {
			tmp = "0";
		}

		int index1 = tmp.indexOf('.');
		int index2 = tmp.lastIndexOf('.');

		while(index1 != -1 && index1 !=index2) {
			tmp = tmp.substring(0, index2) + tmp.substring(index2+1, tmp.length());
			index2 = tmp.lastIndexOf('.');
			index1 = tmp.indexOf('.');
		}

		BigDecimal bd = new BigDecimal(tmp);
		// Shifts by two decimal places, so "123456" becomes 1234.56 and "0" becomes 0.00.
		bd = bd.movePointLeft(2);

		return bd;
	}

	/**
	 * On the keyboard Done action, hides the soft keyboard and clears focus, which makes
	 * FocusCurrencyListener run its blur handling. Returning false for other actions leaves them
	 * to the default handling.
	 */
	private class EditorActionListener implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch(actionId) {
				case EditorInfo.IME_ACTION_DONE:
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null && v.getWindowToken() != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					v.clearFocus();
					return true;

				default:
					break;
			}

			return false;
		}
	}

	/**
	 * Remembers the text when the field gains focus; when focus is lost and the text has changed,
	 * it raises any value below minValue up to minValue and refreshes the summary.
	 */
	public class FocusCurrencyListener implements OnFocusChangeListener {

		private BigDecimal minValue = new BigDecimal("0.00");
		private String textBeforeFocus;

		public FocusCurrencyListener(BigDecimal minValue) {
			this.minValue = minValue;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!(view instanceof EditText)) {
				return;
			}

			EditText field = (EditText) view;
			String currentText = field.getText().toString();

			if (hasFocus) {
				textBeforeFocus = currentText;
				return;
			}
			else if (textBeforeFocus.equalsIgnoreCase(currentText)) {
				// Nao formata se nao houve mudanca no texto
				return;
			}

			BigDecimal currentValue = parseCurrency(currentText);
			// Raising the value through setText also passes through CurrencyTextWatcher. With the
			// 0.01 minimum used here, a field cleared to nothing parses as 0.00 and is reset to
			// 0.01.
			if (currentValue.compareTo(minValue) < 0) {
				field.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(minValue, true));
			}
			updateSummary();
		}
	}

	/**
	 * Called in onCreate after loadOrcamento, so the initial setText and setProgress there run
	 * before these listeners are attached.
	 */
	private void setupListeners() {
		// Atualiza o título do toolbar
		updateTitle();

		// Adiciona listener do spinner de ano
		views.anoSpinner.setOnItemSelectedListener(yearSelectedListener);

		// Adiciona listeners do campo de receita
		EditText editText = views.previstoReceitaField;
		editText.setOnEditorActionListener(new EditorActionListener());
		editText.addTextChangedListener(new CurrencyTextWatcher(editText));
		// A minimum of 0.01 keeps an edited income from being left at zero.
		views.previstoReceitaField.setOnFocusChangeListener(new FocusCurrencyListener(new BigDecimal("0.01")));

		// Adiciona listener da seekbar
		views.porcentagemSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
		
		// Preenche label de ano que está editando
		views.anoEditarView.setText(getString(R.string.txt_orcamento_de_ano, formState.getInt("orcAno")));
	}

	// Atualiza todas as labels dos resumos e resultados de acordo com os valores informados
	private void updateSummary() {
		// Savings are income × percent / 100, rounded HALF_UP to the income's scale, and expense
		// is income minus savings. For example, 1234.57 at 15% gives 18518.55 / 100 = 185.1855,
		// rounded to 185.19, so the expense is 1049.38.
		int percent = views.porcentagemSeekBar.getProgress();
		BigDecimal previstoReceita = DateMoneyUtils.parseBigDecimal(views.previstoReceitaField.getText().toString());
		BigDecimal previstoEconomia = previstoReceita.multiply(new BigDecimal(percent))
				.divide(new BigDecimal(100), RoundingMode.HALF_UP);

		BigDecimal previstoDespesa = previstoReceita.subtract(previstoEconomia);

		views.valorEconomiaLabel.setText(DateMoneyUtils.formatCurrency(previstoEconomia, true));
		views.previstoDespesaLabel.setText(DateMoneyUtils.formatCurrency(previstoDespesa, true));

		// Uses the stored year of an existing budget and otherwise the spinner's year. The default
		// argument is evaluated before the call, so the spinner lookup happens every time.
		int year = formState.getInt("orcAno", availableYears.get(views.anoSpinner.getSelectedItemPosition()));

		views.resumoText.setText(getString(R.string.txt_novo_orcamento_resumo, String.valueOf(year)));

		views.resumoValorEconomiaLabel.setText(DateMoneyUtils.formatCurrency(previstoEconomia, true));
		views.resumoPrevistoReceitaLabel.setText(DateMoneyUtils.formatCurrency(previstoReceita, true));
		views.resumoPrevistoDespesaLabel.setText(DateMoneyUtils.formatCurrency(previstoDespesa, true));

		views.resumoPorcentagemLabel.setText(getString(R.string.txt_valor_porcentagem_economia, String.valueOf(percent + "%")));
	}

	// Atualiza a exibição da view atual de acordo com a variável currentView
	private void updateStepView() {
		// Picks the step and shows only its views. An existing budget always gets step 3;
		// otherwise the step comes from "currentView", defaulting to 0. Step 0 shows the year and
		// income views, step 1 the expense view, step 2 the summary, and step 3 the year label
		// with the income and expense views.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar == null) {
			return;
		}
		
		int budgetId = formState.getInt("orcId");
		int currentView = 0;

		// If we're editing an existing budget, hide the first and second steps by default
		if (budgetId > 0) {
			currentView = 3;
		}
		else {
			currentView =  formState.getInt("currentView", 0);
		}

		if (currentView == 0) { 
			// The close icon appears on steps 0 and 3, where onBackPressed asks for confirmation;
			// the back arrow on steps 1 and 2 matches going back one step.
			toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

			setViewVisible(views.resumoView, false);
			setViewVisible(views.anoEditarView, false);
			setViewVisible(views.valorDespesaView, false);
			
			setViewVisible(views.anoView, true);
			setViewVisible(views.valorRendaView, true);
		}

		else if (currentView == 1) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

			setViewVisible(views.anoView, false);
			setViewVisible(views.resumoView, false);
			setViewVisible(views.anoEditarView, false);
			setViewVisible(views.valorRendaView, false);

			setViewVisible(views.valorDespesaView, true);
		}

		else if (currentView == 2) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

			setViewVisible(views.anoView, false);
			setViewVisible(views.anoEditarView, false);
			setViewVisible(views.valorRendaView, false);
			setViewVisible(views.valorDespesaView, false);

			setViewVisible(views.resumoView, true);
		}

		// Tela de editar orçamento existente (todas as etapas visíveis)
		else if (currentView == 3) {
			toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

			setViewVisible(views.anoView, false);
			setViewVisible(views.resumoView, false);

			setViewVisible(views.anoEditarView, true);
			setViewVisible(views.valorRendaView, true);
			setViewVisible(views.valorDespesaView, true);
		}

		// The title and menu are rebuilt because both depend on the step that was just chosen.
		updateTitle();
		supportInvalidateOptionsMenu();
	}

	// Faz uma view ficar visível ou não, com uma transição alpha de fade in
	private void setViewVisible(final View v, boolean visible) {
		if (visible) {
			// Aplica transição de fade in
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Aplica visibilidade visible antes de comecar a animacao
					v.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			v.startAnimation(anim);
		}
		else {
			v.setVisibility(View.GONE);
		}
	}
	
	// Apaga o orcamento
	private void deleteOrcamento() {
		// A new budget has no id, so there is nothing to delete and the method returns without
		// doing anything.
		int orcId = formState.getInt("orcId");
		if (orcId == 0) return;
		
		// If GoalManager no longer finds the budget, the timestamp error dialog appears, and its
		// positive click finishes with result 100.
		try {
			GoalManager manager = new GoalManager(this);
			manager.clearGoal(orcId);
		}
		catch (ObjetoNaoEncontradoException e1) {
			// Orçamento não existe
			showTimestampError();
			return;
		}
		
		// Same refresh sequence as saveOrcamento: drop the cached data, invalidate it and start a
		// sync so the change is sent.
		DataManager.getInstance().resetCaches(false);
		DataManager.getInstance().invalidate();
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_orcamento_apagado_sucesso, Toast.LENGTH_LONG).show();
		
		setResult(100);
		finish();
	}
	
	/**
	 * Existing budgets keep their id and stored year, because the year being edited may not be
	 * offered in the spinner. A new budget takes the spinner's year. Only income and expense are
	 * set, and expense uses the same formula as updateSummary, so the saved value matches the one
	 * on screen. Returns null, after showing an error, when the income cannot be read.
	 */
	private YearBudget buildOrcamento() {
		YearBudget orcamento = new YearBudget();
		
		if (formState.getInt("orcId") > 0) {
			orcamento.setBudgetId(formState.getInt("orcId"));
			orcamento.setYear(formState.getInt("orcAno"));
		}
		else {
			// Pega ano
			orcamento.setYear(availableYears.get(views.anoSpinner.getSelectedItemPosition()));
		}
		
		// Pega previsto de receita
		BigDecimal previstoReceita = DateMoneyUtils.parseBigDecimal(views.previstoReceitaField.getText());
		if (previstoReceita != null) {
			orcamento.setIncomeBudget(previstoReceita);
		}
		else {
			showErrorMessage(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_renda)));
			return null;
		}

		// Pega previsto de despesa (% da renda)
		int percent = views.porcentagemSeekBar.getProgress();
		BigDecimal previstoEconomia = orcamento.getIncomeBudget().multiply(new BigDecimal(percent))
				.divide(new BigDecimal(100), RoundingMode.HALF_UP);

		BigDecimal previstoDespesa = orcamento.getIncomeBudget().subtract(previstoEconomia);

		orcamento.setExpenseBudget(previstoDespesa);
		
		return orcamento;
	}
	
	private void initViews() {
		views = new ViewHolder();
		
		views.anoView = findViewById(R.id.orc_view_ano);
		views.resumoView = findViewById(R.id.orc_view_resumo);
		views.valorRendaView = findViewById(R.id.orc_view_valor_renda);
		views.valorDespesaView = findViewById(R.id.orc_view_valor_despesa);
		views.anoEditarView = (TextView)findViewById(R.id.orc_view_ano_editar);
		
		views.anoSpinner = (Spinner)findViewById(R.id.orcAno);
		views.previstoReceitaField = (EditText)findViewById(R.id.orcPrevistoReceita);
		views.porcentagemSeekBar = (SeekBar)findViewById(R.id.orcPorcentagem);
		views.valorEconomiaLabel = (TextView)findViewById(R.id.labelValorEconomia);
		views.previstoDespesaLabel = (TextView)findViewById(R.id.labelPrevistoDespesa);
		views.resumoText = (TextView)findViewById(R.id.txtResumo);
		views.resumoPorcentagemLabel = (TextView)findViewById(R.id.labelResumoPorcentagem);
		views.resumoValorEconomiaLabel = (TextView)findViewById(R.id.labelResumoValorEconomia);
		views.resumoPrevistoReceitaLabel = (TextView)findViewById(R.id.labelResumoPrevistoReceita);
		views.resumoPrevistoDespesaLabel = (TextView)findViewById(R.id.labelResumoPrevistoDespesa);

		// Preenche as opcoes de ano com os 5 proximos anos sem orcamento, a partir do atual
		int thisYearInt = DateMoneyUtils.getToday().get(Calendar.YEAR);

		// Starts at the current year and skips years that already have a budget until five are
		// collected. For example, with budgets in Y and Y+2, the years offered are Y+1, Y+3, Y+4,
		// Y+5 and Y+6.
		availableYears.clear();
		
		int year = thisYearInt;
		while(availableYears.size() < 5) {
			if (!yearsWithBudget.contains(year)) {
				availableYears.add(year);
			}
			year++;
		}

		// The adapter lists availableYears in order, which keeps spinner positions aligned with
		// list indexes.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.spinner_text, availableYears);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		views.anoSpinner.setAdapter(adapter);
	}
	
	private void showInvalidValuesError() {
		DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogAction.ACAO_ERRO, getString(R.string.error_orcamento_valores_invalidos));
	}
	
	/**
	 * Uses ACAO_ERRO_TIMESTAMP, which onPositiveClick handles by closing the screen with result
	 * 100.
	 */
	private void showTimestampError() {
		DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogAction.ACAO_ERRO_TIMESTAMP, getString(R.string.error_orcamento_alterado_servidor));
	}
	
	private void showErrorMessage(String message) {
		DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), message);
	}
	
	/**
	 * Hides the keyboard, then asks for confirmation with APAGAR_OBJETO; the positive answer
	 * reaches deleteOrcamento through onPositiveClick.
	 */
	private void showDeleteDialog() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		int year = formState.getInt("orcAno");
		DialogUtils.showActionDialog(getSupportFragmentManager(),
				DialogAction.APAGAR_OBJETO,
				R.string.txt_apagar,
				getString(R.string.msg_apagar_orcamento, String.valueOf(year)),
				R.string.txt_apagar, R.string.txt_cancelar);
	}

	private void saveOrcamento() {
		// Fecha o teclado caso esteja aberto
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		YearBudget orcamento = buildOrcamento();
		
		if (orcamento == null) return;
		
		// A new budget has a null id. If its year already has a goal, that goal's id is adopted so
		// saveGoal updates it rather than adding a second budget for the year.
		boolean newBudget = orcamento.getBudgetId() == null;
		if (newBudget) {
			GoalManager budgetMgr = new GoalManager(this);
			YearBudget budgetInYear = budgetMgr.getGoal(orcamento.getYear());
			// Se ja tiver um orcamento, atualiza ele em vez de criar um novo
			if (budgetInYear != null) {
				orcamento.setBudgetId(budgetInYear.getBudgetId());
			}
		}
		
		// Actually create or update the budget
		try {
			GoalManager budgetMgr = new GoalManager(this);
			budgetMgr.saveGoal(orcamento);
		}
		catch (IllegalArgumentException e1) {
			// Valores invalidos
			showInvalidValuesError();
			return;
		}
		
		DataManager.getInstance().resetCaches(false);
		DataManager.getInstance().invalidate();
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_orcamento_salvo_sucesso, Toast.LENGTH_LONG).show();
		
		// Only a new budget returns its year under "anoOrcamento"; an update finishes with result
		// 100 and no data.
		Intent data = null;
		if (newBudget) {
			data = new Intent();
			data.putExtra("anoOrcamento", orcamento.getYear());
		}
		
		setResult(100, data);
		finish();
	}
	
	// Carrega o orcamento do ano do parametro. Se não houver orçamento com valores para esse ano, preenche com valores padrão
	private void loadOrcamento(Integer year) {
		// Counts as no budget when nothing is found, the id is null, or both income and expense
		// are null or zero. A real budget stores its id, year and any sync timestamp in formState.
		// Otherwise defaults are built: 10% and 2000.00, with the year replaced by the first
		// offered year when it is null or not in the spinner, and the spinner moved to that year.
		GoalProgress orcamento = null;
		if (year != null) {
			GoalManager budgetMgr = new GoalManager(this);
			orcamento = budgetMgr.getGoal(year);
		}

		// Se não tiver valores, usa valores padrão
		if (orcamento == null
				|| orcamento.getBudgetId() == null
				|| ((orcamento.getExpenseBudget() == null || orcamento.getExpenseBudget().compareTo(BigDecimal.ZERO) == 0)
					&& (orcamento.getIncomeBudget() == null || orcamento.getIncomeBudget().compareTo(BigDecimal.ZERO) == 0))
		) {
			orcamento = null;
		}
		
		if (orcamento != null) {
			formState.putInt("orcId", orcamento.getBudgetId());
			formState.putInt("orcAno", orcamento.getYear());
			if (orcamento.getSyncTimestamp() != null) {
				formState.putLong("syncTimestamp", orcamento.getSyncTimestamp());
			}
		}
		else {
			if (year == null || !availableYears.contains(year)) {
				year = availableYears.get(0);
			}
			orcamento = new GoalProgress();
			orcamento.setYear(year);
			// Set default values
			orcamento.setPercent(10);
			orcamento.setIncomeBudget(new BigDecimal("2000.00"));
			
			views.anoSpinner.setSelection(availableYears.indexOf(year));
		}
		
		// Apply values to views
		views.porcentagemSeekBar.setProgress(orcamento.getPercent());
		views.previstoReceitaField.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(orcamento.getIncomeBudget(), true));
		
		// Called directly because the seek bar and text listeners are not attached yet during
		// onCreate.
		updateSummary();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The floating-window layout is applied before super.onCreate.
		if (isFloatingWindow()) {
			applyFloatingWindowLayout(R.dimen.dialog_valor_floating_width, R.dimen.dialog_valor_floating_height, 1, 0.6F);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orcamento);
		ActivityHelper.notifyProgressTask(this);

		// Get values from intent
		Integer anoParam = getIntent().getIntExtra("orcAno", 0);
		// A missing or zero "orcAno" extra becomes null, so loadOrcamento falls back to defaults.
		anoParam = anoParam > 0 ? anoParam : null;
		yearsWithBudget = getIntent().getIntegerArrayListExtra("anosComOrcamento");

		// Set up action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null && toolbar != null) {
			getSupportActionBar().setTitle("");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		}

		// Must run before loadOrcamento, which uses the spinner, availableYears and the fields.
		initViews();

		// A fresh start loads the budget and schedules FocusClearTask. A recreation only restores
		// formState, falling back to an empty bundle when "form" is missing.
		if (savedInstanceState == null) {
			loadOrcamento(anoParam);
			new FocusClearTask().execute();
		}
		else {
			formState = savedInstanceState.getBundle("form");
			formState = formState != null ? formState : new Bundle();
		}

		setupListeners();
		updateStepView();

		// Envia nome da tela para o analytics
		if (savedInstanceState == null) {
			Analytics.sendScreenName(getResources().getString(R.string.screen_orcamento));
		}
	}

	/**
	 * Uses the same step default as updateStepView: menu_item_proximo shows on steps 0 and 1,
	 * menu_item_salvar on steps 2 and 3, and menu_item_apagar only for an existing budget.
	 * updateStepView rebuilds the menu through supportInvalidateOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_orcamento, menu);

		// Mostra botoes específicos da view atual
		int budgetId = formState.getInt("orcId");

		// If we're editing an existing budget, hide the first and second steps by default
		int currentView = formState.getInt("currentView", budgetId > 0 ? 3 : 0);

		MenuItem itemProximo = menu.findItem(R.id.menu_item_proximo);
		if (itemProximo != null) {
			itemProximo.setVisible(currentView < 2);
		}

		MenuItem itemSalvar = menu.findItem(R.id.menu_item_salvar);
		if (itemSalvar != null) {
			itemSalvar.setVisible(currentView > 1);
		}

		MenuItem itemApagar = menu.findItem(R.id.menu_item_apagar);
		if (itemApagar != null) {
			itemApagar.setVisible(budgetId > 0);
		}

		MenuItem itemAjuda = menu.findItem(R.id.menu_item_ajuda);
		if (itemAjuda != null) {
			itemAjuda.setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Listener do spinner de ano
	 */
	private OnItemSelectedListener yearSelectedListener = new OnItemSelectedListener() {

		// Rewrites only the summary sentence with the newly selected year; the title updates on
		// the next step change.
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Atualiza valor do resumo de acordo com o item selecionado
			int year = views.anoSpinner.getSelectedItemPosition();
			views.resumoText.setText(getString(R.string.txt_novo_orcamento_resumo, String.valueOf(availableYears.get(year))));
		}

		public void onNothingSelected(AdapterView<?> arg0) { }
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sync event is also dropped here, as well as in onPause and onStop.
		ActivityHelper.runSync(this);
		EventHub.unsubscribe("doSync", this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int budgetId = formState.getInt("orcId");
		// Uses the same step default as updateStepView, so an existing budget counts as step 3
		// even when "currentView" was never stored.
		int currentView = formState.getInt("currentView", budgetId > 0 ? 3 : 0);
		
		switch (item.getItemId()) {
			case R.id.menu_item_proximo:
				// Fecha o teclado caso esteja aberto
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
				}

				// Stored unchecked; menu_item_proximo is hidden from step 2 on, so this only moves
				// from step 0 to 1 or from 1 to 2.
				formState.putInt("currentView", currentView + 1);
				updateStepView();
				return true;

			case R.id.menu_item_salvar:
				saveOrcamento();
				return true;
				
			case R.id.menu_item_apagar:
				showDeleteDialog();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Unsubscribing on pause means the sync conflict check runs only while the screen is in
		// the foreground.
		super.onPause();
		ActivityHelper.unregisterSyncReceiver(this);
		EventHub.unsubscribe("doSync", this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the unregister in onPause; the syncListener subscription is added again on
		// every resume.
		ActivityHelper.registerSyncReceiver(this);

		// Set event listeners
		EventHub.subscribe("doSync", this, syncListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBundle("form", formState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityHelper.notifyLoginExpired(this);

		// Unregister event listeners
		EventHub.unsubscribe("doSync", this);
	}

	/**
	 * Applies only to an existing budget. It reports a conflict when the budget has disappeared,
	 * when it has a timestamp but none was stored (getLong reads 0), or when the two timestamps
	 * differ; a budget with a null timestamp passes. The resulting dialog closes the screen on
	 * confirmation.
	 */
	private SyncListener syncListener = new SyncListener() {

		@Override
		public void onEvent(FragmentActivity activity, Object... params) {
			int budgetId = formState.getInt("orcId");
			if (budgetId == 0) return;

			GoalManager budgetMgr = new GoalManager(activity);
			YearBudget orcamento = budgetMgr.getGoalProgress(budgetId);

			long orcamentoTimestamp = formState.getLong("syncTimestamp");
			// Budget removed, or stored timestamp set while the local one is unset or different: changed on the server while editing
			if (orcamento == null
					|| (orcamento.getSyncTimestamp() != null && orcamentoTimestamp == 0)
					|| (orcamento.getSyncTimestamp() != null && orcamento.getSyncTimestamp().compareTo(orcamentoTimestamp) != 0)) {

				showTimestampError();
			}
		}
	};

	@Override
	public boolean onNegativeClick(DialogAction action, Object... params) {
		return true;
	}

	/**
	 * Forwards cancelled dialogs to ActivityHelper.showTaskResult with their action and data.
	 */
	@Override
	public void onCancelClick(DialogAction action, Bundle data) {
		ActivityHelper.showTaskResult(this, action, data);
	}

	/**
	 * BACK_PRESSED closes the screen with RESULT_CANCELED, a timestamp conflict closes it with
	 * result 100, and APAGAR_OBJETO deletes the budget; any other action is just dismissed.
	 * Returning true in every case.
	 */
	@Override
	public boolean onPositiveClick(DialogAction action, Object... params) {
		
		if (DialogAction.BACK_PRESSED.matchesCode(action)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		else if (DialogAction.ACAO_ERRO_TIMESTAMP.matchesCode(action)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			setResult(100);
			finish();
		}
		
		else if (DialogAction.APAGAR_OBJETO.matchesCode(action)) {
			deleteOrcamento();
		}
		
		return true;
	}

	/**
	 * Does no background work. onPostExecute runs on the main thread after onCreate has returned,
	 * so the income field loses its focus once the screen is set up, unless the activity is
	 * finishing.
	 */
	private class FocusClearTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!OrcamentoActivity.this.isFinishing()) {
				views.previstoReceitaField.clearFocus();
			}
		}
	}

	// Atualiza o título de acordo com a etapa atual e o ano do spinner
	private void updateTitle() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) return;

		TextView titleTextView = (TextView)toolbar.findViewById(R.id.toolbar_title);

		int budgetId = formState.getInt("orcId");
		// Editando um orçamento existente
		if (budgetId > 0) {
			// Edicao de orcamento existente
			titleTextView.setText(R.string.txt_editar_orcamento);
		}
		else if (formState.getInt("currentView", 0) < 1) {
			// Edicao de orcamento novo na etapa 0, mostra ainda nao tem o ano
			titleTextView.setText(R.string.txt_novo_orcamento);
		}
		else {
			// Edicao de orcamento novo, ja tem o ano do spinner
			int spinnerPosition = views.anoSpinner.getSelectedItemPosition();
			int selectedYear = availableYears.get(spinnerPosition);
			String title = getString(R.string.txt_novo_orcamento_de, selectedYear);
			titleTextView.setText(title);
		}
	}

	@Override
	public void onSingleChoiceClick(DialogAction action, Bundle data, int which) {
	}

	@Override
	public void onMultiChoiceConfirm(DialogAction action, Bundle data,
			boolean[] isChecked) {
	}

	@Override
	public void onBackPressed() {
		// Steps 0 and 3 ask before discarding changes through the BACK_PRESSED dialog; steps 1 and
		// 2 go back one step without closing.
		int budgetId = formState.getInt("orcId");
		int currentView = formState.getInt("currentView", budgetId > 0 ? 3 : 0);

		if (currentView == 0 || currentView == 3) {
			DialogUtils.showActionDialog(getSupportFragmentManager(),
					DialogAction.BACK_PRESSED,
					R.string.txt_cancelar_alteracao,
					getString(R.string.msg_alteracoes_serao_perdidas),
					R.string.txt_sim, R.string.txt_nao);
		}
		else {
			formState.putInt("currentView", currentView - 1);
			updateStepView();
		}
	}
}
