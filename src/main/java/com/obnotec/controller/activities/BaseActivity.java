/*
 * Shared base for activities, offering small window and menu helpers. It can hide the soft
 * keyboard, size the window as a floating dialog from dimension resources and read the theme flag
 * isFloatingWindow. It also handles the up arrow and the help menu item for every subclass.
 */
package com.obnotec.controller.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.obnotec.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Esconde o teclado Android se estiver visível.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Aplica um tamanho flutuante à janela da activity com as opções informadas.
     *
     * @param widthResId     Recurso de dimensão com a largura da janela
     * @param heightResId    Recurso de dimensão com a altura da janela
     * @param alpha         Nível de transparência da janela (1=totalmente opaco, 0=totalmente transparente)
     * @param dimAmount     Escurecimento do fundo da janela (0=mesma luminosidade, 1=totalmente escuro)
     */
    protected void applyFloatingWindowLayout(int widthResId, int heightResId, int alpha, float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // substitui width/height para coincidir com o tamanho definido dentro do app
        params.width = getResources().getDimensionPixelSize(widthResId);
        params.height = getResources().getDimensionPixelSize(heightResId);
        // alpha is an int, so only fully opaque (1) or fully transparent (0) are possible.
        params.alpha = alpha;
        params.dimAmount = dimAmount;
        // escurece o conteúdo atrás da janela
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // aplica novos parâmetros
        window.setAttributes(params);
        // define que a activity não será destruída quando o usuário tocar fora dela
        setFinishOnTouchOutside(false);
    }

    /**
     * Verifica se a activity está rodando dentro de uma janela flutuante.
     */
    protected boolean isFloatingWindow() {
        Resources.Theme theme = getTheme();
        TypedValue outValue = new TypedValue();
        // Passing true follows attribute references to the final value. Without the attribute in
        // the theme, the method reports false.
        if (theme != null && theme.resolveAttribute(R.attr.isFloatingWindow, outValue, true)) {
            // A boolean attribute resolves to a nonzero data value when true.
            return outValue.data != 0;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // botão "Voltar" na ActionBar foi pressionado
                onBackPressed();
                return true;
            // The help item opens AjudaActivity from any subclass whose menu contains it.
            case R.id.menu_item_ajuda:
                startActivity(new Intent(this, AjudaActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
