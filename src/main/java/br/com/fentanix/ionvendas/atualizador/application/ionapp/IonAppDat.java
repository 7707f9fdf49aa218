/*
 * Holds the ION Vendas installation data decoded from an app.ion file: the package name, the
 * installed and the offered version code and name, and the user, customer and company ids. Only
 * the three ids can be read back through getters; every other field is reached only through its
 * setter.
 */
package br.com.fentanix.ionvendas.atualizador.application.ionapp;

import java.io.Serializable;

/**
 * Data of the ION Vendas installation read from its app.ion file. The field names are the JSON keys
 * of the plain decoding.
 */
public class IonAppDat implements Serializable {

    /**
     * A new instance holds null in each String field and 0 in each int field until the matching
     * setter runs.
     */
    private String packageName;
    private int versionCodeInstalled;
    private String versionNameInstalled;
    private int userId;
    private int customerId;
    private int companyId;
    private int versionCode;
    private String versionName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCodeInstalled(int versionCodeInstalled) {
        this.versionCodeInstalled = versionCodeInstalled;
    }

    public void setVersionNameInstalled(String versionNameInstalled) {
        this.versionNameInstalled = versionNameInstalled;
    }

    /**
     * The three ids default to 0 when their setters are never called.
     */
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
