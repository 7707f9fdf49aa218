/*
 * Sends a broadcast addressed explicitly to UpdateAvaliableReceiver with a version name, runs the
 * main looper so the receiver handles it, and then checks the notification it posts under id 1.
 * The checks cover the alerts channel, a title built from the version name, the fixed text, icon
 * and color, and a content intent that opens MainActivity_.
 */
package br.com.fentanix.ionvendas.atualizador.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import br.com.fentanix.ionvendas.atualizador.R;
import br.com.fentanix.ionvendas.atualizador.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateAvaliableReceiverTest {

    @Test
    public void broadcastPostsTheUpdateNotificationThatOpensTheApp() {
        Application application = RuntimeEnvironment.getApplication();

        // Naming the receiver class delivers the intent without any action or intent filter.
        application.sendBroadcast(new Intent(application, UpdateAvaliableReceiver.class).putExtra("versionName", "4.5"));
        // Broadcasts are handled on the main looper, so nothing is posted until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("ALERTS_CHANNEL", notification.getChannelId());
        assertEquals("Versão 4.5 disponível", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Uma nova versão está disponível", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_actualizador, notification.getSmallIcon().getResId());
        assertEquals(application.getColor(R.color.azul), notification.color);
        assertEquals(MainActivity_.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
