/*
 * Decides which files a Swing file chooser shows by matching file-name endings against one
 * extension or a pipe-delimited group of extensions. The same string is also the key into a static
 * description table. The constructor stores the key, and getFileExt splits it into dot-prefixed
 * suffixes that acceptFileName and accept test. getDescription and isValidExt look the key up in
 * the table.
 */
package de.ixnovo.Basics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * Filter für Dateien anhand ihrer Dateiendung
 * 
 */
class FileExtFilter extends FileFilter {
  private static Map fileExtList = new HashMap();
  private String fileExt;

  static {
    // Group keys are wrapped in pipes so that isValidExt can find a single extension inside them
    // by searching for |ext|.
    fileExtList.put("|xlsx|xls|","Excel-Datei");

    fileExtList.put("|xlsx|xls|csv|txt|","Excel-Datei");

    fileExtList.put("|jpg|png|","Bild-Datei");

    fileExtList.put("csv","CSV-Datei");

    fileExtList.put("xls","Excel-Datei");

    fileExtList.put("xlsx","Excel 2007-Datei");

    fileExtList.put("txt","Text-Datei");
    
    fileExtList.put("zip","Zip-Datei");
    
    fileExtList.put("lic","Lizenz-Datei");
    
    fileExtList.put("xml","XML-Datei");
    
    fileExtList.put("cmd","Windows Command Datei");

    fileExtList.put("bat","Windows Batch Datei");
    
    fileExtList.put("exe","Windows ausführbare Datei");

    fileExtList.put("docx","Microsoft Word");
    
    fileExtList.put("pdf","Portable Document Format");
    
    fileExtList.put("jpg","Joint Photographic Experts Group");
    
    fileExtList.put("png","Portable Network Graphics");
    
    fileExtList.put("|pfx|p12|","Zertifikat");
    
    fileExtList.put("|cer|crt|pfx|p12|","Zertifikat");

    fileExtList.put("keytab","Kerberos-Schlüsseldatei");

    fileExtList.put("json","JSON-Datei");

  }

  public FileExtFilter(String fileExt) {
    this.fileExt = fileExt;
  }

  @Override
  public boolean accept(File file) {
    if (file == null)
      return false;

    if (file.isDirectory()) {
      return true;
    }

    return acceptFileName(file.getName());
  }

  public boolean acceptFileName(String filename) {
    for (String ext : getFileExt()) {
      // Only the file name is lowercased, so suffixes match as given; for example, key "|jpg|png|"
      // accepts "A.PNG" through ".png".
      if (filename.toLowerCase().endsWith(ext)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getDescription() {
    // Returns null when the constructor's key is not in the table.
    return (String) fileExtList.get(fileExt);
  }

  public String[] getFileExt() {
    List list = new ArrayList();
    
    // The empty strings from the outer pipes of "|jpg|png|" are dropped below, leaving ".jpg" and
    // ".png".
    String[] ss = fileExt.split("\\|",-1);
    for (String string : ss) {
      if (string.length() > 0)
        list.add("." + string);
    }
    
    return (String[]) list.toArray(new String[0]);
  }
  
  public static boolean isValidExt(String ext) {
    if (fileExtList.containsKey(ext))
      return true;
    for (String key : (Set<String>)fileExtList.keySet()) {
      if (key.contains("|" + ext + "|"))
        return true;
    }
    return false;
  }
}
