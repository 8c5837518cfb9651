/*
 * Shows the changelog as a read-only, sortable table in its own window. loadAndFill looks for
 * changelog.json first in the directory holding the running JAR or class folder, then at the
 * classpath root. It hands the text to the small Json reader, which cuts out each object of the
 * "releases" array and pulls fields out by regex. Each Release becomes one row, with its changes
 * joined into a single cell. Windows are created only through showWindow, on the event dispatch
 * thread; the constructor loads once, and the refresh button clears the rows and loads again.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class Changelog extends JFrame {
    private final DefaultTableModel model;
    private final JTable table;
    private final JLabel sourceLabel = new JLabel();

    private Changelog(Component parent) {
        super("Changelog – KanbanBoard");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(900, 520));
        setLocationRelativeTo(parent);

        // Cells cannot be edited, and every column reports String so that the tooltip renderer
        // registered for String below applies to all three columns.
        model = new DefaultTableModel(new Object[]{"Version", "Codename", "Änderungen"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
            @Override public Class<?> getColumnClass(int c) { return String.class; }
        };
        table = new JTable(model);
        // The row sorter compares the String columns as text, so version strings are not ordered
        // numerically.
        table.setAutoCreateRowSorter(true);
        table.setRowHeight(24);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.getColumnModel().getColumn(0).setPreferredWidth(110);
        table.getColumnModel().getColumn(1).setPreferredWidth(240);
        table.getColumnModel().getColumn(2).setPreferredWidth(540);
        // Tooltips let the long, joined change text be read in full when the column truncates it.
        table.setDefaultRenderer(String.class, new TooltipCellRenderer());

        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(8, 8));
        JButton refresh = new JButton("Neu laden");
        refresh.addActionListener(e -> loadAndFill());
        bottom.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        bottom.add(sourceLabel, BorderLayout.WEST);
        bottom.add(refresh, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);

        // The constructor runs inside invokeLater, so any "not found" or parse-error dialog
        // appears with this frame as parent before the frame is shown.
        loadAndFill();
    }

    public static void showWindow(Component parent) {
        // Every call builds a new, independent window; nothing keeps track of an earlier one.
        SwingUtilities.invokeLater(() -> new Changelog(parent).setVisible(true));
    }

    private void loadAndFill() {
        // Rows are cleared first so that pressing refresh replaces the rows instead of appending
        // duplicates; if loading then fails, the table stays empty.
        model.setRowCount(0);

        // 1) externe changelog.json neben der JAR bevorzugen
        Path external = jarDirectory().resolve("changelog.json");
        String json = null;
        // Read errors on the external file are swallowed, so an unreadable file falls through to
        // the classpath copy.
        if (Files.exists(external)) {
            try {
                json = Files.readString(external, StandardCharsets.UTF_8);
                sourceLabel.setText("Quelle: " + external.toAbsolutePath());
            } catch (Exception ignored) {}
        }

        // 2) Fallback: CLASSPATH
        if (json == null) {
            // The leading slash resolves the resource from the classpath root rather than relative
            // to this class's package.
            try (InputStream in = Changelog.class.getResourceAsStream("/changelog.json")) {
                if (in != null) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    sourceLabel.setText("Quelle: CLASSPATH:/changelog.json");
                }
            } catch (Exception ignored) {}
        }

        if (json == null) {
            JOptionPane.showMessageDialog(this, "Keine changelog.json gefunden (weder neben der JAR noch im Classpath).", "Changelog nicht gefunden", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        try {
            // parseReleases builds its whole list before any row is added, so a parse exception
            // adds no rows at all. For example, a taskId of 99999999999 makes Integer.parseInt
            // throw, and only the error dialog is shown.
            for (Release r : Json.parseReleases(json)) {
                // Changes are joined with a bullet separator; an empty changes list gives an empty
                // cell.
                String joined = String.join(" • ", r.changes);
                model.addRow(new Object[]{ r.version, r.codename, joined });
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Fehler beim Parsen der changelog.json:\n" + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * When the program runs from a JAR, the code source is that file and its parent directory is
     * used; when it runs from a class folder, the folder itself is used. A URI that cannot be
     * converted falls back to the working directory.
     */
    private static Path jarDirectory() {
        try {
            var src = Changelog.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path p = Paths.get(src);
            return Files.isRegularFile(p) ? p.getParent() : p;
        } catch (URISyntaxException e) {
            return Paths.get(System.getProperty("user.dir"));
        }
    }

    /**
     * Sets each cell's full text as its tooltip; a null value clears the tooltip.
     */
    private static class TooltipCellRenderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setToolTipText(value == null ? null : value.toString());
            return c;
        }
    }

    /**
     * Values come from parseReleases, which gives missing text fields "" and missing numbers 0.
     * Only version, codename and changes reach the table.
     */
    private static class Release {
        String version;
        String codename;
        String status;
        int taskId;
        long timestamp;
        List<String> changes = new ArrayList<>();
    }

    /**
     * Not a general JSON parser: fields are found by regex or by scanning for brackets in the raw
     * object text. The first occurrence of a key anywhere in the given text wins, including one
     * inside a nested object.
     */
    static class Json {
        static String parseString(String s, String key, String fallback) {
            // The key is spliced in as a regex fragment and is followed by optional spaces, a
            // colon and a quoted string that may contain backslash escapes. For example, "version"
            // : "1.2" yields 1.2, which is then unescaped.
            Matcher m = Pattern.compile(key + "\\s*:\\s*\"((?:\\\\.|[^\\\\\"])*)\"").matcher(s);
            return m.find() ? unesc(m.group(1)) : fallback;
        }
        static long parseLong(String s, String key, long fallback) {
            // Matches an optional minus sign and digits only; a quoted or missing value gives the
            // fallback, while a number too large for long makes parseLong throw.
            Matcher m = Pattern.compile(key + "\\s*:\\s*(-?\\d+)").matcher(s);
            return m.find() ? Long.parseLong(m.group(1)) : fallback;
        }
        static int parseInt(String s, String key, int fallback) {
            Matcher m = Pattern.compile(key + "\\s*:\\s*(-?\\d+)").matcher(s);
            return m.find() ? Integer.parseInt(m.group(1)) : fallback;
        }
        /**
         * Finds the key, takes the first '[' after it and scans to the first ']' that lies outside
         * a string. It then collects every quoted string in between, so non-string elements are
         * skipped. For example, "changes": ["a]b", "c"] yields a]b and c.
         */
        private static List<String> parseStringArray(String s, String key) {
            List<String> out = new ArrayList<>();
            int k = s.indexOf(key);
            if (k < 0) return out;
            int start = s.indexOf('[', k);
            int end = start + 1; // Ende des Arrays: erste ']' außerhalb eines Strings
            // When no '[' exists, start is -1 and the loop body never runs; the check after the
            // loop then returns the empty list.
            for (boolean inString = false; start >= 0 && end < s.length() && (inString || s.charAt(end) != ']'); end++) {
                char c = s.charAt(end);
                // A backslash skips the following character, so an escaped quote does not toggle
                // inString.
                if (c == '\\') end++; else if (c == '"') inString = !inString;
            }
            // A missing '[' or an array with no closing ']' before the end of the text gives an
            // empty list.
            if (start < 0 || end >= s.length()) return out;
            String body = s.substring(start + 1, end).trim();
            if (body.isEmpty()) return out;
            Matcher m = Pattern.compile("\"((?:\\\\.|[^\\\\\"])*)\"").matcher(body);
            while (m.find()) out.add(unesc(m.group(1)));
            return out;
        }
        private static String unesc(String s) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char n = s.charAt(i + 1);
                    switch (n) {
                        case '"':  sb.append('"');  i++; break;
                        case '\\': sb.append('\\'); i++; break;
                        case 'n':  sb.append('\n'); i++; break;
                        case 'r':  sb.append('\r'); i++; break;
                        case 't':  sb.append('\t'); i++; break;
                        case 'u':
                            if (i + 5 < s.length()) {
                                try {
                                    int cp = Integer.parseInt(s.substring(i + 2, i + 6), 16);
                                    sb.append((char) cp);
                                    i += 5;
                                } catch (Exception ignored) {
                                    sb.append('\\');
                                }
                            } else {
                                sb.append('\\');
                            }
                            break;
                        default:   sb.append(n);    i++; break;
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * One Release per object in the "releases" array, in file order; fields absent from an
         * object keep the defaults passed here.
         */
        static List<Release> parseReleases(String json) {
            List<Release> out = new ArrayList<>();
            for (String obj : extractObjects(json, "\"releases\"")) {
                Release r = new Release();
                r.version   = parseString(obj, "\"version\"", "");
                r.codename  = parseString(obj, "\"codename\"", "");
                r.status    = parseString(obj, "\"status\"", "");
                r.taskId    = parseInt(obj, "\"taskId\"", 0);
                r.timestamp = parseLong(obj, "\"timestamp\"", 0L);
                r.changes   = parseStringArray(obj, "\"changes\"");
                out.add(r);
            }
            return out;
        }
        /**
         * Finds the key and the first '[' after it, then walks the text while tracking string,
         * escape and brace-depth state. A '{' at depth 0 marks an object start, and the '}' that
         * brings depth back to 0 cuts the object out, nested objects included. For example,
         * "releases":[{"a":{"b":1}},{"c":2}] yields {"a":{"b":1}} and {"c":2}.
         */
        static List<String> extractObjects(String json, String key) {
            List<String> result = new ArrayList<>();
            int keyPos = json.indexOf(key);
            if (keyPos < 0) return result;
            int arrStart = json.indexOf('[', keyPos);
            if (arrStart < 0) return result;
            int depth = 0;
            boolean inString = false, escape = false;
            int objStart = -1;
            for (int i = arrStart + 1; i < json.length(); i++) {
                char c = json.charAt(i);
                if (inString) {
                    // Inside a string only escapes and the closing quote matter, so braces or
                    // brackets in text never change depth.
                    if (escape) escape = false;
                    else if (c == '\\') escape = true;
                    else if (c == '"') inString = false;
                } else {
                    if (c == '"') inString = true;
                    else if (c == '{') { if (depth == 0) objStart = i; depth++; }
                    else if (c == '}') {
                        depth--;
                        if (depth == 0 && objStart >= 0) {
                            result.add(json.substring(objStart, i + 1));
                            objStart = -1;
                        }
                    } else if (c == ']' && depth == 0) break;
                }
            }
            return result;
        }
    }
}
