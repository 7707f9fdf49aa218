/*
 * Runs MainActivity_ under Robolectric against an HTTP server started once for the whole class on
 * a free local port. The app reaches the server through the atualizador.rootUrl property. The
 * static status, body and gate fields decide how the server answers, and queries records each
 * version check it receives. Each test sets up the package, the app.ion file and the permission it
 * needs, then calls start, which builds the activity and waits for the check's progress dialog to
 * close. Setting gate holds a response in the middle, so a test can act while a request or a
 * download is still in flight.
 */
package br.com.fentanix.ionvendas.atualizador.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import br.com.fentanix.ionvendas.atualizador.R;
import br.com.fentanix.ionvendas.atualizador.util.FileUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * This and the next constant are the two external storage folders that app.ion is written to;
     * the tests expect the app to read the file from either one.
     */
    private static final String ANDROID_DATA = "Android/data/br.com.fentanix.ionvendas";
    private static final String ION_SISTEMAS = "ION Sistemas/ION Vendas/data";
    /**
     * These use the field-name keys, with user 7, customer 8 and company 9, which the version
     * check turns into customerID=8&userID=7.
     */
    private static final String NAMED_APP_ION = "{\"packageName\":\"br.com.fentanix.ionvendas\",\"userId\":7,\"customerId\":8,\"companyId\":9}";
    /**
     * The file is 1,500,000 zero bytes. That is large enough to arrive in many reads, and it gives
     * the 1.5/1.5MB expected in the download progress message.
     */
    private static final byte[] APK = new byte[1500000];

    private static HttpServer server;
    private static String address;
    /**
     * The server's handler threads add to this list while the test thread reads and clears it, so
     * it is a thread-safe list.
     */
    private static final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * This field and the next two are written by the test thread and read by the server threads,
     * so they are volatile. Leaving gate null answers at once; a latch holds each response until
     * it is counted down, or for at most 10 seconds.
     */
    private static volatile int status;
    private static volatile String body;
    private static volatile CountDownLatch gate;

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity_> controller;
    private MainActivity_ activity;

    @BeforeClass
    public static void startUpdateService() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back just below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/devices/version", exchange -> {
            // The query is recorded before the gate, so a request that is being held still counts
            // when a test checks queries.
            queries.add(exchange.getRequestURI().getQuery());
            awaitGate();
            send(exchange, status, body.getBytes(UTF_8));
        });
        // Sends half of the file, then waits for the gate.
        server.createContext("/apk", exchange -> {
            // The full length is declared although only half is sent at first. The client
            // therefore knows the total and can report progress, for example 750,000 of 1,500,000
            // bytes gives 50%.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK, 0, APK.length / 2);
                out.flush();
                awaitGate();
                out.write(APK, APK.length / 2, APK.length - APK.length / 2);
            }
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("atualizador.rootUrl", address + "/devices/version");
    }

    @AfterClass
    public static void stopUpdateService() {
        server.stop(0);
    }

    @Before
    public void answerWithVersion45() throws ReflectiveOperationException {
        queries.clear();
        gate = null;
        status = 200;
        body = version("/apk");
        // Each test has its own external storage folder, and FileProvider keeps the first one it saw.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void startMakesTheChannelBindsTheViewsAndAsksForStorage() {
        start();

        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel("ALERTS_CHANNEL"));
        assertNotNull(activity.mWebView);
        assertNotNull(activity.mTextViewDescription);
        assertTrue(activity.mButtonVerificarAtualizacoes.hasOnClickListeners());
        assertTrue(activity.mButtonBaixar.hasOnClickListeners());
        assertEquals("Permissão de acesso necessária", activity.mTextViewTitle.getText().toString());
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(queries.isEmpty());
    }

    @Test
    public void refusedStorageFinishesAndGrantedStorageRunsTheCheck() {
        // The package and app.ion are set up so that the granted run has the data it needs to send
        // a request.
        installSalesApp(44);
        writeAppIon(ANDROID_DATA, NAMED_APP_ION);

        start();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());

        // Each start builds a fresh activity, because the first one was finished by the refusal.
        start();
        shadowOf(application).grantPermissions(STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        waitForCheck();
        // Exactly one query arrives, from the granted run; the refused run never reaches the
        // server.
        assertEquals(1, queries.size());
    }

    @Test
    public void rationaleDialogRequestsOnConcederAndFinishesOnSair() {
        // When a rationale is due, the app shows its own dialog first, so no permission has been
        // requested until Conceder is tapped.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE, "Conceder Permissão");
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        start();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE, "Sair");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appIonIsReadFromEitherFolderInEachOfItsDecodings() throws IOException {
        installSalesApp(44);
        shadowOf(application).grantPermissions(STORAGE);
        // There are three decodings of the same data: field-name keys, then keys a to f, then keys
        // p to u. They all carry the same ids, so each should produce the same query.
        String[][] folderAndContent = {
                {ANDROID_DATA, NAMED_APP_ION},
                {ION_SISTEMAS, "{\"a\":\"br.com.fentanix.ionvendas\",\"b\":44,\"c\":\"4.4\",\"d\":7,\"e\":8,\"f\":9}"},
                {ION_SISTEMAS, "{\"p\":\"br.com.fentanix.ionvendas\",\"q\":44,\"r\":\"4.4\",\"s\":7,\"t\":8,\"u\":9}"}};

        for (String[] appIon : folderAndContent) {
            File file = writeAppIon(appIon[0], appIon[1]);
            queries.clear();
            start();
            // The file content is the assertion message, so a failure shows which decoding broke.
            assertEquals(appIon[1], "customerID=8&userID=7&updaterVersion=43&updaterID=ion_atualizador&productID=1", queries.get(0));
            // Deleting the file leaves the next case's file as the only app.ion.
            Files.delete(file.toPath());
        }
    }

    @Test
    public void missingAppIonOrZeroIdShowsTheFirstLoginWarningWithoutARequest() {
        installSalesApp(44);
        shadowOf(application).grantPermissions(STORAGE);

        // There is no app.ion at all in this first run.
        start();
        assertFirstLoginWarning();

        // Here app.ion is present but the customer id is 0, which should also stop the request.
        writeAppIon(ION_SISTEMAS, "{\"packageName\":\"br.com.fentanix.ionvendas\",\"versionCodeInstalled\":44,"
                + "\"versionNameInstalled\":\"4.4\",\"userId\":7,\"customerId\":0,\"companyId\":9}");
        start();
        assertFirstLoginWarning();
        assertTrue(queries.isEmpty());
    }

    @Test
    public void newerVersionIsShownWithItsNotesAndKept() {
        // The installed version 44 is below the offered 45, so the update is shown.
        startInstalled(44);

        assertEquals("Versão 4.5 disponível", activity.mTextViewTitle.getText().toString());
        assertEquals("<p>Pedidos offline</p>", shadowOf(activity.mWebView).getLastLoadData().data);
        assertEquals(View.VISIBLE, activity.mButtonBaixar.getVisibility());
        // The answer is kept in the "prefs" preferences under "version", which the no-connection
        // test relies on.
        assertTrue(application.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("version", "").contains("\"versionID\":\"45\""));
    }

    @Test
    public void sameVersionIsUpToDateWithTheTimeOfTheCheckAndVerificarChecksAgain() {
        // The installed version equals the offered 45, so the app reports that it is up to date.
        startInstalled(45);

        assertEquals("Parabéns, seu sistema está atualizado", activity.mTextViewTitle.getText().toString());
        assertTrue(activity.mTextViewDescription.getText().toString().matches("Última verificação de atualização às \\d\\d:\\d\\d"));
        assertEquals(View.GONE, activity.mButtonBaixar.getVisibility());

        // A click on Verificar sends a second check, which brings the count to 2.
        activity.mButtonVerificarAtualizacoes.performClick();
        waitForCheck();
        assertEquals(2, queries.size());
    }

    @Test
    public void salesAppNotInstalledIsOfferedWithTheVersionCheckedWithZeroIds() {
        // No sales package is installed here, so the check goes out with both ids at 0 and the
        // button offers to download the app itself.
        shadowOf(application).grantPermissions(STORAGE);
        start();

        assertEquals("ION Vendas não instalado", activity.mTextViewTitle.getText().toString());
        assertEquals("Baixar ION Vendas", activity.mButtonBaixar.getText().toString());
        assertTrue(queries.get(0).startsWith("customerID=0&userID=0&"));

        activity.mButtonBaixar.performClick();
        // The activity finishes after the downloaded file is handed to the installer.
        waitUntil(activity::isFinishing);
        assertEquals(APK.length, downloadedApk().length());
    }

    @Test
    public void clientErrorShowsItsMessageInADialogOrAToastWhenPaused() {
        // A 400 answer carrying a Message field should show that text after the fixed prefix.
        status = 400;
        body = "{\"Message\": \"Cliente bloqueado\"}";
        startInstalled(44);
        assertEquals("Desculpe, alguma coisa deu errado: Cliente bloqueado", dialogMessage());

        // The gate holds the answer until the activity has been paused, so the error arrives while
        // it is paused and must show as a toast instead of a dialog.
        gate = new CountDownLatch(1);
        controller = Robolectric.buildActivity(MainActivity_.class).setup().pause();
        activity = controller.get();
        gate.countDown();
        waitForCheck();
        assertEquals("Desculpe, alguma coisa deu errado: Cliente bloqueado", ShadowToast.getTextOfLatestToast());

        // A 404 with an empty body leaves nothing after the colon.
        status = 404;
        body = "";
        start();
        assertEquals("Desculpe, alguma coisa deu errado: ", dialogMessage());
    }

    @Test
    public void noConnectionShowsOopsAndTheKeptVersion() {
        // A version is kept from an earlier check before start, so the app has something to show
        // offline.
        application.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("version", version("/apk")).commit();
        // With no active network, NetworkUtil reports that there is no connection and the app
        // makes no request.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startInstalled(44);

        assertEquals("Sem conexão de internet no momento.", dialogMessage());
        assertEquals("Versão 4.5 disponível", activity.mTextViewTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.mButtonVerificarAtualizacoes.getVisibility());
        assertTrue(queries.isEmpty());
    }

    @Test
    public void baixarDownloadsTheReleaseAndOpensTheInstaller() {
        startInstalled(44);
        activity.mButtonBaixar.performClick();
        // The progress dialog is captured now, because the later toasts and dialogs would replace
        // the latest one.
        ProgressDialog progressDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(activity::isFinishing);

        assertEquals(APK.length, downloadedApk().length());
        assertEquals("Baixando atualização 1.5/1.5MB", shadowOf(progressDialog).getMessage().toString());
        assertFalse(progressDialog.isShowing());
        assertTrue(ShadowToast.showedToast("Download concluído, clique em instalar"));
        Intent installer = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the FileProvider, not a file path, with read
        // permission granted.
        assertEquals("content://ion.sistemas/external_files/Atualizador%20ION%20Vendas/Apks/IonVendas_45.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installerGetsAContentUriOnAndroid7Too() {
        start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 7.1 and restored in finally, because the static field is
        // shared with every test that runs after this one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            FileUtil.openFileIntent(activity, downloadedApk().getPath());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        Intent installer = shadowOf(application).getNextStartedActivity();
        assertEquals("content://ion.sistemas/external_files/Atualizador%20ION%20Vendas/Apks/IonVendas_45.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadClosesTheDialogAndShowsTheError() {
        // The server has no handler for /missing.apk, so the download fails with 404.
        body = version("/missing.apk");
        startInstalled(44);
        activity.mButtonBaixar.performClick();
        Dialog progressDialog = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progressDialog.isShowing());

        // The failure text comes from the download client, and the activity stays open after it.
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        startInstalled(44);
        // The gate is set after start, so the version check is not held; only the download stops
        // after its first half.
        gate = new CountDownLatch(1);
        activity.mButtonBaixar.performClick();
        ProgressDialog progressDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Progress above 0 means the first half has arrived and the download is stuck at the gate.
        waitUntil(() -> progressDialog.getProgress() > 0);

        clickDialogButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar download");
        // Releasing the gate lets the server finish, so the download thread can see the cancel and
        // end.
        gate.countDown();
        // Waiting for the download thread to end makes sure any deletion of the file has already
        // happened before the check.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("fetch-download")));

        assertFalse(downloadedApk().exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheVersionAndShowsTheProgressDialogAgain() {
        startInstalled(44);
        // The gate holds the version check, so the activity is recreated while the check is still
        // running.
        gate = new CountDownLatch(1);
        activity.mButtonVerificarAtualizacoes.performClick();
        // Idling shows the progress dialog before the state is saved.
        shadowOf(Looper.getMainLooper()).idle();

        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The new activity is restored from the saved bundle, as on a rotation.
        controller = Robolectric.buildActivity(MainActivity_.class).create(state).start().postCreate(state).resume();
        activity = controller.get();

        assertTrue(activity.isProgressDialogShowing());
        assertTrue(activity.mVerificacaoEmAndamento);
        assertEquals("45", activity.mVersion.getVersionID());
        gate.countDown();
        waitForCheck();
        // Once the held check ends, no dialog from either activity is left showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }

    /**
     * This builds the server's version 45 answer, with the release URL on this same server; the
     * path lets a test point the download at a missing file.
     */
    private static String version(String releasePath) {
        return "{\"versionID\":\"45\",\"versionName\":\"4.5\",\"releaseNotes\":\"<p>Pedidos offline</p>\",\"releaseURL\":\"" + address + releasePath + "\"}";
    }

    /**
     * The result of await is ignored, so a gate that is never released only delays the answer by
     * 10 seconds. An interrupt is wrapped because a handler may throw only IOException.
     */
    private static void awaitGate() throws IOException {
        try {
            if (gate != null)
                gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // For an empty body, a length of 0 makes the server send a chunked body that ends with no
        // bytes.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void installSalesApp(int versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "br.com.fentanix.ionvendas";
        packageInfo.versionCode = versionCode;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
    }

    /**
     * Parent folders are created first. Write errors become an AssertionError, so callers need not
     * handle IOException.
     */
    private static File writeAppIon(String folder, String content) {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/app.ion");
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * This is where the app is expected to save the version 45 download.
     */
    private static File downloadedApk() {
        return new File(Environment.getExternalStorageDirectory(), "Atualizador ION Vendas/Apks/IonVendas_45.apk");
    }

    /**
     * Everything is put in place before start, because the check runs as soon as the activity
     * resumes.
     */
    private void startInstalled(int versionCode) {
        installSalesApp(versionCode);
        writeAppIon(ANDROID_DATA, NAMED_APP_ION);
        shadowOf(application).grantPermissions(STORAGE);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();
        waitForCheck();
    }

    private void answerPermission(int result) {
        // The activity's own request code is used, so the call matches the request the activity
        // made.
        activity.onRequestPermissionsResult(activity.PERMISSIONS_REQUEST_CODE, new String[] {STORAGE}, new int[] {result});
    }

    private void waitForCheck() {
        waitUntil(() -> !activity.isProgressDialogShowing());
    }

    /**
     * Each pass idles the main looper, because background results are posted there and would never
     * run otherwise. The test fails after 10 seconds.
     */
    private static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }

    private void assertFirstLoginWarning() {
        assertEquals("Por favor, siga as instruções abaixo", activity.mTextViewTitle.getText().toString());
        assertEquals(application.getString(R.string.aviso_primeiro_login_ion_vendas), activity.mTextViewDescription.getText().toString());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialogButton(int which, String text) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The dialog may be a support or a framework AlertDialog, and each class has its own
        // getButton.
        TextView button = latest instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) latest).getButton(which)
                : ((android.app.AlertDialog) latest).getButton(which);
        assertEquals(text, button.getText().toString());
        button.performClick();
        // Idling runs what the click posted, such as a permission request or the finishing of the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
