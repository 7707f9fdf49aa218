/*
 * Reports whether the device has an active network that is connected, by asking the connectivity
 * service through the application singleton; having no active network at all counts as not
 * connected.
 */
package br.com.fentanix.ionvendas.atualizador.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.fentanix.ionvendas.atualizador.AtualizadorApplication;

public class NetworkUtil {

    //region Public Static Methods
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AtualizadorApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }
    //endregion
}
