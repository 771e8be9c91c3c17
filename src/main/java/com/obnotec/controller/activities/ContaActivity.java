/*
 * Drives the screen that creates a new account or edits, inactivates and deletes an existing one.
 * onCreate reads the account id from the intent and loads the account into the form views and into
 * formState. formState is a Bundle that carries the id, name, active flag and sync timestamp
 * across recreation, and the menu, dialog handlers and sync listener all read it. Text watchers
 * keep the two-letter icon and the money field formatted while the user types, and
 * buildAccountFromForm validates the fields before AccountManager2 saves. Each successful change
 * resets the DataManager cache, starts a sync and finishes with result code 100, while a sync
 * event that finds the account changed or gone shows a conflict dialog that also closes the
 * screen.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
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
import app.billing.AccountManager2;
import app.cache.DataManager;
import app.events.EventHub;
import app.events.EventHub.SyncListener;
import app.model.Account2;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * Gerencia a funcionalidade de editar/excluir contas
 */
public class ContaActivity extends BaseActivity implements DialogListener {

	/**
	 * Holds cntId, cntNome, cntAtivo and syncTimestamp for the account being edited. It stays
	 * empty for a new account, so getInt("cntId") returns 0 there, and it is saved and restored
	 * under the key "form".
	 */
	private Bundle formState = new Bundle();
	/**
	 * Null until initViews runs in onCreate, and every listener below reads it, so they can only
	 * be attached after that call.
	 */
	private FormViews formViews;

	/**
	 * Subscribed to the "doSync" event in onResume and removed in onPause, onStop and onDestroy,
	 * so it only reacts while the screen is in the foreground.
	 */
	private SyncListener syncListener = new SyncListener() {

		@Override
		public void onEvent(FragmentActivity activity, Object... payload) {
			// Verifica se a conta foi alterada no servidor e mostra uma mensagem de alerta
			int cntId = formState.getInt("cntId");
			// A new account has no server copy to compare with, so there is nothing to check.
			if (cntId == 0) return;

			AccountManager2 manager = new AccountManager2(activity);
			Account2 account = manager.getAccount(cntId);
			long timestamp = formState.getLong("syncTimestamp");

			// A conflict is raised when the account no longer exists locally, when it now has a
			// sync timestamp but none was recorded on load, or when the two timestamps differ. For
			// example, loaded with 500 and now 600 gives a conflict, while an account that still
			// has no timestamp never does.
			if (account == null
					|| (account.getSyncTimestamp() != null && timestamp == 0)
					|| (account.getSyncTimestamp() != null && account.getSyncTimestamp().compareTo(timestamp) != 0)) {
				showTimestampConflictError();
			}
		}
	};

	private AdapterView.OnItemSelectedListener colorSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
			Spinner spinner = (Spinner) parent;
			if (spinner == null) { return; }
			// Only the color spinner repaints the icon, filling it with the palette color at the
			// selected position.
			if (spinner.getId() == R.id.cntCor) {
				int colorPos = formViews.colorSpinner.getSelectedItemPosition();
				formViews.iconView.setFillColor(Color.parseColor(ColorPalettes.getAccountColor(colorPos)));
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
	};

	/**
	 * Inicializa variaveis de layout
	 */
	private void initViews(){
		formViews = new FormViews();
		formViews.nameInput = (EditText)findViewById(R.id.cntNome);
		formViews.saldoInicialInput = (EditText)findViewById(R.id.cntSaldoInicial);
		formViews.saldoInicialLabel = (TextView) findViewById(R.id.txtSaldoInicial);
		formViews.activeView = findViewById(R.id.viewContaAtiva);
		formViews.activeRadioGroup = (RadioGroup) findViewById(R.id.radio_ativo);
		formViews.colorSpinner = (Spinner) findViewById(R.id.cntCor);
		formViews.letterInput = (EditText)findViewById(R.id.cntLetra);
		formViews.iconView = (CircleView) findViewById(R.id.cnt_icone);

		// Spinner positions map to ColorPalettes account colors by index, which
		// buildAccountFromForm and loadAccount both rely on.
		SpinnerAdapter adapter = new ColorSpinnerAdapter(this, R.layout.spinner_color, ColorPalettes.loadAccountColors());
		formViews.colorSpinner.setAdapter(adapter);
	}

