/*
 * Builds Gson instances for JSON through one shared, lazily created instance. Every builder from
 * createGsonBuilder sets the same date pattern and registers each type adapter factory held in a
 * static map. getDefaultGsonBuilder caches one such builder per instance, while deserializeObject
 * builds a fresh builder on each call and adds the deserialization exclusion strategy registered
 * for the target class, if there is one. The static maps are created together with the instance,
 * so getInstance must run before any builder method reads them.
 */
package br.com.fentanix.ionvendas.atualizador.serialization;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;

import java.lang.reflect.Type;
import java.util.HashMap;

@SuppressWarnings("all")
public class JSONSerializationManager {

    //region Fields
    private static JSONSerializationManager serializationManagerInstance;
    /**
     * Keyed by the exact target class; deserializeObject reads it with containsKey and then get.
     */
    private static HashMap<Type, ExclusionStrategy> classDesserializationExclusionStrategyHashMap;
    private static HashMap<Type, ExclusionStrategy> classSerializationExclusionStrategyHashMap;
    private static HashMap<Type, TypeAdapterFactory> classSerializationTypeAdapterFactoryHashMap;
    private GsonBuilder defaultGsonBuilder;
    //endregion

    //region Constructors
    private JSONSerializationManager()
    {
        super();
    }
    //endregion

    //region Public Static Methods
    public static JSONSerializationManager getInstance()
    {
        // The instance and all three maps are created in the same block, so the maps are non-null
        // once getInstance has returned.
        if(serializationManagerInstance == null)
        {
            synchronized (JSONSerializationManager.class)
            {
                serializationManagerInstance = new JSONSerializationManager();

                classDesserializationExclusionStrategyHashMap = new HashMap<Type, ExclusionStrategy>();
                classSerializationExclusionStrategyHashMap = new HashMap<Type, ExclusionStrategy>();
                classSerializationTypeAdapterFactoryHashMap = new HashMap<>();
            }
        }

        return serializationManagerInstance;
    }
    //endregion

    //region Private Static Methods
    private static GsonBuilder createGsonBuilder()
    {
        GsonBuilder jsonGsonBuilder = new GsonBuilder();
        // Dates are written and parsed with a 'T' between date and time, with no time zone and no
        // fractional seconds.
        jsonGsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Factories are registered in the HashMap's iteration order, which need not match the
        // order they were put in.
        for(TypeAdapterFactory typeAdapterFactory : classSerializationTypeAdapterFactoryHashMap.values())
            jsonGsonBuilder.registerTypeAdapterFactory(typeAdapterFactory);

        return jsonGsonBuilder;
    }
    //endregion

    //region Public Methods
    public GsonBuilder getDefaultGsonBuilder()
    {
        // The builder is created once, and the same mutable object is returned on every call, so a
        // change one caller makes to it reaches every later caller.
        if(defaultGsonBuilder == null)
            defaultGsonBuilder = createGsonBuilder();

        return defaultGsonBuilder;
    }

    /**
     * Synchronized, so calls on the same instance run one at a time.
     */
    public synchronized <T> T deserializeObject(String serializedValue, Class<T> clazz)
    {
        GsonBuilder jsonGsonBuilder = createGsonBuilder();

        // The lookup uses the exact Class passed, so a subclass does not pick up a strategy stored
        // under its parent type.
        if(classDesserializationExclusionStrategyHashMap.containsKey(clazz))
            jsonGsonBuilder.addDeserializationExclusionStrategy(classDesserializationExclusionStrategyHashMap.get(clazz));

        Gson deSerializer = jsonGsonBuilder.create();
        // Gson returns null when serializedValue is null.
        return deSerializer.fromJson(serializedValue, clazz);
    }
    //endregion
}
