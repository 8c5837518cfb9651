/*
 * A TimerTask that, when it fires on the timer's thread, moves to the event dispatch thread, hides
 * and disposes the given window, then runs the callback.
 */
import java.util.TimerTask;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

class SplashScreenClosure extends TimerTask {
    final JWindow w;
    final Runnable cb;

    SplashScreenClosure(JWindow w, Runnable cb) {
        this.w = w;
        this.cb = cb;
    }

    @Override
    public void run() {
        // Fenster schließen
        SwingUtilities.invokeLater(() -> {
            w.setVisible(false);
            w.dispose();
            cb.run();
        });
    }
}
