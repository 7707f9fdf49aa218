/*
 * Application subclass that keeps a static reference to itself for code without a Context. At
 * startup it replaces the StrictMode VM policy. On Android 8.0 and later it also registers the
 * high-importance, vibrating notification channel "ALERTS_CHANNEL".
 */
package br.com.fentanix.ionvendas.atualizador;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

public class AtualizadorApplication extends Application {

    private static AtualizadorApplication instance;

    @Override
    public void onCreate(){
        super.onCreate();

        // Set before anything else, so getInstance() returns this object once onCreate has run and
        // null before that.
        instance = this;

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        // A Builder with no detect calls enabled yields a policy that detects nothing, and it
        // replaces whatever VM policy was in effect.
        StrictMode.setVmPolicy(builder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the channel is never created and onCreate ends here.
            if(notificationManager == null)
                return;
            NotificationChannel notificationChannel = new NotificationChannel("ALERTS_CHANNEL", "Alertas Gerais", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static AtualizadorApplication getInstance(){
        return instance;
    }
}
