/*
 * Holds one mutable task, with fields that other code reads directly. The status is stored as its
 * display label, and statusEnum converts it back, treating unknown labels as BACKLOG. The updated
 * field receives the construction time in epoch milliseconds.
 */
import java.time.LocalDate;

public class Task {
    int id;
    String title;
    String description;
    String tag;         // Kategorie/Tag
    String assignee;    // Zuständig
    String status;      // Backlog / In Progress / Review / Done
    LocalDate due;      // optional
    long updated;       // epoch ms

    public Task(int id, String title, String description, String tag, String assignee, Status st, LocalDate due) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.tag = tag;
        this.assignee = assignee;
        // Only the label is stored, so a null Status throws here.
        this.status = st.display;
        this.due = due;
        this.updated = System.currentTimeMillis();
    }

    public Status statusEnum() {
        return Status.fromDisplay(status);
    }

    @Override
    public String toString() {
        return "#" + id + " " + title;
    }
}
