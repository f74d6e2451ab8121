package de.ixnovo.Basics;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Auswahldialog zum Öffnen bzw. Speichern von Dateien.
 */
abstract public class FileDialog {

  /**
   * Client-property key. A Function stored under it on the accessory is applied to the chooser
   * before it is shown.
   */
  public static String FILECHOOSER = "FILECHOOSER";
  /**
   * Shared across all dialogs. It is updated after every dialog, even on cancel.
   */
  private static String lastDirectory;

  static {
    setDefaultDirectory(null);
  }

  /**
   * Only an existing directory is kept. Anything else clears the remembered directory.
   */
  public static void setDefaultDirectory(String dir) {
    lastDirectory = null;
    if (dir != null) {
      File file = new File(dir);
      if (file.isDirectory()) {
        lastDirectory = dir;
      }
    }
  }

  /**
   * Auswahldialog zum Öffnen von Dateien.
   *
   * @param parent      Kann null sein.
   * @param dialogTitle Kann null sein.
   * @param approveText Text des Bestaetigungsbuttons.
   * @param extension   Art:<br>
   *                    null oder ""       = Auswahl von Dateien und Verzeichnissen<br>
   *                    ".txt"             = Selektion mit Extension .txt<br>
   *                    ".txt;.bak"        = Selektion mit Extensions .txt und .bak<br>
   * @return ausgewaehlter Pfad oder null bei Abbruch
   */
  public static String execute(Component parent, String dialogTitle, String approveText,
                               String extension) {
    int open = JFileChooser.FILES_ONLY;
    // ohne Extension auch Verzeichnisse
    if (extension == null || extension.equals(""))
      open = JFileChooser.FILES_AND_DIRECTORIES;

    return execute(parent, dialogTitle, approveText, null, extension, open,
      JFileChooser.OPEN_DIALOG, null);
  }

  /**
   * Auswahldialog zum Öffnen bzw. Speichern von Dateien.
   *
   * @param parent      Kann null sein.
   * @param dialogTitle Kann null sein.
   * @param approveText Text des Bestaetigungsbuttons.
   * @param defaultName Default (Muster) für die Auswahl. z.B. neuer Name bei Export
   * @param extensions  Art:<br>
   *                    ".txt"             = Selektion mit Extension .txt<br>
   *                    ".txt;.bak"        = Selektion mit Extensions .txt und .bak<br>
   * @param accessory   Zubehör in der Auswahl
   * @return ausgewaehlter Pfad oder null bei Abbruch
   */
  public static String execute(Component parent, String dialogTitle, String approveText,
                               String defaultName,
                               String extensions, int fileSelectionMode, int dialogType,
                               JComponent accessory) {
    // Returns the first selected path, or null on cancel.
    String[] files =
      internalExecute(parent, dialogTitle, approveText, defaultName, extensions, fileSelectionMode,
        dialogType, false, accessory);
    if (files != null)
      return files[0];
    else
      return null;
  }

    /*
    * Flags
    *
    * DIRECTORIES_ONLY
    * FILES_AND_DIRECTORIES
    * FILES_ONLY
    *
    * DialogTypes
    *
    * CUSTOM_DIALOG
    * SAVE_DIALOG
    * OPEN_DIALOG
    *
    */

