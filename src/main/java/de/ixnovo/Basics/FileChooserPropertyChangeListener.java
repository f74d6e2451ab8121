/*
 * Rebuilds the chooser's file name when the selected file is cleared, so the name the user had
 * typed is kept and gets the current filter's extension.
 */
package de.ixnovo.Basics;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

class FileChooserPropertyChangeListener implements PropertyChangeListener {
  public void propertyChange(PropertyChangeEvent pce) {
    if (!(pce.getSource() instanceof JFileChooser))
      return;
    JFileChooser fileChooser = (JFileChooser) pce.getSource();
    // Acts only when the selected file changes from a file to null.
    if (pce.getOldValue() != null && pce.getNewValue() == null) {
      // Uebergang von gesetztem auf null, wir fummeln am Namen rum
      FileFilter filter = fileChooser.getFileFilter();
      String newName = ((File) pce.getOldValue()).getName();
      int pos = newName.lastIndexOf('.');
      // A dot at index 0, as in ".profile", is not taken as an extension.
      if (pos > 0)
        newName = newName.substring(0, pos);
      if (filter != null && filter instanceof FileExtFilter) {
        String[] ext = ((FileExtFilter) filter).getFileExt();
        if (ext.length > 0)
          newName += ext[0];
      }
      // Only the bare name is set, so it stays in the chooser's current directory; e.g.
      // "report.txt" with a first extension ".csv" becomes "report.csv".
      fileChooser.setSelectedFile(new File(newName));
    }
  }
}
