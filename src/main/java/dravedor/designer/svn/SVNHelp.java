/*
 * Reads commit history, past file contents and tag copies of designer objects from an SVN
 * repository. Each public query turns a type code and an object name into a repository path
 * through getRelativePath, which inserts the current layer name. The query then calls the shared
 * svnClient, built once in the static initializer from settings in conf/environment.cfg. History
 * and content are read under trunk, while getFileTags scans each directory under /tags for the
 * same relative location. SVN failures are rethrown as RuntimeException, except in
 * getSVNClientOffLine and the per-tag lookup, which swallow them.
 */
package dravedor.designer.svn;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;

public class SVNHelp {

    /**
     * One match found by getFileTags: tagName is the tag directory, and the other fields come from
     * the matching entry inside that tag.
     */
    public static class Entry {

        public String tagName;
        public String author;
        public Date date;
        public String message;
        public long revision;
        public String url;

        @Override
        public String toString() {
            return "Entry [tagName=" + tagName + ", author=" + author + ", date=" + date + ", message=" + message + ", revision=" + revision + ", url="
                    + url + "]";
        }

    }

	/**
	 * Created when the class loads; if the connection fails, the RuntimeException stops class
	 * initialization, so later uses of SVNHelp fail as well.
	 */
	private static SVNClient svnClient;
    /**
     * Built lazily by getSVNClientOffLine with the last constructor argument false instead of
     * true.
     */
    private static SVNClient svnClientOffLine;

    static {
        try {
            svnClient = new SVNClient(getSetting("SVNUser"), getSetting("SVNPassword"), getSetting("SVNUrl"), true);
        } catch (SVNException e) {
            throw new RuntimeException("SVN连接失败", e);
        }
    }

    public static SVNClient getSVNClientOffLine() {

        try {
            // A failed attempt leaves the field null and returns null, so callers must handle
            // null, and the next call tries to connect again.
            if (svnClientOffLine == null) {
                svnClientOffLine = new SVNClient(getSetting("SVNUser"), getSetting("SVNPassword"), getSetting("SVNUrl"), false);
            }
            return svnClientOffLine;
        } catch (SVNException e) {
            return null;
        }
    }

