/*
 * Second JSON mapping for the app.ion content, reading the six identity fields from the one-letter
 * keys a to f. IonAppDatUtil tries it when the normal IonAppDat parse leaves any id at zero, then
 * converts the result with toIonAppDat.
 */
package br.com.fentanix.ionvendas.atualizador.application.ionapp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IonAppDatCompat implements Serializable {

    @SerializedName("a")
    private String packageName;

    @SerializedName("b")
    private int versionCodeInstalled;

    @SerializedName("c")
    private String versionNameInstalled;

    @SerializedName("d")
    private int userId;

    @SerializedName("e")
    private int customerId;

    @SerializedName("f")
    private int companyId;

    /**
     * These two have no SerializedName, so Gson reads them under their field names and leaves them
     * at 0 or null when those keys are absent.
     */
    private int versionCode;
    private String versionName;

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCodeInstalled() {
        return versionCodeInstalled;
    }

    public String getVersionNameInstalled() {
        return versionNameInstalled;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getUserId() {
        return userId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getCompanyId() {
        return companyId;
    }

    /**
     * Copies all eight values as they are, so zero ids in this object are still zero in the
     * result.
     */
    public IonAppDat toIonAppDat() {
        IonAppDat ionAppDat = new IonAppDat();
        ionAppDat.setPackageName(getPackageName());
        ionAppDat.setVersionCodeInstalled(getVersionCodeInstalled());
        ionAppDat.setVersionNameInstalled(getVersionNameInstalled());
        ionAppDat.setUserId(getUserId());
        ionAppDat.setCustomerId(getCustomerId());
        ionAppDat.setCompanyId(getCompanyId());
        ionAppDat.setVersionName(getVersionName());
        ionAppDat.setVersionCode(getVersionCode());
        return ionAppDat;
    }

}
