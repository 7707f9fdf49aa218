/*
 * Static helpers over named SharedPreferences files, opened in multi-process mode on every call.
 * Each call takes a file name and a key. Booleans and longs are stored natively; other objects are
 * stored as Gson JSON strings through one shared Gson instance and decoded back into the class the
 * caller passes.
 */
package br.com.fentanix.ionvendas.atualizador.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;

public class Preferences {

    //region Fields
    private static Gson gson = new Gson();
    //endregion

    //region Public Statis Methods
    public static void setBoolean(Context context, String nomeArquivo, String chave, boolean valor) {

        SharedPreferences.Editor editor = context.getSharedPreferences(nomeArquivo, Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(chave, valor);
        // apply writes to disk in the background and returns at once, while the in-memory value is
        // updated immediately, so a read in the same process right after sees the new value.
        editor.apply();

    }

    public static long getLong(Context context, String nomeArquivo, String chave, long valorDefault) {

        SharedPreferences prefs = context.getSharedPreferences(nomeArquivo, Context.MODE_MULTI_PROCESS);
        // Returns valorDefault when the key is absent; a key stored under another type throws
        // ClassCastException.
        return prefs.getLong(chave, valorDefault);

    }

    public static void setLong(Context context, String nomeArquivo, String chave, long valor) {

        SharedPreferences.Editor editor = context.getSharedPreferences(nomeArquivo, Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(chave, valor);
        editor.apply();

    }


    public static <T> T getSerializable(Context context, String nomeArquivo,
                                        String chave, final T defVal, final Class<T> clazz) {

        SharedPreferences prefs = context.getSharedPreferences(nomeArquivo, Context.MODE_MULTI_PROCESS);
        // setSerializable stores values as strings, so they are read back with getString.
        String value = prefs.getString(chave, null);
        // A missing key yields defVal. Stored values are Gson JSON text, decoded into the given
        // class.
        return value != null ? gson.fromJson(value, clazz) : defVal;

    }

    /**
     * T must be Serializable, but Java serialization is not used: Gson turns the object into JSON,
     * so only the fields Gson handles are kept, and transient fields, for example, are dropped.
     */
    public static <T extends Serializable> void setSerializable(Context context, String nomeArquivo,
                                                                String chave, final T obj) {

        SharedPreferences.Editor editor = context.getSharedPreferences(nomeArquivo, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(chave, gson.toJson(obj));
        editor.apply();

    }
    //endregion
}
