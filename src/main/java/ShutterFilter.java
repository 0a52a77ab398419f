/*
 * Limits a Swing file chooser to folders and .sht files, matched in any letter case.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

class ShutterFilter extends FileFilter {

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".sht");
    }

    public String getDescription() {
        return "Speed samples (*.sht)";
    }
}
