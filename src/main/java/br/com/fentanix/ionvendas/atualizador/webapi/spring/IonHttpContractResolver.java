/*
 * Spring HTTP message converter that reads and writes JSON with a Gson built from the
 * serialization manager's shared default builder, so the same date pattern and type adapter
 * factories apply to REST bodies.
 */
package br.com.fentanix.ionvendas.atualizador.webapi.spring;

import br.com.fentanix.ionvendas.atualizador.serialization.JSONSerializationManager;

import com.google.gson.GsonBuilder;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

public class IonHttpContractResolver extends GsonHttpMessageConverter {

    //region Public Methods
    public IonHttpContractResolver()
    {
        super();
        // The Gson is created once here, so later changes to the shared builder do not reach this
        // converter.
        this.defineGsonBuilder(this.gsonBuilderFactory());
    }


    public GsonBuilder gsonBuilderFactory()
    {
        return JSONSerializationManager.getInstance().getDefaultGsonBuilder();
    }

    public void defineGsonBuilder(GsonBuilder gsonBuilder)
    {
        super.setGson(gsonBuilder.create());
    }
    //endregion
}
