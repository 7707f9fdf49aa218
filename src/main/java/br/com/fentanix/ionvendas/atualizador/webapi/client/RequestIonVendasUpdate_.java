/*
 * Implements the update request with Spring's RestTemplate. The constructor replaces every default
 * message converter with the Gson-based IonHttpContractResolver and installs IonHttpRequestFactory
 * for its timeouts. Each call appends a query template to the root URL, fills the four
 * placeholders from a map, and sends a GET that accepts JSON, with a fixed product id of 1.
 */
package br.com.fentanix.ionvendas.atualizador.webapi.client;

import android.content.Context;

import br.com.fentanix.ionvendas.atualizador.entity.Version;
import br.com.fentanix.ionvendas.atualizador.webapi.spring.IonHttpContractResolver;
import br.com.fentanix.ionvendas.atualizador.webapi.spring.IonHttpRequestFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings("unchecked")
public final class RequestIonVendasUpdate_
        implements RequestIonVendasUpdate {

    //region Fields
    private RestTemplate restTemplate;
    private String rootUrl;
    //endregion

    //region Constructors


    public RequestIonVendasUpdate_(Context context) {
        super();
        // A system property with this name overrides the endpoint; otherwise the default shown is
        // used.
        rootUrl = System.getProperty("atualizador.rootUrl", "https://api.updates.example:443/devices/version");
        restTemplate = new RestTemplate();
        // Clearing the list first leaves the Gson converter as the only one able to read the body,
        // so a response that is not JSON fails to convert.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new IonHttpContractResolver());
        restTemplate.setRequestFactory(new IonHttpRequestFactory());
    }

    //endregion

    //region Public Methods
    @Override
    public ResponseEntity<Version> requestUpdate(String customerID, String userID, String updaterVersion, String updaterID) {

        String url = this.rootUrl;
        // RestTemplate fills the placeholders by name from urlParams and URL-encodes them, so a
        // userID of "a b" is sent as "a%20b".
        url = url.concat("?customerID={customerID}&userID={userID}&updaterVersion={updaterVersion}&updaterID={updaterID}&productID=1");
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        // The entity carries only headers and no body, as a GET needs.
        HttpEntity<?> entityReq = new HttpEntity<Object>(headers);
        Map<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("updaterID", updaterID);
        urlParams.put("customerID", customerID);
        urlParams.put("updaterVersion", updaterVersion);
        urlParams.put("userID", userID);

        // With the default error handler, RestTemplate throws HttpClientErrorException for 4xx
        // replies and HttpServerErrorException for 5xx replies instead of returning them.
        return this.restTemplate.exchange(url, HttpMethod.GET, entityReq, Version.class, urlParams);
    }


    //endregion
}
