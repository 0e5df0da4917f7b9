/*
 * Tests how the Git subscriber turns commits that are not yet pushed into sync state, remote
 * variants, contents and change sets. Each test builds a repository with a GitFixture, pushes a
 * base commit, adds local commits on top and then calls start().refresh() before it queries the
 * subscriber. The kinds are Eclipse Team SyncInfo flags: 7 is OUTGOING|CHANGE, 6 is
 * OUTGOING|DELETION, 5 is OUTGOING|ADDITION and 0 is IN_SYNC. The ref preferences form shared
 * state for the whole workspace, so tearDown resets them after each test.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.git.EclipseRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 3, 4 and 9: synchronize state, outgoing changes for a remote run, automatic refresh. */
@RunWith(EclipseRunner.class)
public class GitSubscriberTest {
  /**
   * Prefix of the three ref preference keys that the refresh test changes and that tearDown
   * resets.
   */
  private static final String PREF = "jetbrains.teamcity.vcs.git.";
  private final NullProgressMonitor m = new NullProgressMonitor();
  private GitFixture f;

  @After
  public void tearDown() throws Exception {
    // f stays null when a test fails before it builds its fixture.
    if (f != null) f.close();
    ResourcesPlugin.getWorkspace().getRoot().getProject("notShared").delete(true, null);
    IPreferenceStore p = Activator.getDefault().getPreferenceStore();
    // Resetting to defaults keeps ref settings from one test out of the ref spec used by the next.
    for (String key : new String[] {"enable.refs.props", "localref", "remoteref"}) p.setToDefault(PREF + key);
  }

  /** Sync kinds, stored remote variants (read back exactly), contents at the remote ref and at a commit, resource URIs. */
  @Test
  public void syncStateOfPendingFiles() throws Exception {
    f = new GitFixture();
    f.commit("base", "a.txt=a0", "b.txt=b", "c.txt=c");
    f.push();
    // The "-" entry deletes b.txt, so c1 edits one file, adds one and deletes one, and each ends
    // with a different kind.
    String c1 = f.commit("c1", "a.txt=a1", "\u00fc.txt=d", "-b.txt");
    String origin = "jetbrains.git://" + f.git("rev-parse", "origin/master") + "||";
    // The working tree is made dirty after the commit, and the assertions show that content comes
    // from commits, not from disk.
    Files.write(new File(f.workTree, "a.txt").toPath(), "dirty".getBytes());
    f.start().refresh();
    GitSubscriber s = f.subscriber;
    IFile a = f.file("a.txt");

    assertArrayEquals(new IResource[] {f.project}, s.roots());
    // The pending edit gives 4|3 = 7.
    assertEquals(7, s.getSyncInfo(a).getKind());
    assertEquals(5, s.getSyncInfo(f.file("\u00fc.txt")).getKind()); // stored bytes of a non-ASCII path
    assertEquals(6, s.getSyncInfo(f.file("b.txt")).getKind());
    // c.txt was not touched after the push, so it is in sync.
    assertEquals(0, s.getSyncInfo(f.file("c.txt")).getKind());

    GitSubscriber.GitRemoteResource v = (GitSubscriber.GitRemoteResource) s.new GitRemoteTree(s).getResourceVariant(a);
    // The variant's revision is the latest local commit, while its content (a0) is read at the
    // remote ref.
    assertEquals(c1, v.getRevision());
    assertEquals(origin + "a.txt", v.getGUID());
    assertEquals("a0", remote(s, a));
    // ü.txt was added after the push, so nothing exists for it at the remote, and it reads as
    // empty content.
    assertEquals("", GitFixture.read(s.getProvider().fetchRemoteContent(new File(f.workTree, "\u00fc.txt"))));

    GitSubscriber.GitSyncInfo info = (GitSubscriber.GitSyncInfo) s.getSyncInfo(a);
    // Content is read at c1 ("a1"), not from the disk ("dirty").
    assertEquals("a1", GitFixture.read(info.getContent()));
    // The content id is the absolute file path, a colon, then the commit id.
    assertEquals(a.getLocation().toFile().getAbsolutePath() + ":" + c1, info.getContentId());
    assertEquals(origin + "a.txt", s.getResourceURI(a, m));
    // An unchanged file also gets a URI at the remote revision.
    assertEquals(origin + "c.txt", s.getResourceURI(f.file("c.txt"), m));

    // The info is taken while the project is still mapped. Unmapping it afterwards leaves that
    // content unreadable.
    GitSubscriber.GitSyncInfo unread = (GitSubscriber.GitSyncInfo) s.getSyncInfo(f.file("\u00fc.txt"));
    RepositoryProvider.unmap(f.project);
    try {
      unread.getContent(); // a content that could not be read is an error, not empty bytes
      fail();
    } catch (CoreException expected) {
    }
  }

