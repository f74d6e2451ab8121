package de.ixnovo.Kai.server.services.documentTemplateService;

/**
 * One field for templates: its name, its label, its value and whether it is empty.
 */
public class FeldWrapper {

    private final String name;
    private final String bez;
    private final Object wert;
    private final Boolean leer;

    public FeldWrapper(String name, String bez, Object wert, Boolean leer) {
        this.name = name;
        this.bez = bez;
        this.wert = wert;
        this.leer = leer;
    }

    public String getName() {
        return name;
    }

    public String getBez() {
        return bez;
    }

    public Object getWert() {
        return wert;
    }

    public Boolean getLeer() {
        return leer;
    }
}
