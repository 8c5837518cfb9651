import javax.swing.JButton;
import javax.swing.UIManager;

/** Kleine Swing-Helfer: Look & Feel, Toolbar-Buttons, HTML-Escaping. */
public final class UiUtils {
    private UiUtils() {}

    /** Nimbus setzen, falls installiert; sonst bleibt das Standard-Look-and-Feel. */
    public static void applyNimbus() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) { UIManager.setLookAndFeel(info.getClassName()); return; }
            }
        } catch (Exception ignored) {}
    }

    /** Toolbar-Button, der beim Klick die Aktion ausführt. */
    public static JButton btn(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    /** Escaped & < > " ' für HTML-Labels. */
    public static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