	private void bindListeners(){
		formViews.saldoInicialInput.setOnEditorActionListener(new DoneActionListener());
		// Each edit re-parses the balance and writes it back formatted, so the field always shows
		// a normalized value.
		formViews.saldoInicialInput.addTextChangedListener(new MoneyTextWatcher(formViews.saldoInicialInput));
		formViews.saldoInicialLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.showActionDialog(getSupportFragmentManager(), DialogAction.NENHUMA, R.string.txt_saldo_inicial,
                        getString(R.string.txt_saldo_inicial_ajuda), R.string.btn_ok, -1);
			}
		});
		// The same watcher class serves both fields and branches on the field id, either
		// suggesting letters from the name or normalizing the letter field itself.
		formViews.nameInput.addTextChangedListener(new LetterTextWatcher(formViews.nameInput));
		formViews.letterInput.addTextChangedListener(new LetterTextWatcher(formViews.letterInput));
		formViews.colorSpinner.setOnItemSelectedListener(colorSelectedListener);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Sizes the activity as a floating dialog when it is opened that way, before any layout is
        // inflated.
        if (isFloatingWindow()) {
            applyFloatingWindowLayout(R.dimen.dialog_valor_floating_width, R.dimen.dialog_valor_floating_height,
                    1, 0.6f);
        }
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_conta);
		ActivityHelper.notifyProgressTask(this);

		Intent intent = getIntent();
		Integer cntId = intent.getIntExtra("cntId", 0);
		// Zero or negative ids, including the default when the extra is missing, mean a new
		// account and become null, which the toolbar title and loadAccount test.
		if (cntId.compareTo(0) <= 0) cntId = null;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(cntId == null ? R.string.txt_nova_conta : R.string.txt_editar_conta);
        }

		initViews();

		// Only a fresh start loads the account from the database; after recreation formState comes
		// from the saved bundle instead.
		if (savedInstanceState == null) {
			loadAccount(cntId);

			ClearFocusTask task = new ClearFocusTask();
	    	task.execute();
		} else {
			formState = savedInstanceState.getBundle("form");
			// Se não houver formulário salvo, cria um novo
			if (formState == null) formState = new Bundle();
		}
		// Só deixa mostar na view se o formulário tem id ( se é edição de conta existente )
		formViews.activeView.setVisibility(formState.getInt("cntId", -1) > 0 ? View.VISIBLE : View.GONE);
		// Bound after loadAccount, so filling the fields with stored values does not run the text
		// watchers, which would reformat the balance and rewrite the letter field from the name.
		bindListeners();

		if (savedInstanceState == null) {
			// Sent only on a fresh start, so recreation does not count the screen twice.
			Analytics.sendScreenName(getResources().getString(R.string.screen_conta));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_conta, menu);

		// A new account shows neither action. An existing active account offers inactivate, and
		// only an already inactive one offers delete, so deletion always goes through inactivation
		// first.
		boolean isEditing = formState.getInt("cntId") > 0;
		boolean isActive = formState.getBoolean("cntAtivo", true);

		MenuItem helpItem = menu.findItem(R.id.menu_item_ajuda);
		MenuItem deleteItem = menu.findItem(R.id.menu_item_apagar);
		MenuItem inactivateItem = menu.findItem(R.id.menu_item_inativar);

		if (!isEditing && helpItem != null) {
			helpItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (inactivateItem != null)
			inactivateItem.setVisible(isEditing && isActive);
		if (deleteItem != null)
			deleteItem.setVisible(isEditing && !isActive);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityHelper.runSync(this);

		EventHub.unsubscribe("doSync", this);
	}

	@Override
	public boolean onPositiveClick(DialogUtils.DialogAction action, Object... payload) {
		// The confirmation from onBackPressed lands here: the keyboard is hidden and the caller
		// gets RESULT_CANCELED.
		if (DialogAction.BACK_PRESSED.matchesCode(action)) {
			// Remove o teclado da tela para voltar para a activity anterior
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			setResult(RESULT_CANCELED);
			finish();
		} else if (DialogAction.ACAO_ERRO_TIMESTAMP.matchesCode(action)) {
			// Remove o teclado da tela para voltar para a activity anterior
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			// The conflict dialog closes the screen with code 100, the same code used after a
			// save, delete or inactivation.
			setResult(100);
			finish();
		} else if (DialogAction.APAGAR_OBJETO.matchesCode(action)) { // Apagar conta ou inativar a conta
			// The delete and inactivate confirmations share DialogAction.APAGAR_OBJETO, so the
			// stored active flag decides which one was confirmed: active means inactivate,
			// inactive means delete.
			boolean isActive = formState.getBoolean("cntAtivo", true);
			if (isActive) {
				inactivateAccount();
			} else {
				deleteAccount();
			}
		}
		return true;
	}

	@Override
	public boolean onNegativeClick(DialogUtils.DialogAction action, Object... payload) {
		// do nothing
		return true;
	}

	@Override
	public void onSingleChoiceClick(DialogUtils.DialogAction action, Bundle filterArgs, int which) {
		// do nothing
	}

	@Override
	public void onMultiChoiceConfirm(DialogUtils.DialogAction action, Bundle filterArgs, boolean[] isChecked) {
		// do nothing
	}

	@Override
	public void onCancelClick(DialogUtils.DialogAction action, Bundle filterArgs) {
		ActivityHelper.showTaskResult(this, action, filterArgs);
	}

	@Override
	public void onBackPressed() {
		// Avisa que vai perder as informações da tela atual e cancela o resultado
		DialogUtils.showActionDialog(getSupportFragmentManager(), DialogAction.BACK_PRESSED, R.string.txt_cancelar_alteracao,
                getString(R.string.msg_alteracoes_serao_perdidas), R.string.txt_sim, R.string.txt_nao);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_salvar) {
			saveAccount();
			return true;
		} else if (itemId == R.id.menu_item_apagar) {
			confirmDeleteAccount();
			return true;
		} else if (itemId == R.id.menu_item_inativar) {
			confirmInactivateAccount();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		ActivityHelper.unregisterSyncReceiver(this);

		EventHub.unsubscribe("doSync", this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Registration here is paired with the unregister call in onPause.
		ActivityHelper.registerSyncReceiver(this);

		EventHub.subscribe("doSync", this, syncListener);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {


		// Only formState is stored explicitly, and it is what onCreate reads back under "form".
		outState.putBundle("form", formState);
				
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		ActivityHelper.notifyLoginExpired(this);
		EventHub.unsubscribe("doSync", this);
	}
	
	/**
	 * Valida a conta no onClick do botão salvar
	 */
	private void saveAccount(){

		// Remove o teclado da tela
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

    	// A null result means a validation message was already shown, so the save just stops.
    	Account2 conta = buildAccountFromForm();
    	if (conta == null) return;
    	
		// A repeated name and invalid values each get their own dialog and leave the screen open
		// for correction.
		try {
			AccountManager2 manager = new AccountManager2(this);
			manager.saveAccount(conta);

		} catch (NomeRepetidoException e) {
			showDuplicateNameError();
			return;
		} catch (IllegalArgumentException e) {
			showInvalidValuesError();
			return;
		}
		
		// Same post-change sequence as delete and inactivation: reset DataManager, start a sync,
		// confirm with a toast and finish with 100.
		DataManager.getInstance().reset();
		// Chama o sync
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_conta_salva_sucesso, Toast.LENGTH_LONG).show();
		setResult(100);
		finish();
	}
	
	/**
	 * Apaga a conta no onClick do botão apagar
	 */
	private void deleteAccount(){
		int cntId = formState.getInt("cntId");
		boolean isActive = formState.getBoolean("cntAtivo", true);

		// Não permite apagar nada se for uma conta nova
		if (cntId == 0 || isActive) return;
		
		try {
			AccountManager2 manager = new AccountManager2(this);
			// If the account is no longer in the database, the conflict dialog is shown, and
			// confirming it closes the screen with 100.
			manager.deleteAccount(cntId);
		} catch (ObjetoNaoEncontradoException e) {
			// Não encontrou a conta no banco de dados. Abre um dialog avisando e fecha a activity
			showTimestampConflictError();
			return;
		}
		
		DataManager.getInstance().reset();
		// Chama o sync
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_conta_apagada_sucesso, Toast.LENGTH_LONG).show();
		setResult(100);
		finish();
	}

	/**
	 * Inativa a conta
	 */
	private void inactivateAccount(){
		int cntId = formState.getInt("cntId");
		boolean isActive = formState.getBoolean("cntAtivo", true);

		// Não permite inativar nada se for uma conta nova
		if (cntId == 0 || !isActive) return;

		AccountManager2 manager = new AccountManager2(this);
		manager.deactivateAccount(cntId);
		
		DataManager.getInstance().reset();
		// Chama o sync
		SyncActions.startSync(this, false);
		
		Toast.makeText(this, R.string.txt_conta_inativada_sucesso, Toast.LENGTH_LONG).show();

		setResult(100);
		finish();
	}
	
	/**
	 * Abre um dialog que pergunta se realmente o usuário deseja deletar a conta
	 */
	private void confirmDeleteAccount(){

		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		// The name comes from the value recorded at load, not from the possibly edited name field.
		String nome = formState.getString("cntNome");

        DialogUtils.showActionDialog(getSupportFragmentManager(), DialogAction.APAGAR_OBJETO,
                R.string.txt_apagar, getString(R.string.msg_apagar_conta, nome),
                R.string.txt_apagar, R.string.txt_cancelar);
	}

	/**
	 * Abre um dialog que pergunta se realmente o usuário deseja inativar a conta
	 */
	private void confirmInactivateAccount(){

		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		String nome = formState.getString("cntNome");

        DialogUtils.showActionDialog(getSupportFragmentManager(), DialogAction.APAGAR_OBJETO,
                R.string.txt_inativar, getString(R.string.msg_inativar_conta, nome),
                R.string.txt_inativar, R.string.txt_cancelar);
	}

	/**
	 * Abre um dialog dizendo que o nome da conta está repetido
	 */
	private void showDuplicateNameError(){
        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogAction.ACAO_ERRO, getString(R.string.error_conta_nome_repetido));
	}
	
	/**
	 * Abre um dialog dizendo que os valores estão inválidos
	 */
	private void showInvalidValuesError(){
        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogAction.ACAO_ERRO, getString(R.string.error_conta_valores_invalidos));
	}
	
	/**
	 * Abre um dialog que avisa que a conta está diferente da conta do servidor
	 */
	private void showTimestampConflictError(){
        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogAction.ACAO_ERRO_TIMESTAMP, getString(R.string.error_conta_alterada_servidor));
	}
	
	/**
	 * Checa se os dados estão certos e cria o objeto da conta
	 */
	private Account2 buildAccountFromForm(){
		// Checks stop at the first failing field, in the order name, initial balance, icon
		// letters; the matching message is shown and null is returned.
		Account2 conta = new Account2();
		
		// Only an existing account gets an id, and a null id later marks the account as new for
		// the active flag.
		if (formState.getInt("cntId") > 0) 
			conta.setAccountId(formState.getInt("cntId"));
		
		String nome = DateMoneyUtils.toTrimmedString(formViews.nameInput.getText());
		if (nome == null || 
				nome.isEmpty()) {
			showErrorMessage(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_nome_conta)));
			return null;
		}
		conta.setName(nome);
		
		BigDecimal saldoInicial = DateMoneyUtils.parseBigDecimal(formViews.saldoInicialInput.getText()); 
		
		// A null parse result is reported as a missing required field.
		if (saldoInicial == null) {
			showErrorMessage(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_saldo_inicial)));
			return null;
		}
		conta.setInitialValue(saldoInicial);
		
		String letra = DateMoneyUtils.toTrimmedString(formViews.letterInput.getText());
		if (letra == null) {
			letra = "";
		}
		
		// The icon text must be exactly two characters after trimming: "Ba" passes, while "B" or
		// "Ban" fail with the size message.
		if (letra.isEmpty()) {
			showErrorMessage(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_letra_icone)));
			return null;
		} else if (letra.length() != 2) {
			showErrorMessage(getString(R.string.error_letra_icone_tamanho, getString(R.string.txt_letra_icone)));
			return null;
		}
		conta.setLetter(DateMoneyUtils.capitalize(letra));
		
		// The saved color is the palette entry at the spinner position, the same lookup the icon
		// preview uses.
		int colorPos = formViews.colorSpinner.getSelectedItemPosition();
		conta.setColor(ColorPalettes.getAccountColor(colorPos));

		// Salva a conta como ativa se for uma conta nova, se for edição salva de acordo com o radio
		conta.setActive(conta.getAccountId() == null || formViews.activeRadioGroup.getCheckedRadioButtonId() == R.id.radio_sim);
		
		return conta;
	}

	/**
	 * Atualiza o objeto que define a conta
	 */
	private void loadAccount(Integer cntId){
		Account2 conta;
		// A null id builds a blank AccountManager2.AccountBalance with a 0.00 starting balance.
		if (cntId != null) {
			AccountManager2 manager = new AccountManager2(this);
			conta = manager.getAccount(cntId);
			if (conta == null) {
				// A conta não existe mais no banco local. Abre um dialog avisando e fecha a activity
				showTimestampConflictError();
				return;
			}
		} else {
			conta = new AccountManager2.AccountBalance();
			conta.setInitialValue(new BigDecimal("0.00"));
		}
		
		// formState is filled only for a stored account. That is what marks the screen as editing
		// for the menu, the sync check and the guards in deleteAccount and inactivateAccount.
		if (conta.getAccountId() != null) {
			formState.putInt("cntId", conta.getAccountId());
			formState.putString("cntNome", conta.getName());
			formState.putBoolean("cntAtivo", conta.isActive());
			if (conta.getSyncTimestamp() != null) {
				// Left unset when the account has no timestamp, so the sync listener then reads 0.
				formState.putLong("syncTimestamp", conta.getSyncTimestamp());
			}
		}
		
		if (conta.getName() != null) {
			formViews.nameInput.setText(conta.getName());
		}

		// The balance is always written, so a new account starts with a formatted 0.00.
		formViews.saldoInicialInput.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(conta.getInitialValue(), true));
		
		if (conta.getLetter() != null) {
			formViews.letterInput.setText(conta.getLetter());
			formViews.iconView.setTitleText(conta.getLetter());
		}

		// Se a cor não estiver pré definida usa a primeira cor
		int spinnerPos = 0;
		if (conta.getColor() != null) {
			// Maps the stored color string back to its spinner position.
			spinnerPos = ColorPalettes.indexOfAccountColor(conta.getColor());
		}
		formViews.colorSpinner.setSelection(spinnerPos);

		// The radio group's first child means active and the second inactive; buildAccountFromForm
		// reads the choice back through R.id.radio_sim.
		RadioButton rgButton = (RadioButton) formViews.activeRadioGroup.getChildAt(conta.isActive() ? 0 : 1);
		rgButton.setChecked(true);
	}
	
	private void showErrorMessage(String msg){
        DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), msg);
	}
	
	/**
	 * Reads the typed money text as a value in cents. Every non-word character is stripped, so
	 * separators vanish and the remaining digits are shifted two places left: "12,345" becomes
	 * "12345" and then 123.45. Null or empty input gives 0.00, and text that still does not parse
	 * is reported to Analytics and also gives 0.00.
	 */
	private static BigDecimal parseMoney(String input) {
		if (input == null || input.isEmpty())  {
			input = "0";
		} else {
			input = input.trim();
		}
		
		int posPlus = input.indexOf('+');
		int posMinus = input.indexOf('-');
		int posLastMinus = input.lastIndexOf('-');
		
		// The result is negative only when the text has exactly one '-' and no '+': "-12,34" gives
		// -12.34, while "-1-2" and "+-5" stay positive.
		if (posPlus == -1 && posMinus != -1 && posMinus == posLastMinus) {
			posMinus = posLastMinus;
		} else {
			posMinus = -1;
		}

		// Removes every character other than letters, digits and underscore, including '.', ','
		// and the signs.
		String cleanString = input.replaceAll("[\\W]",""); 

		int dotFirstPos = cleanString.indexOf('.');
		int dotLastPos = cleanString.lastIndexOf('.');

		while(dotFirstPos != -1 && dotFirstPos != dotLastPos) {
			cleanString = cleanString.substring(0, dotLastPos)
					+ cleanString.substring(dotLastPos + 1, cleanString.length());

			dotFirstPos = cleanString.indexOf('.');
			dotLastPos = cleanString.lastIndexOf('.');
		}

		BigDecimal valor = null;
		try {
			valor = new BigDecimal(cleanString);
			valor = valor.movePointLeft(2);

			// Negation is applied only to a positive value, so a '-' typed before zero still
			// leaves 0.00.
			if (posMinus >= 0 && valor.signum() > 0) {
				valor = valor.negate();
			}
		} catch (NumberFormatException nfe) {
			Analytics.sendException("ContaActivity: { cleanString: " + cleanString + " | message: "
					+ nfe.getMessage() + "}");
			valor = new BigDecimal("0.00");
		}
		return valor;
	}
	
	/**
	 * Runs an empty background step so that onPostExecute, which runs on the UI thread, clears
	 * focus from the name and balance fields after onCreate has returned.
	 */
	private class ClearFocusTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (!isFinishing()) {
				formViews.nameInput.clearFocus();
				formViews.saldoInicialInput.clearFocus();
			}
		}
	}

	/**
	 * Keeps the two-letter icon text in step with typing. The field is held through a
	 * WeakReference, so a watcher whose view is gone does nothing.
	 */
	private class LetterTextWatcher implements TextWatcher {
		private final WeakReference<EditText> fieldRef;

		public LetterTextWatcher(EditText field) {
			this.fieldRef = new WeakReference<EditText>(field);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			EditText field = fieldRef.get();
			if (field == null) return;

			// Detached while it rewrites text, so its own setText call does not re-enter
			// afterTextChanged; it is reattached at the end.
			field.removeTextChangedListener(this);
			String letra = field.getText().toString().trim();
			// Text longer than one character is cut to its first two and capitalized: "carteira"
			// yields the capitalized form of "ca", while a single character passes unchanged.
			if (letra.length() > 1) {
				letra = DateMoneyUtils.capitalize(letra.substring(0, 2));
			}
			if (field.getId() == R.id.cntNome) {
				// Name edits copy the suggestion into the letter field, which runs that field's
				// own watcher and so updates the icon. The case-insensitive check leaves the
				// letter field alone when it already matches.
				if (!letra.equalsIgnoreCase(formViews.letterInput.getText().toString())) {
					formViews.letterInput.setText(letra);
				}
			} else if (field.getId() == R.id.cntLetra) {
				// Letter edits update the icon and write back the cut text, then move the cursor
				// to the end so typing continues after it.
				formViews.iconView.setTitleText(letra);
				field.setText(letra);
				field.setSelection(letra.length());
			}

			field.addTextChangedListener(this);
		}
	}

	/**
	 * Reformats the balance after each edit and clamps it to the range -9999999.99 to 9999999.99.
	 * Since parseMoney reads digits as cents, typing 5 after 12,34 gives 123.45, and 99999999,99
	 * is clamped to 9999999.99.
	 */
	private class MoneyTextWatcher implements TextWatcher {
		private final WeakReference<EditText> fieldRef;
		private final BigDecimal minValue = new BigDecimal("-9999999.99");
		private final BigDecimal maxValue = new BigDecimal("9999999.99");
		
		public MoneyTextWatcher(EditText field) {
			this.fieldRef = new WeakReference<EditText>(field);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){
		}

		@Override
		public void afterTextChanged(Editable s){
			EditText field = fieldRef.get();
			if (field == null) return;

			// Detached during the rewrite so setText does not trigger another round of parsing.
			field.removeTextChangedListener(this);
			BigDecimal quantia = parseMoney(s.toString());
			if (quantia.compareTo(maxValue) > 0) {
				quantia = maxValue;
            }
			if (quantia.compareTo(minValue) < 0) {
				quantia = minValue;
            }
	        
			String formattedText = DateMoneyUtils.formatCurrencyWithoutSymbol(quantia, true);
	
			field.setText(formattedText);
			// Keeps the cursor at the end so the next typed digit is appended, shifting the cents.
			field.setSelection(formattedText.length());

			field.addTextChangedListener(this);
		}
				
	}

	private class DoneActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		       // Only the Done action is consumed, hiding the keyboard and clearing focus; other
		       // actions return false and keep their default handling.
		       if (actionId == EditorInfo.IME_ACTION_DONE) {
		    	   // Remove o teclado da tela
		    	   InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    	   if (inputManager != null && v.getWindowToken() != null)
		    	   		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    	   
		    	   // Tira o foco do input
		    	   v.clearFocus();
		    	   return true;
		       }
		       return false;
		    }		
	}
	
	/**
	 * Holds the views looked up once in initViews, shared by the listeners, watchers and form
	 * methods.
	 */
	private class FormViews {
		public EditText nameInput;
		public EditText saldoInicialInput;
		public TextView saldoInicialLabel;
		public EditText letterInput;
		public Spinner colorSpinner;
		public CircleView iconView;
		View activeView;
		RadioGroup activeRadioGroup;
	}
}
