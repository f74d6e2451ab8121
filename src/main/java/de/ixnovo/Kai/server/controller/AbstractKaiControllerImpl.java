package de.ixnovo.Kai.server.controller;

/**
 * Gemeinsame Basis der REST-Controller.
 */
public abstract class AbstractKaiControllerImpl {
}
