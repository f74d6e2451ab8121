package de.ixnovo.Basics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Entpackt ein Zip-File in ein Zielverzeichnis
 *
 */

public class FileUnzipper implements Runnable {

  private InputStream sourceStream;

  private File targetFile;
  
  private String[] includepattern;

  private String[] excludepattern;

  public FileUnzipper(Object sourceString, String targetString) throws Exception {
    this(sourceString, targetString, null, null);
  }

  /**
   * Konstruktor mit Dateinamen
   * 
   * @param sourceString Quelldateiname, Quelldatei oder Eingabestrom
   * @param targetString Zielverzeichnisname
   * 
   * Pattern werden auf /entrypath/filename geprüft, z.B. /[meinverzeichnis]/datei.txt
   * @param includePattern Nur diese Dateien verarbeiten
   * @param excludePattern Diese Dateien nicht verarbeiten
   * @throws Exception falls erforderliche Parameter fehlen
   */
  public FileUnzipper(Object sourceString, String targetString, String[] includePattern, String[] excludePattern) throws Exception {

    if (sourceString instanceof String) {
      File sourceFile = new File(sourceString.toString());
      if (!sourceFile.exists()) {
        throw new Exception(sourceString.toString() + " nicht vorhanden.");
      }

      if (!sourceFile.canRead()) {
        throw new Exception(sourceString.toString() + " nicht lesbar.");
      }

      // The stream opened here is closed when run() closes the ZipInputStream, or below if the target is invalid.
      sourceStream = new FileInputStream(sourceFile);
    } else if (sourceString instanceof File) {
      sourceStream = new FileInputStream((File)sourceString); 
    } else if (sourceString instanceof InputStream) {
      sourceStream = (InputStream)sourceString;
    } else if (sourceString == null) {
      throw new Exception("FileUnzipper: Quelle erforderlich.");
    } else {
      throw new Exception("FileUnzipper: Quelle vom Typ " + sourceString.getClass() + " wird nicht unterstützt.");
    }

    targetFile = new File(targetString);
    // The target directory must already exist; it is never created here.
    if (!targetFile.isDirectory()) {
      if (!(sourceString instanceof InputStream)) {
        sourceStream.close();
      }
      throw new Exception(targetString + " ist kein Verzeichnis");
    }

    this.includepattern = includePattern;
    this.excludepattern = excludePattern;
  }

  @Override public void run() {

    B2FilenameFilter ff = new B2FilenameFilter(this.includepattern, this.excludepattern);
    
    B2Protocol.getInstance().startTimer(Level.SEVERE, "FileUnzipper -> " + targetFile);
    
    try {
      ZipInputStream inputZipStream = new ZipInputStream(sourceStream);
      try {
        ZipEntry entry = inputZipStream.getNextEntry();

        /* Buffer to hold file contents */
        byte[] bytesArray = new byte[1024];
        int iAnzahlBytes;

        /* Iterate over zip file entries */
        while (entry != null) {
          // The filter gets no directory, only the entry name as stored in the archive.
          boolean blAufnehmen = ff.accept(null,entry.getName());
          File fOutFile = new File(targetFile.getAbsoluteFile() + "/" + entry.getName());
          /* Eintraege, die aus dem Zielverzeichnis herausfuehren, werden nicht entpackt */
          if (blAufnehmen && (fOutFile.getCanonicalPath() + File.separator).startsWith(targetFile.getCanonicalPath() + File.separator)) {
            if (entry.isDirectory()) {
              fOutFile.mkdirs();
            } else {
              // Parent directories are created because an archive may list a file without a
              // separate entry for its directory.
              File newentryfile = new File(fOutFile.getParent());
              if (!newentryfile.exists()) {
                newentryfile.mkdirs();
              }
              FileOutputStream outputStream = new FileOutputStream(fOutFile.getAbsoluteFile());
              try {
                while ((iAnzahlBytes = inputZipStream.read(bytesArray)) >= 0) {
                  outputStream.write(bytesArray, 0, iAnzahlBytes);
                }
                outputStream.flush();
              } finally {
                /* Close output stream */
                outputStream.close();
              }
            }
          }
          
          // Interruption is checked only between entries. The return still runs the finally block,
          // which stops the timer and closes the stream.
          if (Thread.currentThread().isInterrupted())
            return;
          
          entry = inputZipStream.getNextEntry();
        }
        
        
      } finally {
        /* Close zip file streams */
        B2Protocol.getInstance().stopTimer(Level.SEVERE, "FileUnzipper -> " + targetFile);
        inputZipStream.close();
      }
    }catch (Exception e) {
      // run() cannot throw checked exceptions, so any I/O or filter failure is wrapped.
      throw new RuntimeException(e);
    }
  }
}
