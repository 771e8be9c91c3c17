/*
 * Starts server calls behind a progress dialog and turns their outcome into Bundles delivered back
 * to the calling fragment, and decides when to start SyncService. Each start method packs its
 * arguments into a Bundle or request builder and hands a task to ProgressTask.startWithProgress. A
 * task's doInBackground checks connectivity and the argument's type, returning a string resource
 * id on failure and otherwise calling ServerSync. onPostExecute maps that result to a Bundle with
 * "success" and "message" keys, or publishes an EventHub event and detaches without delivering. A
 * successful classic login stores the user and any auth token, then starts a priority sync.
 */
package com.obnotec.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.controller.custom.ProgressTask;
import com.obnotec.sync.SyncProto.ClientInfo;
import com.obnotec.sync.SyncProto.DeviceInfo;
import com.obnotec.sync.SyncProto.ProtoResponse;
import com.obnotec.sync.SyncProto.SyncRequest;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.InstallationId;
import com.obnotec.utils.NotifyBroadcast;

import app.events.EventHub;
import app.database.DatabaseHelper;
import app.dao.UsuarioDao;
import app.model.UserSettings;

import org.json.JSONObject;

public abstract class SyncActions {
	/**
	 * The Bundle keys here must match those UpdateNameTask reads back in doInBackground.
	 */
	public static void startUpdateName(FragmentActivity fragment, String inputMac, String name, String destinationScreenName) {
		Bundle userInfo = new Bundle();
		userInfo.putString("id", inputMac);
		userInfo.putString("name", name);
		userInfo.putString("destinationScreenName", destinationScreenName);
		String msg = fragment.getString(R.string.txt_verificando_dados);
		ProgressTask.startWithProgress(fragment, new UpdateNameTask(), msg, userInfo);
	}

	public static void startValidate(FragmentActivity fragment, SyncRequest.Builder request) {
		String msg = fragment.getString(R.string.txt_verificando_dados);
		ProgressTask.startWithProgress(fragment, new ValidateTask(), msg, request);
	}

	/**
	 * The "authToken" key is what makes LoginTask choose token login over password login.
	 */
	public static void startLoginWithToken(FragmentActivity fragment, String authService, String email, String authToken) {
		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		bundle.putString("authToken", authToken);
		bundle.putString("authServico", authService);
		String msg = fragment.getString(R.string.txt_verificando_dados);
		ProgressTask.startWithProgress(fragment, new LoginTask(), msg, bundle);
	}

	public static void startLoginWithPassword(FragmentActivity fragment, String email, String password) {
		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		bundle.putString("senha", password);
		String msg = fragment.getString(R.string.txt_verificando_dados);
		ProgressTask.startWithProgress(fragment, new LoginTask(), msg, bundle);
	}

	/**
	 * True only when the logged user has a positive id, a positive lastUpdateId, a device id, and
	 * either a password or an "authToken" entry in MeconPreferences. A user saved by LoginTask
	 * with lastUpdateId -1 does not count until that value becomes positive.
	 */
	public static boolean hasLocalUser(Context context) {
		UserSettings user = new UsuarioDao(context).findLoggedUser();
		SharedPreferences prefs = context.getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
		return (user != null && user.getUserId() != null && user.getUserId() > 0) && (user.getLastUpdateId() > 0) && (user.getDeviceId() != null)
				&& ((user.getPassword() != null) || (prefs.contains("authToken")));
	}

	/**
	 * User requests skip the auto-sync and Wi-Fi checks and show a toast when offline; background
	 * calls return silently when offline, when there is no user or auto sync is off, or when
	 * Wi-Fi-only is set and no Wi-Fi is connected.
	 */
	public static void startSync(Context context, boolean isPriorityUserRequest) {
		if (!ServerSync.isOnline(context)) {
			if (isPriorityUserRequest) {
				Toast.makeText(context, R.string.error_sem_conexao_internet, Toast.LENGTH_LONG).show();
			}
			
			return;
		} else if (!isPriorityUserRequest) {
			UserSettings user = new UsuarioDao(context).findLoggedUser();
			if (user == null || !user.isSyncAuto()) {
				return;
			} else if (user.isSyncWifi() && !ServerSync.isWifiConnected(context)) {
				return;
			}
		}

		boolean isSyncRunning = SyncService.isRunning();
		Intent syncIntent = new Intent(context, SyncService.class);
		// FORCE_SYNC is true only when no sync service run is active at the time of the call.
		syncIntent.putExtra("com.obnotec.extra.FORCE_SYNC", !isSyncRunning);
		syncIntent.putExtra("com.obnotec.extra.USER_REQUEST", isPriorityUserRequest);
		// From Android 8 on, a service started this way must call startForeground soon after
		// starting.
		ContextCompat.startForegroundService(context, syncIntent);
	}

