/*
 * Loads the IonAppDat identity record from the file app.ion under a folder on external storage. It
 * tries three readings of the same JSON in turn. First comes the IonAppDat mapping, then the
 * one-letter-key IonAppDatCompat mapping, and last a position-based read of the first six entries.
 * Any result whose user, company or customer id is zero is rejected with the localized first-login
 * message.
 */
package br.com.fentanix.ionvendas.atualizador.application.ionapp;

import android.content.Context;
import android.os.Environment;

import br.com.fentanix.ionvendas.atualizador.R;
import br.com.fentanix.ionvendas.atualizador.serialization.JSONSerializationManager;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Map;
import java.util.Set;

public final class IonAppDatUtil {

    public static IonAppDat retrieveIonAppDat(Context pContext, String pPathOfThisApp) throws Exception {
        File filePath = createPathOnSdcard(pPathOfThisApp);
        File file = new File(filePath.getAbsolutePath(), "app.ion");

        IonAppDat ionAppDat = null;

        // A missing file leaves ionAppDat null, which ends in the exception at 377.
        if (file.exists()) {
            String ionAppDatContent = Files.toString(file, Charsets.UTF_8);
            ionAppDat = JSONSerializationManager.getInstance().deserializeObject(ionAppDatContent, IonAppDat.class);
            // Any zero id is taken to mean the keys did not match this mapping, so the next
            // reading is tried.
            if (ionAppDat == null
                    || ionAppDat.getUserId() == 0
                    || ionAppDat.getCompanyId() == 0
                    || ionAppDat.getCustomerId() == 0) {
                IonAppDatCompat ionAppDatCompat = JSONSerializationManager.getInstance().deserializeObject(ionAppDatContent, IonAppDatCompat.class);
                if (ionAppDatCompat != null
                        && ionAppDatCompat.getUserId() != 0
                        && ionAppDatCompat.getCompanyId() != 0
                        && ionAppDatCompat.getCustomerId() != 0) {
                    ionAppDat = ionAppDatCompat.toIonAppDat();
                } else {
                    // Last resort: content that is not a JSON object makes getAsJsonObject throw,
                    // and that exception leaves the method.
                    JsonParser jsonParser = new JsonParser();
                    JsonObject jsonObject = jsonParser.parse(ionAppDatContent).getAsJsonObject();
                    if (jsonObject != null) {
                        ionAppDat = new IonAppDat();
                        // Entries are matched by position, not by key: for
                        // {"x":"pkg","y":3,"z":"1.0","u":7,"v":8,"w":9} the result has package
                        // "pkg", installed code 3, user 7, customer 8 and company 9. Version code
                        // and name are never set here.
                        int i = 0;
                        Set<Map.Entry<String, JsonElement>> entrys = jsonObject.entrySet();
                        for (Map.Entry<String, JsonElement> item : entrys) {
                            switch (i) {
                                case 0:
                                    // a
                                    ionAppDat.setPackageName(item.getValue().getAsString());
                                    break;
                                case 1:
                                    // b
                                    ionAppDat.setVersionCodeInstalled(item.getValue().getAsInt());
                                    break;
                                case 2:
                                    // c
                                    ionAppDat.setVersionNameInstalled(item.getValue().getAsString());
                                    break;
                                case 3:
                                    // d
                                    ionAppDat.setUserId(item.getValue().getAsInt());
                                    break;
                                case 4:
                                    // e
                                    ionAppDat.setCustomerId(item.getValue().getAsInt());
                                    break;
                                case 5:
                                    // f
                                    ionAppDat.setCompanyId(item.getValue().getAsInt());
                                    break;
                            }
                            // Counts every entry, so entries after the sixth match no case and are
                            // ignored.
                            i++;
                        }
                    }
                }
            }
        }

        // This check covers all three readings and the missing-file case.
        if (ionAppDat == null
                || ionAppDat.getUserId() == 0
                || ionAppDat.getCompanyId() == 0
                || ionAppDat.getCustomerId() == 0) {
            throw new Exception(pContext.getString(R.string.aviso_primeiro_login_ion_vendas));
        }

        return ionAppDat;
    }

    public static File createPathOnSdcard(String pPathOfThisApp) {
        // The path is joined by plain string concatenation, so pPathOfThisApp needs its own
        // leading separator: "/app" gives "<storage>/app". The result of mkdirs is ignored.
        File filePath = new File(Environment.getExternalStorageDirectory() + pPathOfThisApp);
        filePath.mkdirs();
        return filePath;
    }
}
