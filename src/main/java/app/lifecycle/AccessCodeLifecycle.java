/*
 * Asks for the access code when the app returns after having gone to the background.
 * onActivityStopped checks on a background thread whether the app's process still has foreground
 * importance and, if not, sets the inBackground flag in the MeconPreferences shared preferences.
 * The next onActivityResumed clears that flag and, for activities other than MeconActivity and the
 * access code screen, opens InformarCodigoAcessoActivity when the logged user has an access code.
 * Stopping either of those two activity types never sets the flag.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.obnotec.controller.activities.InformarCodigoAcessoActivity;
import com.obnotec.controller.activities.MeconActivity;

import app.dao.UsuarioDao;
import app.model.UserSettings;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class AccessCodeLifecycle implements Application.ActivityLifecycleCallbacks{

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Reads foreground state from ActivityManager in doInBackground; onActivityStopped blocks on
     * its result.
     */
    private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            return isAppInForeground(params[0]);
        }

        private boolean isAppInForeground(Context ctx) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            // With no process list the app counts as not in the foreground, so the background flag
            // gets set.
            if (services == null)
                return false;
            String packageName = ctx.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : services) {
                // Only a process named after the package and with foreground importance counts.
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcessInfo.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
        if (prefs != null) {
            boolean wentBackground = prefs.getBoolean("inBackground", false);
            if (wentBackground) {
                // The flag is cleared before the activity type check, so resuming MeconActivity or
                // the code screen uses it up without prompting.
                prefs.edit().putBoolean("inBackground", false).apply();
                if (!(activity instanceof MeconActivity) && !(activity instanceof InformarCodigoAcessoActivity)) {
                    if (isAccessCodeRequired(activity, prefs)) {
                        Intent i = new Intent(activity, InformarCodigoAcessoActivity.class);
                        // REORDER_TO_FRONT brings a code screen already in the task forward
                        // instead of stacking another one; its result returns under request code
                        // 117.
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivityForResult(i, 117);
                    }
                }
            }
        }
    }

    // Exige o código de acesso apenas quando há usuário logado com código de acesso definido
    private boolean isAccessCodeRequired(final Activity activity, SharedPreferences prefs) {
        // The code is needed only for a user with positive user id and last update id and a device
        // id, who also has a stored password or an authToken preference, and whose access code is
        // non-empty; a null or empty code never prompts.
        boolean required = false;
        UsuarioDao usuarioDao = new UsuarioDao(activity);
        UserSettings logged = usuarioDao.findLoggedUser();
        if (logged != null && logged.getUserId() > 0 && logged.getLastUpdateId() > 0 && logged.getDeviceId() != null
                && (logged.getPassword() != null || prefs.contains("authToken"))) {
            required = logged.getAccessCode() != null && logged.getAccessCode().length() > 0;
        }
        return required;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            if ((activity instanceof MeconActivity) || (activity instanceof InformarCodigoAcessoActivity)) return;
            // get() holds this callback until the background check finishes, so the flag is
            // written before onActivityStopped returns.
            boolean topActivity = new ForegroundCheckTask().execute(activity).get();
            SharedPreferences prefs = activity.getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
            if (!topActivity && prefs != null) {
                prefs.edit().putBoolean("inBackground", true).apply();
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
