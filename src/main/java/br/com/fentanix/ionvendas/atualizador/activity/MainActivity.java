/*
 * Checks a web service for a newer build of a separately installed app, shows its release notes,
 * and downloads and opens the APK. Setup in afterViewsMainActivity first makes sure write access
 * to external storage is granted. Then verifyNewVersionUI reads customer and user ids from a data
 * file, verifyUpdateBackground sends them through RestRequest, and updateUIWithVersion compares
 * the returned version ID with the installed versionCode to pick the screen. The offered Version
 * is cached in the "prefs" preferences and reused when the request fails. Downloads run through a
 * single-slot Fetch instance whose listener callbacks drive a progress dialog and open the file
 * when done.
 */
package br.com.fentanix.ionvendas.atualizador.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fentanix.ionvendas.atualizador.AtualizadorApplication;
import br.com.fentanix.ionvendas.atualizador.R;
import br.com.fentanix.ionvendas.atualizador.application.ionapp.IonAppDat;
import br.com.fentanix.ionvendas.atualizador.application.ionapp.IonAppDatUtil;
import br.com.fentanix.ionvendas.atualizador.entity.RestRequest;
import br.com.fentanix.ionvendas.atualizador.entity.Version;
import br.com.fentanix.ionvendas.atualizador.util.FileUtil;
import br.com.fentanix.ionvendas.atualizador.util.IonVendasPackageInfoUtil;
import br.com.fentanix.ionvendas.atualizador.util.Preferences;
import br.com.fentanix.ionvendas.atualizador.webapi.client.RequestIonVendasUpdate;
import br.com.fentanix.ionvendas.atualizador.webapi.client.RequestIonVendasUpdate_;
import br.com.fentanix.ionvendas.atualizador.webapi.spring.RestErrorProcessor;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.springframework.http.ResponseEntity;

/**
 * Acts as its own FetchListener, but only onCompleted, onError and onProgress have bodies; the
 * other callbacks are left empty.
 */
@SuppressLint({"Registered", "NonConstantResourceId"})
public class MainActivity extends BaseActivity implements FetchListener {

    WebView mWebView;

    Button mButtonVerificarAtualizacoes;

    Button mButtonBaixar;

    TextView mTextViewTitle;

    TextView mTextViewDescription;

    // Set when a version request starts and cleared by updateUIWithVersion or processError.
    boolean mVerificacaoEmAndamento;

    // Sent with each storage permission request and matched in onRequestPermissionsResult, which
    // ignores results carrying any other code.
    final int PERMISSIONS_REQUEST_CODE = 111;

    // Static, so one REST client is shared by every instance of this activity; finish() resets it
    // to null and the next setup builds a fresh one.
    private static RequestIonVendasUpdate mRequestUpdate;
    private RestErrorProcessor restErrorProcessor;

    // The version offered for download, or null when there is nothing to offer. It is restored
    // from preferences at setup and replaced by each server answer.
    Version mVersion;

    // Refreshed on every verifyPackageIonVendasIsInstalled call, and null when the target package
    // is not installed.
    private PackageInfo mPackageInfoIonVendas;

    int mDownloadID = -1;
    private ProgressDialog mProgressDialogProgressDownload;

    private Fetch mDownloadManager;
    // Local path of the APK being written; onCompleted opens it.
    private Uri mDestinationUri;
    // Non-null once startDownload has built a request; the cancel button checks it before clearing
    // the queue.
    private Request mDownloadRequest;

    // Setup routine that must run only after every view field is assigned, since it dereferences
    // them without null checks.
    @SuppressLint("SetJavaScriptEnabled")
    void afterViewsMainActivity(){

        if(mRequestUpdate == null)
            mRequestUpdate = new RequestIonVendasUpdate_(AtualizadorApplication.getInstance());

        // Reloads the last offered version so it can be shown again if the next server call fails.
        mVersion = Preferences.getSerializable(this ,"prefs","version", null, Version.class);

        // REST failures are passed to processError with the server's status and detail text.
        restErrorProcessor = new RestErrorProcessor(new RestErrorProcessor.IonRestErrorHandler() {
            @Override
            public void onRestError(int statusCode, String statusMessage, String detailMessage) {

                Log.d("AtualizadorIONVendas", statusMessage + "while trying to access WebService");

                processError(statusCode, statusMessage, detailMessage);
            }
        });

        // Allows one download at a time; each startDownload call enqueues into this queue.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(1)
                .build();

        // The activity owns this instance and closes it in onDestroy.
        mDownloadManager = Fetch.Impl.getInstance(fetchConfiguration);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // Both buttons start hidden; updateUIWithVersion or verifyPackageIonVendasIsInstalled
        // reveals the right one once the check ends.
        mButtonBaixar.setVisibility(View.GONE);

        mTextViewDescription.setText(R.string.atualizador_ion_vendas);
        mButtonVerificarAtualizacoes.setVisibility(View.GONE);

        // The check starts only once the permission is granted; otherwise
        // onRequestPermissionsResult starts it after the user answers.
        if (shouldAskPermissions()) {
            mTextViewTitle.setText(R.string.permissao_acesso_necessaria);
            requestPermissions();
        }
        else
            verifyNewVersionUI();
    }

