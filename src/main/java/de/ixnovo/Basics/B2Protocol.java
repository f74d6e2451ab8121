package de.ixnovo.Basics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/*****************************************************************************
 * B2Protocol wrappt das java.util.logging, damit wir uns auf unser
 * BTF-Protokoll-Logging beschraenken koennen.
 * <p>
 * Log Levels von BTF: 0 (SEVERE) bis 1000 (ALL), umgerechnet als 1000 - Java-Level.
 * <p>
 * LOGGING-PARAMETER (B2Parameter):
 * LoggerName, LogLevel (java.util.logging.Level oder int zwischen 0 und 1000),
 * LogDir, LogPrefix, LogSuffix, LogMaxFileCount, LogMaxFileSize (mit B, K, M oder G),
 * LogShowLevel, LogToConsole, LogFlushImmediatly, LogSingleLevel
 */
public class B2Protocol {
  /**
   * Custom level with value 600, between CONFIG (700) and FINE (500). In BTF terms it is level
   * 400.
   */
  public final static Level MORE = new Level("MORE", 600) {
  };
  /**
   * Three-digit file counter, e.g. 7 becomes "007". This is why createFile caps LogMaxFileCount at
   * 999.
   */
  private static final DecimalFormat df = new DecimalFormat("000");
  private static B2Protocol instance = null;
  private final java.util.logging.Logger LOGGER;                // Zugriff auf Logging
  private final B2LogFormatter formatter;           // Log-Zeilen auf Console bzw. Datei
  /**
   * Each thread has its own map from name to start time, so timers with the same name in different
   * threads do not collide.
   */
  private final ThreadLocal timeTableThreadLocal; // Zeitmessungstabelle
  private final ThreadLocal measureTableThreadLocal;
  private B2LogHandler handler;         // Ausgabemedium fuer Loggings
  private File logFile;                         // aktive Logdatei
  private long logMaxFileSize;                  // maximale Größe der Dateien
  private Timer logRotateTimer = null;                  // Timer prüft, ob er was tun muss

  /**
   * The console handler must exist before the setters below, because the flush and single-level
   * setters read it. setLogMaxFileSize runs while logFile is still null, so no rotation timer
   * starts here. setLogToConsole(false) later creates the file and starts the timer.
   */
  private B2Protocol() {
    String LoggerName = B2Parameter.getInstance().get("LoggerName", "");
    LOGGER = Logger.getLogger(LoggerName);
    timeTableThreadLocal = new ThreadLocal();
    measureTableThreadLocal = new ThreadLocal();
    formatter = new B2LogFormatter();
    // A non-null level is set before the first handler, so setHandler can copy it. LogLevel below
    // replaces it.
    LOGGER.setLevel(Level.INFO);
    setHandler(new B2LogHandler(System.out, formatter, true));
    setLogMaxFileSize(B2Protocol.getLogMaxFileSizeByString(B2Parameter.getInstance().get("LogMaxFileSize", "")));
    setLogShowLevel(Boolean.valueOf(B2Parameter.getInstance().get("LogShowLevel", "true")));
    setLogToConsole(Boolean.valueOf(B2Parameter.getInstance().get("LogToConsole", "true")));
    setFlushImmediatly(Boolean.valueOf(B2Parameter.getInstance().get("LogFlushImmediatly", "true")));
    setLogSingleLevel(Boolean.valueOf(B2Parameter.getInstance().get("LogSingleLevel", "false")));
    // LogLevel gibt an, welche Ereignisse protokolliert werden.
    String levelString = B2Parameter.getInstance().get("LogLevel", "INFO");
    // A numeric value is a BTF level, e.g. "300" becomes Java 700 (CONFIG). Anything else must be
    // a Level name. An unknown name throws IllegalArgumentException out of the constructor.
    try {
      setLevel(convertBTF2JavaLogLevel(Integer.valueOf(levelString)));
    } catch (NumberFormatException nfe) {
      // kein int, also ein Level-Name
      setLevel(Level.parse(levelString));
    }

    // Written after setLevel, so these lines appear only if the configured level lets CONFIG
    // through.
    config("LoggerName: " + LoggerName);
    printParameter();
  }