    /**
     * Returns a List<LogEntry> typed as Object, with date and time split into separate strings
     * built from the same millisecond value.
     */
    public static Object getCommitHistory(int type, String name) {
        // getRelativePath starts with "/", giving e.g.
        // "trunk/DravedorERP/layers/<layer>/got/forms/<name>".
        name = "trunk" + getRelativePath(type, name);
        List<LogEntry> history = new LinkedList<LogEntry>();
        try {
            List<SVNLogEntry> list = svnClient.getCommitHistory(name);
            for (SVNLogEntry logEntry : list) {
                LogEntry entry = new LogEntry();
                entry.author = logEntry.getAuthor();
                entry.date = SysDateHelper.simpleDate(logEntry.getDate().getTime()).toString();
                entry.time = SysTimeHelper.simpleTime(logEntry.getDate().getTime()).toString();
                entry.message = logEntry.getMessage();
                entry.revision = logEntry.getRevision();
                Map<String, SVNLogEntryPath> map = logEntry.getChangedPaths();
                // Changed paths are copied in the iteration order of the map returned by the
                // library.
                for (SVNLogEntryPath svnLogEntryPath : map.values()) {
                    LogEntryPath path = new LogEntryPath();
                    path.path = svnLogEntryPath.getPath();
                    path.copyPath = svnLogEntryPath.getCopyPath();
                    path.type = svnLogEntryPath.getType();
                    entry.addLogEntryPath(path);
                }
                history.add(entry);
            }
            return history;
        } catch (SVNException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the bytes of the file at the given revision under trunk, as a byte[] typed as
     * Object.
     */
    public static Object getFileContent(int type, String name, long revision) {
        name = "trunk" + getRelativePath(type, name);
        ByteArrayOutputStream fileContent = null;
        try {
            fileContent = svnClient.getFileContent(name, revision);
            return fileContent.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // A close error is ignored because the bytes were already copied into the returned
            // array.
            if (fileContent != null) {
                try {
                    fileContent.close();
                } catch (IOException e) {
                }
                fileContent = null;
            }
        }
    }

    public static Object getFileTags(int type, String name) {
        // No trunk prefix is added here, because this path is appended under each tag directory
        // instead.
        String url = getRelativePath(type, name);
        List<Entry> tagEntrys = new LinkedList<Entry>();
        try {
            String wholeRepositoryUrl = "";
            Collection<SVNDirEntry> tags = svnClient.getDir("/tags");
            for (SVNDirEntry svnDirEntry : tags) {
                // Only directory entries under /tags count as tags, and files there are skipped.
                if (svnDirEntry.getKind() == SVNNodeKind.DIR) {
                    wholeRepositoryUrl = "/tags/" + svnDirEntry.getName() + url;
                    // Keeps only the parent directory so its listing can be matched by name.
                    // java.io.File may use backslashes on Windows, so they are turned back into
                    // "/" for the repository path. Example:
                    // "/tags/t1/DravedorERP/layers/L/got/forms/F" becomes
                    // "/tags/t1/DravedorERP/layers/L/got/forms".
                    wholeRepositoryUrl = new File(wholeRepositoryUrl).getParent().replace("\\", "/");
                    // A tag that lacks this parent directory throws here, and the empty catch
                    // skips it, so one missing tag does not stop the scan.
                    try {
                        Collection<SVNDirEntry> tagDirEntries = svnClient.getDir(wholeRepositoryUrl);
                        for (SVNDirEntry entry : tagDirEntries) {
                            // The bare object name is compared with each entry listed in the
                            // parent folder.
                            if (name.equals(entry.getName())) {
                                Entry tagEntry = new Entry();
                                tagEntry.author = entry.getAuthor();
                                // A missing commit message becomes an empty string, so callers
                                // need not check for null.
                                tagEntry.message = entry.getCommitMessage() == null ? "" : entry.getCommitMessage();
                                tagEntry.date = entry.getDate();
                                tagEntry.revision = entry.getRevision();
                                tagEntry.tagName = svnDirEntry.getName();
                                tagEntry.url = entry.getURL().toDecodedString();
                                tagEntrys.add(tagEntry);
                            }
                        }
                    } catch (Exception e) {
                        // 当前目录下不存在相应的文件
                    }
                }
            }
            // An empty list means that no tag directory held an entry with this name.
            return tagEntrys;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps type codes 1 to 9 to folders under the layer's got directory, and any other code
     * throws. Example: type 4 with name Q in layer L gives /DravedorERP/layers/L/got/queries/Q.
     */
    private static String getRelativePath(int type, String name) {
        StringBuilder builder = new StringBuilder("/DravedorERP/layers/");
        builder.append(getLayer()).append("/got/");
        switch (type) {
        // 窗体
        case 1:
            builder.append("forms/");
            break;
        case 2: // 菜单节点
            builder.append("menuitems/");
            break;
        case 3:
            builder.append("menus/");
            break;
        case 4:
            builder.append("queries/");
            break;
        case 5:
            builder.append("reports/");
            break;
        case 6:
            builder.append("datadictionary/datatypes/");
            break;
        case 7:
            builder.append("datadictionary/enums/");
            break;
        case 8:
            builder.append("datadictionary/maps/");
            break;
        case 9:
            builder.append("datadictionary/tables/");
            break;
        default:
            throw new RuntimeException("未知类型");
        }
        builder.append(name);
        return builder.toString();
    }

    /**
     * 读取conf/environment.cfg中的版本库设置
     */
    private static String getSetting(String name) {
        // The config file is loaded and parsed again on every call, so building one client parses
        // it three times. If no Property with this name exists, the cast yields null and
        // getTextTrim throws NullPointerException.
        Document document = FileIOXML.loadDocument(new File(FrameworkEnvironment.getDravedorDir(), "conf/environment.cfg").getAbsolutePath());
        return ((Element) document.getRootElement().selectSingleNode("./Property[@name='" + name + "']")).getTextTrim();
    }

    /**
     * The layer is resolved on each call, so paths follow whichever layer is current at query
     * time.
     */
    private static String getLayer() {
        return ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
    }

}
