/*
 * Looks up the installed package information, with its activities included, for one fixed package
 * name through the application's PackageManager, and returns null when that package is not
 * installed.
 */
package br.com.fentanix.ionvendas.atualizador.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import br.com.fentanix.ionvendas.atualizador.AtualizadorApplication;

public class IonVendasPackageInfoUtil {

    //region Public Static Methods
    public static PackageInfo getIonVendasPackageInfo() {
        PackageManager packageManager = AtualizadorApplication.getInstance().getPackageManager();

        try {

            return packageManager.getPackageInfo("br.com.fentanix.ionvendas", PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {

            // Callers must check for null, which means the package is absent.
            return null;

        }
    }
    //endregion

}
