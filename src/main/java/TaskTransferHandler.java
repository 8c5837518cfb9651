/*
 * Lets cards be dragged between and within the board's column lists, carrying only the task id as
 * a string. One handler is bound to each column and its JList. On drop it resolves the id through
 * BoardAccess and checks the board's WIP rule, warning instead of dropping on refusal. It then
 * moves the id inside the board's per-status order lists, updates the task's status and timestamp,
 * and has the board rebuild, select and save in that order.
 */
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

/** Drag & Drop der Karten (per ID) zwischen und innerhalb der Spalten, mit WIP-Prüfung. */
public class TaskTransferHandler extends TransferHandler {

    /** Was der Handler vom Board braucht. */
    public interface BoardAccess {
        boolean canDropTo(Status target, Task moved);
        String wipViolationMessage(Status target, Task moved);
        void selectTask(Task task);
        void save();
        void rebuildModels();
        Task findById(int id);
        DefaultListModel<Task> getModelFor(Status st);
        Map<Status, List<Integer>> getOrder();
    }

    private final Status column;
    private final JList<Task> list;
    private final BoardAccess board;

    public TaskTransferHandler(Status column, JList<Task> list, BoardAccess board) {
        this.column = column;
        this.list = list;
        this.board = board;
    }

    /**
     * Only MOVE is offered, so Swing never starts a copy gesture from these lists.
     */
    @Override public int getSourceActions(JComponent c) { return MOVE; }

    @Override protected Transferable createTransferable(JComponent c) {
        Task t = list.getSelectedValue();
        // Returning null when nothing is selected means no drag begins.
        return t == null ? null : new StringSelection(String.valueOf(t.id));
    }

    @Override public boolean canImport(TransferSupport s) {
        // Only real drops of string data are accepted; clipboard paste is refused.
        return s.isDrop() && s.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    @Override public boolean importData(TransferSupport s) {
        if (!canImport(s)) return false;
        Task task;
        // A missing transferable or non-numeric payload lands in the catch and rejects the drop.
        try { task = board.findById(Integer.parseInt((String) s.getTransferable().getTransferData(DataFlavor.stringFlavor))); }
        catch (Exception ex) { return false; }
        if (task == null) return false;

        if (!board.canDropTo(column, task)) {
            JOptionPane.showMessageDialog(list, board.wipViolationMessage(column, task), "WIP-Limit", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Einfügeposition: vor der (ggf. gefilterten) Karte am Drop-Index, sonst ans Ende
        int index = ((JList.DropLocation) s.getDropLocation()).getIndex();
        DefaultListModel<Task> model = board.getModelFor(column);
        Task before = null;
        // Skips the dragged card itself. Dragging the card at index 2 onto index 2 of its own
        // column anchors on the card at index 3, or on none if it was last.
        for (int i = index; i < model.getSize() && before == null; i++) {
            if (model.get(i).id != task.id) before = model.get(i);
        }
        // The id leaves its old order list before the target index is looked up, so a move within
        // one column inserts at the anchor's position after removal.
        board.getOrder().get(task.statusEnum()).remove(Integer.valueOf(task.id));
        List<Integer> target = board.getOrder().get(column);
        if (before == null) target.add(task.id); else target.add(target.indexOf(before.id), task.id);

        task.status = column.display;
        task.updated = System.currentTimeMillis();
        // Models are rebuilt only after the order and status changes, so the lists show the new
        // positions.
        board.rebuildModels();
        board.selectTask(task);
        board.save();
        return true;
    }
}
