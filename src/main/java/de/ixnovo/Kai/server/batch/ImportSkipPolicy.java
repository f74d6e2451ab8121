package de.ixnovo.Kai.server.batch;

import org.springframework.batch.core.step.skip.SkipPolicy;

/**
 * Erlaubt das Überspringen jedes Fehlers, unabhängig von Fehlerart und bisheriger Anzahl.
 */
public class ImportSkipPolicy implements SkipPolicy {
    /**
     * skipCount is ignored, so there is no skip limit.
     */
    @Override
    public boolean shouldSkip(Throwable t, long skipCount) {
        return true;
    }
}
