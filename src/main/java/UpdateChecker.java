/*
 * Checks once in the background whether a newer version is published. A daemon thread reads the
 * first line from the version URL (or the kanban.versionCheckUrl property) and compares it number
 * by number with AppInfo.APP_VERSION. Only when it is greater does it hand a dialog to the Swing
 * event thread, offering to open the download page. Any exception during the check ends it without
 * a message.
 */
import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Prüft beim Start im Hintergrund, ob auf dem Versionsserver eine neuere Version liegt. */
public final class UpdateChecker {
    private UpdateChecker() {}

    public static void checkForUpdateAsync(Component parent) {
        Thread t = new Thread(() -> {
            try {
                // Systemproperty kanban.versionCheckUrl ersetzt die URL aus AppInfo (z. B. für den lokalen Stand-in)
                URLConnection con = URI.create(System.getProperty("kanban.versionCheckUrl", AppInfo.VERSION_CHECK_URL)).toURL().openConnection();
                // Connect and read are each limited to 5 seconds, so a stalled server cannot hold
                // the thread indefinitely.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                String latest;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    // Only the first line counts; surrounding whitespace is trimmed before
                    // comparing.
                    latest = in.readLine().trim();
                }
                // The dialog is posted with invokeLater because Swing components must be used on
                // the event thread.
                if (compare(latest, AppInfo.APP_VERSION) > 0) SwingUtilities.invokeLater(() -> offer(parent, latest));
            } catch (Exception ignored) {
                // Keine Antwort → nichts anzeigen
            }
        }, "UpdateChecker");
        // As a daemon the thread does not keep the JVM alive if the app exits mid-check.
        t.setDaemon(true);
        t.start();
    }

    private static void offer(Component parent, String latest) {
        int res = JOptionPane.showConfirmDialog(parent,
                "Eine neue Version ist verfügbar: " + latest + "\nInstalliert: " + AppInfo.APP_VERSION + "\n\nDownload-Seite öffnen?",
                "Update verfügbar", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        if (res != JOptionPane.YES_OPTION) return;
        try {
            // If browsing is unsupported, answering Yes does nothing further.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(AppInfo.UPDATE_PAGE_URL));
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent, "Öffnen fehlgeschlagen:\n" + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Vergleicht Versionen Zahl für Zahl (1.10.0 > 1.7.4). */
    private static int compare(String a, String b) {
        // The dot is escaped because split takes a regular expression.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0". For "1.10.0" against "1.7.4", 1
            // equals 1, then 10 beats 7 and 1 is returned.
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }
}
