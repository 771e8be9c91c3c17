/*
 * Runs the app's entry screens. One activity swaps five nested fragment screens by numeric id:
 * onboarding, provider choice, email login, signup and loading. It also drives email, Google
 * account and Facebook sign-in. Sign-in outcomes come back as EventHub events that the activity
 * subscribes to in onResume; the handlers stop the progress dialog, store credentials in the
 * shared loginData bundle and call SyncActions. Task dialogs report through the DialogListener
 * methods, which first offer the outcome to the current fragment's handleTaskResult or
 * handleEvent. A completed sync opens the navigation drawer activity, and some paths hand off to a
 * Flutter activity whose result closes this one.
 */
package com.obnotec.controller.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obnotec.R;
import com.obnotec.controller.custom.BlurringView;
import com.obnotec.controller.custom.ProgressTask;
import com.obnotec.controller.custom.SyncProgressTask;
import com.obnotec.sync.SyncProto.SyncRequest;
import com.obnotec.sync.ServerSync;
import com.obnotec.sync.SyncActions;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;

import app.events.EventHub;
import app.transactions.TitledFragment;

import io.flutter.embedding.android.FlutterFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class InicioActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, DialogUtils.DialogListener
{
	/**
	 * Container that holds the fragment screens. Every Snackbar shown by the activity or its
	 * nested fragments uses it as the anchor view.
	 */
	private View rootView;
	/**
	 * True only when onCreate ran without saved state. onPostResume reads it once and clears it,
	 * then shows either the login screen or the error passed in the intent.
	 */
	private boolean firstLaunch = false;
    /**
     * Receives the Facebook login result that onActivityResult forwards. It is created and
     * registered in onCreate so it exists before any login result can come back.
     */
    protected CallbackManager facebookCallbackManager;

	/**
	 * Set once state has been saved, and cleared in onStart and onResume. The event and dialog
	 * handlers check it and skip showing dialogs while the activity is past its saved state.
	 */
	private boolean paused;
	/**
	 * String resource id read from the "displayErrorMessage" intent extra, or -1 when the extra is
	 * absent. Any other value makes the first onPostResume show that error instead of the login
	 * screen.
	 */
	private int errorMessageCode = -1;

	/**
	 * The screen last committed by showFragment, or the one restored in onCreate. Back handling
	 * reads its screen id, and the dialog callbacks pass task outcomes to it.
	 */
	private InicioFragment currentFragment;
	/**
	 * Credentials shared between login steps and screens. "isLoginExterno" and "emailAccount" are
	 * written when a Google or Facebook attempt starts; "email", "authToken" and "authServico" are
	 * written once a token arrives. LoginFragment and SignupFragment remove the first two when
	 * they are destroyed.
	 */
	private Bundle loginData = new Bundle();

	/**
	 * Turns the AccountManager token request into EventHub events. On success the whole result
	 * bundle is published as "doGoogleLogin", where googleLoginCallback finds either a consent
	 * intent or the token itself.
	 */
	private static class GoogleAccountCallback implements AccountManagerCallback<Bundle>
	{
		public void run(AccountManagerFuture<Bundle> task)
		{
			try {
				EventHub.publish("doGoogleLogin", task.getResult());
			}
			catch (AuthenticatorException | IOException ex) {
				// Authenticator and I/O failures carry a retry message id, so loginErrorCallback
				// both stops the progress dialog and shows an error dialog.
				EventHub.publish("doLoginError", R.string.error_tentar_novamente);
				ex.printStackTrace();
			}
			catch (OperationCanceledException ex) {
				// A cancelled request publishes no message id, so loginErrorCallback only stops
				// the progress dialog and shows nothing.
				EventHub.publish("doLoginError");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Callback of the Handler given to getAuthToken. Any plain message handed to it is reported as
	 * a login error without a message id.
	 */
	private class LoginErrorCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			EventHub.publish("doLoginError");
			return false;
		}
	}

	/**
	 * Screen 1, where the user picks Google, Facebook or email sign-in. createFragment also
	 * returns this screen for any id it doesn't map.
	 */
	public static class MainFragment extends InicioFragment
	{
		@Override
		public int getScreenId()
		{
			return 1;
		}

		@Override
		public String getFragmentTag()
		{
			return "fragment_main";
		}

		@Override
		protected int getTitleResId()
		{
			return R.string.screen_inicio_main;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.fragment_inicio_main, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			View button;

			button = view.findViewById(R.id.button_google);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The first two taps without permission each clear a preference flag and
					// request the permissions directly. From the third tap on, if the system would
					// show a rationale for neither permission, the request is treated as blocked:
					// a Snackbar links to the app's settings page and nothing is requested.
					if (! ActivityHelper.hasAccountPermissions(getActivity())) {
						SharedPreferences preferences = getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
						boolean firstRequest = preferences.getBoolean("firstRequestGetAccount", true);
						if (firstRequest) {
							preferences.edit().putBoolean("firstRequestGetAccount", false).apply();
						}
						else if (preferences.getBoolean("requestAgainGetAccount", true)) {
							preferences.edit().putBoolean("requestAgainGetAccount", false).apply();
						}
						else {
							boolean shouldRequestACCOUNTS = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS);
							boolean shouldRequestCONTACTS = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS);

							if (! shouldRequestACCOUNTS && ! shouldRequestCONTACTS) {
								Snackbar snackbar = Snackbar.make(((InicioActivity) getActivity()).rootView, R.string.permission_get_accounts, Snackbar.LENGTH_LONG);
								snackbar.setAction(R.string.nav_configuracoes, new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{
										Intent intent = new Intent()
											.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
											.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
										getActivity().startActivity(intent);
									}
								});
								snackbar.show();
								return;
							}
						}
						// Request code 0 is the code onRequestPermissionsResult handles. A grant
						// there only shows a Snackbar, so the user taps the button again to reach
						// the account chooser.
						ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, 0);
					}
					else
					{
						((InicioActivity) getActivity()).pickGoogleAccount();
					}
				}
			});

			button = view.findViewById(R.id.button_facebook);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					((InicioActivity) getActivity()).loginWithFacebook();
				}
			});

			button = view.findViewById(R.id.button_email);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// getActivity is null once the fragment is detached, so a late click does
					// nothing.
					if (! isAdded()) return;

					((InicioActivity) getActivity()).showFragment(2, null);
				}
			});
		}

		/**
		 * Returning false tells onCancelClick that this screen handled the task. A successful
		 * login moves to the loading screen (4) and logs an event for the provider stored in
		 * loginData. Every other outcome returns true, so ActivityHelper shows its default result.
		 */
		@Override
		public boolean handleTaskResult(DialogUtils.DialogAction action, Bundle data)
		{
			if (! isAdded()) {
				return true;
			}

			if (DialogUtils.DialogAction.TASK_PROGRESS.matchesCode(action) && data != null && data.getBoolean("success")) {
				((InicioActivity) getActivity()).showFragment(4, null);
				// Gerar Analytics de acordo com a plataforma que foi feito o login (Google/Facebook)
				String authServico = ((InicioActivity) getActivity()).getLoginData().getString("authServico");
				if(authServico != null) {
					if(authServico.equals("google")) {
						Analytics.sendEvent("usuario", "loginGoogle", null, null);
					} else if(authServico.equals("facebook")) {
						Analytics.sendEvent("usuario", "loginFacebook", null, null);
					}
				}

				return false;
			}
			return true;
		}
	}

	/**
	 * Screen 3. Its arguments pick the mode. When they hold "authServico" (unknownUserCallback
	 * puts it there along with "email" and "authToken"), the user signs up with an external
	 * account and only sees the email. Otherwise the email and password form is used.
	 */
	public static class SignupFragment extends InicioFragment
	{
		@Override
		public int getScreenId()
		{
			return 3;
		}

		@Override
		public String getFragmentTag()
		{
			return "fragment_cadastro";
		}

		@Override
		protected int getTitleResId()
		{
			return R.string.screen_inicio_cadastro;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(isExternalSignup() ? R.layout.fragment_inicio_cadastro_externo : R.layout.fragment_inicio_cadastro, container, false);
		}

		@Override
		public void onDestroy()
		{
			// Clears the external-login markers from the activity so the next attempt on another
			// screen is not treated as external.
			super.onDestroy();
			((InicioActivity) getActivity()).getLoginData().remove("emailAccount");
			((InicioActivity) getActivity()).getLoginData().remove("isLoginExterno");
		}

		@Override
		public void onResume()
		{
			super.onResume();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			View button;

			( (TextView) view.findViewById(R.id.link_aceitar) ).setMovementMethod(LinkMovementMethod.getInstance());

			button = view.findViewById(R.id.button_voltar);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					getActivity().onBackPressed();
				}
			});

			button = view.findViewById(R.id.button_enviar);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					submitSignup(view);
				}
			});

			if (isExternalSignup())
			{
				TextView textView;
				// In external mode the email comes from the arguments and is only displayed. The
				// user cannot edit it.
				textView = (TextView) getActivity().findViewById(R.id.campo_email);
				textView.setText(getArguments().getString("email"));
			}
			else
			{
				EditText editText;
				editText = (EditText) getActivity().findViewById(R.id.campo_senha);
				// Pressing the keyboard's "go" action in the password field submits the form, the
				// same as the send button.
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
					{
						if (actionId == EditorInfo.IME_ACTION_GO) {
							submitSignup(view);
							return true;
						}
						return false;
					}
				});
			}
		}

		/**
		 * Hides the keyboard, builds a "cadastro" request with user id "-1" and passes it to
		 * SyncActions.startValidate. In form mode every field is checked first, and any error
		 * stops the method after one dialog that lists all errors.
		 */
		private void submitSignup(View view)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && view.getWindowToken() != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			SyncRequest.Builder builder = SyncRequest.newBuilder();
			builder.setAction("cadastro");
			builder.setUserId("-1");

			if (isExternalSignup()) {
				builder.setEmail(getArguments().getString("email"));
				builder.setAuthToken(getArguments().getString("authToken"));
				builder.setAuthService(getArguments().getString("authServico"));
			}
			else {
				String email = null;
				String senha = null;
				String confirmacao = null;

				List<String> errors = new ArrayList<String>();

				View textView;

				textView = getActivity().findViewById(R.id.campo_email);
				if (textView != null) {
					email = ((EditText) textView).getText().toString().trim().toLowerCase(DateMoneyUtils.getLocale());
				}
				if (email == null || email.length() == 0) {
					errors.add(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_email)));
				}
				else if ( ! Pattern.matches("^(\\w+)([\\-+.][\\w]+)*@(\\w[\\-\\w]*\\.){1,5}([A-Za-z]){2,6}$", email) ) {
					errors.add(getString(R.string.error_campo_invalido, getString(R.string.txt_email)));
				}
				else {
					// The confirmation is checked only when the first email is present and valid,
					// so at most one email error appears in the dialog.
					textView = getActivity().findViewById(R.id.campo_email_repetir);
					if (textView != null) {
						confirmacao = ((EditText) textView).getText().toString().trim().toLowerCase(DateMoneyUtils.getLocale());
					}
					if (confirmacao == null || confirmacao.length() == 0) {
						errors.add(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_conf_email)));
					}
					else if (! email.equals(confirmacao)) {
						errors.add(getString(R.string.error_email_diferente));
					}
				}

				textView = getActivity().findViewById(R.id.campo_senha);
				if (textView != null) {
					senha = ((EditText) textView).getText().toString().trim();
				}
				if (senha == null || senha.length() == 0) {
					errors.add(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_senha)));
				}
				else if (senha.length() < 6) {
					errors.add(getString(R.string.error_senha_menos_seis));
				}

				// Each error gets a "- " prefix and errors are separated by a blank line. Two
				// errors A and B become "- A\n\n- B".
				if (! errors.isEmpty()) {
					String message = "";
					for (String s : errors) {
						if (message.length() > 0) {
							message += "\n\n";
						}
						message += "- " + s;
					}
					DialogUtils.showDefaultErrorDialog(getActivity().getSupportFragmentManager(), message);
					return;
				}

				builder.setEmail(email);
				builder.setPassword(senha);

				// Keeps the normalized email in the arguments, so handleEvent can pass it on to
				// prefill the login screen after the success dialog.
				getArguments().putString("email", email);
			}

			SyncActions.startValidate(getActivity(), builder);
		}

		@Override
		public boolean handleTaskResult(DialogUtils.DialogAction action, Bundle data)
		{
			if (! isAdded()) {
				return true;
			}

			if (DialogUtils.DialogAction.TASK_PROGRESS.matchesCode(action) && data != null && data.getBoolean("success")) {
				// After the user signup using Facebook or Google we login the user.
				if (getArguments().getBoolean("isLoginExterno", false)) {
					((InicioActivity) getActivity()).showFragment(4, null);
					// Gerar Analytics de acordo com a plataforma que foi feito o login (Google/Facebook)
					String authServico = getArguments().getString("authServico");
					if(authServico != null) {
						if(authServico.equals("google")) {
							Analytics.sendEvent("usuario", "loginGoogle", null, null);
						} else if(authServico.equals("facebook")) {
							Analytics.sendEvent("usuario", "loginFacebook", null, null);
						}
					}
				}
				else {
					// External signups need no activation step, so they get the plain success
					// text. Email signups get the text that mentions the activation email.
					int messageId = isExternalSignup() ? R.string.msg_cadastro_sucesso : R.string.msg_cadastro_sucesso_email_ativacao;
					DialogUtils.showSuccessDialog(getActivity().getSupportFragmentManager(), DialogUtils.DialogAction.TASK_PROGRESS, R.string.txt_parabens, getResources().getString(messageId));
				}
				// Returning false keeps onCancelClick from also showing the default result on top
				// of the success dialog.
				return false;
			}
			return true;
		}

		/**
		 * Runs when the user confirms the success dialog that handleTaskResult showed with the
		 * TASK_PROGRESS action. External signups mark "isLoginExterno" and start a token login
		 * right away. Email signups open the login screen with the email prefilled. Both paths log
		 * a signup event.
		 */
		@Override
		public boolean handleEvent(DialogUtils.DialogAction action, Object... args)
		{
			if (! isAdded()) {
				return true;
			}

			if (DialogUtils.DialogAction.TASK_PROGRESS.matchesCode(action)) {
				if (isExternalSignup()) {
					getArguments().putBoolean("isLoginExterno", true);

					String email = getArguments().getString("email");
					String authToken = getArguments().getString("authToken");
					String authServico = getArguments().getString("authServico");

					SyncActions.startLoginWithToken(getActivity(), authServico, email, authToken);
					if(authServico != null) {
						if(authServico.equals("google")) {
							Analytics.sendEvent("usuario", "cadastroGoogle", null, null);
						} else if(authServico.equals("facebook")) {
							Analytics.sendEvent("usuario", "cadastroFacebook", null, null);
						}
					}
				}
				else {
					getArguments().putBoolean("isLoginExterno", false);

					Bundle data = new Bundle();
					data.putString("email", getArguments().getString("email"));
					((InicioActivity) getActivity()).showFragment(2, data);

					Analytics.sendEvent("usuario", "cadastro", null, null);
				}
			}
			return true;
		}

		/**
		 * showFragment replaces the empty default bundle whenever it is given arguments, so the
		 * presence of this key alone decides the mode.
		 */
		private boolean isExternalSignup()
		{
			return getArguments().containsKey("authServico");
		}
	}

	/**
	 * Screen 2, the initial screen. It handles email and password login and also offers Google,
	 * Facebook and two buttons that open Flutter flows.
	 */
	public static class LoginFragment extends InicioFragment
	{
		@Override
		public int getScreenId()
		{
			return 2;
		}

		@Override
		public String getFragmentTag()
		{
			return "fragment_login";
		}

		@Override
		protected int getTitleResId()
		{
			return R.string.screen_inicio_login;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.fragment_inicio_login, container, false);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			((InicioActivity) getActivity()).getLoginData().remove("emailAccount");
			((InicioActivity) getActivity()).getLoginData().remove("isLoginExterno");
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			Analytics.sendScreenName("Login - ME");

			TextView forgotPasswordTextView = view.findViewById(R.id.txt_esqueci_senha);
			Spannable forgotPasswordLink = (Spannable) Html.fromHtml("<a href='https://app.example/usuariorecuperacao.do'>Esqueci minha senha</a>");
			// The parsed HTML is cast to Spannable so spans can be added. For each link, the loop
			// lays a span over the link's range that turns underlining off. The text still renders
			// as a link and stays clickable through LinkMovementMethod.
			for (URLSpan u: forgotPasswordLink.getSpans(0, forgotPasswordLink.length(), URLSpan.class))
			{
				forgotPasswordLink.setSpan(new UnderlineSpan() {
					@Override
					public void updateDrawState(TextPaint tp) {
						tp.setUnderlineText(false);
					}

				}, forgotPasswordLink.getSpanStart(u), forgotPasswordLink.getSpanEnd(u), 0);
			}

			forgotPasswordTextView.setText(forgotPasswordLink);
			forgotPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());

			((EditText) view.findViewById(R.id.campo_senha)).setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_GO) {
						submitLogin(view);
						return true;
					}
					return false;
				}
			});

			// "email" arrives from SignupFragment.handleEvent after an email signup. The field is
			// filled and focus moves to the password field.
			if (getArguments().containsKey("email")) {
				((EditText) getActivity().findViewById(R.id.campo_email)).setText(getArguments().getString("email"));
				getActivity().findViewById(R.id.campo_senha).requestFocus();
			}

			View btnBack2 = view.findViewById(R.id.img_back);
			btnBack2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					getActivity().onBackPressed();
				}
			});
			btnBack2 = view.findViewById(R.id.btn_entrar);
			btnBack2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					submitLogin(view);
				}
			});
			btnBack2 = view.findViewById(R.id.btn_trademap);
			btnBack2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					// Writes a boolean flag with the "flutter." key prefix into the
					// FlutterSharedPreferences file, then starts a Flutter activity on a new
					// engine with request code 100. onActivityResult finishes this activity when
					// that request returns.
					getActivity().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.goTradeMap", true).apply();
					getActivity().startActivityForResult(FlutterFragmentActivity.withNewEngine().build(getContext()), 100);
				}
			});
			btnBack2 = view.findViewById(R.id.btn_super_rico);
			btnBack2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					getActivity().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.goSuperRico", true).apply();
					getActivity().startActivityForResult(FlutterFragmentActivity.withNewEngine().build(getContext()), 100);
				}
			});
			btnBack2 = view.findViewById(R.id.btn_facebook);
			btnBack2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					((InicioActivity) getActivity()).loginWithFacebook();
				}
			});
			btnBack2 = view.findViewById(R.id.btn_google);
			btnBack2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Same permission sequence as the Google button on the main screen, sharing
					// the same preference flags, so taps on either screen count toward the same
					// three-step progression.
					if (! ActivityHelper.hasAccountPermissions(getActivity())) {
						SharedPreferences preferences = getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
						boolean firstRequest = preferences.getBoolean("firstRequestGetAccount", true);
						if (firstRequest) {
							preferences.edit().putBoolean("firstRequestGetAccount", false).apply();
						}
						else if (preferences.getBoolean("requestAgainGetAccount", true)) {
							preferences.edit().putBoolean("requestAgainGetAccount", false).apply();
						}
						else {
							boolean shouldRequestACCOUNTS = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS);
							boolean shouldRequestCONTACTS = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS);

							if (! shouldRequestACCOUNTS && ! shouldRequestCONTACTS) {
								Snackbar snackbar = Snackbar.make(((InicioActivity) getActivity()).rootView, R.string.permission_get_accounts, Snackbar.LENGTH_LONG);
								snackbar.setAction(R.string.nav_configuracoes, new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{
										Intent intent = new Intent()
												.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
												.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
										getActivity().startActivity(intent);
									}
								});
								snackbar.show();
								return;
							}
						}
						ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, 0);
					}
					else
					{
						((InicioActivity) getActivity()).pickGoogleAccount();
					}
				}
			});
		}

		/**
		 * After a successful login, a "result" entry in the data routes to Flutter; without it,
		 * the loading screen waits for the sync. Other outcomes return true, so the default result
		 * is shown.
		 */
		@Override
		public boolean handleTaskResult(DialogUtils.DialogAction action, Bundle data)
		{
			if (! isAdded()) {
				return true;
			}

			if (DialogUtils.DialogAction.TASK_PROGRESS.matchesCode(action) && data != null && data.getBoolean("success")) {
				Analytics.sendEvent("usuario", "login", null, null);

				if (data.containsKey("result")) {
					Gson gson = new Gson();
					// "result" is parsed as a JSON object. Its "token" member is stored as
					// "flutter.accountToken" before the Flutter activity starts with request code
					// 100.
					JsonObject result = gson.fromJson(data.getString("result"), JsonObject.class);

					getActivity().getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.accountToken", result.get("token").getAsString()).apply();
					getActivity().startActivityForResult(FlutterFragmentActivity.withNewEngine().build(getContext()), 100);
				} else {
					((InicioActivity) getActivity()).showFragment(4, null);
				}

				return false;
			}
			return true;
		}

		/**
		 * Reads both fields from the fragment's own view. If the view or a field is missing, the
		 * value stays null and counts as empty. Only emptiness is checked here; the email format
		 * is not validated as it is in signup.
		 */
		private void submitLogin(View view)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && view.getWindowToken() != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			String email = null;
			String senha = null;

			List<String> errors = new ArrayList<String>();

			View fragmentView = getView();
			if (fragmentView != null) {
				View textView;
				textView = getView().findViewById(R.id.campo_email);
				if (textView != null) {
					// Normalized the same way as in signup (trimmed and lower-cased with the app
					// locale), so a login matches the address stored at signup.
					email = ((EditText) textView).getText().toString().trim().toLowerCase(DateMoneyUtils.getLocale());
				}

				textView = getView().findViewById(R.id.campo_senha);
				if (textView != null) {
					senha = ((EditText) textView).getText().toString().trim();
				}
			}

			if (email == null || email.length() == 0) {
				errors.add(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_email)));
			}
			if (senha == null || senha.length() == 0) {
				errors.add(getString(R.string.error_campo_obrigatorio, getString(R.string.txt_senha)));
			}

			if (errors.isEmpty()) {
				((InicioActivity) getActivity()).loginWithEmail(email, senha);
			}
			else {
				String message = "";
				for (String s : errors) {
					if (message.length() > 0) {
						message += "\n\n";
					}
					message += "- " + s;
				}
				DialogUtils.showDefaultErrorDialog(getFragmentManager(), message);
			}
		}
	}

	/**
	 * Screen 4, shown while the account syncs. Four images alternate as an animation, and a
	 * background view grows upward as a progress bar that rises one percent per second.
	 */
	public static class LoadingFragment extends InicioFragment
	{
	    private View backgroundView;
        private Handler animationHandler;
        private Runnable animationRunnable;
        private int animationFrame = 0;

        private Handler progressHandler;
        private Runnable progressRunnable;

        /**
         * Percent of maxHeight. It starts at 2, survives recreation through onSaveInstanceState,
         * advances on its own only up to 89, and openNavigationDrawer pushes it to 99.
         */
        private int progress = 2;
        private int maxHeight;

        @Override
		public int getScreenId()
		{
			return 4;
		}

		@Override
		public String getFragmentTag()
		{
			return "fragment_loading";
		}

		@Override
		protected int getTitleResId()
		{
			return -1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.fragment_inicio_loading, container, false);
		}

		@Override
		public void onDestroy() {
			// Removes the pending runnables so neither reposts itself or touches views after the
			// fragment is gone.
			progressHandler.removeCallbacks(progressRunnable);
			animationHandler.removeCallbacks(animationRunnable);
			super.onDestroy();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("progress", progress);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			backgroundView = view.findViewById(R.id.background);

			final ImageView image2 = view.findViewById(R.id.imageView2);
			final ImageView image3 = view.findViewById(R.id.imageView3);
			final ImageView image4 = view.findViewById(R.id.imageView4);
			final ImageView image5 = view.findViewById(R.id.imageView5);

            // The full bar height is the fixed layout height of the background's parent
            // LinearLayout. It is read before the saved progress is applied, because setProgress
            // scales against it.
            maxHeight = ((LinearLayout) backgroundView.getParent()).getLayoutParams().height;

            if (savedInstanceState != null) {
				progress = savedInstanceState.getInt("progress", 0);
				setProgress(progress);
			}

			view.findViewById(R.id.container).setBackgroundColor(getBackgroundColor());

			animationHandler = new Handler();
			animationRunnable = new Runnable() {
				@Override
				public void run() {
					// animationFrame % 4 cycles 0 to 3, so each 250 ms tick shows exactly one
					// image. For example, on tick 5 the frame is 1 and only image3 is visible.
					int frame = animationFrame % 4;

					image2.setVisibility(frame == 0 || frame == 4 ? View.VISIBLE : View.GONE);
					image3.setVisibility(frame == 1 || frame == 5 ? View.VISIBLE : View.GONE);
					image4.setVisibility(frame == 2 || frame == 6 ? View.VISIBLE : View.GONE);
					image5.setVisibility(frame == 3 || frame == 7 ? View.VISIBLE : View.GONE);

					animationFrame++;
					animationHandler.postDelayed(this, 250);
				}
			};
			animationHandler.postDelayed(animationRunnable, 250);

            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // Starting from 2, the bar reaches 89 after 87 ticks. On the next tick
                    // progress becomes 90, and the runnable neither updates the view nor reposts,
                    // so the bar holds at 89 percent until openNavigationDrawer sets 99.
                    progress += 1;
                    if (progress < 90) {
                        setProgress(progress);
                        progressHandler.postDelayed(this, 1000);
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 1000);
        }

        /**
         * Samples pixel (5,5) of the first loading drawable, so the container background matches
         * the image around it. If decoding or reading the pixel throws, the initial value is
         * returned.
         */
        private int getBackgroundColor() {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inicio_loading_01);
			int color = android.R.color.white;
			try {
				color = bitmap.getPixel(5, 5);
			} catch (Exception e) {}

			return color;
		}

		/**
		 * Converts a percentage to a height with integer math. With maxHeight 400 and progress 45,
		 * the height is 45 * 400 / 100 = 180. A height not above the current one is ignored, so
		 * the bar never shrinks. Before the view exists, the call does nothing.
		 */
		public void setProgress(int progress) {
	        if (backgroundView == null || backgroundView.getLayoutParams() == null) return;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) backgroundView.getLayoutParams();
            int height = progress * maxHeight / 100;
            if (height <= layoutParams.height) return;
            layoutParams.height = height;
            backgroundView.setLayoutParams(layoutParams);
        }
	}

	/**
	 * Screen 0, which asks whether the user is new or already has an account. Each button sends a
	 * different name through SyncActions.startUpdateName, and the task outcome picks the next
	 * step.
	 */
	public static class OnboardingFragment extends InicioFragment
	{
		@Override
		public int getScreenId()
		{
			return 0;
		}

		@Override
		public String getFragmentTag()
		{
			return "fragment_onboarding";
		}

		@Override
		protected int getTitleResId()
		{
			return R.string.screen_inicio_onboarding;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.fragment_inicio_onboarding, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			Button button;

			button = view.findViewById(R.id.button_new_user);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					SyncActions.startUpdateName(getActivity(), "id_mecon_new_user", "mecon_new_user", "login_criacao_conta_flutter");
				}
			});

			button = view.findViewById(R.id.button_old_user);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (! isAdded()) return;

					SyncActions.startUpdateName(getActivity(), "id_mecon_have_user", "mecon_have_user", "login_mecon");
				}
			});
		}

		@Override
		public boolean handleTaskResult(DialogUtils.DialogAction action, Bundle data)
		{
			if (! isAdded()) {
				return true;
			}

			// Any TASK_PROGRESS result with data counts here, whether or not it succeeded. The
			// name "mecon_new_user" opens the Flutter new-user flow; any other name opens the main
			// screen (1).
			if (DialogUtils.DialogAction.TASK_PROGRESS.matchesCode(action) && data != null) {
				if(data.getString("name").equalsIgnoreCase("mecon_new_user")) {
					((InicioActivity) getActivity()).startFlutterNewUser();
				} else {
					((InicioActivity) getActivity()).showFragment(1, null);
				}
				return false;
			}

			return true;
		}
	}

	/**
	 * Base class for every screen. The screen id drives routing and back handling, and the tag
	 * names the fragment in the transaction. Both default handlers return true, which means "not
	 * handled, let the activity do its default".
	 */
	public static abstract class InicioFragment extends TitledFragment
	{
		public abstract int getScreenId();
		public abstract String getFragmentTag();

		public boolean handleTaskResult(DialogUtils.DialogAction action, Bundle data)
		{
			return true;
		}

		public boolean handleEvent(DialogUtils.DialogAction action, Object... args)
		{
			return true;
		}

		public InicioFragment()
		{
			super();
			// Starts every screen with an empty argument bundle, so subclasses can call
			// getArguments().containsKey or put values without null checks unless showFragment
			// replaces the bundle.
			setArguments(new Bundle());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Makes the status bar translucent so the entry screens draw behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.fragment_inicio);

		rootView = findViewById(R.id.fragment_container);

		ActivityHelper.notifyProgressTask(this);

		errorMessageCode = getIntent().getIntExtra("displayErrorMessage", -1);

		BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);
		View blurredView = findViewById(R.id.blurred_view);
		if (blurringView != null && blurredView != null) {
			blurringView.setBlurredView(blurredView);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();

		if (savedInstanceState == null) {
			firstLaunch = true;
		}
		else {
			// Restores the screen that onSaveInstanceState stored under "current_fragment". It is
			// absent when that screen was not visible at save time, and then the login screen is
			// created again.
			currentFragment = (InicioFragment) fragmentManager.getFragment(savedInstanceState, "current_fragment");
		}

		if (currentFragment == null) {
			// On a fresh launch the login screen (2) is committed here. onPostResume then replaces
			// it with a new login screen unless an error message is pending.
			currentFragment = createFragment(2);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragment_container, currentFragment, currentFragment.getFragmentTag());
			transaction.commit();
		}

		// Facebook login register
		facebookCallbackManager = CallbackManager.Factory.create();
	    // The callback has to be registered before a login can finish, because onActivityResult
	    // forwards Facebook results into this manager.
	    LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookCallback);
	}

	/************************************************ NAVIGATION - START ************************************************/

	public void showFragment(int screenId, Bundle args)
	{
		// Replaces the container's fragment without adding to the back stack, so back navigation
		// is done by onBackPressed from screen ids. When args is given, it replaces the fragment's
		// default empty bundle. Nothing happens once the activity is finishing.
		if (isFinishing()) return;

		currentFragment = createFragment(screenId);
		if (args != null) {
			currentFragment.setArguments(args);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_container, currentFragment, currentFragment.getFragmentTag());

		transaction.commit();
	}

	/************************************************ NAVIGATION - END ************************************************/

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only a screen that is attached and visible is saved. Otherwise onCreate falls back to a
		// new login screen after recreation.
		if (currentFragment.isAdded() && currentFragment.isVisible()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.putFragment(outState, "current_fragment", currentFragment);
			outState.putString("current_name", currentFragment.getFragmentTag());
		}

		super.onSaveInstanceState(outState);
		// Set after the state save, so later event handlers stop showing dialogs until onStart or
		// onResume clears the flag.
		paused = true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		paused = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		ActivityHelper.notifyLoginExpired(this);

		// Drops the sync events and two login events. The other login events stay subscribed and
		// are subscribed again in the next onResume.
		EventHub.unsubscribe("doSync", this);
		EventHub.unsubscribe("doSyncError", this);
		EventHub.unsubscribe("loginInvalido", this);
		EventHub.unsubscribe("doGoogleLogin", this);
	}

	@Override
	public void onBackPressed()
	{
		if (currentFragment != null) {
			if (currentFragment.getView() != null) {
				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager != null && currentFragment.getView().getWindowToken() != null) {
					inputManager.hideSoftInputFromWindow(currentFragment.getView().getWindowToken(), 0);
				}
			}
			// The loading screen ignores back. The login screen finishes the activity. Any screen
			// other than main (onboarding or signup) opens WelcomeActivity without finishing this
			// one. Only the main screen falls through to the default back behaviour.
			if (currentFragment.getScreenId() == 4) {
				return;
			}
			if (currentFragment.getScreenId() == 2) {
				finish();
				return;
			}
			if (currentFragment.getScreenId() != 1) {
				startActivity(new Intent(this, WelcomeActivity.class));
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Asks ActivityHelper to run a sync as this activity is destroyed.
		ActivityHelper.runSync(this);
	}

	/************************************************ SYNC ************************************************/

	private EventHub.SyncListener syncCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params)
		{
			// Each "doSync" event, including the one onPostResume publishes, leads to
			// openNavigationDrawer.
			openNavigationDrawer();
		}
	};

	protected void onSyncError(Object... params) {
		if (paused || isFinishing()) {
			return;
		}

		// If the sync fails while the loading screen is up, the user is sent back to the main
		// screen to choose a sign-in again.
		if (currentFragment != null && currentFragment instanceof LoadingFragment) {
			// Erro genérico. Mandar o usuário para a tela de login
			showFragment(1, null);
		}
		// An error dialog appears only when exactly one String argument comes with the event.
		// syncErrorCallback passes no arguments, so on that path only the screen change applies.
		if (params != null && params.length == 1 && params[0] instanceof String) {
			DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), (String) params[0]);
		}
	}

	private EventHub.SyncListener syncErrorCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params)
		{
			onSyncError();
		}
	};

	protected void openNavigationDrawer() {
		if (isFinishing()) return;

		// Stops the progress dialog, then fills the loading bar to 99 percent. The drawer opens
		// only if SyncActions reports a local user.
		SyncProgressTask.stopLoading(getSupportFragmentManager());

		if (currentFragment != null && currentFragment instanceof LoadingFragment) {
			((LoadingFragment) currentFragment).setProgress(99);
		}

		if (SyncActions.hasLocalUser(this)) {
            // The new activity starts one second later, so the loading bar stays at 99 percent on
            // screen for that time. The new-task and clear-task flags remove this activity from
            // the back stack.
            new Handler().postDelayed(new Runnable() { @Override public void run() {
                Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } }, 1000);
		}
	}

	/************************************************ LOGIN - START ************************************************/

    // Get facebook info - email
    private void fetchFacebookEmail(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,  new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A response without an email, for example when that field is missing, becomes a
                // retry error instead of a login.
                if(object != null && !object.isNull("email")) {
                    String email = object.optString("email");

                    // Register the return data
                    loginData.putString("emailAccount", email);
                    // Marks the attempt as external, so unknownUserCallback can route an
                    // unregistered user to signup and invalidLoginCallback shows the generic retry
                    // error.
                    loginData.putBoolean("isLoginExterno", true);

                    //Call server
                    EventHub.publish("doFacebookLogin", email, accessToken.getToken());
                } else {
                    EventHub.publish("doLoginError", R.string.error_tentar_novamente);
                }
            }
        });

        Bundle parameters = new Bundle();
        // Asks the Graph API only for the email field, which is all the login needs.
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    // Facebook login call back
	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onCancel() {
            Snackbar.make(rootView, R.string.error_tente_novamente, Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onError(FacebookException error) {
            // An authorization error while a token already exists logs the user out of Facebook,
            // so the next attempt starts a fresh session. Any other error is only printed.
            if(error instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                Snackbar.make(rootView, R.string.error_tente_novamente, Snackbar.LENGTH_LONG).show();
                LoginManager.getInstance().logOut();
                return;
            }
            error.printStackTrace();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // A successful login still needs the account email, so the server call waits for
            // fetchFacebookEmail.
            fetchFacebookEmail(loginResult.getAccessToken());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // Handle facebook login response
        if (requestCode == 64206) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 118) {
            if (resultCode == Activity.RESULT_OK){
                pickGoogleAccount();
                return;
            }
        }

        if (requestCode == 100) {
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public boolean onPositiveClick(DialogUtils.DialogAction action, Object... args)
	{
		if (currentFragment != null) {
			// Positive dialog clicks go only to the current screen's handleEvent. Its return value
			// is not used here.
			currentFragment.handleEvent(action, args);
		}
		return true;
	}

	@Override
	public boolean onNegativeClick(DialogUtils.DialogAction action, Object... args)
	{
		return true;
	}

	@Override
	public void onCancelClick(DialogUtils.DialogAction action, Bundle args)
	{
		// The current screen sees the task outcome first. Only when it returns true, or no screen
		// exists, does ActivityHelper show the default result, and even then not while paused or
		// finishing.
		if (currentFragment == null || currentFragment.handleTaskResult(action, args)) {
			if (paused || isFinishing()) {
				return;
			}

			ActivityHelper.showTaskResult(this, action, args);
		}
	}

	@Override
	public void onMultiChoiceConfirm(DialogUtils.DialogAction action, Bundle data, boolean[] selected)
	{
	}

	@Override
	public void onSingleChoiceClick(DialogUtils.DialogAction action, Bundle data, int selected)
	{
		if (DialogUtils.DialogAction.GOOGLE_EMAIL_LOGIN.matchesCode(action)) {
			if (! ActivityHelper.hasAccountPermissions(this)) {
				return;
			}

			// The account list is read again instead of reusing the dialog's names. The index
			// check skips the login if accounts were removed while the chooser was open.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");

			if (selected < accounts.length) {
				loginWithGoogleAccount(accounts[selected]);
			}
		}
	}

	private EventHub.SyncListener googleLoginCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params)
		{
			// The progress dialog is stopped first, so it closes even when the activity is
			// finishing.
			SyncProgressTask.stopLoading(getSupportFragmentManager());

			if (isFinishing()) {
				return;
			}

			if (params != null && params.length == 1 && params[0] instanceof Bundle) {
				Bundle result = (Bundle) params[0];

				Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
				// A KEY_INTENT entry means the account needs the user's consent. Its screen starts
				// with code 118, and onActivityResult restarts the account pick when it returns
				// OK.
				if (intent != null) {
					// querying the user for permission to act on his behalf.
					startActivityForResult(intent, 118);
				}
				else {
					String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
					String emailAddress = result.getString(AccountManager.KEY_ACCOUNT_NAME);
					// The token is used only if both values are non-empty and the account name
					// matches the "emailAccount" recorded in loginWithGoogleAccount, ignoring
					// case. Otherwise the event is dropped with no message.
					if (authToken != null && authToken.length() > 0 && emailAddress != null && emailAddress.length() > 0 && emailAddress.equalsIgnoreCase(loginData.getString("emailAccount"))) {
						loginData.putString("email", emailAddress);
						loginData.putString("authToken", authToken);
						loginData.putString("authServico", "google");

						SyncActions.startLoginWithToken(InicioActivity.this, "google", emailAddress, authToken);
					}
				}
			}
		}
	};

	private EventHub.SyncListener facebookLoginCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params)
		{
			SyncProgressTask.stopLoading(getSupportFragmentManager());

			if (isFinishing()) {
				return;
			}

			// Expects the two Strings from fetchFacebookEmail: the email first, then the access
			// token. Empty values stop the login with no message.
			if (params != null && params.length == 2) {
				String emailAddress = (String) params[0];
				String authToken = (String) params[1];

				if (authToken != null && authToken.length() > 0 && emailAddress != null && emailAddress.length() > 0) {
					loginData.putString("email", emailAddress);
					loginData.putString("authToken", authToken);
					loginData.putString("authServico", "facebook");

					SyncActions.startLoginWithToken(InicioActivity.this, "facebook", emailAddress, authToken);
				}
			}

		}
	};

	private EventHub.SyncListener loginErrorCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();

			// The progress dialog is stopped even while paused. Only a single Integer argument, a
			// string resource id, produces an error dialog.
			SyncProgressTask.stopLoading(fragmentManager);

			if (paused || isFinishing()) {
				return;
			}

			if (params != null && params.length == 1 && params[0] instanceof Integer) {
				DialogUtils.showDefaultErrorDialog(fragmentManager, getString(((Integer) params[0]).intValue()));
			}
		}
	};

	private EventHub.SyncListener unknownUserCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params) {
			FragmentManager fragmentManager = getSupportFragmentManager();

			SyncProgressTask.stopLoading(fragmentManager);
			if (paused || isFinishing()) {
				return;
			}

			// For an external attempt with a known email, token and provider, the server's
			// unknown-user answer opens signup in external mode (screen 3) with those values.
			// Email logins and incomplete data get the generic retry error.
			if (loginData.getBoolean("isLoginExterno", false)) {
				String email = loginData.getString("emailAccount");
				String authToken = loginData.getString("authToken");
				String authServico = loginData.getString("authServico");

				if (email != null && authToken != null && authServico != null) {
					Bundle data = new Bundle();
					data.putString("email", email);
					data.putString("authToken", authToken);
					data.putString("authServico", authServico);

					showFragment(3, data);
					return;
				}
			}

			DialogUtils.showDefaultErrorDialog(fragmentManager, getString(R.string.error_tentar_novamente));
		}
	};

	private EventHub.SyncListener emailExistsCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params) {
			if (paused || isFinishing()) {
				return;
			}

			// Sent when signup finds the email already registered. No progress dialog is stopped
			// here.
			String message = getString(R.string.erro_bo_email_existente);
			DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), message);
		}
	};

	private EventHub.SyncListener invalidLoginCallback = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity owner, Object... params) {
			SyncProgressTask.stopLoading(getSupportFragmentManager());

			if (paused || isFinishing()) {
				return;
			}

			// External logins that fail get the generic retry message, and email logins get the
			// wrong-email-or-password message.
			if (loginData.getBoolean("isLoginExterno", false)) {
				if(loginData.containsKey("authToken") && loginData.containsKey("authServico")) {
					String authServico = loginData.getString("authServico");
					// Remove google authToken
					if(authServico != null && authServico.equals("google")) {
						AccountManager accountManager = AccountManager.get(InicioActivity.this);
						accountManager.invalidateAuthToken("com.google", loginData.getString("authToken"));
					}
				}
				DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), getString(R.string.error_tentar_novamente));
			} else {
				DialogUtils.showDefaultErrorDialog(getSupportFragmentManager(), getString(R.string.erro_emailsenhainvalido));
			}
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();

		// Only the sync events are dropped on pause. Login events can still arrive while paused,
		// and their handlers check the paused flag before showing anything.
		ActivityHelper.unregisterSyncReceiver(this);

		EventHub.unsubscribe("doSync", this);
		EventHub.unsubscribe("doSyncError", this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		paused = false;

		// All eight event subscriptions are made here, before onPostResume may publish "doSync",
		// so that first event already reaches syncCallback.
		ActivityHelper.registerSyncReceiver(this);

		EventHub.subscribe("doSync", this, syncCallback);
		EventHub.subscribe("doSyncError", this, syncErrorCallback);
		EventHub.subscribe("doLoginError", this, loginErrorCallback);
		EventHub.subscribe("doGoogleLogin", this, googleLoginCallback);
		EventHub.subscribe("loginInvalido", this, invalidLoginCallback);
		EventHub.subscribe("usuarioInexistente", this, unknownUserCallback);
		EventHub.subscribe("doFacebookLogin", this, facebookLoginCallback);
		EventHub.subscribe("cadastroExistente", this, emailExistsCallback);
	}

	@Override
	public void onPostResume()
	{
		super.onPostResume();

		// The first resume after a fresh start shows the login screen, or the error dialog when
		// one was passed in. Later resumes with a local user publish "doSync" to go straight to
		// the drawer.
		if (firstLaunch) {
			firstLaunch = false;
			if (errorMessageCode != -1) {
				DialogUtils.showErrorDialog(getSupportFragmentManager(), DialogUtils.DialogAction.NENHUMA, getString(errorMessageCode));
			}
			else {
				showFragment(2, null);
			}
		}
		else if (SyncActions.hasLocalUser(this)) {
			EventHub.publish("doSync");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 0) {
			// An interrupted request delivers empty results, which counts as denied
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Snackbar.make(rootView, R.string.permission_granted, Snackbar.LENGTH_SHORT).show();
			}
			else {
				Snackbar.make(rootView, R.string.permission_denied, Snackbar.LENGTH_SHORT).show();
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected void loginWithFacebook() {
        // The "email" permission is what lets fetchFacebookEmail read the address after the SDK
        // login succeeds.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

	protected void pickGoogleAccount()
	{
		// A null result means an error was already shown, or that the only account is already
		// logging in. The chooser appears only for two or more accounts.
		String[] accountNames = getGoogleAccountNames();

		if (accountNames != null && accountNames.length > 0) {
			DialogUtils.showSingleChoiceDialog(getSupportFragmentManager(), DialogUtils.DialogAction.GOOGLE_EMAIL_LOGIN, R.string.msg_selecione_conta_login, accountNames, -1, null);
		}
	}

	/************************************************ LOGIN - END ************************************************/

	/************************************************ EXTERNAL LOGIN - START ************************************************/

	public Bundle getLoginData()
	{
		return loginData;
	}

	protected void loginWithEmail(String username, String password)
	{
		SyncActions.startLoginWithPassword(this, username, password);
	}

	protected void loginWithGoogleAccount(Account account)
	{
		String message = getString(R.string.txt_processando_dados);
		// Shows a progress dialog before the token request. Every Google login event handler stops
		// it, whichever outcome arrives.
		ProgressTask.startWithProgress(this, new SyncProgressTask(false), message);

		// These markers must be set before the token request, because googleLoginCallback compares
		// the returned account name with "emailAccount".
		loginData.putBoolean("isLoginExterno", true);
		loginData.putString("emailAccount", account.name);

		String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email";
		// Requests an OAuth2 token for the userinfo.email scope. GoogleAccountCallback runs with
		// the result and turns it into EventHub events.
		AccountManager.get(this).getAuthToken(account, scope, null, this, new GoogleAccountCallback(), new Handler(new LoginErrorCallback()));
	}

	/************************************************ EXTERNAL LOGIN - END ************************************************/

	/************************************************ GOOGLE LOGIN - START ************************************************/

	protected String[] getGoogleAccountNames()
	{
		// Connectivity is checked before permissions and accounts, so an offline device gets the
		// no-connection error even without account access.
		FragmentManager fragmentManager = getSupportFragmentManager();

		if (! ServerSync.isOnline(this)) {
			DialogUtils.showDefaultErrorDialog(fragmentManager, getString(R.string.error_sem_conexao_internet));
			return null;
		}

		if (!ActivityHelper.hasAccountPermissions(this)) {
			DialogUtils.showDefaultErrorDialog(fragmentManager, getString(R.string.msg_conta_google_nao_encontrada));
			return null;
		}

		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");

		if (accounts.length == 0) {
			DialogUtils.showDefaultErrorDialog(fragmentManager, getString(R.string.msg_conta_google_nao_encontrada));
			return null;
		}

		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}

		// With exactly one account there is nothing to choose, so login starts at once and null is
		// returned to skip the chooser.
		if (accounts.length == 1) {
			loginWithGoogleAccount(accounts[0]);
			return null;
		}

		return names;
	}

	/************************************************ SCREEN - START ************************************************/

	private InicioFragment createFragment(int screenId)
	{
		// Maps screen ids to new fragment instances: 0 onboarding, 2 login, 3 signup, 4 loading.
		// Id 1 and any unmapped id give the main screen.
		switch (screenId) {
			case 0:
				return new OnboardingFragment();
			case 2:
				return new LoginFragment();
			case 3:
				return new SignupFragment();
			case 4:
				return new LoadingFragment();
			default:
				return new MainFragment();
		}
	}

	/************************************************ SCREEN - END ************************************************/

	/************************************************ FLUTTER - START ************************************************/

	protected void startFlutterNewUser() {
		SharedPreferences spf = this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		// The flag is written with apply before the Flutter activity starts. Its result under code
		// 100 then finishes this activity.
		editor.putBoolean("flutter.newUser", true);
		editor.apply();

		startActivityForResult(FlutterFragmentActivity.withNewEngine().build(this), 100);
	}

	/************************************************ FLUTTER - END ************************************************/

}
