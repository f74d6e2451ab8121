/*
 * Collects server startup log output in memory. start attaches this OutputStream to B2Protocol
 * with a formatter that emits only each record's message, and write appends each byte as one char
 * to a StringBuffer. stop detaches it but keeps the text, clear swaps or drops the buffer, and get
 * returns text from an offset. All methods are synchronized.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Basics.B2Protocol;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * singleton loggt alles in einen StringBuffer (für den Anfangsstart des Servers).
 * Wird in den ServerInfoService verdrahtet.
 */
public class StartupLogger extends OutputStream {
  private static StartupLogger instance;
  private StringBuffer buffer;
  private Handler logHandler = null;

  public static synchronized StartupLogger getInstance() {
    if (instance == null) instance = new StartupLogger();
    return instance;
  }

  private StartupLogger() {}

  public synchronized void start() {
    // start may be called again and keeps an existing buffer and handler; creating the buffer
    // before adding the handler means write never meets a null buffer while attached.
    if (buffer == null) {
      buffer = new StringBuffer(256 * 256);
    }
    if (logHandler == null) {
      logHandler =
          B2Protocol.getInstance()
              .addHandler(
                  this,
                  new Formatter() {
                    @Override
                    public String format(LogRecord rec) {
                      return rec.getMessage();
                    }
                  },
                  true);
    }
  }

  public synchronized void stop() {
    B2Protocol.getInstance().removeHandler(logHandler);
    logHandler = null;
  }

  public synchronized boolean isActive() {
    return logHandler != null;
  }

  public synchronized void clear() {
    // While attached, the text is reset to an empty buffer; after stop the buffer is dropped and
    // get returns null.
    buffer = logHandler != null ? new StringBuffer(256 * 256) : null;
  }

  public synchronized String get(Integer pos) {
    if (buffer != null && buffer.length() > pos) return buffer.substring(pos);

    return null;
  }

  @Override
  public synchronized void write(int i) {
    buffer.append((char) i);
  }
}