  private static String[] internalExecute(Component parent, String dialogTitle, String approveText,
                                          String defaultName,
                                          String extensions, int fileSelectionMode, int dialogType,
                                          boolean multiSelection,
                                          JComponent accessory) {
    String[] files = null;
    String initialDefaultName = defaultName;
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogType(dialogType);
    fileChooser.setMultiSelectionEnabled(multiSelection);
    if (accessory != null) {
      fileChooser.setAccessory(accessory);
    }


    String fileExtension = null;   // Extensions wie ".doc;.xls"
    // A lone default name supplies its extension. "ExportDemo.doc" gives fileExtension "doc" and
    // defaultName "ExportDemo".
    if (defaultName != null && extensions == null) {
      // Eine uebergebene Datei
      // Bsp: ExportDemo.doc
      // fileExtension "doc", defaultName "ExportDemo"
      int pos = defaultName.lastIndexOf(".");
      if (pos != -1) {
        fileExtension = defaultName.substring(pos + 1);
        defaultName = defaultName.substring(0, pos);
      }
    } else {
      fileExtension = extensions;
    }


    int open = fileSelectionMode;

    fileChooser.setFileSelectionMode(open);

    // einlesen: ".doc;.xls" => [".doc", ".xls"]
    String selectedExtension = null;   // Extension des aktuellen Filters
    if (fileChooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY || fileExtension == null) {
      // nur Verzeichnisse oder keine Extensions
    } else {
      // Limit -1 keeps empty entries, e.g. ".txt;" gives [".txt", ""]. isValidExt filters them
      // out.
      String[] fileFilters = fileExtension.split(";", -1);
      if (fileFilters.length > 0) {
        // alte Filter loeschen
        FileFilter[] newFileChooserFilters = fileChooser.getChoosableFileFilters();
        for (FileFilter filter : newFileChooserFilters) {
          fileChooser.removeChoosableFileFilter(filter);
        }

        for (String fileFilterString : fileFilters) {
          // nur gueltige Extensions
          if (FileExtFilter.isValidExt(fileFilterString)) {
            fileChooser.addChoosableFileFilter(new FileExtFilter(fileFilterString));
          }
        }

        // der aktuelle FileFilter wird genommen
        FileExtFilter currentFilter = (FileExtFilter) fileChooser.getFileFilter();
        if (currentFilter != null) {
          String[] currentFileExtensions = currentFilter.getFileExt();
          if (currentFileExtensions.length > 0) {
            selectedExtension = currentFileExtensions[0];
          }
        } else {
          fileChooser.addChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
          defaultName = initialDefaultName;
        }

      }
    }


    fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY,
      new FileChooserPropertyChangeListener());


    // Branch order: remembered directory plus name, then name alone, then a save dialog for
    // directories, then just the remembered directory.
    if (lastDirectory != null && defaultName != null && fileSelectionMode != JFileChooser.DIRECTORIES_ONLY) {
      // letztes Verzeichnis ist Vorgabe
      fileChooser.setSelectedFile(
        new File(lastDirectory + "/" + defaultName + (selectedExtension == null ? "" : selectedExtension)));
    } else if (defaultName != null &&
      (fileSelectionMode != JFileChooser.DIRECTORIES_ONLY || dialogType != JFileChooser.SAVE_DIALOG)) {
      fileChooser
        .setSelectedFile(new File(defaultName + (selectedExtension == null ? "" : selectedExtension)));
    } else if (defaultName != null && fileSelectionMode == JFileChooser.DIRECTORIES_ONLY &&
      dialogType == JFileChooser.SAVE_DIALOG) {
      // Namen direkt in der UI vorbelegen
      FileChooserUI ui = fileChooser.getUI();
      // Other look-and-feels leave the name field empty.
      if (ui instanceof BasicFileChooserUI) {
        BasicFileChooserUI basicUI = (BasicFileChooserUI) ui;
        basicUI.setFileName(defaultName);
      }
    } else if (lastDirectory != null) {
      File file = new File(lastDirectory);
      if (file.exists()) {
        fileChooser.setCurrentDirectory(file);
      }
    }
    if (dialogTitle != null)
      fileChooser.setDialogTitle(dialogTitle);

    if (accessory != null) {
      Function function = (Function) accessory.getClientProperty(FILECHOOSER);
      if (function != null) {
        function.apply(fileChooser);    // if the client wants to provide some extras
      }
    }

    try {
      if (fileChooser.showDialog(parent, approveText) == JFileChooser.APPROVE_OPTION) {
        File[] selectedFiles = fileChooser.getSelectedFiles();
        // Without multi-selection getSelectedFiles is empty, so the single selected file is used.
        if (selectedFiles.length == 0)
          selectedFiles = new File[]{fileChooser.getSelectedFile()};
        List<String> returnFiles = new ArrayList<String>();
        for (File file : selectedFiles) {
          String fileName = file.getAbsolutePath();
          if (fileChooser.getFileFilter() instanceof FileExtFilter) {
            FileExtFilter fileFilter = (FileExtFilter) fileChooser.getFileFilter();
            if (fileFilter != null) {
              // A name not matching the active filter gets its first extension, e.g. "report"
              // becomes "report.txt".
              if (!fileFilter.acceptFileName(fileName)) {
                fileName += fileFilter.getFileExt()[0];
              }
            }
          }
          // In directory mode the chosen directory itself is remembered.
          if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
            if (file.isDirectory()) {
              lastDirectory = file.getAbsolutePath();
            }
          } else {
            lastDirectory = fileChooser.getCurrentDirectory().toString();
          }
          returnFiles.add(fileName);
        }

        files = returnFiles.toArray(new String[]{});
      }
    } finally {
      // On cancel or exception, when no file was taken, the chooser's current directory is stored.
      if (files == null)
        lastDirectory = fileChooser.getCurrentDirectory().toString();
    }

    return files;
  }
}