  /**
   * @return Instanz des Loggers
   */
  public synchronized static B2Protocol getInstance() {
    // Lazy singleton guarded by the class lock. The constructor logs through instance methods, not
    // through getInstance.
    if (instance == null)
      instance = new B2Protocol();
    return instance;
  }


  /**
   * Input is clamped to 0..1000. 0 maps to SEVERE and 1000 to ALL. Other values map to 1000 - btf,
   * e.g. 100 gives 900 (WARNING), 200 gives 800 (INFO), 400 gives 600 (MORE).
   */
  public static Level convertBTF2JavaLogLevel(int btfLevel) {
    // 0 <= btf_level <= 1000
    if (btfLevel < 0)
      btfLevel = 0;
    if (btfLevel > 1000)
      btfLevel = 1000;
    if (btfLevel == 0)
      return Level.SEVERE;
    if (btfLevel == 1000)
      return Level.ALL;
    int javaLevel = 1000 - btfLevel;
    return Level.parse("" + javaLevel);
  }

  /**
   * Inverse of convertBTF2JavaLogLevel. SEVERE and OFF both give 0, null gives 100, and others
   * give 1000 - value, e.g. INFO (800) gives 200.
   */
  public static int convertJava2BTFLogLevel(Level javaLevel) {
    if (javaLevel == Level.ALL)    //         -> ALL
      return 1000;
    if (javaLevel == Level.SEVERE)  //         -> SEVR
      return 0;
    if (javaLevel == Level.OFF)   //         -> OFF
      return 0;
    if (javaLevel != null)
      //          0 <= btf <= 1000
      //       1000 <= java <= 0
      return 1000 - javaLevel.intValue();
    return 100;
  }

  public static void protocol(int btfLevel, String msg) {
    getInstance().log(convertBTF2JavaLogLevel(btfLevel), msg);
  }

  public static void protocol(String msg) {
    // BTF 100 corresponds to Java WARNING.
    protocol(100, msg);
  }

  public static void startTimer(int btfLogLevel, String name) {
    getInstance().startTimer(convertBTF2JavaLogLevel(btfLogLevel), name);
  }

  public static long stopTimer(int btfLogLevel, String name) {
    return getInstance().stopTimer(convertBTF2JavaLogLevel(btfLogLevel), name);
  }

  public static int getLogLevel() {
    return convertJava2BTFLogLevel(getInstance().getLevel());
  }

  public static int setLogLevel(int btfLevel) {
    // Returns the previous level in BTF terms.
    int oldLevel = getLogLevel();
    getInstance().setLevel(convertBTF2JavaLogLevel(btfLevel));
    return oldLevel;
  }

  /**
   * Parameterwerte in die Protokolldatei schreiben.
   */
  public void printParameter() {
    config("=========================");
    config("==  LOGGING PARAMETER  ==");
    config("=========================");
    config("LogMaxFileSize: " + getLogMaxFileSize());
    config("LogToConsole: " + isLogToConsole());
    config("LogLevel: " + getLevel());
    config("LogDir: " + B2Parameter.getInstance().get("LogDir", "logs"));
    config("LogPrefix: " + B2Parameter.getInstance().get("LogPrefix", "ixnovo"));
    config("LogSuffix: " + B2Parameter.getInstance().get("LogSuffix", "log"));
    config("LogMaxFileCount: " + B2Parameter.getInstance().get("LogMaxFileCount", "10"));
    config("LogDateFormat: " + getDateFormat());
    config("LogThread: " + isLogThreadName());
    config("LogShowLevel: " + isLogShowLevel());
    config("LogFlushImmediatly: " + isFlushImmediatly());
    config("LogSingleLevel: " + isLogShowLevel());
    config("=========================");
  }

