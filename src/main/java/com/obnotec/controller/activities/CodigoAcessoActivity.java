package com.obnotec.controller.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dao.UsuarioDao;
import com.obnotec.R;
import com.obnotec.utils.DialogUtils;

/**
 * Classe para mostrar tela de cadastro de codigo de acesso
 */
public class CodigoAcessoActivity extends AppCompatActivity implements DialogUtils.DialogListener
{
    // Campo A do codigo digitado
    private TextView firstDigitView;

    // Campo B do codigo digitado
    private TextView secondDigitView;

    // Campo C do codigo digitado
    private TextView thirdDigitView;

    // Campo D do codigo digitado
    private TextView fourthDigitView;

    private AccessCodeState codeState = null;

    /**
     * Define o resultado desta atividade
     * @param oKCode Código OK
     */
    private void finishWithResult(String oKCode)
    {
        setResult(RESULT_OK, new Intent().setAction(oKCode));

        finish();
    }

    @Override
    public boolean onPositiveClick(DialogUtils.DialogAction action, Object... params)
    {
        if(DialogUtils.DialogAction.LIMPAR_TELA.matchesCode(action))
            onClickLimpar(null);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 117)
        {
            if(resultCode != Activity.RESULT_OK)
            {
                getSharedPreferences("MeconPreferences", MODE_PRIVATE).edit().putBoolean("inBackground", true).apply();

                finish();

                // Envia o app para o background
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Chamado quando um botao de texto eh clicado
     * @param view View do botao
     */
    public void onClick(View view)
    {
        String value = (String) view.getTag();

        if(value == null)
            return;

        // Each of the first three digits returns at once; only the fourth falls through to
        // validation, and a fifth press (length already 4) reaches the error dialog.
        switch (codeState.digits.length())
        {
            case 0:
                codeState.digits += value;

                firstDigitView.setText("*");
            return;

            case 1:
                codeState.digits += value;

                secondDigitView.setText("*");
            return;

            case 2:
                codeState.digits += value;

                thirdDigitView.setText("*");
            return;

            case 3:
                codeState.digits += value;

                fourthDigitView.setText("*");
            break;
        }
        int message = R.string.error_codigo_invalido;

        // Three flows: setup first entry (no stored code), login (compare with the stored code),
        // and setup confirmation (compare with firstCode).
        if(codeState.digits.length() == 4)
        {
            if(codeState.firstCode == null)
            {
                if(codeState.userCode == null)
                {
                    // Caso o usuario esteja configurando, salva o primeiro codigo para confirmar
                    // e reseta o campo
                    codeState.firstCode = codeState.digits;

                    if(getSupportActionBar() != null)
                        getSupportActionBar().setTitle(getString(R.string.txt_confirme_codigo));

                    onClickLimpar(null);

                    return;
                }
                else
                {
                    // Caso o usuario esteja logando e digitou o correto, retorna sucesso sem o codigo
                    if(codeState.digits.compareTo(codeState.userCode) == 0)
                    {
                        // A login returns an empty action so the code is never passed back to the
                        // caller.
                        finishWithResult("");

                        return;
                    }
                }
            }
            else
            {
                // Caso o usuario esteja configurando e confirmou o codigo, retorna o codigo digitado
                if(codeState.digits.compareTo(codeState.firstCode) == 0)
                {
                    // A confirmed setup returns the new code as the intent action.
                    finishWithResult(codeState.digits);

                    return;
                }
                else
                    message = R.string.error_codigos_diferentes;
            }
        }

        // E finalmente exibe uma mensagem de erro
        DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.LIMPAR_TELA, getString(message));
    }

    /**
     * Chamado quando o botao de limpar eh clicado
     * @param view View do botao
     */
    public void onClickLimpar(View view)
    {
        firstDigitView.setText("");
        secondDigitView.setText("");
        thirdDigitView.setText("");
        fourthDigitView.setText("");

        codeState.digits = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_codigo_acesso);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Exibe o tolbar
        setSupportActionBar(toolbar);

        firstDigitView = (TextView) findViewById(R.id.codAcessoA);
        secondDigitView = (TextView) findViewById(R.id.codAcessoB);
        thirdDigitView = (TextView) findViewById(R.id.codAcessoC);
        fourthDigitView = (TextView) findViewById(R.id.codAcessoD);

        // Carrega o estado do codigo de acesso do usuario
        codeState = new AccessCodeState(this, savedInstanceState);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isHomeUpEnabled());

            if(codeState.firstCode != null)
            {
                // Se o primeiro codigo eh diferente de nulo, é a confirmacao do novo codigo
                getSupportActionBar().setTitle(getString(R.string.txt_confirme_codigo));
            }
            else if(codeState.userCode == null)
            {
                // Caso contrario esta cadastrando
                getSupportActionBar().setTitle(getString(R.string.txt_codigo_novo));
            }
            else
            {
                // Do contrario o usuário esta realizando login
                getSupportActionBar().setTitle(getString(R.string.txt_informe_codigo));
            }
        }

        // Restores the masked display from the saved digits after recreation.
        if(codeState.digits.length() > 0)
        {
            firstDigitView.setText("*");

            if(codeState.digits.length() > 1)
            {
                secondDigitView.setText("*");

                if(codeState.digits.length() > 2)
                {
                    thirdDigitView.setText("*");

                    if(codeState.digits.length() > 3)
                        fourthDigitView.setText("*");
                }
            }
        }
    }

    @Override
    public boolean onNegativeClick(DialogUtils.DialogAction action, Object... params)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // All three values are saved, so a setup in progress survives recreation without going
        // back to the database.
        outState.putString("codigoAtual", codeState.digits);
        outState.putString("codigoAnterior", codeState.firstCode);
        outState.putString("usuarioCodAcesso", codeState.userCode);

        super.onSaveInstanceState(outState);
    }

    /**
     * Informa se o botao de voltar esta habilitado
     *
     * @return {@code true} se o botao de voltar deve ser exibido
     */
    protected boolean isHomeUpEnabled()
    {
        // Habilita a setinha de voltar por padrao
        return true;
    }

    @Override
    public void onCancelClick(DialogUtils.DialogAction action, Bundle args)
    {

    }

    @Override
    public void onMultiChoiceConfirm(DialogUtils.DialogAction action, Bundle options, boolean[] choices)
    {

    }

    @Override
    public void onSingleChoiceClick(DialogUtils.DialogAction action, Bundle options, int choice)
    {

    }

    private static class AccessCodeState
    {
        String digits = "";

        String firstCode = null;

        String userCode = null;

        public AccessCodeState(Context context, Bundle savedInstanceState)
        {
            // On a fresh start the stored code comes from the logged-in user; null means none is
            // set and the screen runs in setup mode.
            if(savedInstanceState == null)
            {
                // Carrega o usuario logado para capturar o codigo de acesso
                UsuarioDao mDao = new UsuarioDao(context);

                userCode = mDao.findLoggedUser().getAccessCode();
            }
            else
            {
                digits = savedInstanceState.getString("codigoAtual");
                firstCode = savedInstanceState.getString("codigoAnterior");
                userCode = savedInstanceState.getString("usuarioCodAcesso");
            }
        }
    }
}
