/*
 * Runs background work while a non-cancelable progress dialog is shown. startWithProgress replaces
 * any earlier fragment tagged "progress_task" with a new dialog fragment that holds the task, its
 * parameters and the message. The fragment starts the task in onCreate, is retained across
 * activity recreation, and cancels the task if its dialog is dismissed. Subclasses override
 * doInBackground and reach the fragment through getFragment. Its deliverResult passes a bundle to
 * the host activity and closes the dialog.
 */
package com.obnotec.controller.custom;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnotec.utils.DialogUtils;

public class ProgressTask extends AsyncTask<Object, Object, Object> {

    private ProgressDialogFragment fragment;

    public static void startWithProgress(FragmentActivity activity, ProgressTask task, String message,
            Object... params) {
        FragmentManager fm = activity
                .getSupportFragmentManager();
        FragmentTransaction ft = fm
                .beginTransaction();

        Fragment prev = fm.findFragmentByTag("progress_task");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.disallowAddToBackStack();

        // create and show the dialog.
        Bundle args = new Bundle();
        args.putString("message", message);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setHostActivity(activity);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        // setTask also gives the task its back-reference to this fragment, which getFragment later
        // returns.
        fragment.setTask(task);
        fragment.setParams(params);
        ft.add(fragment, "progress_task");
        ft.commit();
    }

    public ProgressDialogFragment getFragment() {
        return fragment;
    }

    public void setFragment(ProgressDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        // The base class has no work of its own, so subclasses must override this.
        throw new AbstractMethodError();
    }

    public static class ProgressDialogFragment extends
            DialogFragment {

        private ProgressTask task;
        private Object[] params;
        private FragmentActivity hostActivity;

        public ProgressDialogFragment() {
            super();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            ProgressDialog dialog = new ProgressDialog(getActivity());
            Bundle args = getArguments();
            dialog.setMessage(args.getString("message"));
            return dialog;

        }

        public FragmentActivity getHostActivity() {
            return hostActivity;
        }

        public void setTask(ProgressTask task) {
            this.task = task;
            task.setFragment(this);
        }

        public void setParams(Object... params) {
            this.params = params;
        }

        public void setHostActivity(FragmentActivity activity) {
            this.hostActivity = activity;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host is refreshed on every attach and cleared on detach. After recreation it
            // points to the new activity, and it is null while no activity is attached.
            this.hostActivity = getActivity();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.hostActivity = null;
        }

        /**
         * Clearing the task makes onResume dismiss the dialog later if it cannot be dismissed now.
         */
        public void detachTask() {
            if (isAdded())
                dismissAllowingStateLoss();
            this.task = null;
        }

        public void deliverResult(Bundle message) {
            // The host activity must implement DialogUtils.DialogListener, and the bundle,
            // possibly null, goes to onCancelClick with TASK_PROGRESS. With no host the callback
            // is skipped, but the dialog is still closed.
            if (getHostActivity() != null) ((DialogUtils.DialogListener) getHostActivity()).onCancelClick(DialogUtils.DialogAction.TASK_PROGRESS, message);
            detachTask();
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment does not run onCreate again when the activity is recreated, so
            // the task starts once and survives rotation.
            setRetainInstance(true);

            if (this.task != null)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        this.params);
        }


        public void onDestroyView() {
            // A retained dialog's view is torn down on recreation; clearing the dismiss message
            // keeps that teardown from reaching onDismiss and cancelling the task.
            if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);
            super.onDestroyView();
        }

        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // cancel(false) does not interrupt a running doInBackground; AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (task != null)
                task.cancel(false);
        }

        public void onResume() {
            super.onResume();
            if (this.task == null) {
                dismissAllowingStateLoss();
            }
        }
    }
}
