import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Die Funktionen des Boards, bedient wie von Hand im echten Fenster (unter Xvfb). */
class KanbanBoardTest {
    @TempDir Path tmp;

    @BeforeEach void noSavedBoard() throws Exception { Files.deleteIfExists(PathsUtil.defaultDir().resolve("kanban.json")); }
    @AfterEach void closeWindows() throws Exception { onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; }); }

    @Test void startShowsSplashThenDemoBoard() throws Exception {
        long t0 = System.currentTimeMillis();
        Main.main(new String[0]);
        KanbanBoard b = (KanbanBoard) window(w -> w instanceof KanbanBoard);
        assertTrue(System.currentTimeMillis() - t0 >= 4500, "Splash fehlt");
        assertEquals(List.of("Login-View verfeinern", "Dark Mode", "i18n Basisset"), titles(b, Status.BACKLOG));
        assertEquals(List.of("REST /users", "Webhook-Signaturen"), titles(b, Status.IN_PROGRESS));
        assertEquals(List.of("Fehler #231"), titles(b, Status.REVIEW));
        assertEquals(List.of("README aktualisieren"), titles(b, Status.DONE));
        assertTrue(onEdt(() -> all(b, JLabel.class).stream().anyMatch(l -> "  In Progress (2)".equals(l.getText()))));
    }

    @Test void newCardsStopAtColumnLimit() throws Exception {
        KanbanBoard b = boardWithFile(tmp.resolve("b.json"));
        for (String t : List.of("A", "B", "C")) { click(b, "Neu"); task("Neue Aufgabe", Status.IN_PROGRESS, t); }
        assertEquals("Spaltenlimit \"In Progress\" erreicht.", answer("WIP-Limit", JOptionPane.OK_OPTION));
        assertEquals(List.of("REST /users", "Webhook-Signaturen", "A", "B"), titles(b, Status.IN_PROGRESS));
    }

    @Test void editAtColumnLimitKeepsColumnButCannotEnterIt() throws Exception {
        KanbanBoard b = boardWithFile(tmp.resolve("b.json"));
        for (String t : List.of("A", "B")) { click(b, "Neu"); task("Neue Aufgabe", Status.IN_PROGRESS, t); }
        select(b, Status.IN_PROGRESS, 0); click(b, "Bearbeiten"); task("Aufgabe bearbeiten", Status.IN_PROGRESS, "REST /users v2");
        assertEquals("REST /users v2", titles(b, Status.IN_PROGRESS).get(0));
        select(b, Status.BACKLOG, 0); click(b, "Bearbeiten"); task("Aufgabe bearbeiten", Status.IN_PROGRESS);
        assertEquals("Spaltenlimit \"In Progress\" erreicht.", answer("WIP-Limit", JOptionPane.OK_OPTION));
        assertEquals(3, titles(b, Status.BACKLOG).size());
    }

    @Test void dragMovesCardToDropPlace() throws Exception {
        Path f = tmp.resolve("b.json");
        KanbanBoard b = boardWithFile(f);
        drag(b, Status.BACKLOG, 1, Status.REVIEW, 0);
        assertEquals(List.of("Dark Mode", "Fehler #231"), titles(b, Status.REVIEW));
        assertEquals(List.of("Login-View verfeinern", "i18n Basisset"), titles(b, Status.BACKLOG));
        assertEquals(List.of(5, 3), TaskStore.read(Files.readString(f)).orderReview);
    }

    @Test void dragIsRefusedAtWipLimit() throws Exception {
        KanbanBoard b = boardWithFile(tmp.resolve("b.json"));
        drag(b, Status.BACKLOG, 0, Status.IN_PROGRESS, 2);
        drag(b, Status.BACKLOG, 0, Status.IN_PROGRESS, 3);
        drag(b, Status.BACKLOG, 0, Status.IN_PROGRESS, 4);
        assertEquals("Spaltenlimit \"In Progress\" erreicht.", answer("WIP-Limit", JOptionPane.OK_OPTION));
        assertEquals(List.of("i18n Basisset"), titles(b, Status.BACKLOG));
        assertEquals(4, titles(b, Status.IN_PROGRESS).size());
    }

    @Test void savedBoardOpensAgainInNewWindow() throws Exception {
        KanbanBoard b1 = boardWithFile(tmp.resolve("board")); // ".json" wird angehängt
        click(b1, "Neu");
        task("Neue Aufgabe", Status.REVIEW, "Zitat \"x\" \\ Pfad", "Ä-Tag", "Jörg", "2027-01-02", "Zeile 1\nZeile 2\t\"ö\"");
        select(b1, Status.BACKLOG, 0); click(b1, "Bearbeiten"); task("Aufgabe bearbeiten", Status.DONE);
        click(b1, "Neues Fenster");
        KanbanBoard b2 = (KanbanBoard) window(w -> w instanceof KanbanBoard && w != b1);
        click(b2, "Öffnen..."); choose("Board öffnen", tmp.resolve("board.json"));
        assertEquals(List.of("README aktualisieren", "Login-View verfeinern"), titles(b2, Status.DONE));
        assertEquals(cards(b1), cards(b2));
        onEdt(() -> { b1.dispatchEvent(new WindowEvent(b1, WindowEvent.WINDOW_CLOSING)); return null; }); // beendet nicht die ganze Anwendung
        assertTrue(onEdt(() -> !b1.isDisplayable() && b2.isShowing()));
    }

    @Test void openRefusesFileThatIsNoBoard() throws Exception {
        Path f = Files.writeString(tmp.resolve("kaputt.json"), "{\"releases\": []}");
        KanbanBoard b = onEdt(KanbanBoard::new);
        click(b, "Öffnen..."); choose("Board öffnen", f);
        assertTrue(answer("Fehler", JOptionPane.OK_OPTION).startsWith("Laden fehlgeschlagen"));
        assertEquals(3, titles(b, Status.BACKLOG).size());
    }

    @Test void infoOpensChangelogTable() throws Exception {
        KanbanBoard b = onEdt(() -> { KanbanBoard k = new KanbanBoard(); k.setVisible(true); return k; });
        click(b, "Info"); click(dialog("KanbanBoard Info"), "Changelog");
        Changelog c = (Changelog) window(w -> w instanceof Changelog);
        click(c, "Neu laden");
        JTable t = onEdt(() -> all(c, JTable.class).get(0));
        assertEquals(List.of("1.7.4", 1), onEdt(() -> List.of(t.getValueAt(0, 0), t.getRowCount())));
        assertTrue(onEdt(() -> t.getValueAt(0, 2).toString().contains(" • ")));
        Path beiJar = Path.of(Changelog.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("changelog.json");
        String mitgeliefert = Files.readString(beiJar);
        try {
            Files.writeString(beiJar, "{\"releases\": [{\"version\": \"1.7.5\", \"changes\": [\"Fehler [#231] behoben\", \"Filter\"]}]}");
            click(c, "Neu laden");
            assertEquals("Fehler [#231] behoben • Filter", onEdt(() -> t.getValueAt(0, 2)));
        } finally { Files.writeString(beiJar, mitgeliefert); }
    }

    @Test void updateCheckAnnouncesOnlyNewerVersion() throws Exception {
        String[] served = {"1.10.0"};
        AtomicInteger asked = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/version.txt", ex -> {
            byte[] body = (served[0] + "\n").getBytes();
            ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); asked.incrementAndGet();
        });
        s.start();
        String old = System.setProperty("kanban.versionCheckUrl", "http://127.0.0.1:" + s.getAddress().getPort() + "/version.txt");
        try {
            UpdateChecker.checkForUpdateAsync(null);
            String msg = answer("Update verfügbar", JOptionPane.NO_OPTION);
            assertTrue(msg.contains("1.10.0") && msg.contains("1.7.4"), msg);
            served[0] = "1.7.4";
            UpdateChecker.checkForUpdateAsync(null);
            await(() -> asked.get() == 2 ? true : null);
            Thread.sleep(500);
            assertNull(onEdt(() -> showing(w -> w instanceof Dialog && "Update verfügbar".equals(((Dialog) w).getTitle()))));
        } finally {
            s.stop(0);
            if (old == null) System.clearProperty("kanban.versionCheckUrl"); else System.setProperty("kanban.versionCheckUrl", old);
        }
    }

    // --- Bedienung wie von Hand ---
    private KanbanBoard boardWithFile(Path f) throws Exception {
        KanbanBoard b = onEdt(() -> { KanbanBoard k = new KanbanBoard(); k.setVisible(true); return k; });
        click(b, "Speichern unter..."); choose("Board speichern unter...", f);
        onEdt(() -> null);
        return b;
    }

    /** Füllt den Aufgabendialog (Titel, Tag, Zuweisung, Fällig, Beschreibung; nur die angegebenen) und bestätigt. */
    private static void task(String dialogTitle, Status st, String... texts) throws Exception {
        Dialog d = dialog(dialogTitle);
        onEdt(() -> {
            List<JTextComponent> fields = all(d, JTextComponent.class);
            for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
            all(d, JComboBox.class).get(0).setSelectedItem(st.display);
            all(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
            return null;
        });
    }

    private static void choose(String dialogTitle, Path file) throws Exception {
        JFileChooser fc = all(dialog(dialogTitle), JFileChooser.class).get(0);
        onEdt(() -> { fc.setSelectedFile(file.toFile()); fc.approveSelection(); return null; });
    }

    /** Beantwortet den Meldungsdialog mit diesem Titel und gibt seinen Text zurück. */
    private static String answer(String dialogTitle, Object value) throws Exception {
        JOptionPane p = all(dialog(dialogTitle), JOptionPane.class).get(0);
        return onEdt(() -> { p.setValue(value); return String.valueOf(p.getMessage()); });
    }

    private static void click(Container root, String text) throws Exception {
        JButton b = onEdt(() -> all(root, JButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().orElseThrow());
        SwingUtilities.invokeLater(b::doClick);
    }

    private static void select(KanbanBoard b, Status st, int i) throws Exception {
        onEdt(() -> { list(b, st).setSelectedIndex(i); return null; });
    }

    /** Zieht mit der Maus Karte i aus Spalte from vor die Karte at in Spalte to (at = Anzahl: ans Ende). */
    private static void drag(KanbanBoard b, Status from, int i, Status to, int at) throws Exception {
        Point p = onEdt(() -> center(list(b, from), list(b, from).getCellBounds(i, i), 0.5));
        Point q = onEdt(() -> {
            JList<?> l = list(b, to);
            int n = l.getModel().getSize();
            return at < n ? center(l, l.getCellBounds(at, at), 0.1) : center(l, l.getCellBounds(n - 1, n - 1), 1.5);
        });
        Robot r = new Robot();
        r.mouseMove(p.x, p.y);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int k = 1; k <= 20; k++) { r.delay(20); r.mouseMove(p.x + (q.x - p.x) * k / 20, p.y + (q.y - p.y) * k / 20); }
        r.delay(300);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        r.waitForIdle();
        r.delay(300);
        onEdt(() -> null);
    }

    private static Point center(JList<?> l, Rectangle cell, double yPart) {
        Point o = l.getLocationOnScreen();
        return new Point(o.x + cell.x + cell.width / 2, o.y + cell.y + (int) (cell.height * yPart));
    }

    // --- Auslesen ---
    private static JList<?> list(KanbanBoard b, Status st) throws Exception {
        return onEdt(() -> all(b, JList.class).stream().filter(l -> l.getModel() == b.getModelFor(st)).findFirst().orElseThrow());
    }

    private static List<String> titles(KanbanBoard b, Status st) throws Exception {
        return onEdt(() -> Collections.list(b.getModelFor(st).elements()).stream().map(t -> t.title).toList());
    }

    private static List<String> cards(KanbanBoard b) throws Exception {
        return onEdt(() -> Arrays.stream(Status.values()).flatMap(st -> Collections.list(b.getModelFor(st).elements()).stream())
                .map(t -> List.of(t.id, t.title, t.description, t.tag, t.assignee, t.status, String.valueOf(t.due), t.updated).toString()).toList());
    }

    private static <C> List<C> all(Container root, Class<C> type) {
        List<C> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container k) out.addAll(all(k, type));
        }
        return out;
    }

    private static Window showing(Predicate<Window> p) {
        return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && p.test(w)).findFirst().orElse(null);
    }

    private static Window window(Predicate<Window> p) throws Exception { return await(() -> showing(p)); }

    private static Dialog dialog(String title) throws Exception {
        return (Dialog) window(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
    }

    /** Wartet bis zu 15 s, bis die Abfrage (auf dem EDT) etwas liefert. */
    private static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 150; i++, Thread.sleep(100)) {
            T v = onEdt(c);
            if (v != null) return v;
        }
        throw new AssertionError("nicht eingetreten");
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        FutureTask<T> f = new FutureTask<>(c);
        SwingUtilities.invokeLater(f);
        return f.get(15, TimeUnit.SECONDS);
    }
}
