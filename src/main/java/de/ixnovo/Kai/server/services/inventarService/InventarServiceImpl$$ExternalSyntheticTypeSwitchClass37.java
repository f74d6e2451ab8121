package de.ixnovo.Kai.server.services.inventarService;

import java.util.Objects;

public abstract class InventarServiceImpl$$ExternalSyntheticTypeSwitchClass37 {
    /**
     * Matches obj against "A", "L", "U" starting at the label index restart;
     * returns the matching index, -1 for null, -2 if nothing matches.
     */
    public static int switchDispatch(Object obj, int restart) {
        // A restart outside 0 to 3 throws IndexOutOfBoundsException. A restart of 3 skips every
        // label.
        Objects.checkIndex(restart, 4);
        if (obj == null) return -1;
        switch (restart) {
            case 0:
                if (obj.equals("A")) return 0;
                // fall through
            case 1:
                if (obj.equals("L")) return 1;
                // fall through
            case 2:
                if (obj.equals("U")) return 2;
                // fall through
            default:
                // Reached directly for restart 3, and for any non-null obj that matches no
                // remaining label.
                return -2;
        }
    }
}
