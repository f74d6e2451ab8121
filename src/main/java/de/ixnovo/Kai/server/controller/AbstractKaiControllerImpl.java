package de.ixnovo.Kai.server.controller;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;

/**
 * Gemeinsame Basis der REST-Controller.
 */
public abstract class AbstractKaiControllerImpl {

    /**
     * Suchkriterium.sqlWhere wird an die Suche angehängt; es setzen nur die Jobs des Servers, nie
     * ein Anfrageparameter.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        binder.setDisallowedFields("sqlWhere");
    }
}
