/*
 * Shows a Kanban board in a Swing window with four status columns, each a JList backed by its own
 * DefaultListModel. The real state is allTasks together with the per-status id lists in order.
 * rebuildModels derives the visible models from that state by walking order, looking up each id
 * and applying the toolbar filters. Create, edit and drag-and-drop first pass the WIP checks in
 * canDropTo, then change the state, refresh filters and models, reselect the task and save as JSON
 * through TaskStore. The window also serves as TaskTransferHandler's BoardAccess, so drag-and-drop
 * reads and changes the same order map and models.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Implements BoardAccess so each column's TaskTransferHandler can call canDropTo,
 * wipViolationMessage, findById, getModelFor, getOrder, rebuildModels, selectTask and save on this
 * window.
 */
public class KanbanBoard extends JFrame implements TaskTransferHandler.BoardAccess {

    // --- [WIP] Limits ---
    private final Map<String,Integer> wipPerColumn = new LinkedHashMap<>();
    /**
     * Checked only when the target is In Progress and the task has a non-blank assignee. Names are
     * compared after trimming and lowercasing.
     */
    private int wipPerAssigneeGlobal = 0; // 0 = kein Limit

    // --- [WIP] Limits initialisieren ---
    private void initDefaultWip() {
        // Keys must equal each Status's display text, because canDropTo looks limits up by
        // target.display. A key that matches no status is never found, and getOrDefault then
        // returns 0, which means unlimited.
        wipPerColumn.put("Backlog", 0);      // 0 = unbegrenzt
        // For example, with 4 tasks already In Progress, moving a fifth one in gives 4 + 1 = 5,
        // which is above 4, so the move is rejected.
        wipPerColumn.put("In Progress", 4);  // Maximal 4 Aufgaben in Arbeit (global)
        wipPerColumn.put("Review", 3);       // Max. 3 in Review
        wipPerColumn.put("Done", 0);         // unbegrenzt

        // For example, if Sam already has 2 tasks In Progress, a third task for Sam gives 2 + 1 =
        // 3, which is above 2, so it is rejected.
        wipPerAssigneeGlobal = 2; // pro Person max. 2 in "In Progress" (global)
    }

    /**
     * Records the column whose selection was set most recently. getSelectedTask prefers it, so
     * edit and delete act on the task the user touched last.
     */
    private JList<Task> lastActiveList = null;

