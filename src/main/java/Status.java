/**
 * Defines the four board states, each with a label; toString returns the label, and fromDisplay
 * maps it back, turning unknown or null labels into BACKLOG.
 */
public enum Status {
    BACKLOG("Backlog"),
    IN_PROGRESS("In Progress"),
    REVIEW("Review"),
    DONE("Done");

    public final String display;
    Status(String d) { display = d; }
    public String toString() { return display; }
    public static Status fromDisplay(String d) {
        for (Status s : values()) if (s.display.equals(d)) return s;
        return BACKLOG;
    }
}
