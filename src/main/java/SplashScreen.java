import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Einfache Splashscreen-Utility: zeigt ein Bild borderless, zentriert, schließt automatisch.
 */
public final class SplashScreen {
    private SplashScreen() {}

    /**
     * @param imagePath Dateisystempfad (z. B. "images/banner.png") oder Classpath-Ressource (z. B. "/banner.png")
     * @param millis    Anzeigedauer in ms (z. B. 5000)
     * @param onFinish  wird nach Schließen des Splash auf EDT aufgerufen
     */
    public static void show(String imagePath, int millis, Runnable onFinish) {
        // Deferred to the event thread so callers may use any thread; onFinish runs there too.
        SwingUtilities.invokeLater(() -> {
            ImageIcon icon = loadIcon(imagePath);
            if (icon == null) {
                // Kein Bild gefunden → direkt fortfahren
                if (onFinish != null) onFinish.run();
                return;
            }
            JWindow splash = new JWindow();
            splash.getContentPane().add(new JLabel(icon));
            splash.pack();
            splash.setLocationRelativeTo(null);
            splash.setVisible(true);

            // The Swing Timer fires on the event thread; setRepeats(false) makes it fire once,
            // after millis.
            Timer t = new Timer(millis, e -> {
                splash.setVisible(false);
                splash.dispose();
                if (onFinish != null) onFinish.run();
            });
            t.setRepeats(false);
            t.start();
        });
    }

    /**
     * Tries the filesystem first, then the classpath; returns null only when neither has the path.
     */
    private static ImageIcon loadIcon(String path) {
        // Filesystem-Pfad?
        try {
            // An unparsable path string throws and falls through to the classpath lookup.
            Path p = Paths.get(path);
            if (Files.exists(p)) return new ImageIcon(p.toString());
        } catch (Exception ignored) { }

        // Classpath?
        String resPath = path.startsWith("/") ? path : "/" + path;
        URL res = SplashScreen.class.getResource(resPath);
        return res != null ? new ImageIcon(res) : null;
    }
}
