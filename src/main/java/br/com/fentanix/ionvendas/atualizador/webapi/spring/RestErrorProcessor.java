/*
 * Turns a failed REST call into one callback on the handler given at construction. For a 4xx
 * client error it reports the HTTP status code and text, with the body set to the "Message" field
 * of a JSON error object, or to the raw body when that field cannot be read. Any other exception
 * is reported with status -1, the exception's message as status text, and a null body.
 */
package br.com.fentanix.ionvendas.atualizador.webapi.spring;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.springframework.core.NestedRuntimeException;
import org.springframework.web.client.HttpClientErrorException;

public class RestErrorProcessor {

    //region Fields
    private final IonRestErrorHandler _errorHandler;
    //endregion

    //region Public Interfaces
    public interface IonRestErrorHandler {

        /**
         * statusCode is -1 and responseBody is null when the failure was not an HTTP client error.
         */
        void onRestError(int statusCode, String statusText, String responseBody);
    }
    //endregion

    //region Constructors
    public RestErrorProcessor(IonRestErrorHandler errorHandlerListener)
    {
        super();

        try {

            _errorHandler = errorHandlerListener;

        } catch (ClassCastException e) {

            throw new ClassCastException(errorHandlerListener.toString()
                    + " must implement IonRestErrorHandler");
        }
    }
    //endregion

    //region Public Methods
    public void onRestClientExceptionThrown(NestedRuntimeException exception)
    {
        String responseBody = null;
        // -1 stands for "no HTTP status", for example a connection timeout reported as
        // ResourceAccessException.
        int statusCode = -1;
        String statusText = null;

        if (exception instanceof HttpClientErrorException)
        {

            HttpClientErrorException ex = (HttpClientErrorException)exception;

            try
            {
                JsonObject asJsonObject = new JsonParser().parse(ex.getResponseBodyAsString()).getAsJsonObject();
                // A body of {"Message":"Invalid user"} gives "Invalid user". When the field is
                // missing, get returns null and getAsString throws, which sends control to the
                // catch below.
                responseBody = asJsonObject.get("Message").getAsString();

            } catch (RuntimeException e) {

                // A body that is not a JSON object with a "Message" field is passed on as raw text.
                String message = ex.getResponseBodyAsString();
                // Fallback text when there is no body string at all.
                if (message == null) {
                    message = "Could not parse ErrorMessage from ResponseBody";
                }

                responseBody = message;
            }

            statusCode = ex.getStatusCode().value();
            statusText = ex.getStatusText();

        }
        else
        {
            statusText = exception.getMessage();
        }

        // Called exactly once per exception, on the calling thread.
        _errorHandler.onRestError(statusCode, statusText, responseBody);
    }
    //endregion


}