    /**
     * Keeps at most one selected task across all four columns. It does this through three paths:
     * selection changes, mouse presses and focus gains each clear the other lists.
     */
    private void wireExclusiveSelection(JList<Task> list) {
        // Selektion beobachten
        list.addListSelectionListener(e -> {
            // Ignores intermediate events while a mouse drag is still changing the selection.
            if (e.getValueIsAdjusting()) return;
            // Clearing the other lists fires their listeners with an empty selection. This check
            // stops those listeners from clearing back, so the lists do not bounce the call
            // between each other.
            if (!list.isSelectionEmpty()) {
                clearSelectionsExcept(list);
                lastActiveList = list;
            }
        });

        // Mausklick: zuerst Fokus setzen, dann Auswahl exklusiv machen
        list.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // The press also clears the other lists when it lands on an empty area, so a click
                // into a column always makes it the active one.
                if (!list.hasFocus()) list.requestFocusInWindow();
                clearSelectionsExcept(list);
                lastActiveList = list;
            }
        });

        // Wenn Liste Fokus bekommt, Auswahl exklusiv machen (z. B. via Tab)
        list.addFocusListener(new FocusAdapter() {
            // Covers keyboard traversal: a list reached by Tab that still has a selection becomes
            // the only selected one.
            @Override public void focusGained(FocusEvent e) {
                if (!list.isSelectionEmpty()) {
                    clearSelectionsExcept(list);
                    lastActiveList = list;
                }
            }
        });
    }

    /**
     * Compares by reference, so exactly the passed list keeps its selection.
     */
    private void clearSelectionsExcept(JList<Task> keep) {
        if (listBacklog != null  && keep != listBacklog)  listBacklog.clearSelection();
        if (listProgress != null && keep != listProgress) listProgress.clearSelection();
        if (listReview != null   && keep != listReview)   listReview.clearSelection();
        if (listDone != null     && keep != listDone)     listDone.clearSelection();
    }

    // UI
    private final JTextField tfSearch = new JTextField(20);
    /**
     * The literal "Alle" means "no filter". matchesFilter and refreshFilters test for this exact
     * string, so the first combo item must stay "Alle".
     */
    private final JComboBox<String> cbTag = new JComboBox<>(new String[]{"Alle"});
    private final JComboBox<String> cbAssignee = new JComboBox<>(new String[]{"Alle"});

    /**
     * These models hold only the filtered view. rebuildModels clears and refills them, so nothing
     * stored here survives a rebuild.
     */
    private final DefaultListModel<Task> modelBacklog = new DefaultListModel<>();
    private final DefaultListModel<Task> modelProgress = new DefaultListModel<>();
    private final DefaultListModel<Task> modelReview  = new DefaultListModel<>();
    private final DefaultListModel<Task> modelDone    = new DefaultListModel<>();

    /**
     * Field initializers run before the constructor body, so makeList and the TaskTransferHandler
     * receive this window before its constructor has run.
     */
    private final JList<Task> listBacklog    = makeList(modelBacklog,  Status.BACKLOG);
    private final JList<Task> listProgress   = makeList(modelProgress, Status.IN_PROGRESS);
    private final JList<Task> listReview     = makeList(modelReview,   Status.REVIEW);
    private final JList<Task> listDone       = makeList(modelDone,     Status.DONE);

    /**
     * The single space keeps the label at one line of height while nothing is selected.
     */
    private final JLabel details = new JLabel(" ");

    // Spalten-Header Labels (werden dynamisch mit Zahlen aktualisiert)
    private final Map<Status, JLabel> headerLabels = new EnumMap<>(Status.class);

    // Daten
    private Path storePath = null;
    /**
     * The master task list; WIP counts, findById and saving all read from here, not from the
     * filtered models.
     */
    private final List<Task> allTasks = new ArrayList<>();
    /**
     * Holds one list of task ids per status, in display order. An id with no matching task is
     * skipped when the models are rebuilt.
     */
    private final Map<Status, List<Integer>> order = new EnumMap<>(Status.class);
    /**
     * The next id handed to a new task. It is written by save and restored by loadFrom, so ids
     * keep increasing across sessions.
     */
    private int nextId = 1;

    // Filterstatus
    private String filterText = "";
    /**
     * Holds the combo text "Alle" or a tag. The tag is compared case-insensitively in
     * matchesFilter.
     */
    private String filterTag  = "Alle";
    private String filterAssignee = "Alle";

    // Styles
    private static final Color BG = new Color(245, 245, 245);
    private static final Color ACCENT = new Color(63, 81, 181);

    public KanbanBoard() {
        super(AppInfo.WINDOW_TITLE_PREFIX + AppInfo.APP_VERSION + " - board.example");
        UiUtils.applyNimbus();

        // Sets the limits before any task can be created or loaded.
        initDefaultWip();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(1000, 600));
        getContentPane().setBackground(BG);
        ((JComponent)getContentPane()).setBorder(new EmptyBorder(10,10,10,10));
        setLayout(new BorderLayout(10,10));

        // Toolbar
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBackground(BG);
        tb.add(new JLabel("Suche: ")); tb.add(tfSearch);
        tb.add(Box.createHorizontalStrut(10));
        tb.add(new JLabel("Tag: ")); tb.add(cbTag);
        tb.add(Box.createHorizontalStrut(10));
        tb.add(new JLabel("Zuweisung: ")); tb.add(cbAssignee);
        tb.add(Box.createHorizontalStrut(10));
        tb.add(UiUtils.btn("Neu", this::onNew));
        tb.add(UiUtils.btn("Bearbeiten", this::onEdit));
        tb.add(UiUtils.btn("Löschen", this::onDelete));
        tb.addSeparator();

        // Buttons: Neues Fenster, Öffnen..., Speichern, Speichern unter...
        tb.add(UiUtils.btn("Neues Fenster", this::newWindow));
        tb.add(UiUtils.btn("Öffnen...", this::openDialog));
        tb.add(UiUtils.btn("Speichern", this::save));
        tb.add(UiUtils.btn("Speichern unter...", this::saveAs));
        tb.addSeparator();

        tb.add(UiUtils.btn("Info", this::info));
        add(tb, BorderLayout.NORTH);

        // Listen-Selektion exklusiv machen
        wireExclusiveSelection(listBacklog);
        wireExclusiveSelection(listProgress);
        wireExclusiveSelection(listReview);
        wireExclusiveSelection(listDone);

        // Kontextmenus (per Rechtsklick spaltenspezifisch neue Aufgabe)
        installContextMenu(listBacklog,  Status.BACKLOG);
        installContextMenu(listProgress, Status.IN_PROGRESS);
        installContextMenu(listReview,   Status.REVIEW);
        installContextMenu(listDone,     Status.DONE);

        // Spalten
        JPanel board = new JPanel(new GridLayout(1,4,10,10));
        board.setOpaque(false);
        board.add(column(Status.BACKLOG, listBacklog));
        board.add(column(Status.IN_PROGRESS, listProgress));
        board.add(column(Status.REVIEW, listReview));
        board.add(column(Status.DONE, listDone));
        add(board, BorderLayout.CENTER);

        // Details
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        details.setOpaque(true);
        details.setBackground(Color.WHITE);
        details.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220,220,220)),
                new EmptyBorder(8,10,8,10)
        ));
        bottom.add(details, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        // Events
        tfSearch.getDocument().addDocumentListener(doc(this::applyFilterLive));
        // refreshFilters can change the selected item and fire this listener, which overwrites
        // filterTag. For that reason refreshFilters copies the previous values before it rebuilds
        // the items.
        cbTag.addActionListener(e -> { filterTag = Objects.toString(cbTag.getSelectedItem(), "Alle"); applyFilterLive(); });
        cbAssignee.addActionListener(e -> { filterAssignee = Objects.toString(cbAssignee.getSelectedItem(), "Alle"); applyFilterLive(); });

        // Shortcuts
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "new", this::onNew);
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "save", this::save);
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "reload", this::load);
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "focusSearch", () -> tfSearch.requestFocusInWindow());
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit", this::onEdit);
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete", this::onDelete);
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "open", this::openDialog);
        // Ctrl+Shift+S is a different KeyStroke from Ctrl+S, so both bindings coexist.
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "saveAs", this::saveAs);
        registerShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "newWindow", this::newWindow);

        // Auswahl → UI aktualisieren
        listBacklog.addListSelectionListener(this::updateDetailsFromSelection);
        listProgress.addListSelectionListener(this::updateDetailsFromSelection);
        listReview.addListSelectionListener(this::updateDetailsFromSelection);
        listDone.addListSelectionListener(this::updateDetailsFromSelection);

        // Order-Maps + Start laden
        for (Status st : Status.values()) order.put(st, new ArrayList<>());
        Path file = PathsUtil.defaultDir().resolve("kanban.json");

        // loadFrom sets storePath. The demo branch leaves it null, so the first save opens the
        // save-as dialog.
        if (Files.exists(file)) {
            // Frisches Fenster: direkt das Board aus dem Benutzerverzeichnis laden
            loadFrom(file);
        } else {
            // Kein gespeichertes Board vorhanden: Demo-Daten anlegen
            seedDemo();
            // refreshFilters fills the combos from the demo tasks first. applyFilterLive then
            // reads the search text and rebuilds the models.
            refreshFilters();
            applyFilterLive();
            updateTitle();
        }

        setSize(1200, 700);
        setLocationRelativeTo(null);

        // Nach dem Aufbau der GUI nach Updates suchen
        UpdateChecker.checkForUpdateAsync(this);
    }

    // === Board-UI ===
    private JPanel column(Status st, JList<Task> list) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);

        JLabel header = new JLabel();
        header.setOpaque(true);
        header.setBackground(ACCENT);
        header.setForeground(Color.WHITE);
        header.setFont(header.getFont().deriveFont(Font.BOLD, 14f));
        header.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        headerLabels.put(st, header);
        // During construction the models are still empty, so the header first shows a count of 0.
        updateSingleHeader(st);

        panel.add(header, BorderLayout.NORTH);

        // The vertical scrollbar is always shown so all four columns keep the same width.
        // Horizontal scrolling is off, so long cells do not widen the column.
        JScrollPane sp = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUnitIncrement(16);
        panel.add(sp, BorderLayout.CENTER);
        return panel;
    }

    // Liste einer Spalte mit Drag & Drop
    private JList<Task> makeList(DefaultListModel<Task> model, Status st) {
        JList<Task> list = new JList<>(model);
        list.setCellRenderer(new TaskRenderer());
        list.setBackground(BG);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(-1);
        list.setDragEnabled(true);
        list.setDropMode(DropMode.INSERT);
        list.setTransferHandler(new TaskTransferHandler(st, list, this));
        list.setBorder(new EmptyBorder(8,8,8,8));
        return list;
    }

    /**
     * Sends all three document change kinds to the same runnable, so the search filter reruns on
     * every keystroke.
     */
    private DocumentListener doc(Runnable r) {
        return new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { r.run(); }
            @Override public void removeUpdate(DocumentEvent e) { r.run(); }
            @Override public void changedUpdate(DocumentEvent e) { r.run(); }
        };
    }

    /**
     * Binds the keystroke to the action through the root pane's input and action maps. The name
     * links the two entries, so each name must be unique.
     */
    private void registerShortcut(KeyStroke ks, String name, Runnable action) {
        JComponent root = getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, name);
        root.getActionMap().put(name, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { action.run(); }
        });
    }

    /**
     * Adds a right-click menu with "Neu in <column>", which creates a task in this column, plus
     * edit and delete of the task under the cursor.
     */
    private void installContextMenu(JList<Task> list, Status st) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem miNew = new JMenuItem("Neu in " + st.display);
        miNew.addActionListener(e -> onNewIn(st));

        // Bearbeiten / Löschen
        JMenuItem miEdit = new JMenuItem("Bearbeiten");
        miEdit.addActionListener(e -> onEdit());
        JMenuItem miDelete = new JMenuItem("Löschen");
        miDelete.addActionListener(e -> onDelete());

        menu.add(miNew);
        menu.addSeparator();
        menu.add(miEdit);
        menu.add(miDelete);

        list.addMouseListener(new MouseAdapter() {
            private void maybeShow(MouseEvent e) {
                // Klick auf leeren Bereich → Auswahl entfernen
                int idx = list.locationToIndex(e.getPoint());
                if (idx == -1) {
                    list.clearSelection();
                } else {
                    // The cell bounds check tells a click on the blank area below the rows apart
                    // from a click on a cell. For example, a click under the last row of a 3-row
                    // list returns index 2 but lies outside that cell, so the selection is
                    // cleared.
                    Rectangle r = list.getCellBounds(idx, idx);
                    if (r == null || !r.contains(e.getPoint())) {
                        list.clearSelection();
                    } else {
                        list.setSelectedIndex(idx);
                        lastActiveList = list;
                    }
                }

                // Menü-Items an Auswahlstatus koppeln
                boolean hasSel = !list.isSelectionEmpty();
                miEdit.setEnabled(hasSel);
                miDelete.setEnabled(hasSel);

                // Edit and delete are enabled only when the click left a selection, because both
                // act through getSelectedTask.
                menu.show(e.getComponent(), e.getX(), e.getY());
            }

            // Platforms signal the popup trigger on either press or release, so both events are
            // checked.
            @Override public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) maybeShow(e); }
            @Override public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) maybeShow(e); }
        });
    }

    private void updateColumnHeaders() {
        for (Status st : Status.values()) updateSingleHeader(st);
    }

    /**
     * Counts the filtered model, not allTasks. With 5 backlog tasks of which a filter shows 2, the
     * header reads "Backlog (2)" even though WIP checks count all 5.
     */
    private void updateSingleHeader(Status st) {
        JLabel hdr = headerLabels.get(st);
        if (hdr == null) return;
        int count;
        switch (st) {
            case BACKLOG:     count = modelBacklog.getSize(); break;
            case IN_PROGRESS: count = modelProgress.getSize(); break;
            case REVIEW:      count = modelReview.getSize(); break;
            case DONE:        count = modelDone.getSize(); break;
            default: count = 0;
        }
        hdr.setText("  " + st.display + " (" + count + ")");
    }

    /**
     * Shows the absolute path of the current file, or "(Unbenannt)" while nothing has been saved
     * yet.
     */
    private void updateTitle() {
        setTitle(AppInfo.WINDOW_TITLE_PREFIX + AppInfo.APP_VERSION + " - board.example  [" +
                (storePath == null ? "(Unbenannt)" : storePath.toAbsolutePath().toString()) + "]");
    }

    // === Neues Fenster ===
    private void newWindow() {
        // Opens a separate board with its own state. Its constructor loads the default file if
        // that file exists.
        SwingUtilities.invokeLater(() -> new KanbanBoard().setVisible(true));
    }

    // === Öffnen... / Speichern unter... ===
    private void openDialog() {
        Path p = chooseJsonOpen();
        if (p != null) loadFrom(p);
    }

    /**
     * Starts in PathsUtil.defaultDir and returns null when the user cancels, so openDialog loads
     * nothing.
     */
    private Path chooseJsonOpen() {
        JFileChooser fc = new JFileChooser(PathsUtil.defaultDir().toFile());
        fc.setDialogTitle("Board öffnen");
        fc.setFileFilter(new FileNameExtensionFilter("Kanban JSON (*.json)", "json"));
        int ans = fc.showOpenDialog(this);
        return ans == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile().toPath() : null;
    }

    private Path chooseJsonSave(Path suggested) {
        JFileChooser fc = new JFileChooser(PathsUtil.defaultDir().toFile());
        fc.setDialogTitle("Board speichern unter...");
        fc.setFileFilter(new FileNameExtensionFilter("Kanban JSON (*.json)", "json"));
        if (suggested != null) fc.setSelectedFile(suggested.toFile());
        int ans = fc.showSaveDialog(this);
        if (ans != JFileChooser.APPROVE_OPTION) return null;
        Path out = fc.getSelectedFile().toPath();
        // Appends the extension when it is missing: "board" becomes "board.json". "Board.JSON"
        // passes the check unchanged because the name is lowercased only for the comparison.
        if (!out.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            out = out.resolveSibling(out.getFileName() + ".json");
        }
        return out;
    }

    // === Filter ===
    private void applyFilterLive() { filterText = tfSearch.getText().trim().toLowerCase(Locale.ROOT); rebuildModels(); }
    /**
     * Collects the distinct non-blank tags and assignees, sorted case-sensitively by the TreeSet,
     * and refills both combos behind "Alle". It then restores the previous choice if it still
     * exists. For example, after the last "API" task is deleted, the tag filter falls back to
     * "Alle".
     */
    private void refreshFilters() {
        SortedSet<String> tags = new TreeSet<>();
        SortedSet<String> assignees = new TreeSet<>();
        for (Task t : allTasks) {
            if (t.tag != null && !t.tag.isBlank()) tags.add(t.tag);
            if (t.assignee != null && !t.assignee.isBlank()) assignees.add(t.assignee);
        }
        String keepTag = filterTag; String keepAssignee = filterAssignee;
        cbTag.removeAllItems(); cbTag.addItem("Alle"); for (String s : tags) cbTag.addItem(s);
        cbAssignee.removeAllItems(); cbAssignee.addItem("Alle"); for (String s : assignees) cbAssignee.addItem(s);
        cbTag.setSelectedItem(tags.contains(keepTag) ? keepTag : "Alle");
        cbAssignee.setSelectedItem(assignees.contains(keepAssignee) ? keepAssignee : "Alle");
        // Reads the selection back after setSelectedItem, because the combo listeners may have run
        // in between and the fields must match what the combo actually shows.
        filterTag = Objects.toString(cbTag.getSelectedItem(), "Alle");
        filterAssignee = Objects.toString(cbAssignee.getSelectedItem(), "Alle");
    }
    /**
     * A task must pass all three filters. Tag and assignee use whole-word case-insensitive
     * equality. The search text is matched as a substring of title + " " + description,
     * lowercased. For example, "rest" matches the title "REST /users".
     */
    private boolean matchesFilter(Task t) {
        if (!"Alle".equals(filterTag) && (t.tag == null || !t.tag.equalsIgnoreCase(filterTag))) return false;
        if (!"Alle".equals(filterAssignee) && (t.assignee == null || !t.assignee.equalsIgnoreCase(filterAssignee))) return false;
        if (!filterText.isEmpty()) {
            String hay = (nonNull(t.title) + " " + nonNull(t.description)).toLowerCase(Locale.ROOT);
            return hay.contains(filterText);
        }
        return true;
    }
    private static String nonNull(String s) { return s == null ? "" : s; }
    /**
     * Treats null and whitespace-only text as blank; used for assignee checks in the WIP logic.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    /**
     * Lets " Sam" and "sam" count as the same person in the per-assignee limit.
     */
    private static String norm(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

    // === Modelle ===
    @Override
    public void rebuildModels() {
        // Clears all four models and refills them in order's sequence. Each id is looked up with
        // the linear findById. The transfer handler calls this after it changes order, so the
        // columns follow any reordering.
        modelBacklog.clear(); modelProgress.clear(); modelReview.clear(); modelDone.clear();
        for (Status st : Status.values()) {
            for (Integer id : order.get(st)) {
                Task t = findById(id);
                // Skips ids left in order whose task no longer exists in allTasks.
                if (t == null) continue;
                if (!matchesFilter(t)) continue;
                switch (st) {
                    case BACKLOG     -> modelBacklog.addElement(t);
                    case IN_PROGRESS -> modelProgress.addElement(t);
                    case REVIEW      -> modelReview.addElement(t);
                    case DONE        -> modelDone.addElement(t);
                }
            }
        }
        // Headers are updated last, so they show the sizes after filtering.
        updateColumnHeaders();
    }

    // === Details ===
    private void updateDetailsFromSelection(ListSelectionEvent e) {
        // Intermediate events are skipped. When no task is selected, the panel is reset to a
        // single space.
        if (e.getValueIsAdjusting()) return;
        Task t = getSelectedTask();
        if (t == null) { details.setText(" "); return; }
        // Formats the due date as two-digit day, two-digit month and four-digit year, separated by
        // dots. A missing date is shown as a dash.
        var fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        String due = t.due == null ? "—" : fmt.format(t.due);
        String html = "<html><b>" + UiUtils.escapeHtml(t.title) + "</b> &nbsp; <span style='color:#666'>#" + t.id + " • " + t.status + "</span><br>" +
                "<span style='color:#666'>Tag:</span> " + UiUtils.escapeHtml(nonNull(t.tag)) +
                " &nbsp;&nbsp; <span style='color:#666'>Zuweisung:</span> " + UiUtils.escapeHtml(nonNull(t.assignee)) +
                " &nbsp;&nbsp; <span style='color:#666'>Fällig:</span> " + due + "<br>" +
                "<span style='color:#666'>Beschreibung:</span> " + UiUtils.escapeHtml(nonNull(t.description)) + "</html>";
        details.setText(html);
    }
    /**
     * Prefers the last active list. If that has no selection, it checks the columns from left to
     * right and returns null when none has one.
     */
    private Task getSelectedTask() {
        if (lastActiveList != null) {
            Task s = lastActiveList.getSelectedValue();
            if (s != null) return s;
        }
        // Fallback-Reihenfolge
        Task t;
        if ((t = listBacklog.getSelectedValue())  != null) return t;
        if ((t = listProgress.getSelectedValue()) != null) return t;
        if ((t = listReview.getSelectedValue())   != null) return t;
        return listDone.getSelectedValue();
    }

    // === WIP-Zentrale Logik  ===
    private int countInColumn(Status st, Integer excludeId) {
        // Counts across all tasks, ignoring filters. excludeId skips the task being moved, so its
        // current position is not counted twice.
        int c = 0;
        for (Task t : allTasks) {
            if (excludeId != null && t.id == excludeId) continue;
            if (t.statusEnum() == st) c++;
        }
        return c;
    }
    /**
     * Returns 0 for a blank name, so tasks without an assignee never reach the per-person limit.
     */
    private int countInProgressForAssignee(String assignee, Integer excludeId) {
        if (isBlank(assignee)) return 0;
        String target = norm(assignee);
        int c = 0;
        for (Task t : allTasks) {
            if (excludeId != null && t.id == excludeId) continue;
            if (t.statusEnum() == Status.IN_PROGRESS && norm(t.assignee).equals(target)) c++;
        }
        return c;
    }

    // Vorhersage für Drop/Neu/Bearbeiten
    @Override
    public boolean canDropTo(Status target, Task moved) {
        // A column with no limit entry or a limit of 0 only passes the first test. moved may be an
        // edited copy, so its stored version is looked up by id.
        int limit = wipPerColumn.getOrDefault(target.display, 0);
        // True when the stored task already sits in the target column, as when reordering within a
        // column or editing without a status change. The new count then adds 0.
        boolean alreadyInTarget = (moved != null && findById(moved.id) != null && findById(moved.id).statusEnum() == target);
        int delta = alreadyInTarget ? 0 : 1;
        // For example, with a limit of 4 and 4 tasks In Progress, moving a Backlog task gives 4 +
        // 1 = 5 and returns false. Reordering one of the 4 gives 3 + 0 = 3 and passes.
        int newCount = countInColumn(target, moved == null ? null : moved.id) + delta;
        if (limit > 0 && newCount > limit) return false;

        // The per-person limit uses moved's assignee, so an edit that reassigns a task is checked
        // against the new person.
        if (target == Status.IN_PROGRESS && wipPerAssigneeGlobal > 0 && !isBlank(moved.assignee)) {
            String who = moved.assignee;
            String formerWho = null;
            Status formerStatus = null;

            // current reflects the stored state before the change and is used to see whether the
            // task already counts for this person.
            Task current = findById(moved.id);
            if (current != null) {
                formerWho = current.assignee;
                formerStatus = current.statusEnum();
            }

            boolean willBeInProgress = (target == Status.IN_PROGRESS) && !isBlank(who);
            int newInProgPerson = countInProgressForAssignee(who, moved == null ? null : moved.id);
            boolean alreadyMineAndInProgress = (current != null) &&
                    formerStatus == Status.IN_PROGRESS &&
                    Objects.equals(norm(formerWho), norm(who));

            // Adds 1 unless the task is already In Progress for the same normalized name. For
            // example, with a limit of 2 and Sam holding 1 other task, the move gives 1 + 1 = 2
            // and passes; a further one gives 2 + 1 = 3 and is refused.
            int delta2 = (willBeInProgress && !alreadyMineAndInProgress) ? 1 : 0;
            if (newInProgPerson + delta2 > wipPerAssigneeGlobal) return false;
        }
        return true;
    }

    // Nachricht für Fehlerdialoge
    @Override
    public String wipViolationMessage(Status target, Task moved) {
        // Recomputes the same conditions as canDropTo to explain a refusal. If none of them is
        // reproduced, it returns the generic "WIP-Limit verletzt." text.
        List<String> parts = new ArrayList<>();
        int limit = wipPerColumn.getOrDefault(target.display, 0);
        boolean alreadyInTarget = (moved != null && findById(moved.id) != null && findById(moved.id).statusEnum() == target);
        int delta = alreadyInTarget ? 0 : 1;
        if (limit > 0 && (countInColumn(target, moved == null ? null : moved.id) + delta) > limit) {
            parts.add("Spaltenlimit \"" + target.display + "\" erreicht.");
        }
        if (target == Status.IN_PROGRESS && wipPerAssigneeGlobal > 0 && !isBlank(moved.assignee)) {
            Task current = findById(moved.id);
            Status formerStatus = current == null ? null : current.statusEnum();
            String formerWho = current == null ? null : current.assignee;

            String who = moved.assignee;
            int newCount = countInProgressForAssignee(who, moved == null ? null : moved.id);
            // Matches delta2 in canDropTo: it adds 1 unless the task is already In Progress for
            // the same person.
            boolean addsNewOne = current == null || formerStatus != Status.IN_PROGRESS || !Objects.equals(norm(formerWho), norm(who));

            int delta2 = addsNewOne ? 1 : 0;
            if (newCount + delta2 > wipPerAssigneeGlobal) {
                // The shown count excludes the moved task, so a refusal at a limit of 2 reads
                // "(2/2)".
                parts.add("Personenlimit in \"In Progress\" für \"" + who + "\" überschritten (" + newCount + "/" + wipPerAssigneeGlobal + ").");
            }
        }
        if (parts.isEmpty()) return "WIP-Limit verletzt.";
        return String.join("\n", parts);
    }

    // === CRUD ===
    private void onNew() {
        // The dialog returns the new task, or null when the user cancels.
        Task nt = TaskDialogs.editTask(this, null);
        if (nt == null) return;

        if (!canDropTo(nt.statusEnum(), nt)) {
            JOptionPane.showMessageDialog(this, wipViolationMessage(nt.statusEnum(), nt),
                    "WIP-Limit", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The id is assigned only after the WIP check passes, so rejected creations do not use up
        // ids.
        nt.id = nextId++;
        // New tasks go to the end of their column.
        allTasks.add(nt); order.get(nt.statusEnum()).add(nt.id);
        // refreshFilters makes a new tag or assignee selectable. selectTask needs the rebuilt
        // model to find the task. save may open the save-as dialog if there is no file yet.
        refreshFilters(); rebuildModels(); selectTask(nt); save();
    }

    private void onNewIn(Status st) {
        Task nt = TaskDialogs.editTask(this, null);
        // The clicked column overrides whatever status the dialog returned, and the WIP check then
        // uses that column.
        if (nt == null) return; nt.status = st.display;

        if (!canDropTo(st, nt)) {
            JOptionPane.showMessageDialog(this, wipViolationMessage(st, nt),
                    "WIP-Limit", JOptionPane.WARNING_MESSAGE);
            return;
        }

        nt.id = nextId++; nt.updated = System.currentTimeMillis();
        allTasks.add(nt); order.get(st).add(nt.id);
        refreshFilters(); rebuildModels(); selectTask(nt); save();
    }

    /**
     * The dialog edits a copy, so cancelling or a WIP refusal leaves the stored task untouched.
     */
    private void onEdit() {
        Task t = getSelectedTask(); if (t == null) return;
        Task nt = TaskDialogs.editTask(this, copyOf(t)); if (nt == null) return;

        if (!canDropTo(nt.statusEnum(), nt)) {
            JOptionPane.showMessageDialog(this, wipViolationMessage(nt.statusEnum(), nt),
                    "WIP-Limit", JOptionPane.WARNING_MESSAGE);
            return;
        }

        Status fromSt = t.statusEnum(), toSt = nt.statusEnum();
        // Fields are copied onto the existing object rather than replacing it, so references held
        // by models and lists stay valid.
        t.title=nt.title; t.description=nt.description; t.tag=nt.tag; t.assignee=nt.assignee; t.status=nt.status; t.due=nt.due; t.updated=System.currentTimeMillis();
        // A status change moves the id to the end of the new column. An unchanged status keeps the
        // task's position.
        if (fromSt != toSt) { order.get(fromSt).remove(Integer.valueOf(t.id)); order.get(toSt).add(t.id); }
        refreshFilters(); rebuildModels(); selectTask(t); save();
    }

    /**
     * Removes the id from its column's order and the task from allTasks after confirmation, then
     * clears the details panel, because the selection disappears with the rebuild.
     */
    private void onDelete() {
        Task t = getSelectedTask(); if (t == null) return;
        int res = JOptionPane.showConfirmDialog(this,
                "Aufgabe \"" + t.title + "\" (#" + t.id + ") löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
        if (res != JOptionPane.YES_OPTION) return;
        order.get(t.statusEnum()).remove(Integer.valueOf(t.id));
        allTasks.removeIf(task -> task.id == t.id);
        rebuildModels(); details.setText(" "); refreshFilters(); save();
    }

    /**
     * Copies every field the dialog edits, plus updated, so the dialog never touches the stored
     * task directly.
     */
    private static Task copyOf(Task t) {
        Task c = new Task(t.id, t.title, t.description, t.tag, t.assignee, t.statusEnum(), t.due);
        c.updated = t.updated; return c;
    }

    /**
     * Selects the task in its column's list, scrolls it into view and makes that list the active
     * one for edit and delete.
     */
    @Override public void selectTask(Task task) {
        switch (task.statusEnum()) {
            case BACKLOG     -> { listBacklog.setSelectedValue(task, true);  lastActiveList = listBacklog; }
            case IN_PROGRESS -> { listProgress.setSelectedValue(task, true); lastActiveList = listProgress; }
            case REVIEW      -> { listReview.setSelectedValue(task, true);   lastActiveList = listReview; }
            case DONE        -> { listDone.setSelectedValue(task, true);     lastActiveList = listDone; }
        }
    }

    // === Persistenz ===
    @Override public void save() {
        // Without a file, this hands off to saveAs, which sets storePath and calls save again.
        // Cancelling that dialog writes nothing.
        try {
            if (storePath == null) {
                saveAs(); // ohne ausgewählten Pfad: direkt nach Speicherort fragen
                return;
            }
            // Serializes the tasks, the column order and nextId together, so a later load restores
            // ids and positions.
            String json = TaskStore.write(allTasks, order, nextId);
            // CREATE together with TRUNCATE_EXISTING replaces the whole file, or creates it if it
            // is missing.
            Files.writeString(storePath, json, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            updateTitle();
        } catch (Exception ex) {
            // Any failure, from serialization or from I/O, ends in this error dialog, and the
            // in-memory state stays as it was.
            JOptionPane.showMessageDialog(this, "Speichern fehlgeschlagen:\n" + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Suggests the current file, or kanban.json in the default directory. A cancel leaves
     * storePath unchanged.
     */
    private void saveAs() {
        Path suggested = (storePath == null) ? PathsUtil.defaultDir().resolve("kanban.json") : storePath;
        Path out = chooseJsonSave(suggested);
        if (out == null) return;
        storePath = out;
        save();
    }

    /**
     * Bound to F5. With no file yet, it opens the chooser; otherwise it loads storePath. If there
     * is still no path afterwards, it stops. Otherwise it rereads the file and rebuilds tasks,
     * nextId, order, filters and title the same way loadFrom does.
     */
    private void load() { if (storePath == null) { openDialog(); } else { loadFrom(storePath); } if (storePath == null) return; try { String json = Files.readString(storePath, StandardCharsets.UTF_8); TaskStore.Data d = TaskStore.read(json); allTasks.clear(); allTasks.addAll(d.tasks); nextId = d.nextId; order.get(Status.BACKLOG).clear(); order.get(Status.IN_PROGRESS).clear(); order.get(Status.REVIEW).clear(); order.get(Status.DONE).clear(); order.get(Status.BACKLOG).addAll(d.orderBacklog); order.get(Status.IN_PROGRESS).addAll(d.orderProgress); order.get(Status.REVIEW).addAll(d.orderReview); order.get(Status.DONE).addAll(d.orderDone); for (Task t : allTasks) { var list = order.get(t.statusEnum()); if (!list.contains(t.id)) list.add(t.id); } refreshFilters(); applyFilterLive(); setTitle(AppInfo.WINDOW_TITLE_PREFIX + AppInfo.APP_VERSION + " - board.example  [" + storePath.toAbsolutePath() + "]"); } catch (Exception ex) { JOptionPane.showMessageDialog(this, "Laden fehlgeschlagen:\n" + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE); } }

    /**
     * Reads and parses before touching any state, so a failed parse leaves the board as it was. It
     * then replaces tasks, nextId and order, and appends any task whose id is missing from its
     * status list to the end of that list. storePath is set only after all of this succeeds.
     */
    private void loadFrom(Path p) { try { String json = Files.readString(p, StandardCharsets.UTF_8); TaskStore.Data d = TaskStore.read(json); allTasks.clear(); allTasks.addAll(d.tasks); nextId = d.nextId; order.get(Status.BACKLOG).clear(); order.get(Status.IN_PROGRESS).clear(); order.get(Status.REVIEW).clear(); order.get(Status.DONE).clear(); order.get(Status.BACKLOG).addAll(d.orderBacklog); order.get(Status.IN_PROGRESS).addAll(d.orderProgress); order.get(Status.REVIEW).addAll(d.orderReview); order.get(Status.DONE).addAll(d.orderDone); for (Task t : allTasks) { var list = order.get(t.statusEnum()); if (!list.contains(t.id)) list.add(t.id); } storePath = p; refreshFilters(); applyFilterLive(); updateTitle(); } catch (Exception ex) { JOptionPane.showMessageDialog(this, "Laden fehlgeschlagen:\n" + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE); } }

    // === Info-Dialog ===
    private void info() {
        // Fills the version and the link targets into the HTML template with formatted.
        String html = """
        <html>
          <h3>Kanban Board %s</h3>
          Autor: %s<br>
          Web: <a href='%s'>%s</a><br>
          Lizenz: <a href='%s' rel='license noopener' target='_blank'>CC BY-NC-ND 4.0</a><br>
          Anleitung: <a href='%s'>Quickstart Anleitung</a>
        </html>
        """.formatted("v" + AppInfo.APP_VERSION, "Max Mustermann", "https://board.example", "https://board.example",
                "https://creativecommons.org/licenses/by-nc-nd/4.0/deed.de", "https://board.example/quickstart.html");

        // HONOR_DISPLAY_PROPERTIES makes the HTML use the component's font instead of the editor
        // pane's default.
        JEditorPane ep = new JEditorPane("text/html; charset=UTF-8", html);
        ep.setEditable(false);
        ep.setOpaque(false);
        ep.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        // Link-Klicks abfangen und im Standard-Browser öffnen
        ep.addHyperlinkListener(e -> {
            // Only clicks are handled; hover events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    // Link kann über URL oder Description kommen – beides prüfen
                    URI uri = e.getURL() != null
                            ? e.getURL().toURI()
                            : URI.create(e.getDescription());
                    // Without desktop browse support, the click does nothing.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(uri);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this,
                            "Öffnen fehlgeschlagen:\n" + ex.getMessage(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // --- Buttons: OK (standard) + "Changelog" ---
        Object[] options = {"OK", "Changelog"};
        // Returns the index of the clicked option: 0 for OK and 1 for Changelog. Closing the
        // dialog returns CLOSED_OPTION, which opens nothing.
        int choice = JOptionPane.showOptionDialog(
                this,
                ep,
                "KanbanBoard Info",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[0]
        );

        // Wenn "Changelog" gewählt wurde → internes Fenster öffnen
        if (choice == 1) {
            Changelog.showWindow(this);
        }
    }

    // === Demo ===
    private void seedDemo() {
        // Ids come from nextId, so after seeding it is 8 when it started at 1. Due dates are
        // relative to today.
        allTasks.clear();
        order.get(Status.BACKLOG).clear(); order.get(Status.IN_PROGRESS).clear(); order.get(Status.REVIEW).clear(); order.get(Status.DONE).clear();
        Task t1 = new Task(nextId++, "Login-View verfeinern", "Platzhalter-Text, Validierung.", "UI", "Sam", Status.BACKLOG, LocalDate.now().plusDays(3));
        Task t2 = new Task(nextId++, "REST /users", "GET/POST + Tests", "API", "Alex", Status.IN_PROGRESS, LocalDate.now().plusDays(1));
        Task t3 = new Task(nextId++, "Fehler #231", "NullPointer bei leeren Notizen", "Bug", "Kim", Status.REVIEW, LocalDate.now());
        Task t4 = new Task(nextId++, "README aktualisieren", "Screenshots + Quickstart", "Docs", "Lee", Status.DONE, LocalDate.now().minusDays(1));
        Task t5 = new Task(nextId++, "Dark Mode", "Theme-Schalter & Farben", "UI", "Sam", Status.BACKLOG, LocalDate.now().plusDays(7));
        Task t6 = new Task(nextId++, "Webhook-Signaturen", "HMAC prüfen", "API", "Alex", Status.IN_PROGRESS, LocalDate.now().plusDays(5));
        Task t7 = new Task(nextId++, "i18n Basisset", "Deutsch/Englisch Grundgerüst", "UI", "Lee", Status.BACKLOG, LocalDate.now().plusDays(10));
        Collections.addAll(allTasks, t1,t2,t3,t4,t5,t6,t7);
        // Fixes the display order in each column to match the sequence in which the demo tasks
        // were listed.
        order.get(Status.BACKLOG).addAll(Arrays.asList(t1.id, t5.id, t7.id));
        order.get(Status.IN_PROGRESS).addAll(Arrays.asList(t2.id, t6.id));
        order.get(Status.REVIEW).addAll(Collections.singletonList(t3.id));
        order.get(Status.DONE).addAll(Collections.singletonList(t4.id));
    }

    // === Interface-Implementationen ===
    @Override public Task findById(int id) { return allTasks.stream().filter(t -> t.id == id).findFirst().orElse(null); }
    /**
     * The switch covers every Status constant, so each status maps to exactly one model.
     */
    @Override public DefaultListModel<Task> getModelFor(Status st) {
        return switch (st) {
            case BACKLOG -> modelBacklog;
            case IN_PROGRESS -> modelProgress;
            case REVIEW -> modelReview;
            case DONE -> modelDone;
        };
    }
    /**
     * Returns the live map, not a copy, so the transfer handler's reordering changes this board's
     * state directly.
     */
    @Override public Map<Status, List<Integer>> getOrder() { return order; }

}
