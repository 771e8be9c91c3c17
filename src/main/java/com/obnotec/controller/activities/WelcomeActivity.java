/*
 * Runs the onboarding screen: a two-page pager with dot indicators plus login and register
 * buttons. The adapter supplies one LayoutFragment per page, and the page listener repaints the
 * dots whenever the selected page changes. Login opens InicioActivity. Register first writes a
 * new-user flag where the Flutter side can read it, then starts the Flutter activity for a result.
 * Back steps the pager back one page before it lets the activity close.
 */
package com.obnotec.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnotec.R;
import com.obnotec.utils.Analytics;

import app.transactions.LayoutFragment;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private Button registerButton;
    private Button loginButton;

    // configura as bolinhas indicadoras
    private void setupIndicators() {
        indicatorLayout = findViewById(R.id.circles);
        // Converts 2 dp to pixels with rounding, e.g. density 3.0 gives 6.5, truncated to 6 px;
        // the margins set below are raw pixels instead.
        int margin = (int) (getResources().getDisplayMetrics().density * 2 + 0.5f);
        // The dot count of 2 must match the adapter's getCount() and the bound in updateIndicators, or
        // getChildAt would return missing children.
        for (int i = 0; i < 2; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.gm_indicator_disabled);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            imageView.setLayoutParams(params);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(margin, 0, margin, 0);
            indicatorLayout.addView(imageView);
        }
        // primeira posição está selecionada
        updateIndicators(0);
    }

    private void setupButtonListeners() {
        loginButton.setOnClickListener(this::onLoginClicked);
        registerButton.setOnClickListener(this::onRegisterClicked);
    }

    private void onLoginClicked(View view) {
        startActivity(new Intent(WelcomeActivity.this, InicioActivity.class));
    }

    private void onRegisterClicked(View view) {
        startFlutterRegistration();
    }

    /**
     * Page count and page contents are fixed: getCount() always reports 2 pages, and getItem maps position 0
     * and 1 to the two welcome layouts.
     */
    private static class OnboardingPagerAdapter extends FragmentPagerAdapter {

        private OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return LayoutFragment.newInstance(R.layout.fragment_welcome1);
                case 1:
                    return LayoutFragment.newInstance(R.layout.fragment_welcome2);
            }
            // Reached only for positions beyond the two pages reported by getCount().
            return null;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Repaints the dots for the newly selected page; the other two callbacks deliberately
            // do nothing.
            WelcomeActivity.this.updateIndicators(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    // atualiza as bolinhas indicadoras conforme o pager é deslocado
    private void updateIndicators(int position) {
        // Positions of 2 or more are ignored. The indicatorLayout must already be filled by
        // setupIndicators, otherwise the cast children would be null.
        if (position < 2) {
            for (int i = 0; i < 2; i++) {
                ImageView indicator = (ImageView) indicatorLayout.getChildAt(i);
                if (i == position) {
                    indicator.setBackgroundResource(R.drawable.gm_indicator_actived);
                } else {
                    indicator.setBackgroundResource(R.drawable.gm_indicator_disabled);
                }
            }
        }
    }

    /**
     * Inicia a atividade de cadastro do Flutter.
     */
    protected void startFlutterRegistration() {
        // Uses the file name and "flutter." key prefix that the Flutter shared_preferences plugin
        // reads on Android, so the Dart side sees the flag as "newUser".
        SharedPreferences sharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("flutter.newUser", true).apply();
        Intent flutterIntent = FlutterFragmentActivity.withNewEngine().build(this);
        // The result comes back under request code 100.
        startActivityForResult(flutterIntent, 100);
    }

    // Método chamado quando a tecla Voltar é pressionada
    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            // se o pager está na primeira página, encerra a atividade
            super.onBackPressed();
        } else {
            // retrocede para a página anterior
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    // Método chamado na criação da atividade
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Both buttons must be found before setupButtonListeners runs, or their listeners would be
        // attached to null.
        this.registerButton = (Button) findViewById(R.id.btn_cadastro);
        this.loginButton = (Button) findViewById(R.id.btn_login);

        // obtém o pager do layout da atividade
        this.viewPager = findViewById(R.id.pager);
        // seta listener para o evento de mudança de página
        this.viewPager.addOnPageChangeListener(new PageChangeListener());
        // seta o adapter do pager
        this.viewPager.setAdapter(new OnboardingPagerAdapter(getSupportFragmentManager()));

        setupIndicators();
        setupButtonListeners();

        // registra no Analytics
        Analytics.sendScreenName("Onboarding - ME");
    }

    // Método chamado na destruição da atividade
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
    }
}
