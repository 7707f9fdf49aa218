/*
 * Extends MainActivity to bind its layout views, click handlers, saved state and thread switching.
 * onCreate installs this instance's OnViewChangedNotifier while registering itself and restoring
 * the Bundle, then sets the layout. Every setContentView overload fires that notifier, which calls
 * onViewChanged to look up the views, attach the two button listeners and run
 * afterViewsMainActivity. Three overridden methods re-post the parent's code to the UI thread, and
 * verifyUpdateBackground runs it on BackgroundExecutor. IntentBuilder_ builds the Intent that
 * starts this class.
 */
package br.com.fentanix.ionvendas.atualizador.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import br.com.fentanix.ionvendas.atualizador.R;
import br.com.fentanix.ionvendas.atualizador.application.ionapp.IonAppDat;
import br.com.fentanix.ionvendas.atualizador.entity.Version;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint({
    "Registered", 
    "NonConstantResourceId"
})
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    // Owned by this instance; only listeners registered while it is the current notifier get the
    // notifyViewChanged calls made by the setContentView overloads.
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in init_ land on this instance's notifier; the previous
        // one is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after state is restored, so afterViewsMainActivity, reached through onViewChanged,
        // sees the restored fields.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: T comes from the assignment target, so a view of another type under that
        // id fails with ClassCastException where it is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whatever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying only after super has inflated the layout lets onViewChanged find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the layout has no such id, which is why listeners are attached
        // only behind null checks.
        mTextViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
        mTextViewDescription = hasViews.internalFindViewById(R.id.textViewDescription);
        mWebView = hasViews.internalFindViewById(R.id.webView);
        mButtonVerificarAtualizacoes = hasViews.internalFindViewById(R.id.buttonVerificarAtualizacoes);
        mButtonBaixar = hasViews.internalFindViewById(R.id.buttonBaixar);
        if (mButtonVerificarAtualizacoes != null) {
            mButtonVerificarAtualizacoes.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.onButtonVerificarAtualizacoesClick();
                }

            }
            );
        }
        if (mButtonBaixar!= null) {
            mButtonBaixar.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.onButtonBaixarClick();
                }

            }
            );
        }
        // Called last, once every view field and listener is assigned.
        afterViewsMainActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read in restoreSavedInstanceState_, or values come back as
        // defaults.
        savedInstanceState.putBoolean("progressShowing", progressShowing);
        savedInstanceState.putString("messageProgress", messageProgress);
        savedInstanceState.putInt("mDownloadID", mDownloadID);
        savedInstanceState.putSerializable("mVersion", mVersion);
        savedInstanceState.putBoolean("mVerificacaoEmAndamento", mVerificacaoEmAndamento);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh start there is no Bundle and the fields keep their initial values.
        if (savedInstanceState == null) {
            return ;
        }
        progressShowing = savedInstanceState.getBoolean("progressShowing");
        messageProgress = savedInstanceState.getString("messageProgress");
        mDownloadID = savedInstanceState.getInt("mDownloadID");
        // A missing key gives null, and the cast keeps mVersion null.
        mVersion = ((Version) savedInstanceState.getSerializable("mVersion"));
        mVerificacaoEmAndamento = savedInstanceState.getBoolean("mVerificacaoEmAndamento");
    }

    @Override
    void verifyNewVersionUI() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // MainActivity_.super runs the parent's body, so the task does not call this
                // override again and post itself anew.
                MainActivity_.super.verifyNewVersionUI();
            }

        }
        , 0L);
    }

    @Override
    void updateUIWithVersion(final Version version, final boolean markNowIsLastVerification) {
        // Parameters are final so the Runnable can capture them for the later run on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.updateUIWithVersion(version, markNowIsLastVerification);
            }

        }
        , 0L);
    }

    @Override
    void processError(final int statusCode, final String statusMessage, final String detailMessage) {
        // Lets processError be called from the background check while its UI work still runs on
        // the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.processError(statusCode, statusMessage, detailMessage);
            }

        }
        , 0L);
    }

    @Override
    void verifyUpdateBackground(final IonAppDat pIonAppDat) {
        // The parent's work is queued to BackgroundExecutor, so this call returns to the caller
        // before the check runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.verifyUpdateBackground(pIonAppDat);
                } catch (Throwable e) {
                    // A failure is passed to the thread's default uncaught handler instead of
                    // ending silently inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            // The Intent targets MainActivity_, so the started screen gets the view binding and
            // state handling above.
            super(context, MainActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity can receive a result; for any other Context the activity is started
            // plainly and requestCode has no effect.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
