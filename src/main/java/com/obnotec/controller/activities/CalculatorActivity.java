/*
 * Abstract calculator for entering a money amount, which subclasses inflate and then start through
 * setupViews. The amount is kept as a string of cent digits in currentValue. A pending operation
 * is held in operator and operand until = or another operator evaluates it left to right. Each
 * public onClick handler receives the pressed view, whose tag carries the digit or operator, then
 * changes that state and redraws through refreshDisplay. Confirming checks the range and returns
 * the type and formatted value to the caller with RESULT_OK. The state is saved to and restored
 * from the instance bundle under the same keys it reads from the starting intent.
 */
package com.obnotec.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.obnotec.R;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.UiUtils;

import com.obnotec.model.types.TransactionTypes;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class CalculatorActivity extends AppCompatActivity implements DialogUtils.DialogListener {

    /**
     * ZERO_VALUE is only formatted into the error message for the lower bound. MAX_VALUE equals
     * nine cent digits, the longest entry allowed, but sums and products can exceed it, so
     * onClickContinuar checks again.
     */
    private static BigDecimal ZERO_VALUE = new BigDecimal("0.00");
    private static BigDecimal MAX_VALUE = new BigDecimal("9999999.99");

    private TextView valueText;
    private TextView decimalButton;
    private Toolbar toolbar;
    private Spinner typeSpinner;

    private Character decimalSeparator;
    private String decimalPlaceholder;
    private Character valueType;
    private Character transactionType;
    private int totalAccounts;

    private View valuesView;
    /**
     * -1 means no pending operation, and 0 to 3 mean + − × ÷, matching operatorLabel and
     * onClickResultado.
     */
    private int operator;
    /**
     * Cent digits, so "1234" stands for 12.34; after a subtraction it may start with "-".
     */
    private String currentValue;
    /**
     * For + and − it holds cent digits like currentValue; for × and ÷ it holds plain decimal text
     * with decimalSeparator, e.g. "1,5".
     */
    private String operand;

    // Listener para o evento de mudança de seleção do tipo de transação
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spinner = (Spinner) parent;
            if (spinner != null) {
                int selectedIndex = spinner.getSelectedItemPosition();
                if (spinner.getId() == R.id.tipoTransacao) {
                    // The spinner position is mapped to a coded type relative to the current
                    // transactionType.
                    TransactionTypes.CodedType selectedType = TransactionTypes.fromIndex(transactionType, selectedIndex);
                    if (selectedType != null) {
                        updateTransactionType(selectedType.getValue());
                    }
                }
            }
        }

        // Método executado quando o item atualmente selecionado some
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Valida o tipo de transação selecionado e atualiza as cores do cabecalho conforme ele.
     */
    private void updateTransactionType(Object newType) {
        TransactionTypes.CodedType codedType = TransactionTypes.fromValue(transactionType, newType);
        if (codedType == null) {
            return;
        }
        // -1 means the type is allowed. Any other value is the string resource shown in the error
        // dialog, and the spinner falls back to its first entry.
        int errorId = TransactionTypes.errorFor(transactionType, codedType, totalAccounts);
        if (errorId != -1) {
            typeSpinner.setSelection(0);
            DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.ACAO_ERRO, getString(errorId));
            return;
        }
        // colors[0] paints the toolbar and value panel, and colors[1] paints the status bar.
        int[] colors = TransactionTypes.colorsFor(transactionType, codedType.getValue());
        if (toolbar != null) {
            toolbar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), colors[0]));
        }
        valuesView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), colors[0]));
        if (UiUtils.isLollipopOrLater()) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(getBaseContext(), colors[1]));
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // A null newType comes from setupViews when no tipoValor was given. Colors may still be
        // applied, but valueType and the spinner selection stay untouched.
        if (newType == null) {
            return;
        }
        this.valueType = codedType.getValue();
        typeSpinner.setSelection(codedType.getIndex());
    }

    /**
     * Normaliza um número decimal, removendo todos os espaços em brancos e separadores de milhar.
     *
     * @param number String contendo o número a ser normalizado.
     * @return String contendo o número decimal normalizado.
     */
    private String normalizeNumber(String number) {
        if (number == null || number.isEmpty()) {
            number = "0";
        }
        // Strips whitespace, commas and dots so a two-decimal value becomes its cents, e.g.
        // "1.234,56" becomes "123456". A lone "-", which is left after deleting the digits of
        // "-5", becomes "0" so BigDecimal can parse it.
        number = number.trim().replaceAll("[\\s,.]", "");
        if (number.length() == 1 && number.equalsIgnoreCase("-")) {
            number = "0";
        }
        return number;
    }

    /**
     * Converte o valor numérico informado e retorna um BigDecimal normalizado.
     *
     * @param amount O valor numérico a ser convertido.
     * @return Valor numérico convertido em BigDecimal.
     */
    private BigDecimal parseAmount(String amount) {
        amount = normalizeNumber(amount);
        // Always yields scale 2: "123456" becomes 1234.56 and "0" becomes 0.00.
        return new BigDecimal(amount).movePointLeft(2);
    }

    // formata o display
    private String formatAmount(String amount) {
        BigDecimal value = parseAmount(amount);
        // The currency symbol is shown only with no pending operator, leaving room for the
        // operator and operand.
        if (operator == -1) {
            return DateMoneyUtils.formatCurrency(value, true);
        }
        return DateMoneyUtils.formatCurrencyWithoutSymbol(value, true);
    }

    // retorna o operador do display
    private String operatorLabel() {
        if (operator == -1) {
            return "";
        }
        String label;
        switch (operator) {
            case 0:
                label = " +";
                break;
            case 1:
                label = " \u2212";
                break;
            case 2:
                label = " \u00D7";
                break;
            default:
                label = " \u00F7";
                break;
        }
        if (operand.length() == 0) {
            return label;
        }
        // + and − operands are shown as money; × and ÷ operands are shown as typed, e.g. " × 1,5".
        if (operator < 2) {
            return label + " " + formatAmount(operand);
        }
        return label + " " + operand;
    }

    // obtem o operando do valor montado
    private BigDecimal parseOperand(String operand) {
        if (operator < 2) {
            return parseAmount(operand);
        }
        if (operand.isEmpty()) {
            operand = "0";
        } else {
            operand = operand.trim().replaceAll("[\\s]", "");
        }
        // The local separator becomes '.', and a trailing one is dropped, so "2," parses as 2.
        operand = operand.replace(decimalSeparator, '.');
        if (operand.charAt(operand.length() - 1) == '.') {
            operand = operand.substring(0, operand.length() - 1);
        }
        if (operand.length() == 0) {
            operand = "0";
        }
        return new BigDecimal(operand);
    }

    // atualiza a interface do display
    private void refreshDisplay() {
        // While cents are being entered the key shows the placeholder, e.g. ",00"; for × and ÷
        // factors it shows just the separator.
        decimalButton.setText(operator < 2 ? decimalPlaceholder : String.valueOf(decimalSeparator));
        String displayText = formatAmount(currentValue) + operatorLabel();
        valueText.setText(displayText);
    }

    // Método chamado quando uma outra activity retorna o resultado
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 117, any result other than RESULT_OK sets the "inBackground" flag,
        // closes this screen and sends the task to the background.
        if (requestCode == 117) {
            if (resultCode != RESULT_OK) {
                SharedPreferences preferences = getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("inBackground", true).apply();
                finish();
                moveTaskToBack(true);
            }
        }
    }

    // Método chamado quando o botão apagar é clicado
    public void onClickApagar(View view) {
        // With a pending operator, deleting acts on the operand first; an empty operand cancels
        // the operator.
        if (operator != -1) {
            // apaga último dígito do operando (se existir)
            if (operand.length() > 0) {
                operand = operand.substring(0, operand.length() - 1);
            } else {
                // reseta operador
                operator = -1;
                operand = "";
            }
        } else {
            // montando o primeiro número
            if (currentValue.length() > 0) {
                currentValue = currentValue.substring(0, currentValue.length() - 1);
            } else {
                // retorna a zero
                currentValue = "0";
            }
        }
        refreshDisplay();
    }

    // Método chamado quando o botão de confirmar é clicado
    public void onClickContinuar(View view) {
        // A pending operation is evaluated first, so the range checks apply to the final value.
        if (operator != -1) {
            onClickResultado(view);
        }
        BigDecimal value = parseAmount(currentValue);
        if (value.signum() < 0) {
            // o valor não pode ser negativo
            DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.ACAO_ERRO,
                    getString(R.string.error_valor_menor_que, DateMoneyUtils.formatCurrency(ZERO_VALUE, true)));
            return;
        }
        if (value.compareTo(MAX_VALUE) > 0) {
            // o valor não pode ser maior do que o máximo permitido
            DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.ACAO_ERRO,
                    getString(R.string.error_valor_maior_que, DateMoneyUtils.formatCurrency(MAX_VALUE, true)));
            return;
        }
        // retorna para o chamador da atividade
        Intent returnIntent = new Intent();
        returnIntent.putExtra("tipo", valueType);
        returnIntent.putExtra("valor", DateMoneyUtils.formatCurrencyWithoutSymbol(value, true));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    // Método chamado quando algum dos botões 0-9 são clicados
    public void onClickNumero(View view) {
        if (operator != -1) {
            // Entry stops at nine digits, the length of MAX_VALUE in cents; a leading "-" counts
            // toward the limit.
            if (operand.length() > 8) {
                return;
            }
            operand += view.getTag();
        } else {
            if (currentValue.length() > 8) {
                return;
            }
            currentValue += view.getTag();
            // parseInt drops leading zeros, so "0" followed by 5 gives "5"; nine digits always fit
            // in an int.
            currentValue = String.valueOf(Integer.parseInt(currentValue));
        }
        refreshDisplay();
    }

    // Método chamado quando algum dos botões de operadores são clicados
    public void onClickOperacao(View view) {
        // The tag must be "0" to "3". Chains run left to right, so 2 + 3 × 4 gives 20. With an
        // empty operand, onClickResultado returns early, so pressing a second operator just
        // replaces the first.
        int newOperator = Integer.valueOf((String) view.getTag());
        if (operator != -1) {
            onClickResultado(view);
        }
        operator = newOperator;
        refreshDisplay();
    }

    // Método chamado quando o botão ponto decimal / "00" são clicados
    public void onClickPonto(View view) {
        if (operator == -1) {
            if (currentValue.length() > 7) {
                return;
            }
            // Appending "00" multiplies by 100, so "12" (0.12) becomes "1200" (12.00). The limit
            // of 7 keeps the result at no more than nine digits.
            currentValue += "00";
            currentValue = String.valueOf(Integer.parseInt(currentValue));
        } else if (operator < 2) {
            if (operand.length() > 7) {
                return;
            }
            // "00" on an empty operand is ignored so the operand never starts with zeros.
            operand += (operand.length() > 0 ? "00" : "");
        } else {
            // Only one separator is allowed; an empty factor gets a leading zero, so it becomes
            // "0,".
            if (operand.indexOf(decimalSeparator) != -1) {
                return;
            }
            operand = operand.length() > 0 ? operand : "0";
            operand += (decimalSeparator);
        }
        refreshDisplay();
    }

    // Método chamado quando o botão igual é clicado
    public void onClickResultado(View view) {
        if (operator == -1 || operand.isEmpty()) {
            return;
        }
        BigDecimal a = parseAmount(currentValue);
        BigDecimal b = parseOperand(operand);
        // For × and ÷, a zero on either side gives 0 directly, so division by zero is never
        // attempted.
        if (operator > 1 && (b.signum() == 0 || a.signum() == 0)) {
            currentValue = "0";
        } else {
            BigDecimal result;
            switch (operator) {
                case 0:
                    result = a.add(b);
                    break;
                case 1:
                    result = a.subtract(b);
                    break;
                case 2:
                    // For example, 12.34 × 1.5 = 18.510, rounded half-even to 18.51, so
                    // currentValue becomes "1851".
                    result = a.multiply(b).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                    break;
                default:
                    // The quotient keeps a's scale of 2, rounding half up: 10.00 ÷ 3 gives 3.33.
                    result = a.divide(b, RoundingMode.HALF_UP);
                    break;
            }
            // At scale 2, toString has no exponent, and normalizing turns it back into cents:
            // "-5.00" becomes "-500".
            currentValue = normalizeNumber(result.toString());
        }
        operator = -1;
        operand = "";
        refreshDisplay();
    }

    // Método chamado quando o botão Voltar da ActionBar é clicado
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Método chamado para salvar o estado da activity (chamado antes da mesma ser destruída)
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys are the ones the restore branch of setupViews reads back.
        savedInstanceState.putString("valor", currentValue);
        if (this.valueType != null) {
            savedInstanceState.putChar("tipoValor", valueType);
        }
        if (this.transactionType != null) {
            savedInstanceState.putChar("tipoTransacao", transactionType);
        }
        savedInstanceState.putInt("operador", operator);
        savedInstanceState.putString("operando", operand);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Configura os componentes utilizados na tela.
     *
     * @param savedInstanceState estado salvo da activity, ou null na primeira criação
     */
    protected void setupViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras, since they are read here without a null check.
        this.totalAccounts = extras.getInt("totalContas", 0);
        Character systemSeparator = DateMoneyUtils.getDecimalSeparator();
        // Falls back to '.' when no separator is available.
        this.decimalSeparator = systemSeparator == null ? '.' : systemSeparator;
        this.decimalPlaceholder = decimalSeparator + "00";
        if (savedInstanceState == null) {
            // retorna do Intent informado pelo usuario
            operator = -1;
            operand = "";
            // The incoming "valor" goes through the same normalization, so it is read as cents.
            currentValue = getIntent().getExtras().getString("valor");
            currentValue = normalizeNumber(currentValue);
            if (getIntent().getExtras().containsKey("tipoTransacao")) {
                transactionType = getIntent().getExtras().getChar("tipoTransacao");
            }
            if (getIntent().getExtras().containsKey("tipoValor")) {
                valueType = getIntent().getExtras().getChar("tipoValor");
            }
        } else {
            // restaura o estado salvo
            operand = savedInstanceState.getString("operando");
            // Missing entries default to no operator and a zero value.
            operator = savedInstanceState.getInt("operador", -1);
            currentValue = savedInstanceState.getString("valor", "0");
            if (savedInstanceState.containsKey("tipoTransacao")) {
                transactionType = savedInstanceState.getChar("tipoTransacao");
            }
            if (savedInstanceState.containsKey("tipoValor")) {
                valueType = savedInstanceState.getChar("tipoValor");
            }
        }

        valuesView = findViewById(R.id.view_valores);
        valueText = (TextView) findViewById(R.id.valor);
        typeSpinner = (Spinner) findViewById(R.id.tipoTransacao);

        // The type spinner appears only when a tipoValor was supplied; its entries depend on
        // transactionType.
        if (valueType != null) {
            // cria o spinner para definir o tipo de transacao
            typeSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this,
                    TransactionTypes.arrayFor(this.transactionType), R.layout.spinner_text_white_padding);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);
            typeSpinner.setOnItemSelectedListener(spinnerListener);
        } else {
            // esconde o spinner de tipo de transação
            typeSpinner.setVisibility(View.GONE);
        }

        decimalButton = (TextView) findViewById(R.id.btPonto);
        decimalButton.setText(decimalPlaceholder);

        View deleteButton = findViewById(R.id.btApagar);
        if (deleteButton != null) {
            // adiciona evento de click longo
            deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // reseta a calculadora
                    CalculatorActivity.this.currentValue = "0";
                    CalculatorActivity.this.operator = -1;
                    CalculatorActivity.this.operand = "";
                    // atualiza o layout
                    CalculatorActivity.this.refreshDisplay();
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
        }

        // atualiza a interface
        updateTransactionType(valueType);
        refreshDisplay();
    }

    @Override
    public boolean onPositiveClick(DialogUtils.DialogAction action, Object... params) {
        // None of the dialog callbacks act, and the boolean ones always return true.
        return true;
    }

    @Override
    public void onCancelClick(DialogUtils.DialogAction action, Bundle params) {
    }

    @Override
    public boolean onNegativeClick(DialogUtils.DialogAction action, Object... params) {
        return true;
    }

    @Override
    public void onMultiChoiceConfirm(DialogUtils.DialogAction action, Bundle params, boolean[] checkedItems) {

    }

    @Override
    public void onSingleChoiceClick(DialogUtils.DialogAction action, Bundle params, int selectedItem) {
    }
}