  public Throwable error(Throwable throwable) {
    return error(Level.SEVERE, throwable);
  }

  /**
   * Eine Exception mit Stacktrace protokollieren.
   *
   * @return die eigentliche Ursache der Exception
   */
  public Throwable error(Level levelId, Throwable throwable) {
    // The resolved cause is returned even when the level is filtered out. printError, by contrast,
    // resolves it only when the level is shown.
    throwable = B2Utils.getCause(throwable);
    // The stack trace is rendered only if the level would be logged.
    if (showLevel(levelId)) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps;
      try {
        Charset utf8 = StandardCharsets.UTF_8;
        ps = new PrintStream(baos, true, utf8.name());
        throwable.printStackTrace(ps);
        String data = baos.toString(utf8.name());
        // Every trace line becomes its own record. Limit -1 keeps the empty piece after the final
        // newline, so an empty record ends the trace.
        String[] lines = data.split("\n", -1);
        for (String line : lines)
          log(levelId, line);
      } catch (UnsupportedEncodingException e) {
        log(Level.SEVERE, e.toString());
        e.printStackTrace();
      }
    }

    return throwable;
  }

  public void printError(Throwable throwable) {
    printError(Level.SEVERE, throwable);
  }

  public void printError(Level levelId, Throwable throwable) {
    if (showLevel(levelId)) {
      throwable = B2Utils.getCause(throwable);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps;
      try {
        Charset utf8 = StandardCharsets.UTF_8;
        ps = new PrintStream(baos, true, utf8.name());
        throwable.printStackTrace(ps);
        String data = baos.toString(utf8.name());
        String[] lines = data.split("\n", -1);
        for (String line : lines)
          log(levelId, line);
      } catch (UnsupportedEncodingException e) {
        log(Level.SEVERE, e.toString());
        e.printStackTrace();
      }
    }
  }

  /**
   * Einen Logeintrag mit Level produzieren. Level ist in der BTF Log-Anpassung.
   */
  public void log(int levelId, String msg) {
    Level javaLevelId = convertBTF2JavaLogLevel(levelId);
    log(javaLevelId, msg);
  }

  /**
   * Schreibt je nach eingestelltem Logging-Level den entsprechenden String in die Log-Datei.
   * Alle Methoden log* schreiben mit diesem Befehl letztendlich in die Log-Datei.
   *
   * @param message Meldungsstring
   * @param levelId Loggingtype aus java.util.logging.Level
   */
  public void log(Level levelId, String message) {
    // flushAndRotate and setLevel hold the same lock, so a record is not written while the handler
    // is being replaced.
    synchronized (LOGGER) {
      // A null logger level bypasses all handlers and filtering and prints via the shared
      // formatter.
      if (LOGGER.getLevel() == null) {     // ohne Level direkt auf die Konsole
        System.out.print(formatter.format(message));
      } else
        LOGGER.log(levelId, message);
    }
  }

  /**
   * Schwere Fehler. Wir schreiben in die Log-Datei
   *
   * @param message Meldungsstring
   */
  public void severe(String message) {
    log(Level.SEVERE, message);
  }

  /**
   * mittelschwere Meldungen. Wir schreiben in die Log-Datei.
   *
   * @param message Meldungsstring
   */
  public void warning(String message) {
    log(Level.WARNING, message);
  }

  /**
   * informelle Meldungen. Wir schreiben in die Log-Datei.
   *
   * @param message Meldungsstring
   */
  public void info(String message) {
    log(Level.INFO, message);
  }

  /**
   * informelle Meldungen. Wir schreiben in die Log-Datei.
   *
   * @param message Meldungsstring
   */
  public void config(String message) {
    log(Level.CONFIG, message);
  }

  /**
   * schwachinformelle Meldungen. Wir schreiben in die Log-Datei.
   *
   * @param message Meldungsstring
   */
  public void fine(String message) {
    log(Level.FINE, message);
  }

  /**
   * schwächstinformelle Meldungen. Wir schreiben in die Log-Datei.
   *
   * @param message Meldungsstring
   */
  public void finer(String message) {
    log(Level.FINER, message);
  }

  /**
   * Zeitmessungen
   *
   * @return Map mit den laufenden Messungen
   */
  private Map getTimeTable() {
    // The per-thread map is created on first use.
    Map h = (Map) timeTableThreadLocal.get();
    if (h == null) {
      h = new HashMap();
      timeTableThreadLocal.set(h);
    }
    return h;
  }

  /**
   * Messung beginnen.
   */
  public synchronized void startTimer(Level levelId, String string) {
    Long now = System.currentTimeMillis();
    // Starting an existing name again overwrites its start time.
    getTimeTable().put(string, now);
    log(levelId, "===> Start: " + string);
  }

  /**
   * Messung beenden
   *
   * @return ermittelte Zeit in ms
   */
  public synchronized long stopTimer(Level levelId, String string) {
    long stopped = System.currentTimeMillis();
    // Stopping removes the entry, so a second stop of the same name logs SEVERE and returns -1.
    Long start = (Long) getTimeTable().get(string);
    if (start != null) {
      long period = stopped - start.longValue();
      log(levelId, "===> Stop: " + string + "\t(" + period + " ms)");
      getTimeTable().remove(string);
      return period;
    } else
      severe("===> KEINE STARTMESSUNG: " + string);
    return -1;
  }

  /**
   * Neue Log-Datei beginnen
   */
  public synchronized void flushAndRotate() {
    // Rotation happens only when writing to a file. It opens the next numbered file (setHandler
    // closes the old one) and rebinds the timer to that new file.
    if (!isLogToConsole()) {
      synchronized (LOGGER) {
        initFileHandler();
        initLogRotateTimer();
      }
    }
  }

  public void flushLog() {
    handler.flush();
  }

  public java.util.logging.Level getLevel() {
    return LOGGER.getLevel();
  }

  /**
   * The change is logged at SEVERE so it appears whatever the old level was. All handlers get the
   * same level.
   */
  public synchronized void setLevel(java.util.logging.Level level) {
    synchronized (LOGGER) {
      severe("Setting LogLevel to " + level);
      LOGGER.setLevel(level);
      for (Handler handler : LOGGER.getHandlers())
        handler.setLevel(level);
    }
  }

  public boolean showLevel(java.util.logging.Level levelId) {
    // Expects a non-null logger level.
    Level minLevel = LOGGER.getLevel();
    return minLevel.intValue() <= levelId.intValue();
  }

  public boolean isFlushImmediatly() {
    return handler.isFlushImmediatly();
  }

  public void setFlushImmediatly(boolean flushImmediatly) {
    handler.setFlushImmediatly(flushImmediatly);
  }

  public void setLogSingleLevel(boolean logSingleLevel) {
    handler.setLogSingleLevel(logSingleLevel);
  }

  public boolean isLogThreadName() {
    return formatter.isLogThreadName();
  }

  public synchronized void setLogThreadName(boolean logThreadName) {
    formatter.setLogThreadName(logThreadName);
  }

  public boolean isLogShowLevel() {
    return formatter.isLogShowLevel();
  }

  public synchronized void setLogShowLevel(boolean showLevel) {
    formatter.setLogShowLevel(showLevel);
  }

  /**
   * Behandlung des FileHandlers
   *
   * @return Ausgabe auf Console?
   */
  public boolean isLogToConsole() {
    // Console mode is recognised by identity with System.out.
    return (handler != null && handler.getOutputStream() == System.out);
  }

  public synchronized void setLogToConsole(boolean toConsole) {
    // Returns early when the current target already matches. For example, on the console with
    // toConsole true, true ^ true is false.
    if (!(handler.getOutputStream() == System.out ^ toConsole))
      return;
    if (toConsole)
      initConsoleHandler();
    else
      initFileHandler();
    initLogRotateTimer();
  }

  public String getDateFormat() {
    return formatter.getDateFormat();
  }

  public long getLogMaxFileSize() {
    return logMaxFileSize;
  }

  /**
   * Wenn die Log-Datei eine bestimmte Groesse erreicht hat, wird eine neue Log-Datei begonnen.
   */
  public void setLogMaxFileSize(long logMaxFileSize) {
    // 0 disables the size check. The timer only runs once a log file exists.
    this.logMaxFileSize = logMaxFileSize;
    initLogRotateTimer();
  }

  public OutputStream getOutPutStream() {
    return handler.getOutputStream();
  }

  /**
   * Init der Console-Ausgabe
   */
  private void initConsoleHandler() {
    try {
      B2LogHandler h = new B2LogHandler(System.out, formatter, isFlushImmediatly());
      // Logged before setHandler, so the message goes to the previous output.
      info("Log to console.");
      setHandler(h);
      logFile = null;
    } catch (Exception e1) {
      error(e1);
    }
  }

  /**
   * Init der Datei-Ausgabe
   */
  private void initFileHandler() {
    try {
      File f = createFile();
      // Written to the previous output, so the console shows where logging continues.
      info("Logfile: " + f.getPath());
      B2LogHandler h = new B2LogHandler(new FileOutputStream(f), formatter, isFlushImmediatly());
      setHandler(h);
      logFile = f;
    } catch (Exception e) {
      error(e);
    }
  }

  /**
   * Closes the previous handler and removes every handler, including ones from addHandler. Parent
   * handlers are turned off so records are not printed twice.
   */
  public void setHandler(B2LogHandler h) {
    if (handler != null) {
      handler.close();
    }
    handler = h;
    handler.setLevel(LOGGER.getLevel());
    handler.setFormatter(formatter);
    LOGGER.setUseParentHandlers(false);
    for (Handler old_h : LOGGER.getHandlers()) {
      LOGGER.removeHandler(old_h);
    }
    LOGGER.addHandler(handler);
  }

  /**
   * Extra output alongside the main handler. A null formatter or flush flag falls back to the main
   * handler's. The next setHandler removes it.
   */
  public Handler addHandler(OutputStream os, Formatter formatter, Boolean flushImmediatly) {
    if (formatter == null) {
      formatter = this.formatter;
    }
    if (flushImmediatly == null) {
      flushImmediatly = this.isFlushImmediatly();
    }
    B2LogHandler h = new B2LogHandler(os, formatter, flushImmediatly);
    LOGGER.addHandler(h);
    return h;
  }

  public void removeHandler(Handler handler) {
    if (handler != null) {
      handler.close();
    }
    LOGGER.removeHandler(handler);
  }

  /**
   * create empty logfile
   *
   * @return die neue, leere Log-Datei
   * @throws Exception wenn Verzeichnis oder Datei nicht erzeugt werden konnten
   */
  private File createFile() throws Exception {
    // Parameter holen
    String prefix = B2Parameter.getInstance().get("LogPrefix", "ixnovo");
    String suffix = B2Parameter.getInstance().get("LogSuffix", "log");
    String dir = B2Parameter.getInstance().get("LogDir", "./");
    // A non-numeric LogMaxFileCount throws NumberFormatException, which initFileHandler catches
    // and logs.
    int maxcount = Integer.valueOf(B2Parameter.getInstance().get("LogMaxFileCount", "10"));
    int max = Math.min(maxcount, 999);

    // Verzeichnis sicherstellen
    if (dir.length() > 0 && dir.charAt(dir.length() - 1) != '/' && dir.charAt(dir.length() - 1) != '\\')
      dir += "/";

    // Hostname beifuegen, wenn moeglich
    String host = "-#-";
    // Without a hostname, "-#-" keeps the name pattern intact.
    try {
      host = "-" + InetAddress.getLocalHost().getHostName() + "-";
    } catch (UnknownHostException e1) {
      // ohne Hostname hinten dran
    }

    File dirObj = new File(dir);
    if (!dirObj.exists())
      if (!dirObj.mkdirs()) {
        throw new RuntimeException(
          "Log-Verzeichnis " + dirObj.getAbsolutePath() + " konnte nicht erzeugt werden.");
      }

    final String prefixFinal = prefix;
    final String suffixFinal = suffix;
    final String hostFinal = host;
    File[] liste = dirObj.listFiles(new FileFilter() {
      /**
       * Nimmt nur Dateien mit richtigem Prefix, Hostname und Suffix auf
       */
      public boolean accept(File pathname) {
        return pathname.getName().startsWith(prefixFinal + hostFinal) &&
          pathname.getName().endsWith(suffixFinal);
      }
    });

    // Vorhandene Logdateien nach Aenderungszeit sortiert auslesen,
    // die zuletzt geschriebene Datei steht am Ende

    TreeMap orderedFileList = new TreeMap();
    if (liste != null)
      for (int i = 0; i < liste.length; i++)
        orderedFileList.put(liste[i].lastModified() + "-" + liste[i].getName(), liste[i]);

    // Neue Datei erzeugen
    int fileNr = 0;        // Fortlaufende Zaehlung 001 bis LogMaxFileCount
    if (orderedFileList.size() == 0)
      fileNr = 1;
    else {
      String lastName = ((File) orderedFileList.get(orderedFileList.lastKey())).getName();
      int lastLen = lastName.length();
      // Reads the three digits before ".suffix". For "ixnovo-host-007.log" with suffix "log"
      // this gives "007", so the next number is 8.
      String lastCount = lastName.substring(lastLen - suffix.length() - 4, lastLen - suffix.length() - 1);
      fileNr = Integer.parseInt(lastCount) + 1;
    }
    // The counter wraps to 1 after max, recycling the oldest numbers.
    if (fileNr > max)
      fileNr = 1;

    // Pattern is dir + prefix + "-" + host + "-" + NNN + "." + suffix. An existing file with that
    // number is deleted and recreated empty.
    File newFile = new File(dir + prefix + host + df.format(fileNr) + "." + suffix);
    if (newFile.exists())
      newFile.delete();

    try {
      if (!newFile.createNewFile()) {
        throw new Exception(
          "Log-Datei " + newFile.getAbsolutePath() + " konnte nicht erzeugt werden.");
      } else
        return newFile;
    } catch (IOException e) {
      throw new Exception(
        "Log-Datei " + newFile.getAbsolutePath() + " konnte nicht erzeugt werden.", e);
    }
  }

  /**
   * Cancels any previous timer first. The daemon timer checks the captured file once per second,
   * starting after one second, and rotates once that file reaches the maximum size.
   */
  private void initLogRotateTimer() {
    if (logRotateTimer != null) {
      logRotateTimer.cancel();
      logRotateTimer = null;
    }
    if (logMaxFileSize > 0) {
      final File file = logFile;
      if (file != null) {
        logRotateTimer = new Timer(true);
        logRotateTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            if (file.length() >= logMaxFileSize)
              flushAndRotate();
          }
        }, 1000, 1000);
      }
    }
  }

  /**
   * "" gives 0 (no rotation), "500" gives 500, "10k" gives 10240, "5M" gives 5242880 and "2G"
   * gives 2147483648. An unknown letter leaves the number unscaled, e.g. "7X" gives 7.
   */
  private static long getLogMaxFileSizeByString(String val) {
    //B K M G
    //oder Byte-Angabe
    if (val.isEmpty()) {
      return 0L;
    } else {
      val = val.toUpperCase();
      char c = val.charAt(val.length() - 1);
      if (Character.isDigit(c)) {
        return Long.valueOf(val);
      } else {
        long size = Long.valueOf(val.substring(0, val.length() - 1));
        switch (c) {
          case 'K':
            size *= 1024;
            break;
          case 'M':
            size *= 1024 * 1024;
            break;
          case 'G':
            size *= 1024 * 1024 * 1024;
            break;
          default:
        }
        return size;
      }
    }
  }

}
