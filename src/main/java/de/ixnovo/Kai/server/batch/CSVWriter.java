/*
 * Writes each item as one line of text, its toString value, into a file at a fixed path; it is a
 * Spring Batch stream writer that also accepts items paired with a failure. open must run before
 * any write, because it creates the file and the writer that write and close use.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

public class CSVWriter<T> extends AbstractItemStreamItemWriter<T> implements ErrorWriter<T> {
    private BufferedWriter writer;
    private final Map<String, String> columnDescriptor;
    private final String tempFileName;

    public CSVWriter(final String name, final String tempFileName) {
        setName(name);
        columnDescriptor = new LinkedHashMap<>();
        this.tempFileName = tempFileName;
    }

    @Override
    public void open(ExecutionContext executionContext) {
        Path path = Path.of(tempFileName);
        try {
            // Creates the file or empties an existing one, and encodes text as UTF-8.
            writer = Files.newBufferedWriter(path);
        } catch (IOException e) {
            throw new ItemStreamException(e);
        }
    }

    @Override
    public void write(Chunk<? extends T> items) {
        for (T item : items.getItems()) {
            write(item, null);
        }
    }

    @Override
    public void write(T item, Throwable exception) {
        // Failed items are only logged at INFO level and produce no line in the file.
        if (exception != null) {
            B2Protocol.getInstance()
                    .printError(Level.INFO, exception);
            return;
        }
        writeLine(((T) item).toString());
    }

    protected void writeLine(String s) {
        try {
            writer.write(s);
            writer.newLine();
        } catch(Throwable exc) {
            throw rethrow(exc);
        }
    }

    @Override
    public void close() {
        // The writer is null when open never ran or failed, and then there is nothing to close.
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                throw new ItemStreamException(e);
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // E is inferred as RuntimeException at each call site and the cast is not checked at run
        // time, so the original throwable, for example an IOException, is thrown unchanged; the
        // declared return type only lets callers write throw rethrow(...).
        throw (E) thrown;
    }
}
