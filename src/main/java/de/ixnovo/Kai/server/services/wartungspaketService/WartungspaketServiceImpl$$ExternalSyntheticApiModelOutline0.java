/*
 * Declares an empty final class with no fields or methods.
 */
package de.ixnovo.Kai.server.services.wartungspaketService;

public  final class WartungspaketServiceImpl$$ExternalSyntheticApiModelOutline0 {
}
