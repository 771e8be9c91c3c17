/*
 * Creates or edits a credit card through a form. onCreate binds the views, fills them from the
 * stored invoice and its card account (or from defaults), and keeps the ids and sync timestamps of
 * the card and its account in the formState bundle, which survives recreation through
 * onSaveInstanceState. Text watchers and a shared spinner listener keep the preview icons, the
 * icon letters and the formatted limit in step as the user types. Save, inactivate and delete each
 * go through the managers, then reset the cache, start a sync and finish with result 100. While
 * the screen is resumed, a "doSync" subscription compares the stored timestamps with the stored
 * data and shows a blocking error when they no longer match.
 */
package com.obnotec.controller.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.exception.NomeRepetidoException;
import com.obnotec.exception.ObjetoNaoEncontradoException;
import com.obnotec.sync.SyncActions;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.ColorPalettes;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.DialogUtils.DialogAction;
import com.obnotec.utils.DialogUtils.DialogListener;
import app.accounts.list.ColorSpinnerAdapter;
import app.accounts.list.ItemSpinnerAdapter;
import app.cache.DataManager;
import app.events.EventHub;
import app.billing.AccountManager2;
import app.billing.AccountManager2.AccountBalance;
import app.billing.InvoiceManager;
import app.billing.InvoiceManager.CardInvoice;
import app.model.Account2;
import app.model.Movement;
import com.obnotec.model.types.CardBrand;
import com.obnotec.model.types.PaymentMethod;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CartaoCreditoActivity extends BaseActivity implements DialogListener {

	/**
	 * View holder filled by bindViews; it is still null when populateAccounts first runs in
	 * onCreate.
	 */
	private FormViews form;
	/**
	 * Position 0 is a placeholder "none" account with no id, and the rest are the non-card
	 * accounts, so selecting position 0 means no debit account.
	 */
	private ItemSpinnerAdapter debitAdapter;
	/**
	 * Keys used: "ctcId", "ctcSyncTimestamp", "cntId", "ctcNome", "ctcAtivo", "cntSyncTimestamp"
	 * and "cntDataBloqueado"; an absent "ctcId" or "cntId" reads as 0, which the code treats as a
	 * card not yet saved.
	 */
	private Bundle formState = new Bundle();
	
	// Shows an error when the account or the card was changed elsewhere while the form is open.
	private EventHub.SyncListener syncListener = new EventHub.SyncListener() {

		@Override
		public void onEvent(FragmentActivity context, Object... args) {
			// An account id of 0 means a new card, so there is nothing stored to compare against.
			int contaId = formState.getInt("cntId");
			if (contaId == 0) return;
			
			AccountManager2 accounts = new AccountManager2(context);
			Account2 conta = accounts.getAccount(contaId);
			long timestamp = formState.getLong("cntSyncTimestamp");
			// Fails when the account is gone, when it now has a sync timestamp but the form stored
			// none (stored 0, account 5 gives an error), or when the two timestamps differ.
			if (conta == null || !(conta.getSyncTimestamp() == null || timestamp != 0) ||
					!(conta.getSyncTimestamp() == null || conta.getSyncTimestamp().compareTo(timestamp) == 0)) {
				showTimestampError();
				return;
			}
			
			int cartaoId = formState.getInt("ctcId");
			if (cartaoId == 0) return;
			
			InvoiceManager invoices = new InvoiceManager(context);
			Movement cartao = invoices.findLatestInvoice(cartaoId);
			// The latest invoice of the card must still exist and its getAccountId must equal the
			// account id stored with the form.
			if (cartao == null || cartao.getAccountId() == null || cartao.getAccountId().compareTo(conta.getAccountId()) != 0) {
				showTimestampError();
				return;
			}
			
			timestamp = formState.getLong("ctcSyncTimestamp");
			// Same timestamp rule as for the account, applied to the card's getSyncTimestamp and
			// "ctcSyncTimestamp".
			if (!(cartao.getSyncTimestamp() == null || timestamp != 0) ||
					!(cartao.getSyncTimestamp() == null || cartao.getSyncTimestamp().compareTo(timestamp) == 0)) {
				showTimestampError();
				return;
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Spinner spinner = (Spinner) parent;
			if (spinner == null) return;
			
			// The position is read back from the spinner rather than taken from the callback
			// argument.
			position = spinner.getSelectedItemPosition();
			if (spinner.getId() == R.id.ctcCor) {
				String hexColor = ColorPalettes.getAccountColor(position);
				int color = Color.parseColor(hexColor);
				form.iconView.setFillColor(color);
			} else if (spinner.getId() == R.id.ctcBandeira) {
				final CardBrand bandeiraCartao = CardBrand.fromOrder(position);
				// The brand comes from the spinner position through fromOrder, and its getIconRes
				// is used as the image resource id of the preview icon.
				form.iconView.setImageResourceId(bandeiraCartao.getIconRes());
				
				// With no brand the letters stay visible in the text color; with a brand the title
				// is made transparent so only the brand image shows.
				if (CardBrand.NENHUMA.matches(bandeiraCartao)) {
					form.iconView.setTitleColor(ContextCompat.getColor(getBaseContext(), R.color.cnt_text));
				} else {
					form.iconView.setTitleColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
				}
			} else if (spinner.getId() == R.id.ctcVencimento) {
				// New cards: preset the closing day nine days before the due day
				if (formState.getInt("ctcId") <= 0) {
					// The position is the 0-based index, so due day d sits at d-1 and the closing
					// index becomes d-10, wrapping by 31. For example, due day 5 (index 4) gives
					// 4-8=-4, then 27, then selection 26, which is day 27. Only new cards are
					// preset, so an edit never moves the stored closing day.
					position -= 8;
					if (position < 1) position += 31;
					form.closingSpinner.setSelection(position - 1);
				}
			} else if (spinner.getId() == R.id.ctcContaDebito) {
				// When getItem returns null, the defaults below leave a plain icon with no letters
				// and no brand.
				Account2 conta = debitAdapter.getItem(position);
				String hexColor = "";
				int color = ContextCompat.getColor(getBaseContext(), R.color.cor_icone);
				String title = "";
				CardBrand bandeiraCartao = CardBrand.NENHUMA;
				
				if (conta != null) {
					bandeiraCartao = CardBrand.fromObject(conta.getFlagId());
					if (conta.getLetter() != null) title = conta.getLetter();
					if (conta.getColor() != null) color = Color.parseColor(conta.getColor());
				}
				
				form.debitIcon.setFillColor(color);
				form.debitIcon.setImageResourceId(bandeiraCartao.getIconRes());
				// The account letters are used as the title only when the account has no brand.
				form.debitIcon.setTitleText(CardBrand.NENHUMA.matches(bandeiraCartao)? title : hexColor);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/**
	 * Views looked up once in bindViews and shared by the listeners and by the fill and build
	 * methods.
	 */
	private class FormViews {
		EditText nameField;
		EditText limitField;
		View activeView;
		RadioGroup activeGroup;
		Spinner dueSpinner;
		Spinner closingSpinner;
		View closingLabel;
		Spinner colorSpinner;
		EditText letterField;
		CircleView iconView;
		Spinner flagSpinner;
		Spinner debitSpinner;
		CircleView debitIcon;
	}
	
	/**
	 * Shared by the name field and the letter field; the weak reference keeps the watcher from
	 * holding the field alive.
	 */
	private class LetterTextWatcher implements TextWatcher {
		private final WeakReference<EditText> ref;
		
		LetterTextWatcher(EditText field) {
			ref =new WeakReference<EditText>(field);
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			final EditText view = ref.get();
			if (view == null) return;
			
			// Removed first so that the setText calls below do not re-enter afterTextChanged; it
			// is added back at the end.
			view.removeTextChangedListener(this);
			
			String text = view.getText().toString().trim();
			// Text longer than one character is cut to its first two characters and passed through
			// DateMoneyUtils.capitalize; a single character is kept as typed.
			if (text.length() > 1) {
				text = DateMoneyUtils.capitalize(text.substring(0, 2));
			}
			
			if (view.getId() == R.id.ctcNome) {
				// Typing a name rewrites the letter field, which in turn fires that field's own
				// watcher. The case-insensitive check skips the rewrite when the letters already
				// match.
				if (!text.equalsIgnoreCase(form.letterField.getText().toString())) {
					form.letterField.setText(text);
				}
			} else if (view.getId() == R.id.ctcLetra) {
				// In the letter field the cut text updates the preview title and replaces the
				// field contents, with the cursor moved to the end.
				form.iconView.setTitleText(text);
				view.setText(text);
				view.setSelection(text.length());
			}
			
			view.addTextChangedListener(this);
		}
	}
	
	/**
	 * Reformats the limit field on every edit, reading the typed digits as cents through
	 * parseCurrency.
	 */
	private class AmountTextWatcher implements TextWatcher {
		private final BigDecimal maximoValor = new BigDecimal("9999999.99");
		private final BigDecimal minimoValor = new BigDecimal("-9999999.99");

		private final WeakReference<EditText> ref;

		AmountTextWatcher(EditText field) {
			ref = new WeakReference<EditText>(field);
		}

		@Override
		public void afterTextChanged(Editable s) {
			final EditText view = ref.get();
			if (view == null) return;

			view.removeTextChangedListener(this);

			BigDecimal valor = parseCurrency(s.toString());
			// Clamps to ±9999999.99, so extra digits typed past the maximum leave the value at the
			// bound.
			if (valor.compareTo(maximoValor) > 0) valor = maximoValor;
			if (valor.compareTo(minimoValor) < 0) valor = minimoValor;
			// Typing 1, 2, 3 gives "123", which is read as 1.23 and shown formatted without a
			// currency symbol.
			String text = DateMoneyUtils.formatCurrencyWithoutSymbol(valor, true);
			
			view.setText(text);
			view.setSelection(text.length());
			view.addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

	}
	
	private class DoneActionListener implements TextView.OnEditorActionListener {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The Done key hides the keyboard and drops focus; returning true consumes the action,
			// and other actions fall through to default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
				v.clearFocus();
				return true;
			}
			return false;
		}
	
	}
	
	/**
	 * Does no background work; it only defers the focus clearing in onPostExecute until after the
	 * current main-thread work.
	 */
	private class ClearFocusTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing runs only while the activity is not finishing.
			if (!isFinishing()) {
		        form.nameField.clearFocus();
		        form.letterField.clearFocus();
		        form.limitField.clearFocus();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Floating-window sizing is applied before super.onCreate and setContentView.
		if (isFloatingWindow()) {
			applyFloatingWindowLayout(R.dimen.dialog_valor_floating_width, R.dimen.dialog_valor_floating_height,
					1, 0.6f);
		}
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cartao_credito);
		
		ActivityHelper.notifyProgressTask(this);
		
		Intent intent = getIntent();
		// The "cntId" extra is read as the card id; zero or negative becomes null, which means a
		// new card and selects the "new" title.
		Integer idCartao = intent.getIntExtra("cntId", 0);
		if (idCartao.compareTo(0) <= 0) idCartao = null;
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(idCartao == null ? R.string.txt_novo_cartao_credito
            		: R.string.txt_editar_cartao_credito);
        }
		
		// Must run before bindViews, because bindViews attaches debitAdapter to the debit spinner;
		// form is still null here, so the guard inside skips that step.
		populateAccounts();
		bindViews();

		// A fresh start fills the form from storage, while a recreation only restores formState
		// and leaves the field contents to the views' own saved state.
		if (savedInstanceState == null) {
			fillForm(idCartao);
			new ClearFocusTask().execute();
		} else {
			formState = savedInstanceState.getBundle("form");
			if (formState == null) formState = new Bundle();
		}
		
		// With no stored card ("ctcId" missing reads -1 here), the due-day spinner is enabled and
		// the active/inactive radio group is hidden; an existing card gets a dimmed, locked due
		// day and a visible radio group.
		form.dueSpinner.setEnabled(formState.getInt("ctcId", -1) <= 0);
		form.dueSpinner.setAlpha(formState.getInt("ctcId", -1) <= 0? 1f : 0.5f);
		form.activeView.setVisibility(formState.getInt("ctcId", -1) <= 0? View.GONE : View.VISIBLE);
		
		setupListeners();
		
		// The screen name is sent only on first creation, not after recreation.
		if (savedInstanceState == null) {
			Analytics.sendScreenName(getResources().getString(R.string.screen_cartao_credito));
		}
	}
	
	/**
	 * Builds the debit-account choices: the placeholder first, then every listed account whose
	 * type code does not match CARTAO.
	 */
	private void populateAccounts() {
		List<AccountBalance> accounts = new ArrayList<>();
		
		AccountBalance nenhumaConta = new AccountBalance();
		nenhumaConta.setName(getString(R.string.txt_nenhuma));
		accounts.add(nenhumaConta);
		
		AccountManager2 accountManager = new AccountManager2(this);
		List<AccountBalance> balanceList = accountManager.listAccounts();
		
		for (Iterator<AccountBalance> it = balanceList.iterator(); it.hasNext();) {
			AccountBalance balance = it.next();
			if (!PaymentMethod.CARTAO.matches(balance.getTypeCode())) {
				accounts.add(balance);
			}
		}

		debitAdapter = new ItemSpinnerAdapter(this, R.layout.spinner_text, accounts);
		// Re-attaches the adapter only when the views already exist.
		if (form != null && form.debitSpinner != null) {
			form.debitSpinner.setAdapter(debitAdapter);
		}
	}
	
	/**
	 * Falls back to a blank card when no invoice is found for the id; in that case the id is also
	 * tried as an account id.
	 */
	private void fillForm(Integer idCartao) {
		InvoiceManager.CardInvoice cartao = null;
		if (idCartao != null) cartao = new InvoiceManager(this).findInvoiceById(idCartao);
		
		Account2 conta = null;
		if (cartao == null) {
			cartao = new InvoiceManager.CardInvoice();
			// Defaults: due day 8, closing day 30 and a limit of 0.00. They agree with the preset
			// rule: due index 7 gives -1, then 30, which is day 30.
			cartao.setDueDay(8);
			cartao.setClosingDay(30);
			cartao.setLimit(new BigDecimal("0.00"));
			if (idCartao != null) {
				AccountManager2 accountManager = new AccountManager2(CartaoCreditoActivity.this);
				conta = accountManager.getAccount(idCartao);
			}
		}
		// Without a separate account, the card data carried by the invoice supplies name, color,
		// letters and active flag.
		if (conta == null) conta = cartao.getCardData();
		
		if (cartao.getCardId() != null) {
			// getCardId carries the card id; it and its timestamp are stored only for an
			// existing card.
			formState.putInt("ctcId", cartao.getCardId());
			if (cartao.getSyncTimestamp() != null) formState.putLong("ctcSyncTimestamp", cartao.getSyncTimestamp());
		}
		
		// Only a saved account stores its id, name, active flag and timestamps; these later drive
		// the menu, the delete and inactivate paths, and the sync check.
		if (conta.getAccountId() != null) {
			formState.putInt("cntId", conta.getAccountId());
			formState.putString("ctcNome", conta.getName());
			formState.putBoolean("ctcAtivo", conta.isActive());
			if (conta.getSyncTimestamp() != null) formState.putLong("cntSyncTimestamp", conta.getSyncTimestamp());
			if (conta.getUpdatedAt() != null) formState.putLong("cntDataBloqueado", conta.getUpdatedAt());
		}
		
		int position = 0;
		if (conta.getColor() != null) {
			position = ColorPalettes.indexOfAccountColor(conta.getColor());
		}
		form.colorSpinner.setSelection(position);
		
		// Radio child 0 means active and child 1 inactive.
		RadioButton view = (RadioButton) form.activeGroup.getChildAt(conta.isActive() ? 0 : 1);
		view.setChecked(true);
		
		if (conta.getName() != null) form.nameField.setText(conta.getName());
		// Stored days are 1-based and the spinner indices 0-based, so day 8 selects index 7.
		form.dueSpinner.setSelection(cartao.getDueDay() - 1);
		form.closingSpinner.setSelection(cartao.getClosingDay() - 1);
		form.limitField.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(cartao.getLimit(), true));

		// The brand is read from conta, which is the invoice's card data unless an account was found.
		CardBrand bandeiraCartao = CardBrand.fromInteger(conta.getFlagId());
		form.flagSpinner.setSelection(bandeiraCartao.getOrder());
		
		if (conta.getLetter() != null) {
			form.letterField.setText(conta.getLetter());
			form.iconView.setTitleText(conta.getLetter());
		}
		
		if (cartao.getDebitAccountId() != null) {
			// The stored debit account is located in the adapter by its id.
			position = debitAdapter.findPositionById(cartao.getDebitAccountId());
			form.debitSpinner.setSelection(position);
		}
	}

	private void setupListeners() {
		// Watchers are attached after fillForm, so the values it sets are not reformatted or
		// copied to the letters.
		form.limitField.setOnEditorActionListener(new DoneActionListener());
		form.limitField.addTextChangedListener(new AmountTextWatcher(form.limitField));
		form.nameField.addTextChangedListener(new LetterTextWatcher(form.nameField));
		form.letterField.addTextChangedListener(new LetterTextWatcher(form.letterField));
		form.colorSpinner.setOnItemSelectedListener(spinnerListener);
		form.flagSpinner.setOnItemSelectedListener(spinnerListener);
		form.dueSpinner.setOnItemSelectedListener(spinnerListener);
		// The closing-day label only opens an informational dialog with no follow-up action.
		form.closingLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogUtils.showActionDialog(getSupportFragmentManager(),
						DialogUtils.DialogAction.NENHUMA,
						R.string.txt_dia_fechamento,
						getString(R.string.txt_dica_cartao_fechamento),
						R.string.btn_ok, -1);
			}
		});
		form.debitSpinner.setOnItemSelectedListener(spinnerListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.registerSyncReceiver(this);
		// The sync listener is active only between onResume and onPause; onStop and onDestroy
		// unsubscribe again.
		EventHub.subscribe("doSync", this, syncListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityHelper.unregisterSyncReceiver(this);
		EventHub.unsubscribe("doSync", this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityHelper.notifyLoginExpired(this);
		EventHub.unsubscribe("doSync", this);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    	ActivityHelper.runSync(this);
		EventHub.unsubscribe("doSync", this);
	}

	@Override
	public void onCancelClick(DialogAction action, Bundle taskData) {
		ActivityHelper.showTaskResult(this, action, taskData);
	}

	@Override
	public void onSingleChoiceClick(DialogAction action, Bundle taskData,
			int which) {}

	@Override
	public void onMultiChoiceConfirm(DialogAction action,
			Bundle taskData, boolean[] selectedItems) {}

	@Override
	public boolean onNegativeClick(DialogAction action, Object... params) {
		return true;
	}
	
	@Override
	public boolean onPositiveClick(DialogAction action, Object... params) {
		// Confirming the back dialog cancels; acknowledging the timestamp error finishes with
		// result 100, the same code as a successful save.
		if (DialogAction.BACK_PRESSED.matchesCode(action)) {
			hideKeyboard();
			setResult(RESULT_CANCELED);
	        finish();
		} else if (DialogAction.ACAO_ERRO_TIMESTAMP.matchesCode(action)) {
			hideKeyboard();
			setResult(100);
	        finish();
		} else if (DialogAction.APAGAR_OBJETO.matchesCode(action)) {
			final boolean ativo = formState.getBoolean("ctcAtivo", true);
			if (ativo) {
				inactivateAccount();
			} else {
				deleteAccount();
			}
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes directly; finishing happens in onDialogAction once the user
		// confirms.
		DialogUtils.showActionDialog(getSupportFragmentManager(),
				DialogAction.BACK_PRESSED,
				R.string.txt_cancelar_alteracao, getString(R.string.msg_alteracoes_serao_perdidas),
				R.string.txt_sim, R.string.txt_nao);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Keeps the ids, name, active flag and timestamps across recreation, since fillForm is not
		// run again then.
		outState.putBundle("form", formState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cartao_credito, menu);
		
		// In edit mode Inactivate shows for an active card and Delete for an inactive one, never
		// both, and help moves to the overflow menu.
		final boolean editar = formState.getInt("cntId") > 0;
		final boolean ativo = formState.getBoolean("ctcAtivo", true);
		
		MenuItem menuAjuda = menu.findItem(R.id.menu_item_ajuda);
		MenuItem menuApagar = menu.findItem(R.id.menu_item_apagar);
		MenuItem menuInativar = menu.findItem(R.id.menu_item_inativar);

		if (menuAjuda != null) {
			menuAjuda.setShowAsActionFlags(editar ? MenuItem.SHOW_AS_ACTION_NEVER
					: MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if (menuInativar != null) menuInativar.setVisible(editar && ativo);
		if (menuApagar != null) menuApagar.setVisible(editar && !ativo);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_salvar:
				saveCard();
				return true;

			case R.id.menu_item_inativar:
				confirmInactivate();
				return true;

			case R.id.menu_item_apagar:
				confirmDelete();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Reads the typed digits as cents; a single minus sign without a plus sign makes the value negative.
	private static BigDecimal parseCurrency(String valor) {
		// Null or empty input is read as "0", which gives 0.00.
		if (valor == null || valor.isEmpty()) valor = "0";
		valor = valor.trim();
		
		int positivo = valor.indexOf('+');
		if (positivo == -1) positivo = valor.indexOf('-');
		if (valor.lastIndexOf('-') != positivo) positivo = -1;
		
		// Every non-word character is stripped, including separators and signs. For example
		// "1.234,56" becomes "123456", which is 1234.56 after the move below.
		valor = valor.replaceAll("[\\W]", "");

		int primeiroPonto = valor.indexOf('.');
		int ultimoPonto = valor.lastIndexOf('.');

		while (primeiroPonto != -1 && primeiroPonto != ultimoPonto) {
			valor = valor.substring(0, ultimoPonto) + 
					valor.substring(ultimoPonto + 1, valor.length());
			
			primeiroPonto = valor.indexOf('.');
			ultimoPonto = valor.lastIndexOf('.');
		}
		
		BigDecimal resultado = new BigDecimal(valor);
		// The digits are cents, so "5" is 0.05.
		resultado = resultado.movePointLeft(2);
		
		// Only a positive result is negated, so "-5" gives -0.05 and "-0" stays zero.
		if (positivo >= 0 && resultado.signum() > 0) {
			resultado = resultado.negate();
		} 

		return resultado;
	}

	/**
	 * Checks the fields in order (name, limit, closing versus due day, letters) and on the first
	 * failure shows an error and returns null, so saveCard stops.
	 */
	private CardInvoice buildCreditCard() {
		CardInvoice invoice = new CardInvoice();
		
		if (formState.getInt("ctcId") > 0) {
			invoice.setCardId(formState.getInt("ctcId"));
		}
		
		if (formState.getInt("cntId") > 0) {
			invoice.getCardData().setAccountId(formState.getInt("cntId"));
		}
		
		// Carries the account's stored updatedAt back into the card data.
		if (formState.getLong("cntDataBloqueado", 0L) != 0L) {
			invoice.getCardData().setUpdatedAt(formState.getLong("cntDataBloqueado"));
		}
		
		String text = DateMoneyUtils.toTrimmedString(form.nameField.getText());
		if (text == null || text.isEmpty()) {
			showError(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_nome_cartao_credito)));
			return null;
		}
		invoice.getCardData().setName(text);
		
		BigDecimal amount = DateMoneyUtils.parseBigDecimal(form.limitField.getText());
		if (amount == null) {
			showError(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_limite_cartao)));
			return null;
		}
		if (amount.signum() < 0) {
			showError(getString(R.string.error_campo_valor_negativo, getString(R.string.txt_limite_cartao)));
			return null;
		}
		invoice.setLimit(amount);

		int position = form.flagSpinner.getSelectedItemPosition();
		CardBrand brand = CardBrand.fromOrder(position);
		// A brand code of 0 or below leaves the flag unset.
		if (brand.getCode() > 0)
			invoice.getCardData().setFlagId(brand.getCode());
		
		int index = form.colorSpinner.getSelectedItemPosition();
		String hexColor = ColorPalettes.getAccountColor(index);
		invoice.getCardData().setColor(hexColor);
		
		// A card with no account id is always saved as active; an existing one follows the radio
		// group.
		invoice.getCardData().setActive(
				(invoice.getCardData().getAccountId() == null) ||
						(form.activeGroup.getCheckedRadioButtonId() == R.id.radio_sim));
		
		// Indices become 1-based days again, so index 9 is day 10.
		invoice.setClosingDay(form.closingSpinner.getSelectedItemPosition() + 1);
		invoice.setDueDay(form.dueSpinner.getSelectedItemPosition() + 1);
		
		// Closing and due day on the same day, for example both 10, are rejected.
		if (invoice.getClosingDay().compareTo(invoice.getDueDay()) == 0) {
			showError(getString(R.string.error_campos_iguais,
					getString(R.string.txt_dia_vencimento), getString(R.string.txt_dia_fechamento)));
			return null;
		}
		
		text = DateMoneyUtils.toTrimmedString(form.letterField.getText());
		if (text == null || text.isEmpty()) text = null;
		if (text == null || text.isEmpty()) {
			showError(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_letra_icone)));
			return null;
		}
		// Exactly two characters are required; a single letter is rejected.
		if (text.length() == 2) {
			invoice.getCardData().setLetter(DateMoneyUtils.capitalize(text));
		} else {
			showError(getString(R.string.error_letra_icone_tamanho, getString(R.string.txt_letra_icone)));
			return null;
		}

		position = form.debitSpinner.getSelectedItemPosition();
		Account2 conta = debitAdapter.getItem(position);
		// The placeholder account has no id, so choosing it leaves the debit account unset.
		if (conta != null && conta.getAccountId() != null) {
			invoice.setDebitAccountId(conta.getAccountId());
		}
		return invoice;
	}
	
	private void saveCard() {
		hideKeyboard();
		
		CardInvoice invoice = buildCreditCard();
		if (invoice == null) return;
		
		try {
			InvoiceManager invoices = new InvoiceManager(this);
			// The card counts as new when the built invoice has no card id.
			boolean novo = invoice.getCardId() == null;
			invoices.saveInvoiceEntry(invoice);
			
			// Only a new card whose getAccountId is set after saving, with no card purchase reported
			// by SyncLifecycle, gets settleCharges.
			if (novo && invoice.getAccountId() != null && !ActivityHelper.hasCardPurchase(this)) {
				invoices.settleCharges(invoice.getAccountId());
			}
		} catch (NomeRepetidoException e) {
			showDuplicateNameError();
			return;
		} catch (IllegalArgumentException e) {
			showInvalidValuesError();
			return;
		}
		
		// On success the cache is reset and a sync started before finishing with result 100.
		DataManager.getInstance().reset();
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_cartao_credito_salvo_sucesso, Toast.LENGTH_LONG).show();
		setResult(100);
        finish();
	}
	
	private void inactivateAccount() {
		final int idConta = formState.getInt("cntId");
		final boolean ativo = formState.getBoolean("ctcAtivo", true);
		// Does nothing unless the account was saved and is still active.
		if (idConta == 0 || !ativo) return;
		
		AccountManager2 accountManager = new AccountManager2(this);
		accountManager.deactivateAccount(idConta);
		
		DataManager.getInstance().reset();
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_conta_inativada_sucesso, Toast.LENGTH_LONG).show();
		setResult(100);
        finish();
	}

	private void deleteAccount() {
		final int idConta = formState.getInt("cntId");
		final boolean ativo = formState.getBoolean("ctcAtivo", true);
		// Runs only for a saved account that is already inactive.
		if (idConta == 0 || ativo) return;
		
		try {
			AccountManager2 accountManager = new AccountManager2(this);
			accountManager.deleteAccount(idConta);
			
			// clearLatestPaymentAll runs only when no "cntDataBloqueado" was stored and
			// SyncLifecycle reports no card purchase.
			if (formState.getLong("cntDataBloqueado", 0L) == 0 &&
					!ActivityHelper.hasCardPurchase(this)) {
				InvoiceManager invoices = new InvoiceManager(this);
				invoices.clearLatestPaymentAll();
			}
		} catch (ObjetoNaoEncontradoException e) {
			// A missing account shows the timestamp error, which finishes with result 100 when
			// acknowledged.
			showTimestampError();
			return;
		}
		
		DataManager.getInstance().reset();
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_conta_apagada_sucesso, Toast.LENGTH_LONG).show();
		setResult(100);
        finish();
	}

	private void bindViews() {
		form = new FormViews();
		
		form.nameField = (EditText) findViewById(R.id.ctcNome);
		form.limitField = (EditText) findViewById(R.id.ctcValorLimite);

		form.activeView = findViewById(R.id.viewContaAtiva);
		form.activeGroup = (RadioGroup) findViewById(R.id.radio_ativo);
		form.dueSpinner = (Spinner) findViewById(R.id.ctcVencimento);
		form.closingSpinner = (Spinner) findViewById(R.id.ctcFechamento);
		form.closingLabel = findViewById(R.id.txtLabelFechamento);
		form.colorSpinner = (Spinner) findViewById(R.id.ctcCor);
		form.letterField = (EditText) findViewById(R.id.ctcLetra);
		form.iconView = (CircleView) findViewById(R.id.ctcIcone);
		form.flagSpinner = (Spinner) findViewById(R.id.ctcBandeira);
		form.debitSpinner = (Spinner) findViewById(R.id.ctcContaDebito);
		form.debitIcon = (CircleView) findViewById(R.id.ctcContaDebitoIcone);

		form.debitSpinner.setAdapter(debitAdapter);

		String[] diasMes = new String[31];
		// Labels "01" to "31"; the array is shared, but each day spinner gets its own adapter.
		for (int i = 0; i < 31; i++) diasMes[i] = (i + 1 < 10? "0" : "") + (i + 1);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_text, diasMes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		form.closingSpinner.setAdapter(adapter);

		adapter = new ArrayAdapter<>(this, R.layout.spinner_text, diasMes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		form.dueSpinner.setAdapter(adapter);

		ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(this,
				R.layout.spinner_color, ColorPalettes.loadAccountColors());
		form.colorSpinner.setAdapter(colorAdapter);

		ArrayAdapter<String> flagAdapter = new ArrayAdapter<>(this, R.layout.spinner_text,
				getResources().getStringArray(R.array.bandeiraCartaoCredito));
		flagAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		form.flagSpinner.setAdapter(flagAdapter);
	}

	private void showInvalidValuesError() {
		DialogUtils.showErrorDialog(getSupportFragmentManager(),
				DialogUtils.DialogAction.ACAO_ERRO,
				getString(R.string.error_cartao_valores_invalidos));
	}

	private void showDuplicateNameError() {
		DialogUtils.showErrorDialog(getSupportFragmentManager(),
				DialogUtils.DialogAction.ACAO_ERRO,
				getString(R.string.error_conta_nome_repetido));
	}

	/**
	 * Uses ACAO_ERRO_TIMESTAMP so that acknowledging it closes the activity through
	 * onDialogAction.
	 */
	private void showTimestampError() {
		DialogUtils.showErrorDialog(getSupportFragmentManager(),
				DialogUtils.DialogAction.ACAO_ERRO_TIMESTAMP,
				getString(R.string.error_cartao_alterada_servidor));
	}

	private void showError(String message) {
		DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), message);
	}
	
	private void confirmDelete() {
		hideKeyboard();
		
		// The name comes from formState, which is filled only for a saved account.
		String nome = formState.getString("ctcNome");
		DialogUtils.showActionDialog(getSupportFragmentManager(),
				DialogAction.APAGAR_OBJETO,
				R.string.txt_apagar,
				getString(R.string.msg_apagar_conta, nome),
				R.string.txt_apagar, R.string.txt_cancelar);
	}
	
	private void confirmInactivate() {
		hideKeyboard();
		
		String nome = formState.getString("ctcNome");
		// Shares APAGAR_OBJETO with confirmDelete; only the texts differ, and onDialogAction picks
		// the operation from "ctcAtivo".
		DialogUtils.showActionDialog(getSupportFragmentManager(),
				DialogAction.APAGAR_OBJETO,
				R.string.txt_inativar,
				getString(R.string.msg_inativar_conta, nome),
				R.string.txt_inativar, R.string.txt_cancelar);
	}
}
