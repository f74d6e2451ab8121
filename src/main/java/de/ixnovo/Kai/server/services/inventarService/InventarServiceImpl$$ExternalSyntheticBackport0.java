/*
 * An empty abstract class that declares no fields or methods.
 */
package de.ixnovo.Kai.server.services.inventarService;

public abstract class InventarServiceImpl$$ExternalSyntheticBackport0 {
}
