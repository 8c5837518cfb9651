/*
 * Finds a per-user documents directory and derives the program's data folder from it. It tries
 * three sources in order: Swing's default directory, the XDG user-dirs file, and ~/Documents.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

/** Ermittelt Dokumentenordner plattformabhängig. */
public final class PathsUtil {

    private PathsUtil() {}

    /** Sucht den Dokumenten-Ordner (Standardverzeichnis, XDG, sonst ~/Documents). */
    public static Path findDocumentsDir() {
        try {
            File f = FileSystemView.getFileSystemView().getDefaultDirectory();
            // The first source wins whenever it names an existing directory, so the later checks
            // run only if it fails or throws.
            if (f != null && f.isDirectory()) return f.toPath();
        } catch (Throwable ignored) {}

        // Linux/XDG
        try {
            Path cfg = Paths.get(System.getProperty("user.home"), ".config", "user-dirs.dirs");
            if (Files.isRegularFile(cfg)) {
                for (String line : Files.readAllLines(cfg)) {
                    line = line.trim();
                    if (line.startsWith("XDG_DOCUMENTS_DIR=")) {
                        // Takes the text after '=', strips quotes and expands $HOME; for example,
                        // "$HOME/Dokumente" becomes the home path plus /Dokumente. The result is
                        // returned without checking that it exists.
                        String val = line.substring(line.indexOf('=') + 1)
                            .replace("\"", "").replace("$HOME", System.getProperty("user.home"));
                        return Paths.get(val);
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Fallbacks
        return Paths.get(System.getProperty("user.home"), "Documents");
    }

    /** Standard-Datenpfad: <Dokumente>/kanban */
    public static Path defaultDir() {
        Path kanban = findDocumentsDir().resolve("kanban");
        // A failed directory creation is ignored, so callers may receive a path that does not
        // exist.
        try { Files.createDirectories(kanban); } catch (IOException ignored) {}
        return kanban;
    }
}
