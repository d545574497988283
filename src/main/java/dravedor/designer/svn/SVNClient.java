/*
 * Wraps one svnkit SVNRepository, opened from a URL with basic user and password authentication,
 * for reading log history, file contents and directory listings. The static block registers the
 * DAV, svn and file protocol factories before any repository is created. The read methods are
 * synchronized, so calls from several threads take turns on the single repository.
 */
package dravedor.designer.svn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * 版本库客户端（svnkit）。路径一律从版本库根起算，没有前导"/"的路径补上"/"。
 */
public class SVNClient {

    static {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    private final SVNRepository repository;

    /**
     * @param connect 是否立即测试连接，连接失败时抛出SVNException
     */
    public SVNClient(String user, String password, String url, boolean connect) throws SVNException {
        repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(user, password.toCharArray()));
        if (connect) {
            repository.testConnection();
        }
    }

    /**
     * 获取路径从第一个版本到最新版本的提交记录，含变更路径
     */
    public synchronized List<SVNLogEntry> getCommitHistory(String path) throws SVNException {
        // Revisions 0 to -1 cover everything from the first revision through HEAD. The two true
        // flags request changed paths and strict node history, which stops the log at copy
        // sources.
        return new ArrayList<SVNLogEntry>(repository.log(new String[] { fromRoot(path) }, null, 0, -1, true, true));
    }

    /**
     * 获取文件在指定版本的内容，版本为-1时取最新版本
     */
    public synchronized ByteArrayOutputStream getFileContent(String path, long revision) throws SVNException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        repository.getFile(fromRoot(path), revision, null, content);
        return content;
    }

    /**
     * 获取目录在最新版本的条目，含提交信息
     */
    public synchronized Collection<SVNDirEntry> getDir(String path) throws SVNException {
        Collection<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
        // Revision -1 lists HEAD, and true includes commit messages in the returned entries.
        repository.getDir(fromRoot(path), -1, true, entries);
        return entries;
    }

    private static String fromRoot(String path) {
        // Example: trunk/a.xml becomes /trunk/a.xml, while a path already starting with / is kept
        // as it is.
        return path.startsWith("/") ? path : "/" + path;
    }
}
