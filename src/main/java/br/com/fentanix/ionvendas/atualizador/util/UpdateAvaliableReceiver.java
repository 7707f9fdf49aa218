/*
 * Turns a broadcast into a notification that a new version is available. The version name comes
 * from the "versionName" extra and is inserted into a formatted title string. Tapping the
 * notification starts the main activity, as a launcher would, through a PendingIntent. The
 * notification is posted on the "ALERTS_CHANNEL" channel under a fixed id.
 */
package br.com.fentanix.ionvendas.atualizador.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import br.com.fentanix.ionvendas.atualizador.R;
import br.com.fentanix.ionvendas.atualizador.activity.MainActivity_;

public class UpdateAvaliableReceiver extends BroadcastReceiver {
    
    //region Public Methods
    @Override
    public void onReceive(Context context, Intent intent) {

        // Null when the extra is missing, in which case String.format puts "null" in the title.
        String versionName = intent.getStringExtra("versionName");

        Intent mainActivityIntent = MainActivity_.intent(context).get();
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the tap match the way the launcher starts the
        // app.
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later broadcast updates the existing
        // PendingIntent and does not create a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificacao = new NotificationCompat.Builder(context,
                "ALERTS_CHANNEL")
                .setContentTitle(String.format(context.getString(R.string.versao_x_disponivel), versionName))
                .setContentText(context.getString(R.string.uma_nova_versao_esta_disponivel))
                .setSmallIcon(R.drawable.ic_stat_actualizador)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setColor(context.getResources().getColor(R.color.azul));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Because the id is always 1, each new broadcast replaces the previous notification
        // instead of adding another.
        notificationManager.notify(1, notificacao.build());
    }
    //endregion
}
