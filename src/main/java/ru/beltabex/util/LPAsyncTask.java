/*
 * Wraps AsyncTask with a progress dialog that is shown in onPreExecute and dismissed both on
 * completion and on cancellation. executeInThreadPool runs the task on the shared thread-pool
 * executor instead of the serial default. Subclasses that override onPostExecute or onPreExecute
 * must call super, or the dialog is never dismissed or never shown.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ru.caramel.app.R;

/**
 * An AsyncTask that shows a progress dialog while it runs, when it was given an Activity and
 * showDialog is still set in onPreExecute.
 */
public abstract class LPAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Context context;

    protected boolean showDialog = true;

    private ProgressDialog dialog;

    public LPAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // No dialog is shown for a null or non-Activity context, or for an Activity that is
        // already finishing.
        if (showDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = ProgressDialog.show(context, null, context.getString(R.string.str_loading), true);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissDialog();
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Reset to null, so a second dismissal does nothing.
        dialog = null;
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeInThreadPool(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