	/**
	 * name is kept from doInBackground so that every result Bundle can echo it back to the
	 * fragment.
	 */
	private static class UpdateNameTask extends ProgressTask {
		private String name;
		@Override
		protected Object doInBackground(Object... params) {
			// Failures are returned as Integer string resource ids, which onPostExecute resolves
			// to text.
			if (!ServerSync.isOnline(getFragment().getHostActivity())) {
				return R.string.error_sem_conexao_internet;
			} else if ((params == null) || (params.length != 1) || !(params[0] instanceof Bundle)) {
				return R.string.error_comunicacao;
			}

			Bundle userInfo = (Bundle) params[0];
			String inputMac = userInfo.getString("id");
			name = userInfo.getString("name");
			String destinationScreenName = userInfo.getString("destinationScreenName");

			// onPostExecute reads a null result as success and a String result as JSON that may
			// hold an "error" key.
			return ServerSync.sendButtonClickEvent(inputMac, name, destinationScreenName);
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				Bundle messageBundle;
				if (result == null) {
					messageBundle = new Bundle();
					messageBundle.putBoolean("success", true);
					messageBundle.putString("name", name);
				} else if (result instanceof String) {
					JSONObject object = new JSONObject(result.toString());
					if (object.has("error")) {
						messageBundle = new Bundle();
						messageBundle.putBoolean("success", false);
						messageBundle.putString("message", object.getString("error"));
						messageBundle.putString("name", name);
					} else {
						return;
					}
				} else {
					Context context = getFragment().getHostActivity();
					messageBundle = new Bundle();
					messageBundle.putBoolean("success", false);
					// Any result that is neither null nor a String is taken as a resource id; a
					// failing cast or lookup lands in the catch below.
					messageBundle.putString("message", context.getString((int) result));
					messageBundle.putString("name", name);	
				}

				getFragment().deliverResult(messageBundle);
			} catch (Exception e) {
				Bundle b = new Bundle();
				b.putBoolean("success", false);
				b.putString("message", e.getMessage());
				b.putString("name", name);
				getFragment().deliverResult(b);
			}
		}
	}

	private static class ValidateTask extends ProgressTask {
		@Override
		protected Object doInBackground(Object... params) {
			if (!ServerSync.isOnline(getFragment().getHostActivity())) {
				return R.string.error_sem_conexao_internet;
			} else if ((params == null) || (params.length != 1) || !(params[0] instanceof SyncRequest.Builder)) {
				return R.string.error_comunicacao;
			}

			return ServerSync.postProtoRequest((SyncRequest.Builder) params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			Context context = getFragment().getHostActivity();
			Resources res = context.getResources();
			// Only a ProtoResponse counts as success; every other result becomes a failure message.
			boolean success = (result instanceof ProtoResponse);
			String message = "";
			Bundle messageBundle;
			if (!success) {
				if (result instanceof Integer) {
					message = res.getString((int) result);
				} else if (result instanceof String) {
					String error = (String) result;
					// A duplicate-email reply delivers no result; it publishes "cadastroExistente"
					// and detaches the task instead.
					if (error.compareTo("erro.bo.email_existente") == 0) {
						EventHub.publish("cadastroExistente");
						getFragment().detachTask();
						return;
					} else {
						// Other error strings are treated as string resource names; a name that
						// resolves to null or empty text falls back to error_comunicacao below.
						message = DateMoneyUtils.getStringByName(res, error);
					}
				}

				if ((message == null) || (message.length() == 0)) {
					message = res.getString(R.string.error_comunicacao);
				}
			}

			// On success the message is the empty string it started as.
			messageBundle = new Bundle();
			messageBundle.putString("message", message);
			messageBundle.putBoolean("success", success);
			getFragment().deliverResult(messageBundle);
		}
	}

	/**
	 * request is built in doInBackground and read in onPostExecute, where its email, password,
	 * device id and token become the saved user.
	 */
	private static class LoginTask extends ProgressTask {
		private SyncRequest.Builder request;

		private void fillRequest(Bundle loginData) {
			DeviceInfo.Builder biBuilder = DeviceInfo.newBuilder();
			biBuilder.setPlatform("ANDROID");
			biBuilder.setDeviceName(InstallationId.getDeviceName());
			biBuilder.setOsVersion(Build.VERSION.RELEASE);

			request = SyncRequest.newBuilder();
			request.setPlatform("ANDROID");
			request.setDeviceId(InstallationId.getInstallationId(getFragment().getHostActivity()));
			// If building the client info throws, the error is only printed and the login goes on.
			try {
				request.setClientInfo(ClientInfo.newBuilder().setDeviceInfo(biBuilder));
			} catch (Exception e) {
				e.printStackTrace();
			}

			request.setEmail(loginData.getString("email"));
			request.setAction("login");
			if (loginData.containsKey("senha")) {
				request.setPassword(loginData.getString("senha"));
			}

			if (loginData.containsKey("authToken")) {
				request.setAuthToken(loginData.getString("authToken"));
			}

			if (loginData.containsKey("authServico")) {
				request.setAuthService(loginData.getString("authServico"));
			}
		}

		/**
		 * Compares the first stored user with the one about to be saved. With no stored user, or
		 * one without an id, it does nothing. A different email recreates the tables, deletes all
		 * users and cancels the scheduled alarm. The same email with no new id copies the old id,
		 * sync flags, access code and update markers; for example, an old lastUpdateId of 57
		 * replaces the -1 set in onPostExecute.
		 */
		private void mergeLocalData(SQLiteDatabase db, UserSettings dbUser) {
			FragmentActivity activity = getFragment().getHostActivity();
			UserSettings oldUser = new UsuarioDao(activity).findFirst(db);
			if ((oldUser == null) || (oldUser.getUserId() == null)) {
				return;
			} else if (oldUser.getEmail().compareTo(dbUser.getEmail()) != 0) {
				// Outro usuário: limpa os dados locais do anterior
				DatabaseHelper.createAllTables(activity, db);
				new UsuarioDao(activity).deleteAll(db);
				NotifyBroadcast.cancelScheduledAlarm(activity);
			} else if (dbUser.getUserId() == null) {
				dbUser.setUserId(oldUser.getUserId());
				dbUser.setSyncAuto(oldUser.isSyncAuto());
				dbUser.setSyncWifi(oldUser.isSyncWifi());
				dbUser.setAccessCode(oldUser.getAccessCode());
				dbUser.setLastUpdate(oldUser.getLastUpdate());
				dbUser.setLastUpdateId(oldUser.getLastUpdateId());
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (!ServerSync.isOnline(getFragment().getHostActivity())) {
				return R.string.error_sem_conexao_internet;
			} else if ((params == null) || (params.length != 1) || !(params[0] instanceof Bundle)) {
				return R.string.error_comunicacao;
			}

			Bundle loginData = (Bundle) params[0];
			fillRequest(loginData);
			// Only the presence of "authToken" picks the path, so token logins never send "senha".
			if (!loginData.containsKey("authToken")) {
				return ServerSync.loginWithPassword(loginData.getString("email"),
						loginData.getString("senha"));
			} else {
				return ServerSync.loginWithAccessToken(loginData.getString("email"),
						loginData.getString("authToken"),
						loginData.getString("authServico"));
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				Bundle messageBundle;
				// A String result is the server's JSON reply; anything else is an Integer resource
				// id from doInBackground and goes to the else branch.
				if (result instanceof String) {
					JSONObject object = new JSONObject(result.toString());
					if ("user_not_found".equals(object.optString("error"))) {
						// A login the server doesn't know goes to the sign-up screen (InicioActivity).
						EventHub.publish("usuarioInexistente");
						getFragment().detachTask();
					} else if (object.has("error")) {
						messageBundle = new Bundle();
						messageBundle.putBoolean("success", false);
						// The text shown comes from the "message" key; if it is absent, getString
						// throws and the catch delivers the exception's message instead.
						messageBundle.putString("message", object.getString("message"));
						getFragment().deliverResult(messageBundle);
					} else {
						messageBundle = new Bundle();
						messageBundle.putBoolean("success", true);
						// With newExperience true, the raw JSON is passed on under "result" and
						// nothing is written locally.
						if (object.optBoolean("newExperience", false)) {
							messageBundle.putString("result", result.toString());
						}
						if (!object.optBoolean("newExperience", false)) {
							Context context = getFragment().getHostActivity();
							SQLiteDatabase db = DatabaseHelper.getInstance(context);
							try {
								// The merge and the save share one transaction, so a failure in
								// either rolls both back; the SharedPreferences write is not part
								// of it.
								db.beginTransaction();
								UserSettings user = new UserSettings();
								// The -1 update markers keep hasLocalUser false until they become
								// positive, unless mergeLocalData copies earlier values.
								user.setLastUpdate(-1L);
								user.setLastUpdateId(-1L);
								// For token logins the password is unset, so hasLocalUser then
								// relies on the "authToken" preference written below.
								user.setPassword(request.getPassword());
								user.setEmail(request.getEmail());
								user.setDeviceId(request.getDeviceId());
								mergeLocalData(db, user);
								new UsuarioDao(context).saveUser(db, user);

								if (request.hasAuthToken()) {
									SharedPreferences prefs = context.getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
									prefs.edit()
										.putString("authToken", request.getAuthToken())
										.putString("authServico", request.getAuthService())
										.apply();
								}

								// Without setTransactionSuccessful, endTransaction in the finally
								// block would roll back the saved user.
								db.setTransactionSuccessful();
								startSync(context, true);
							} finally {
								if (db != null) {
									db.endTransaction();
								}
							}
						}
						// Reached after a successful local save, or directly when newExperience is
						// true.
						getFragment().deliverResult(messageBundle);
					}
				} else {
					Context context = getFragment().getHostActivity();
					messageBundle = new Bundle();
					messageBundle.putBoolean("success", false);
					// The cast assumes an Integer resource id; any other type throws and is
					// reported through the catch.
					messageBundle.putString("message", context.getString((int) result));
					getFragment().deliverResult(messageBundle);
				}
			} catch (Exception e) {
				Bundle b = new Bundle();
				b.putBoolean("success", false);
				b.putString("message", e.getMessage());
				getFragment().deliverResult(b);
			}
		}
	}
}
