/*
 * Holds one revision of a file's commit history as plain public fields, filled by
 * SVNHelp.getCommitHistory.
 */
package dravedor.designer.svn;

import java.util.LinkedList;
import java.util.List;

public class LogEntry {

    public String author;
    public String date;
    public String time;
    public String message;
    public long revision;
    /**
     * Starts empty so addLogEntryPath can append without a null check, and toString leaves these
     * paths out.
     */
    public List<LogEntryPath> changedPaths = new LinkedList<LogEntryPath>();

    public void addLogEntryPath(LogEntryPath path) {
        this.changedPaths.add(path);
    }

    @Override
    public String toString() {
        return "LogEntry [author=" + author + ", date=" + date + ", time=" + time + ", message=" + message + ", revision=" + revision + "]";
    }

}