  /** Outgoing files of all pending commits; prepare records the latest commit, which commit() pushes. */
  @Test
  public void outgoingChangesArePreparedForPush() throws Exception {
    // Both c1 and c2 are pending, so the out-of-sync set must cover files from both commits.
    f = new GitFixture();
    f.commit("base", "a.txt=a", "b.txt=b");
    f.push();
    f.commit("c1", "a.txt=a1");
    String c2 = f.commit("c2", "n.txt=n", "-b.txt");
    f.start().refresh();
    GitSubscriber s = f.subscriber;
    SyncInfoTree set = new SyncInfoTree();
    s.collectOutOfSync(s.roots(), IResource.DEPTH_INFINITE, set, m);
    Map<String, Integer> kinds = new HashMap<String, Integer>();
    for (SyncInfo info : set.getSyncInfos()) kinds.put(info.getLocal().getName(), info.getKind());
    // a.txt is changed (7), b.txt is deleted (6) and n.txt is added (5). Files that are in sync do
    // not appear in the set.
    assertEquals(Map.of("a.txt", 7, "b.txt", 6, "n.txt", 5), kinds);

    // A fresh session id makes load return a new empty context, because contexts are kept per id.
    ITCRemoterunContext context = RemoteRunManager2.load("GitSubscriberTest" + System.nanoTime());
    s.prepare(context, set, m);
    s.getProvider().commit(context, "run", m);
    // The remote master now points at c2, the latest pending commit, which shows that prepare
    // recorded c2 and not c1.
    assertEquals(c2, f.git("--git-dir", f.remote.getPath(), "rev-parse", "master"));
  }

  /** Ref preferences and ref updates rebuild the sets; roots follow open/close and map/unmap. */
  @Test
  public void refreshFollowsWorkspaceAndRepositoryEvents() throws Exception {
    f = new GitFixture();
    f.commit("base", "a.txt=a");
    f.push();
    String c1 = f.commit("c1", "a.txt=a1");
    String c2 = f.commit("c2", "a.txt=a2");
    // c2 exists only as an object after this reset. The local master is at c1 until the ref update
    // further down.
    f.git("reset", "-q", "--hard", c1);
    f.start().refresh();
    GitSubscriber s = f.subscriber;

    IPreferenceStore p = Activator.getDefault().getPreferenceStore();
    p.setValue(PREF + "enable.refs.props", true);
    p.setValue(PREF + "remoteref", "refs/remotes/origin/master"); // local ref still "": nothing pending
    // Refreshes run after the preference event, so the test waits before it reads the sets.
    GitFixture.waitForRefresh();
    assertEquals(0, f.manager.getSets().length);
    p.setValue(PREF + "localref", "refs/heads/master");
    GitFixture.waitForRefresh();
    assertNotNull(f.manager.find(c1));

    // Moving master to c2 through a RefUpdate is a repository event. The test expects it alone to
    // bring a change set for c2.
    RefUpdate update = s.getProvider().getGitRepo().updateRef("refs/heads/master");
    update.setNewObjectId(ObjectId.fromString(c2));
    update.forceUpdate();
    GitFixture.waitForRefresh();
    assertNotNull(f.manager.find(c2));

    IResource[] root = {f.project};
    f.project.close(null);
    assertEquals(0, s.roots().length);
    f.project.open(null);
    assertArrayEquals(root, s.roots());
    RepositoryProvider.unmap(f.project);
    assertEquals(0, s.roots().length);
    RepositoryProvider.map(f.project, GitProvider.ID);
    assertArrayEquals(root, s.roots());
    IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("notShared");
    plain.create(null);
    plain.open(null);
    // A project with no Git mapping never becomes a root, even when it is open.
    assertArrayEquals(root, s.roots());

    // The subscriber is created before g.start(), so g.project has to be picked up as a mapped
    // project and not only from later events.
    GitSubscriber fresh = new GitSubscriber(); // a project mapped before its first roots() call
    GitFixture g = new GitFixture();
    try {
      g.commit("base", "g.txt=g");
      g.start();
      assertEquals(new HashSet<IResource>(Arrays.asList(f.project, g.project)), new HashSet<IResource>(Arrays.asList(fresh.roots())));
    } finally {
      // The extra subscriber and fixture are disposed even when the assertion fails, so they do
      // not leak into other tests.
      fresh.dispose();
      g.close();
    }
  }

  /**
   * Reads the content of a file's remote variant, which is the bytes at the remote ref.
   */
  private static String remote(GitSubscriber s, IFile file) throws Exception {
    return GitFixture.read(s.new GitRemoteTree(s).getResourceVariant(file).getStorage(null).getContents());
  }
}
