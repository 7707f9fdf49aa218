/*
 * Starts the update server from a releases folder and points the app at it through the
 * atualizador.rootUrl system property before the activity exists. It then plays the user granting
 * storage and drives the main looper until the check settles. Last, it reads the title, the
 * description, the visible buttons and any dialog still showing. The server is given port 0 and
 * the real port is read back from its address, so the URL is only known after start returns.
 */
import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import br.com.fentanix.ionvendas.atualizador.R;
import br.com.fentanix.ionvendas.atualizador.activity.MainActivity_;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as the phone and the update service stand-in in
 * stubs/update-server serving its example release, and prints what the screen shows. Not a test:
 * run it with mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer updateService = UpdateServer.start(0, new File("stubs/update-server/releases"));
        // This is set before the activity is built, so the version check that the activity starts
        // goes to the local server.
        System.setProperty("atualizador.rootUrl", "http://127.0.0.1:" + updateService.getAddress().getPort() + "/devices/version");

        // setup() takes the activity through create, start, postCreate and resume, so the
        // permission request and the check are already under way when it returns.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();

        // The user grants the storage permission when the app asks for it.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            // The permission is granted on the application first, so any permission check made
            // inside the callback sees it as granted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        }

        // This polls for up to 15 seconds. Each idle runs the results that the background work
        // posted to the main thread, and the sleep gives the network thread time to move. The loop
        // ends once the progress dialog has closed or the time is up.
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (activity.isProgressDialogShowing() && System.currentTimeMillis() < end);
        // One more idle lets whatever was posted as the dialog closed reach the screen before it
        // is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println();
        System.out.println("Título:    " + ((TextView) activity.findViewById(R.id.textViewTitle)).getText());
        System.out.println("Descrição: " + ((TextView) activity.findViewById(R.id.textViewDescription)).getText());
        for (int id : new int[] {R.id.buttonVerificarAtualizacoes, R.id.buttonBaixar}) {
            TextView button = activity.findViewById(id);
            // isShown is false for a button that is gone or has a hidden parent, so only buttons
            // the user could tap are printed.
            if (button.isShown())
                System.out.println("Botão:     " + button.getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still on screen is printed, so an error dialog the user already closed is
        // left out.
        if (dialog != null && dialog.isShowing())
            System.out.println("Diálogo:   " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println();

        updateService.stop(0);
    }
}
