/*
 * Starts the program by showing the banner splash for five seconds, then opening the KanbanBoard
 * window.
 */
import javax.swing.SwingUtilities;

public class Main {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() ->
            SplashScreen.show("banner.png", 5_000, () -> new KanbanBoard().setVisible(true))
        );
    }
}
