/*
 * HttpURLConnection-based request factory with fixed limits: 5000 ms to connect and 10000 ms to
 * wait for data on each read.
 */
package br.com.fentanix.ionvendas.atualizador.webapi.spring;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class IonHttpRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected HttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // Opens the connection exactly as the parent class does.
        return super.openConnection(url, proxy);
    }

    public IonHttpRequestFactory() {
        super();
        setReadTimeout(10000);
        setConnectTimeout(5000);
    }


}