    // Runtime permissions apply only above API 22, so older devices are never asked. Returns true
    // only when the storage permission is still missing.
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED));
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermissions() {

        // True when the user denied the permission earlier without choosing not to be asked again;
        // in that case an explanation dialog comes first.
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldShowRequestPermissionRationale)
        {
            // Not cancellable, so the user must either request the permission again or leave
            // through finish().
            new AlertDialog.Builder(this)
                .setTitle("Permissão de Acesso")
                .setMessage("O Atualizador precisa acessar a memória externa do seu aparelho para obter os dados da verão do " +
                        "ION Vendas instalada em seu aparelho.")
                .setPositiveButton("Conceder Permissão", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE);
                    }
                })
                .setCancelable(false)
                .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE);
        }
    }

    // Gathers the customer and user ids that identify the request. If the target app is installed,
    // its data file is tried in two folders in turn. A failure in the first folder is ignored. A
    // failure in the second shows the exception text with instructions and leaves ionAppDat null,
    // which ends the method without sending a request.
    void verifyNewVersionUI()
    {
        IonAppDat ionAppDat = null;
        if(verifyPackageIonVendasIsInstalled()){

            try {
                ionAppDat = IonAppDatUtil.retrieveIonAppDat(this, "/Android/data/br.com.fentanix.ionvendas");
            } catch (Exception e ) {

            }

            if(ionAppDat == null)
            {
                try{

                    ionAppDat = IonAppDatUtil.retrieveIonAppDat(this, "/ION Sistemas/ION Vendas/data/");

                }
                catch ( Exception ex ) {
                    mButtonBaixar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.GONE);

                    mTextViewTitle.setText(getString(R.string.siga_instrucoes));
                    mTextViewDescription.setText(ex.getMessage());
                    mButtonVerificarAtualizacoes.setVisibility(View.GONE);
                }
            }

            // Also returns quietly when both reads return null without throwing; the screen keeps
            // whatever it was showing.
            if(ionAppDat == null)
                return;
        }
        else {
            // When the app is not installed, ids of 0 are sent so the check still runs, and its
            // answer is offered as a first install.
            ionAppDat = new IonAppDat();
            ionAppDat.setCustomerId(0);
            ionAppDat.setUserId(0);
        }

        showProgressDialog(getString(R.string.buscando_atualizacoes));
        verifyUpdateBackground(ionAppDat);
    }

    // Wraps the web call in a Callable and runs it through RestRequest under the tag
    // REQUEST_UPDATE, with restErrorProcessor receiving REST errors. A null result still reaches
    // updateUIWithVersion, which then shows the up-to-date screen.
    void verifyUpdateBackground(final IonAppDat ionAppDat){

        mVerificacaoEmAndamento = true;

        Log.d("AtualizadorIONVendas", "Start calling webservice to verify current version");

        Callable<ResponseEntity<Version>> callableFromJson = new Callable<ResponseEntity<Version>>() {
            public ResponseEntity<Version> call() throws Exception {

                String installedVersionID = String.valueOf(43);

                return mRequestUpdate.requestUpdate(String.valueOf(ionAppDat.getCustomerId()), String.valueOf(ionAppDat.getUserId()), installedVersionID, "ion_atualizador");
            }
        };

        RestRequest<ResponseEntity<Version>> request = new RestRequest<ResponseEntity<Version>>("REQUEST_UPDATE", 0, restErrorProcessor, callableFromJson);

        try {

            // The result is used on the next lines, so execute returns only after the call has
            // finished or thrown.
            ResponseEntity<Version> result = request.execute();

            Log.d("AtualizadorIONVendas", "Call of current version verification finished");

            if(result!= null)
                updateUIWithVersion(result.getBody(), true);
            else {
                updateUIWithVersion(null, true);
            }
        }
        catch ( final Exception e ) {
            // Any exception lands here. The dialog work is posted to the main thread, and the
            // cached version, if there is one, is shown with verifiedNow false so the re-check
            // button appears.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();

                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Oops")
                            .setMessage(e.getMessage())
                            .setPositiveButton("OK", null)
                            .show();

                    if(mVersion != null)
                        updateUIWithVersion(mVersion, false);
                }
            });
        }
    }

    // Stores the server answer. Only when the target app is installed does it choose a screen, and
    // it drops any version whose numeric ID is not above the installed versionCode. Example: with
    // installed versionCode 45 and server versionID "44", the test 45 >= 44 holds, so mVersion
    // becomes null and the up-to-date screen appears. With "46", the download button, title and
    // release notes appear and the version is cached. Integer.parseInt throws on a non-numeric ID.
    void updateUIWithVersion(Version newVersion, boolean verifiedNow)
    {
        dismissProgressDialog();

        mVersion = newVersion;

        mVerificacaoEmAndamento = false;

        // When the app is not installed, verifyPackageIonVendasIsInstalled has already drawn the
        // download screen. mVersion then keeps the unfiltered answer that onButtonBaixarClick
        // needs.
        if(verifyPackageIonVendasIsInstalled()) {

            // Only a fresh answer updates the last-check time; the cached fallback does not.
            if(verifiedNow)
                markNowAsLastUpdateVerification();

            if(mVersion != null){

                int newVersionID = Integer.parseInt(mVersion.getVersionID());

                if( mPackageInfoIonVendas.versionCode  >= newVersionID )
                    mVersion = null;
            }

            if(mVersion != null) {

                // A cached fallback shows a re-check button; a fresh answer hides it.
                if(!verifiedNow)
                    mButtonVerificarAtualizacoes.setVisibility(View.VISIBLE);
                else
                    mButtonVerificarAtualizacoes.setVisibility(View.GONE);

                mButtonBaixar.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);

                mTextViewDescription.setText("Mudanças da versão:");
                mTextViewTitle.setText(String.format(getString(R.string.versao_x_disponivel), mVersion.getVersionName()));

                // Release notes are HTML, and JavaScript was enabled for this view during setup.
                mWebView.loadData(mVersion.getReleaseNotes(), "text/html", "utf-8");

                Preferences.setSerializable(this ,"prefs","version", mVersion);
            }
            else {
                mButtonBaixar.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);

                mTextViewTitle.setText(getString(R.string.seu_sistema_esta_atualizado));
                mTextViewDescription.setText(getLastUpdateVerification());
                mButtonVerificarAtualizacoes.setVisibility(View.VISIBLE);
            }

            // Runs for both outcomes whenever the target app is installed.
            Preferences.setBoolean(this, "prefs", "first_verification", false);
        }
    }

    // Called through restErrorProcessor. Even a failed check is recorded as the last verification
    // time. The localized prefix is joined directly to the detail text. A toast is used when
    // isPaused() reports true, otherwise a dialog.
    void processError(int statusCode, String statusMessage, String detailMessage)
    {
        markNowAsLastUpdateVerification();

        mVerificacaoEmAndamento = false;

        dismissProgressDialog();

        detailMessage = getString(R.string.alguma_coisa_deu_errado) + detailMessage;

        if(isPaused())
            Toast.makeText(this, detailMessage, Toast.LENGTH_LONG).show();
        else
            new AlertDialog.Builder(this)
                    .setTitle("Oops")
                    .setMessage(detailMessage)
                    .setPositiveButton("OK", null)
                    .show();
    }

    // Also stores the package info in mPackageInfoIonVendas, which updateUIWithVersion reads right
    // after. When the package is absent, it switches the screen to the install state and relabels
    // the download button.
    private boolean verifyPackageIonVendasIsInstalled()
    {
        mPackageInfoIonVendas = IonVendasPackageInfoUtil.getIonVendasPackageInfo();

        if(mPackageInfoIonVendas == null){
            mWebView.setVisibility(View.GONE);
            mButtonVerificarAtualizacoes.setVisibility(View.GONE);
            mButtonBaixar.setVisibility(View.VISIBLE);
            mButtonBaixar.setText(R.string.baixar_ion_vendas);

            mTextViewTitle.setText(getString(R.string.ion_vendas_nao_instalado));
            mTextViewDescription.setText(R.string.ion_vendas_nao_instalado_description);

            return false;
        }

        return true;
    }

    // Uses the same permission gate as setup; without the permission, the check resumes from
    // onRequestPermissionsResult.
    void onButtonVerificarAtualizacoesClick(){

        if (shouldAskPermissions()) {

            requestPermissions();
        }
        else
            verifyNewVersionUI();
    }

    void onButtonBaixarClick(){

        // Does nothing until a check has produced a version to offer.
        if (mVersion == null)
            return;

        startDownload();
    }

    // Builds the label under the up-to-date title. A missing preference defaults to now, so a
    // first display reads as today. The yesterday test runs first and compares only day numbers
    // within the same month and year. Example: a last check on the 9th at 14:05, read on the 10th,
    // gives the "ontem, às 14:05" form; the same day gives "às 14:05"; any other date gives the
    // full dd/MM/yyyy form.
    @SuppressLint("SimpleDateFormat")
    private String getLastUpdateVerification()
    {
        DateTime now = DateTime.now();

        long writtenTime = Preferences.getLong(this,"prefs", "last_verification_time", DateTime.now().getMillis());

        DateTime lastDateTime = new DateTime(writtenTime);

        boolean sameYear = (lastDateTime.getYear() == now.getYear());
        boolean sameMonth = (lastDateTime.getMonthOfYear() == now.getMonthOfYear());
        boolean sameDay = (lastDateTime.getDayOfMonth() == now.getDayOfMonth());
        boolean oneDayLess = (lastDateTime.getDayOfMonth() == (now.getDayOfMonth() - 1));

        String strTemp = "Última verificação de atualização ";

        if (sameYear && sameMonth && oneDayLess)
            strTemp += " ontem, às " + (new SimpleDateFormat("HH:mm")).format(lastDateTime.toDate());
        else if (sameYear && sameMonth && sameDay)
            strTemp += "às " + (new SimpleDateFormat("HH:mm")).format(lastDateTime.toDate());
        else
            strTemp += " em " + (new SimpleDateFormat("dd/MM/yyyy às HH:mm")).format(lastDateTime.toDate());

        return strTemp;
    }

    private void markNowAsLastUpdateVerification()
    {
        Preferences.setLong(this,"prefs", "last_verification_time", DateTime.now().getMillis());
    }

    @Override
    public void finish() {
        mRequestUpdate = null;
        super.finish();
    }

    // Releases the Fetch instance created in setup.
    @Override
    protected void onDestroy() {
        mDownloadManager.close();
        super.onDestroy();
    }

    // Turns a percentage into a completed/total label, using decimal thresholds rather than
    // 1024-based ones. The decimal separator follows the default locale, because String.format is
    // called without one.
    @SuppressLint("DefaultLocale")
    private String getBytesDownloaded(int progress, long totalBytes) {
        // Multiplies before dividing so integer division keeps the precision; for example, 40
        // percent of 2,500,000 bytes gives 1,000,000, shown as "1.0/2.5MB".
        long bytesCompleted = (progress * totalBytes)/100;
        //Greater than 1 MB
        if (totalBytes >= 1000000) {
            return (String.format("%.1f", (float) bytesCompleted / 1000000) + "/" + String.format("%.1f", (float) totalBytes / 1000000) + "MB");
        }
        // For example, 50 percent of 4000 bytes gives "2.0/4.0Kb", while 50 percent of 800 gives
        // "400/800" with no unit.
        if (totalBytes >= 1000) {
            return (String.format("%.1f", (float) bytesCompleted / 1000) + "/" + String.format("%.1f", (float) totalBytes / 1000) + "Kb");

        } else {
            return ( bytesCompleted + "/" + totalBytes );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if( requestCode == PERMISSIONS_REQUEST_CODE )
        {

            // A grant leads straight into the version check. A denial, or an empty result array
            // from an interrupted request, closes the activity.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                verifyNewVersionUI();
            }
            else
            {
                finish();
            }
        }
    }

    //FetchListener implementation

    @Override
    public void onStarted(Download download, List<? extends DownloadBlock> list, int i) {

    }

    // Once the APK is saved, the dialog closes, the path goes to FileUtil.openFileIntent, and the
    // activity finishes.
    @Override
    public void onCompleted(Download download) {

        Toast.makeText( MainActivity.this,  getString(R.string.clique_para_instalar), Toast.LENGTH_LONG).show();

        mProgressDialogProgressDownload.dismiss();

        FileUtil.openFileIntent(this, mDestinationUri.getPath());

        finish();
    }

    // Closes the progress dialog and shows the Fetch error; the download button stays visible, so
    // the user can tap it again.
    @Override
    public void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable) {

        mProgressDialogProgressDownload.dismiss();

        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {

        // The first progress event switches the dialog from an indeterminate state to a 0 to 100
        // bar, matching the percentage Fetch reports.
        int progress = download.getProgress();
        mProgressDialogProgressDownload.setIndeterminate(false);
        mProgressDialogProgressDownload.setMessage(getString(R.string.baixando_atualizacao) + " " + getBytesDownloaded(progress, download.getTotal()));
        mProgressDialogProgressDownload.setProgress(progress);
    }

    @Override
    public void onPaused(Download download) {

    }

    @Override
    public void onResumed(Download download) {

    }

    @Override
    public void onCancelled(Download download) {

    }

    @Override
    public void onRemoved(Download download) {

    }

    @Override
    public void onDeleted(Download download) {

    }

    @Override
    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int i) {

    }

    @Override
    public void onAdded(Download download) {

    }

    @Override
    public void onQueued(Download download, boolean b) {

    }

    @Override
    public void onWaitingNetwork(Download download) {

    }

    private void startDownload()
    {
        // Rechecks the permission because the file goes to external storage. If it is missing, the
        // method asks and returns; a later grant starts a version check, not the download, so the
        // user must tap again.
        if (shouldAskPermissions()) {

            requestPermissions();
            return;
        }

        //Start Download
        File fileDownload = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Apks");
        fileDownload.mkdirs();

        Uri download_uri = Uri.parse(mVersion.getReleaseURL());
        // The file name embeds the version ID; for example, versionID "46" becomes
        // IonVendas_46.apk under the app-named Apks folder on external storage.
        mDestinationUri = Uri.parse(fileDownload.getAbsolutePath() + "/IonVendas_" + mVersion.getVersionID() + ".apk");

        mProgressDialogProgressDownload = new ProgressDialog(this);

        mProgressDialogProgressDownload.setMessage(getString(R.string.baixando_atualizacao));
        mProgressDialogProgressDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches do not close it; only the cancel button or a Fetch callback
        // does.
        mProgressDialogProgressDownload.setCancelable(false);
        mProgressDialogProgressDownload.setIndeterminate(true);
        mProgressDialogProgressDownload.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancelar_download), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Toast.makeText(MainActivity.this, R.string.cancelando, Toast.LENGTH_SHORT).show();

                // Cancels and deletes every download in this Fetch queue, not only this request.
                if(mDownloadRequest != null) {
                    mDownloadManager.cancelAll();
                    mDownloadManager.deleteAll();
                }

                Toast.makeText(MainActivity.this, R.string.cancelado, Toast.LENGTH_SHORT).show();
            }
        });

        mProgressDialogProgressDownload.setMax(100);
        mProgressDialogProgressDownload.show();


        mDownloadRequest = new Request(download_uri.toString(), mDestinationUri);

        mDownloadRequest.setPriority(Priority.HIGH);
        mDownloadRequest.setNetworkType(NetworkType.ALL);

        // These two Func callbacks only report whether the request was accepted into the queue;
        // progress and the final outcome arrive through the FetchListener methods above.
        mDownloadManager.enqueue(mDownloadRequest, new Func<Request>() {
            @Override
            public void call(Request updatedRequest) {

                Toast.makeText(getApplicationContext(), "Baixando..", Toast.LENGTH_SHORT).show();
            }
        }, new Func<com.tonyodev.fetch2.Error>() {
            @Override
            public void call(com.tonyodev.fetch2.Error error) {
                Toast.makeText(getApplicationContext(), "Erro "+ error, Toast.LENGTH_SHORT).show();
            }
        });

        mDownloadManager.addListener(this);
    }
}
