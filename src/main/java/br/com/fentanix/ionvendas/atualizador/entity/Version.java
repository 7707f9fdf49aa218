/*
 * Holds one release's id, notes, download URL and name through getters only. It is Serializable so
 * MainActivity_ can store it in the saved-instance Bundle.
 */
package br.com.fentanix.ionvendas.atualizador.entity;

import java.io.Serializable;

public class Version
    implements Serializable {

    private String versionID;
    private String releaseNotes;
    private String releaseURL;
    private String versionName;

    public String getVersionID() {
        return this.versionID;
    }

    public String getReleaseNotes() {
        return this.releaseNotes;
    }

    public String getReleaseURL() {
        return this.releaseURL;
    }

    public String getVersionName() {
        return this.versionName;
    }
}
