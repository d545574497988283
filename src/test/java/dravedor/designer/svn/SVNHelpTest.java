/*
 * Builds a local Subversion repository of the sample's layers with four revisions, points the
 * copied settings at it, and starts the designer only after that. SVNHelp is then asked for
 * Customer.xml's history, its content at each revision and the tags that hold it. Because the
 * settings are read when SVNHelp is first used, the settings file is rewritten before
 * DesignerServer.start and before any call to SVNHelp.
 */
package dravedor.designer.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.designer.core.DesignerServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

/** SVNHelp reads its settings once, when first used: the copy names a repository of its own before that. */
public class SVNHelpTest extends DesignerTestBase {
	/**
	 * Path of the sys layer's Customer table relative to dir. It is read to compare against each
	 * revision's content.
	 */
	private static final String CUSTOMER = TABLES + "Customer.xml";

	/** r1 imports the layers as trunk/DravedorERP/layers, r2 edits Customer.xml, r3 makes tag t0 without it, r4 tags trunk as t1. */
	@BeforeClass
	public static void start() throws Exception {
		// copySample, not startReady, because the settings file must change before the server
		// starts.
		copySample(SVNHelpTest.class);
		// Creates a file-based repository in dir/svn and returns its URL.
		SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(dir, "svn"), true, false);
		File wc = new File(dir, "wc");
		// Swaps the configured repository URL for the one just made.
		write("conf/environment.cfg", read("conf/environment.cfg").replace("file:///tmp/dravedor-svn", url.toString()));
		SVNClientManager svn = SVNClientManager.newInstance();
		// r1 imports the layers folder under trunk.
		svn.getCommitClient().doImport(new File(dir, SERVER + "layers"), url.appendPath("trunk/DravedorERP/layers", false), "import",
				null, false, true, SVNDepth.INFINITY);
		// Checks out trunk so Customer.xml can be changed and committed as r2.
		svn.getUpdateClient().doCheckout(url.appendPath("trunk", false), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		// Appends a marker, so the content at r2 is the original text followed by this marker.
		FileUtils.writeStringToFile(new File(wc, "DravedorERP/layers/sys/got/datadictionary/tables/Customer.xml"), "<!-- r2 -->", StandardCharsets.UTF_8, true);
		svn.getCommitClient().doCommit(new File[] { wc }, false, "edit", null, null, false, false, SVNDepth.INFINITY);
		// t0 is an empty directory made by URL, so it holds no Customer.xml.
		svn.getCommitClient().doMkDir(new SVNURL[] { url.appendPath("tags/t0", false) }, "t0", null, true);
		// t1 copies trunk at HEAD, which already holds the r2 edit.
		svn.getCopyClient().doCopy(new SVNCopySource[] { new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, url.appendPath("trunk", false)) },
				url.appendPath("tags/t1", false), false, true, true, "t1", null);
		DesignerServer.start(dir);
	}

	/** The history, the content at each revision and the tags of the current layer's table Customer; an unknown type is refused. */
	@Test
	public void historyContentAndTags() throws Exception {
		List<LogEntry> history = (List<LogEntry>) SVNHelp.getCommitHistory(9, "Customer.xml");
		// Only the two revisions that touched the file are listed, oldest first.
		assertEquals("[import 1, edit 2]", history.stream().map(e -> e.message + " " + e.revision).toList().toString());
		// The content at r1 is the sample file as imported, and at r2 it has the marker appended.
		assertEquals(read(CUSTOMER), new String((byte[]) SVNHelp.getFileContent(9, "Customer.xml", 1), StandardCharsets.UTF_8));
		assertEquals(read(CUSTOMER) + "<!-- r2 -->", new String((byte[]) SVNHelp.getFileContent(9, "Customer.xml", 2), StandardCharsets.UTF_8));
		List<SVNHelp.Entry> tags = (List<SVNHelp.Entry>) SVNHelp.getFileTags(9, "Customer.xml");
		// Only t1 holds the file, because t0 is empty.
		assertEquals(1, tags.size());
		// The reported revision is 2, the file's last change, not 4, where t1 was made.
		assertEquals("t1 2", tags.get(0).tagName + " " + tags.get(0).revision);
		assertTrue(tags.get(0).url.endsWith("/tags/t1/DravedorERP/layers/sys/got/datadictionary/tables/Customer.xml"));
		// A type of 0 is refused with 未知类型 (unknown type).
		assertEquals("未知类型", assertThrows(RuntimeException.class, () -> SVNHelp.getFileContent(0, "Customer.xml", 1)).getMessage());
	}
}
