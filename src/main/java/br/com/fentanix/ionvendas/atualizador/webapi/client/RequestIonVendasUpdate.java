/*
 * Declares one call that fetches a Version from the update server using four identifiers and
 * returns the full HTTP response.
 */
package br.com.fentanix.ionvendas.atualizador.webapi.client;

import br.com.fentanix.ionvendas.atualizador.entity.Version;

import org.springframework.http.ResponseEntity;

public interface RequestIonVendasUpdate {

    ResponseEntity<Version> requestUpdate(String customerID, String userID, String updaterVersion, String updaterID);
}
