/*
 * Draws each task in a list as a card: a bold title coloured by due state, a line with the due
 * date and assignee, and a row of badges for tag and status. One renderer instance serves every
 * cell, so each call overwrites all the state it shows. The card paints a soft shadow and a white
 * rounded rectangle itself, with the outer panel left transparent unless the row is selected.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/** Stylischer Renderer für die To-Do-Liste (Card-Look + Farbbadges + Fällig-Färbung). */
public class TaskRenderer extends JPanel implements ListCellRenderer<Task> {
    /**
     * These components belong to the single shared renderer and are refilled for every cell
     * painted.
     */
    private final JLabel title = new JLabel();
    private final JLabel meta  = new JLabel();
    private final JLabel tagBadge = new JLabel();
    private final JPanel badgeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final Color shadow = new Color(0,0,0,25);

    private static final Color CARD_BG = Color.WHITE; // für konstanten Card-Hintergrund
    private static final Color META = new Color(90,90,90);

    public TaskRenderer() {
        setOpaque(false);
        setLayout(new BorderLayout(8, 6));
        // The translucent shadow is painted 4 px right and 6 px down, then the white card over it
        // with its size reduced by 6 px. The shadow therefore shows along the right and bottom
        // edges.
        JPanel card = new JPanel(new BorderLayout(8, 4)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                int w = getWidth(), h = getHeight();
                g2.setColor(shadow);
                g2.fill(new RoundRectangle2D.Float(4, 6, w-6, h-6, 14, 14));
                g2.setColor(CARD_BG);
                g2.fill(new RoundRectangle2D.Float(0, 0, w-6, h-6, 14, 14));
                g2.dispose();
            }
        };
        card.setOpaque(false);
        card.setBorder(new EmptyBorder(10, 12, 10, 12));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 13f));
        meta.setForeground(META);
        meta.setFont(meta.getFont().deriveFont(11f));

        badgeRow.setOpaque(false);
        tagBadge.setOpaque(true);
        tagBadge.setForeground(Color.WHITE);
        tagBadge.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        tagBadge.setFont(tagBadge.getFont().deriveFont(10f));

        card.add(title, BorderLayout.NORTH);
        card.add(meta,  BorderLayout.CENTER);
        card.add(badgeRow, BorderLayout.SOUTH);

        add(card, BorderLayout.CENTER);
        // The extra bottom inset separates consecutive cards in the list.
        setBorder(new EmptyBorder(6,6,12,6));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Task> list, Task v, int index, boolean isSelected, boolean cellHasFocus) {
        // A null or blank title shows a placeholder, and a missing due date or assignee shows a
        // dash.
        title.setText(v.title == null || v.title.isBlank() ? "(ohne Titel)" : v.title);
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        String due = v.due == null ? "—" : fmt.format(v.due);
        String who = v.assignee == null || v.assignee.isBlank() ? "—" : v.assignee;
        meta.setText("Fällig: " + due + "   •   Zuständig: " + who);

        // Badges
        badgeRow.removeAll();
        if (v.tag != null && !v.tag.isBlank()) {
            badgeRow.add(makeBadge(v.tag, colorForTag(v.tag)));
        }
        // The status badge is always grey, and it shows the raw stored label.
        badgeRow.add(makeBadge(v.status, new Color(230,230,230), new Color(70,70,70)));

        // Due-Farbe je nach Überfälligkeit
        if (v.due != null) {
            // The title turns red when the task is overdue and amber when it is due today. It is
            // set to black in every other case because the shared label keeps its last colour.
            if (v.due.isBefore(LocalDate.now())) title.setForeground(new Color(205, 68, 55));
            else if (v.due.equals(LocalDate.now())) title.setForeground(new Color(237, 181, 20));
            else title.setForeground(Color.BLACK);
        } else {
            title.setForeground(Color.BLACK);
        }

        // A selected row gets a translucent indigo fill behind the card; otherwise the panel stays
        // transparent.
        if (isSelected) {
            setOpaque(true);
            setBackground(new Color(63, 81, 181, 30));
        } else {
            setOpaque(false);
        }
        return this;
    }

    private static JLabel makeBadge(String text, Color bg) {
        return makeBadge(text, bg, Color.WHITE);
    }
    private static JLabel makeBadge(String text, Color bg, Color fg) {
        JLabel l = new JLabel(text);
        l.setOpaque(true); l.setBackground(bg); l.setForeground(fg);
        l.setBorder(BorderFactory.createEmptyBorder(2,6,2,6));
        l.setFont(l.getFont().deriveFont(10f));
        return l;
    }

    private static Color colorForTag(String tag) {
        // The tag is lower-cased before hashing, so "Bug" and "bug" get the same colour. The hash
        // modulo the 7 palette entries picks a fixed colour for each tag.
        int h = Math.abs(tag.toLowerCase(Locale.ROOT).hashCode());
        Color[] palette = new Color[]{
                new Color(142, 36, 170),
                new Color(3, 169, 244),
                new Color(67, 160, 71),
                new Color(251, 140, 0),
                new Color(229, 57, 53),
                new Color(0, 150, 136),
                new Color(121, 85, 72)
        };
        return palette[h % palette.length];
    }
}
