/*
 * Builds a modal OK/Cancel form for creating or editing a task, prefilled from an existing task
 * when one is given. After OK it validates the title and the due date and returns a new Task,
 * keeping the existing id or using 0 for a new task.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public final class TaskDialogs {

    private TaskDialogs() {}

    /**
     * Zeigt einen modalen Dialog zum Anlegen/Bearbeiten einer Aufgabe.
     * @param parent Parent-Komponente (oder null)
     * @param existing vorhandene Aufgabe oder null (für "Neu")
     * @return neue bzw. bearbeitete Aufgabe oder null bei Abbruch/Validierungsfehler
     */
    public static Task editTask(Component parent, Task existing) {
        // Null text fields of an existing task appear as empty inputs.
        JTextField title = new JTextField(existing == null ? "" : nonNull(existing.title), 24);
        JTextField tag   = new JTextField(existing == null ? "" : nonNull(existing.tag), 16);
        JTextField assignee = new JTextField(existing == null ? "" : nonNull(existing.assignee), 16);
        JTextField due   = new JTextField(existing == null || existing.due == null ? "" : existing.due.toString(), 10);
        JTextArea desc   = new JTextArea(existing == null ? "" : nonNull(existing.description), 7, 24);
        desc.setLineWrap(true);
        desc.setWrapStyleWord(true);
        JComboBox<String> status = new JComboBox<>(new String[]{
                Status.BACKLOG.display, Status.IN_PROGRESS.display, Status.REVIEW.display, Status.DONE.display
        });
        // A non-editable combo box ignores an item that is not in its list, so an unknown status
        // label leaves the first entry, Backlog, selected.
        if (existing != null) status.setSelectedItem(existing.status);

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(6, 6, 6, 6));
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(6, 6, 6, 6);
        g.fill = GridBagConstraints.HORIZONTAL;
        int r = 0;

        g.gridx = 0; g.gridy = r; p.add(new JLabel("Titel*"), g);
        g.gridx = 1; g.gridy = r; p.add(title, g); r++;

        g.gridx = 0; g.gridy = r; p.add(new JLabel("Tag"), g);
        g.gridx = 1; g.gridy = r; p.add(tag, g); r++;

        g.gridx = 0; g.gridy = r; p.add(new JLabel("Zuweisung"), g);
        g.gridx = 1; g.gridy = r; p.add(assignee, g); r++;

        g.gridx = 0; g.gridy = r; p.add(new JLabel("Fällig (YYYY-MM-DD)"), g);
        g.gridx = 1; g.gridy = r; p.add(due, g); r++;

        // The NORTH anchor keeps the label at the top of the tall text area, and BOTH lets the
        // scroll pane grow in both directions.
        g.gridx = 0; g.gridy = r; g.anchor = GridBagConstraints.NORTH; p.add(new JLabel("Beschreibung"), g);
        g.gridx = 1; g.gridy = r; g.fill = GridBagConstraints.BOTH; p.add(new JScrollPane(desc), g); r++;

        // Fill and anchor are reset because the GridBagConstraints object is shared by every row.
        g.gridx = 0; g.gridy = r; g.fill = GridBagConstraints.HORIZONTAL; g.anchor = GridBagConstraints.CENTER; p.add(new JLabel("Status"), g);
        g.gridx = 1; g.gridy = r; p.add(status, g);

        int res = JOptionPane.showConfirmDialog(parent, p, (existing == null ? "Neue Aufgabe" : "Aufgabe bearbeiten"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Both Cancel and closing the dialog return null.
        if (res != JOptionPane.OK_OPTION) return null;

        String t = title.getText().trim();
        // Validation runs after the dialog has closed, so a rejected entry returns null and the
        // typed values are discarded.
        if (t.isEmpty()) {
            JOptionPane.showMessageDialog(parent, "Titel ist erforderlich.", "Hinweis", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        String dueText = due.getText().trim();
        LocalDate d = null;
        if (!dueText.isEmpty()) {
            // ISO format with two-digit month and day is required; 5 instead of 05 fails and the
            // dialog returns null.
            try { d = LocalDate.parse(dueText); }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(parent, "Ungültiges Datum. Format: YYYY-MM-DD", "Fehler", JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        // A null selection is mapped to Backlog.
        Status st = Status.fromDisplay(Objects.toString(status.getSelectedItem(), "Backlog"));

        // A fresh Task is returned rather than the existing one being changed, so its updated time
        // is reset. The description is kept untrimmed, while tag and assignee are trimmed.
        return new Task(existing == null ? 0 : existing.id, t, desc.getText(), tag.getText().trim(), assignee.getText().trim(), st, d);
    }

    private static String nonNull(String s) { return s == null ? "" : s; }
}
