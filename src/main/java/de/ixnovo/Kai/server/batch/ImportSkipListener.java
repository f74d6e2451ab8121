/*
 * Records what Spring Batch skipped during an import and logs each skipped exception at INFO
 * through B2Protocol. Either sink may be null: an error writer for faulty rows and a list that
 * collects one protocol message per skip. The list holds the message of the cause that
 * B2Utils.getCause finds, not the message of the outer exception. The three constructors only
 * decide which of the two sinks is present.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.exception.ExcelImportException;

import java.util.List;
import java.util.logging.Level;

import org.springframework.batch.core.annotation.OnSkipInProcess;
import org.springframework.batch.core.annotation.OnSkipInRead;
import org.springframework.batch.core.annotation.OnSkipInWrite;

public class ImportSkipListener<T> {

    private final ErrorWriter<T> errorWriter;
    private final List<String> protocol;

    public ImportSkipListener(ErrorWriter<T> errorWriter, List<String> protocol) {
        this.errorWriter = errorWriter;
        this.protocol = protocol;
    }

    public ImportSkipListener(ErrorWriter<T> errorWriter) {
        this(errorWriter, null);
    }

    public ImportSkipListener(List<String> protocol) {
        this(null, protocol);
    }

    @OnSkipInRead
    public void onSkipInRead(Throwable t) {
        // A read skip has no item, so the error writer gets null, and only ExcelImportException
        // reaches it; any other read failure only appears in the protocol and the log.
        if (t instanceof ExcelImportException) {
            if(errorWriter != null)
                errorWriter.write(null, t);
        }
        if (protocol != null)
            protocol.add(B2Utils.getCause(t).getMessage());
        B2Protocol.getInstance().printError(Level.INFO, t);
    }

    /**
     * Process skips never go to the error writer, even if one is set.
     */
    @OnSkipInProcess
    public void onSkipInProcess(T item, Throwable t) {
        if (protocol != null)
            protocol.add(B2Utils.getCause(t).getMessage());
        B2Protocol.getInstance().printError(Level.INFO, t);
    }

    @OnSkipInWrite
    public void onSkipInWrite(T item, Throwable t) {
        if(errorWriter != null)
            errorWriter.write(item, t);
        if (protocol != null)
            protocol.add(B2Utils.getCause(t).getMessage());
        B2Protocol.getInstance().printError(Level.INFO, t);
    }
}
