/*
 * Keeps the progress dialog up until stopLoading clears the loading flag, or until 60 counted
 * seconds pass, then hands the outcome to the fragment. The "carregando" flag lives in the
 * fragment's arguments and is shared with the background loop, so stopLoading and isLoading lock
 * that bundle.
 */
package com.obnotec.controller.custom;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnotec.R;
import com.obnotec.sync.SyncService;

public class SyncProgressTask extends ProgressTask {

    private boolean waitForSync = false;

    public SyncProgressTask(boolean waitForSync) {
        this.waitForSync = waitForSync;
    }

    public static void stopLoading(FragmentManager fm){
        Fragment prev = fm.findFragmentByTag("progress_task");
        if (prev != null && prev.getArguments() != null){
            Bundle args = prev.getArguments();
            synchronized (args) {
                args.putBoolean("carregando", false);
            }
        }
    }

    @Override
    protected Object doInBackground(Object... arg0) {

        int count = 0;

        // Seconds that pass while waitForSync holds, a host is attached and SyncService is running
        // are not counted, so an ongoing sync can extend the wait without limit.
        while (isLoading() && count < 60) {
            try {
                Thread.sleep(1000);
                // se for para esperar a sincronização, mantem na tela
                // enquanto
                // tiver carregando
                if (waitForSync && getFragment().getHostActivity() != null && SyncService.isRunning())
                    continue;

                count++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A timeout returns a bundle with success false and an error message; stopping earlier
        // returns null.
        if (count == 60) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", false);
            bundle.putString("message", getFragment().getHostActivity().getString(R.string.error_comunicacao));
            return bundle;
        } else {
            return null;
        }
    }

    private boolean isLoading() {
        Bundle args = getFragment().getArguments();
        synchronized (args) {
            return args.getBoolean("carregando");
        }
    }

    @Override
    protected void onPostExecute(Object param) {
        getFragment().deliverResult((Bundle) param);
    }

    @Override
    protected void onPreExecute() {
        // This runs on the UI thread before doInBackground, so the loop starts with loading set to
        // true.
        getFragment().getArguments().putBoolean("carregando", true);
    }
}
