/*
 * Sizes a calculator-based activity as a floating, roughly square window and then runs the shared
 * calculator setup. onCreate first works out the window size from the screen metrics and three
 * dimension resources. It then applies that size to the window, inflates the value layout and
 * replaces the action bar with the layout's toolbar.
 */
package com.obnotec.controller.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.obnotec.R;

public class TransacaoValorDialogActivity extends CalculatorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPadding = getResources().getDimensionPixelSize(R.dimen.dialog_valor_floating_space);
        int desiredWidth = getResources().getDimensionPixelSize(R.dimen.dialog_valor_floating_width);
        int desiredHeight = getResources().getDimensionPixelSize(R.dimen.dialog_valor_floating_height);
        // Each side is capped by the screen size minus the spacing resource and by its desired
        // size, so the window never spills off small screens.
        int width = Math.min(metrics.widthPixels - widthPadding, desiredWidth);
        int height = Math.min(metrics.heightPixels - widthPadding, desiredHeight);
        // Example with a 400x700 px screen, spacing 20, desired 320x360: width = min(380, 320) =
        // 320 and height = min(680, 360) = 360; since width <= height, height becomes 320 + 20 =
        // 340.
        if (width > height) {
            width = height;
        } else {
            height = width + widthPadding;
        }

        // define o tamanho da atividade como se ela fosse uma janela flutuante
        applyWindowLayout(width, height, 1, 0.4f);

        // setupViews looks views up by id, so it must run after setContentView.
        setContentView(R.layout.fragment_trs_valor);
        setupViews(savedInstanceState);

        // substitui a barra padrão por uma customizada
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Aplica um tamanho flutuante à janela da activity com as opções informadas.
     *
     * @param width     A largura (em pixels) da janela
     * @param height    A altura (em pixels) da janela
     * @param alpha     Nível de transparência da janela (1=totalmente opaco, 0=totalmente transparente)
     * @param dimAmount Escurecimento do fundo da janela (0=mesma luminosidade, 1=totalmente escuro)
     */
    protected void applyWindowLayout(int width, int height, int alpha, float dimAmount) {
        // alpha is an int, so only 0 or 1 can be passed; the caller passes 1, a fully opaque
        // window.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        params.height = height;
        params.alpha = alpha;
        params.dimAmount = dimAmount;
        // escurece o conteúdo atrás da janela
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);
    }
}
