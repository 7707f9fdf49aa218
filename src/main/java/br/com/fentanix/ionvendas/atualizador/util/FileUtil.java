/*
 * Opens a local file in whichever app handles its type, using a view intent whose MIME type is
 * looked up from the file's extension. On Android 7 and later the file is passed as a FileProvider
 * content URI with a read grant; on older versions a plain file URI is used. Any exception shows a
 * short toast instead of propagating.
 */
package br.com.fentanix.ionvendas.atualizador.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

public class FileUtil {

    //region Public Static Methods
    public static String getMimeType(File file) {

        String extension;
        Uri uri = Uri.fromFile(file);

        extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        // Returns null when the extension has no known MIME mapping.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

    }

    public static void openFileIntent(Context context, String localFilePath) {
        try {

            File file = new File(localFilePath);

            Intent promptInstall = new Intent();
            promptInstall.setAction(Intent.ACTION_VIEW);

            // Verificando a versão do android para não cair na exceção por causa de FileUriExposedException
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // Android 7 e superior
                promptInstall.setDataAndType(
                        FileProvider.getUriForFile(context, "ion.sistemas", file),
                        getMimeType(file));
                // The receiving app needs this grant to read the content URI.
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {

                // Android 6 e inferior
                promptInstall.setDataAndType(Uri.fromFile(file), getMimeType(file));
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(promptInstall);

        } catch (Exception e) {
            // Any exception ends up here, for example an ActivityNotFoundException when no app
            // handles the type.
            Toast.makeText(context, "Nenhum aplicativo foi encontrado para abrir o arquivo.", Toast.LENGTH_SHORT).show();
        }
    }
    //endregion
}
