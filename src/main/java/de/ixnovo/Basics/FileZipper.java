package de.ixnovo.Basics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Packt eine Datei oder alle Dateien im Quellverzeichnis in ein Zip-File.
 *
 */
public class FileZipper implements Runnable {

  private File targetFile;
  private OutputStream targetStream;
  private File sourceFile;
  
  private String[] includePattern;

  private String[] excludePattern;

  private String contentDescriptor;

  public FileZipper(String sourceString, Object targetString) throws Exception {
    this(sourceString,targetString,(String[])null,(String[])null,null);
  }

  public FileZipper(String sourceString, Object targetString, String contentDescriptor) throws Exception {
    this(sourceString,targetString,(String[])null,(String[])null,contentDescriptor);
  }

  /**
   * Konstruktor. Pattern werden auf /entrypath/filename geprüft
   * 
   * @param sourceString Verzeichnis einschließlich seiner Unterverzeichnisse
   * @param targetString neu zu erzeugende Datei oder Ausgabestrom
   * @param includePattern Nur diese Dateien verarbeiten
   * @param excludePattern Nicht diese Dateien verarbeiten
   * @param contentDescriptor zusätzlich aufzunehmende Datei
   * @throws Exception falls erforderliche Parameter fehlen
   */
  public FileZipper(String sourceString, Object targetString, String[] includePattern, String[] excludePattern, String contentDescriptor) throws Exception {
    // String and File targets must not exist yet. An OutputStream target is written to directly.
    if (targetString instanceof String) {
      targetFile = new File(targetString.toString());
      if (targetFile.exists())
        throw new Exception(targetString + " bereits vorhanden.");
    } else if (targetString instanceof File) {
      targetFile = (File)targetString;
      if (targetFile.exists())
        throw new Exception(targetString + " bereits vorhanden.");
    } else if (targetString instanceof OutputStream) {
      targetStream = (OutputStream)targetString; 
    } else if (targetString == null) {
      throw new Exception("FileZipper: Ziel erforderlich.");
    } else {
      throw new Exception("FileZipper: Ziel vom Typ " + targetString.getClass() + " wird nicht unterstützt.");
    }

    sourceFile = new File(sourceString);
    if (!sourceFile.exists()) {
      throw new Exception(sourceString + " nicht vorhanden.");
    }

    if (!sourceFile.canRead()) {
      throw new Exception(sourceString + " nicht lesbar.");
    }

    this.includePattern = includePattern;
    this.excludePattern = excludePattern;
    this.contentDescriptor = contentDescriptor;
  }

  /**
   * Writes sourcePathName below the entry prefix zipPath. Returns true only after a directory has
   * been handled; a file returns false even when written.
   */
  private boolean addToZip(String zipPath, String sourcePathName, ZipOutputStream outputZipStream) {

    /* A file can be a directory or a regular file */
    File file = new File(sourcePathName);

    /* Only existing files can be added */
    if (!file.exists()) {
      return false;
    }

    B2FilenameFilter ff = new B2FilenameFilter(includePattern, excludePattern);
    
    try {
      if (file.isDirectory()) {
        String targetFileString;

        // At the top level the source directory's own name becomes the root folder, e.g.
        // /data/export gives entries "export/...".
        if (zipPath.length() == 0) {
          targetFileString = file.getName();
        } else {
          targetFileString = zipPath + "/" + file.getName();
        }

        // Only children accepted by the include/exclude filter are descended into or added.
        String[] children = file.list(ff);
        if (children.length > 0) {
          /* Add content of a directory */
          for (int i = 0; i < children.length; i++) {
            /* Call recursive method to add item of directory */
            addToZip(targetFileString, (file.getAbsolutePath() + "/" + children[i]),
                outputZipStream);
          }
        } else
        /* Add empty directory */
        {
          /* Need to do this to add empty directories to zip file. */
          ZipEntry entry = new ZipEntry(targetFileString + "/");
          long sourcedatetime = file.lastModified();
          entry.setTime(sourcedatetime);
          outputZipStream.putNextEntry(entry);
          outputZipStream.closeEntry();
        }
        return true;
      }

      // Directory names are filtered through list(ff) one level up. A file is checked here,
      // including a single source file and the content descriptor.
      if (!ff.accept(file.getParentFile(), file.getName()))
        return false;
      
      FileInputStream fInputStream = new FileInputStream(file);
      
      try {
        
        /* A zip entry is a regular file */
        ZipEntry entry = new ZipEntry(zipPath.length() == 0 ? file.getName() : zipPath + "/" + file.getName());
        
        long sourcedatetime = file.lastModified();
        entry.setTime(sourcedatetime);
        
        outputZipStream.putNextEntry(entry);
        
        try {
          /* Buffer to hold file contents */
          byte[] inputBuffer = new byte[65536];
          
          /* Read contents from file to byte buffer */
          int readLength;
          while ((readLength = fInputStream.read(inputBuffer)) > 0) {
            /*
             * Write byte stream for a specific file to a larger zip output byte
             * stream
             */
            outputZipStream.write(inputBuffer, 0, readLength);
          }
        } finally {
          /* Partial contents will be written to output zip file */
          outputZipStream.flush();
          
          /*
           * Zip entry is a single record in the complete zip file. Closing a
           * particular entry
           */
          outputZipStream.closeEntry();
        }
      } catch (ZipException e) {
        // A second entry with the same name is only logged. Any other ZipException goes to the
        // outer catch, which logs it and aborts building the archive.
        if (e.getMessage().startsWith("duplicate entry:")) {
          B2Protocol.getInstance().severe(e.getMessage());
        } else {
          throw e;
        }
      } finally {
        fInputStream.close();
      }
    } catch (Exception e) {
      throw new RuntimeException(B2Protocol.getInstance().error(e));
    }
    return false;
  }

  @Override public void run() {
    B2Protocol.getInstance().startTimer(Level.SEVERE, "FileZipper -> " + sourceFile);
    File tempfile = null;
    
    try {
      // File targets are written to a temporary file first. The target appears only after the
      // archive has been closed completely, and the temp file is deleted in the finally block.
      if (targetStream == null) {
        tempfile = File.createTempFile("BTF", null);
        targetStream = new FileOutputStream(tempfile);
      }
      // Closing the ZipOutputStream writes the archive directory and also closes targetStream,
      // including one passed in by the caller.
      try (ZipOutputStream outputStream = new ZipOutputStream(targetStream)) {
        if (contentDescriptor != null) {
          // The descriptor is added first, inside the root folder. For source /data/export and
          // descriptor /tmp/info.xml the entry is "export/info.xml". An entry of the same name
          // from the directory is then logged as a duplicate.
          addToZip(sourceFile.getAbsoluteFile().getName(), contentDescriptor, outputStream);
        }
        addToZip("", sourceFile.getAbsolutePath(), outputStream);
      }
      if (tempfile != null) {
        B2Utils.copyFile(tempfile.getAbsolutePath(), targetFile.getAbsolutePath());
      }
    } catch (Exception e) {
      throw new RuntimeException(B2Protocol.getInstance().error(e));
    } finally {
      B2Protocol.getInstance().stopTimer(Level.SEVERE, "FileZipper -> " + sourceFile);
      if (tempfile != null)
        tempfile.delete();
    }
  }
}
