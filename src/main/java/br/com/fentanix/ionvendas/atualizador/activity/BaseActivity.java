/*
 * Base activity that owns a single indeterminate progress dialog and tracks whether the activity
 * is paused. The protected fields progressShowing and messageProgress mirror that dialog so a
 * subclass can persist them. When they arrive already set, onPostCreate reopens the dialog with
 * the stored text. Every show first dismisses the current dialog, so at most one is open at a
 * time.
 */
package br.com.fentanix.ionvendas.atualizador.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import br.com.fentanix.ionvendas.atualizador.R;

public class BaseActivity extends Activity {

    /**
     * True between a successful show and the next dismiss that finds the dialog visible.
     */
    protected boolean progressShowing;
    protected String messageProgress;
    private ProgressDialog mProgressDialog;
    /**
     * Flipped by onResume and onPause, and read by subclasses through isPaused().
     */
    private boolean paused;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (progressShowing) {
            showProgressDialog(messageProgress);
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showProgressDialog(String message, boolean cancelable) {

        // isDestroyed exists only from API 17, hence the SDK check. On a finishing or destroyed
        // activity the call does nothing and leaves the state fields unchanged.
        if (!isFinishing() && !(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && isDestroyed())) {

            dismissProgressDialog();

            // A null or empty message falls back to the string resource from
            // getMessageTextProgressDialog(), which subclasses may override. Either text is parsed
            // as HTML before display.
            if(message != null && message.length() > 0 ) {
                this.messageProgress = message;
                mProgressDialog = ProgressDialog.show(BaseActivity.this, "", Html.fromHtml(message), true, cancelable);
            }
            else{
                this.messageProgress = getString(getMessageTextProgressDialog());
                mProgressDialog = ProgressDialog.show(BaseActivity.this, "", Html.fromHtml(this.messageProgress), true, cancelable);
            }
            Log.d("PROGRESS_DIAOG_ACT", "showProgressDialog()");
            progressShowing = true;
        }
    }

    public void dismissProgressDialog() {
        // Acts only while the dialog is visible. A dialog that exists but is hidden is kept, and
        // progressShowing stays true.
        if (isProgressDialogShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            progressShowing = false;
            Log.d("PROGRESS_DIAOG_ACT", "dismissProgressDialog()");
        }
    }

    public boolean isProgressDialogShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public int getMessageTextProgressDialog() {
        return R.string.aguarde;
    }
}
