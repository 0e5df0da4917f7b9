/*
 * Drives the delayed commit end to end against a real bare remote. Each scenario makes local
 * commits, snapshots outgoing state with prepare, optionally moves the remote from another clone,
 * then delivers and inspects both repositories with git. setUp leaves a pushed base commit, so
 * origin/master starts at base. prepare must run before deliver, because delivery looks the run up
 * by the id prepare returns.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.git.EclipseRunner;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 5-7: the delayed commit as the host drives it, and the push rules it rests on. */
@RunWith(EclipseRunner.class)
public class GitPushTest {
  /**
   * Counts prepares across the JVM so that each run id is distinct.
   */
  private static int ourRun;
  private GitFixture f;
  private String base;

  @Before
  public void setUp() throws Exception {
    f = new GitFixture();
    base = f.commit("init", "a.txt=a", "b.txt=b");
    f.push();
    f.start();
  }

  @After
  public void tearDown() throws Exception {
    f.close();
  }

  private String prepare() throws Exception {
    f.refresh();
    SyncInfoTree tree = new SyncInfoTree();
    // Collects every outgoing resource under the subscriber roots after the refresh, and prepare
    // stores that snapshot under the new id.
    f.subscriber.collectOutOfSync(f.subscriber.roots(), IResource.DEPTH_INFINITE, tree, new NullProgressMonitor());
    String id = "push-test-" + ++ourRun;
    f.subscriber.prepare(RemoteRunManager2.load(id), tree, new NullProgressMonitor());
    return id;
  }

  private List<IStatus> deliver(final String id, final String comment) throws Exception {
    List<IStatus> log = new ArrayList<IStatus>();
    // Records the statuses the plug-in logs during delivery. The listener is removed in finally,
    // even when doDelayedCommit throws, so it never collects for later tests.
    ILogListener listener = (status, plugin) -> log.add(status);
    Activator.getDefault().getLog().addLogListener(listener);
    try {
      f.subscriber.doDelayedCommit(new IRemoteRunSessionData() {
        public String getId() {
          return id;
        }

        public String getComment() {
          return comment;
        }
      }, new NullProgressMonitor());
    } finally {
      Activator.getDefault().getLog().removeLogListener(listener);
    }
    return log;
  }

  /** Another clone changes b.txt and pushes; returns its commit. */
  private String pushFromOtherClone() throws Exception {
    String o = new File(f.dir, "other").getPath();
    f.git("clone", "-q", f.remote.getPath(), o);
    Files.write(new File(o, "b.txt").toPath(), "other".getBytes());
    // The identity is given per command, and -a commits the tracked change to b.txt.
    f.git("-C", o, "-c", "user.name=O", "-c", "user.email=o@x", "commit", "-qam", "other");
    f.git("-C", o, "push", "-q", "origin", "master");
    return f.git("-C", o, "rev-parse", "HEAD");
  }

  private String remote(String rev) throws Exception {
    // Reads the ref straight from the bare remote, independent of the work tree's tracking refs.
    return f.git("--git-dir=" + f.remote.getPath(), "rev-parse", rev);
  }

  private String parents(String commit) throws Exception {
    // %P lists parent ids separated by spaces, first parent first, which the merge assertions rely
    // on.
    return f.git("log", "-1", "--format=%P", commit);
  }

  /** The local commit is pushed as is, or merged with a remote that moved on (after a fetch). */
  @Test
  public void completePushSendsLocalCommitOrMergesMovedRemote() throws Exception {
    String c2 = f.commit("c2", "a.txt=a2");
    // The remote is still at base, so c2 is pushed as is and both masters end at c2. The first
    // logged status is the INFO summary, and its nested child's message ends with OK.
    IStatus summary = deliver(prepare(), "first").get(0);
    assertEquals(c2, remote("master"));
    assertEquals(c2, f.git("rev-parse", "master"));
    assertEquals(IStatus.INFO, summary.getSeverity());
    assertTrue(summary.getChildren()[0].getChildren()[0].getMessage().endsWith("OK"));

    String o1 = pushFromOtherClone();
    String c3 = f.commit("c3", "a.txt=a3");
    deliver(prepare(), "second run");
    String merge = f.git("rev-parse", "master");
    assertEquals(merge, remote("master"));
    // The other clone moved remote master to o1, so delivery merges. The first parent is c3 and
    // the second o1; a.txt comes from the local side and b.txt from the other, and the message
    // carries the run comment.
    assertEquals(c3 + " " + o1, parents(merge));
    assertEquals("a3 other", f.git("show", merge + ":a.txt") + " " + f.git("show", merge + ":b.txt"));
    assertTrue(f.git("log", "-1", "--format=%B", merge).contains("second run"));
  }

  /** Commits made after prepare stay local, whether or not the remote moved on. */
  @Test
  public void partialPushSendsOnlyRecordedCommit() throws Exception {
    String c2 = f.commit("c2", "a.txt=a2");
    String id = prepare();
    String c3 = f.commit("c3", "a.txt=a3");
    deliver(id, "run");
    // prepare recorded c2, so only c2 reaches the remote while c3 stays local on master.
    assertEquals(c2, remote("master"));
    assertEquals(c3, f.git("rev-parse", "master"));

    String c4 = f.commit("c4", "a.txt=a4");
    id = prepare();
    String o1 = pushFromOtherClone();
    String c5 = f.commit("c5", "a.txt=a5");
    deliver(id, "run");
    String pushed = remote("master");
    // The remote moved before delivery, so the pushed commit merges the recorded c4 with o1. Local
    // master becomes a merge of c5 with that pushed commit, carrying a5 and other.
    assertEquals(c4 + " " + o1, parents(pushed));
    assertEquals("a4 other", f.git("show", pushed + ":a.txt") + " " + f.git("show", pushed + ":b.txt"));
    assertEquals(c5 + " " + pushed, parents("master"));
    assertEquals("a5 other", f.git("show", "master:a.txt") + " " + f.git("show", "master:b.txt"));
  }

  /** A path changed on both sides refuses the run; a push the remote rejects is an error. */
  @Test
  public void conflictRefusesAndRejectedPushFails() throws Exception {
    String c2 = f.commit("c2", "a.txt=a2", "b.txt=b2");
    String o1 = pushFromOtherClone();
    try {
      deliver(prepare(), "run");
      fail();
    } catch (ITCCommitter.ValidationException e) {
      String message = e.getStatus().getMessage();
      // c2 and the other clone both changed b.txt, so the run is refused naming b.txt only. a.txt
      // changed on one side only and is not listed, and neither repository moves.
      assertTrue(message, message.contains(new File(f.workTree, "b.txt").getPath()) && !message.contains("a.txt"));
    }
    assertEquals(o1, remote("master"));
    assertEquals(c2, f.git("rev-parse", "master"));

    f.git("reset", "-q", "--hard", "origin/master");
    f.commit("c3", "a.txt=a3");
    File hook = new File(f.remote, "hooks/pre-receive");
    // A pre-receive hook that exits 1 makes the remote reject every push, which delivery reports
    // as a TeamException with ERROR severity.
    Files.write(hook.toPath(), "#!/bin/sh\nexit 1\n".getBytes());
    hook.setExecutable(true);
    try {
      deliver(prepare(), "run");
      fail();
    } catch (TeamException e) {
      assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
    }
    assertEquals(o1, remote("master"));
  }

  private String severities(String... specs) throws Exception {
    Repository repo = f.subscriber.getProvider().getGitRepo();
    List<RefSpec> list = new ArrayList<RefSpec>();
    for (String spec : specs) list.add(new RefSpec(spec));
    // Pushes the ref specs straight to the bare remote and renders processResult as
    // "overall:children", for example "2:21" for WARNING over WARNING then INFO.
    IStatus s = GitTeamProvider.processResult(
        Transport.open(repo, f.remote.getPath()).push(null, Transport.findRemoteRefUpdatesFor(repo, list, null)));
    String out = s.getSeverity() + ":";
    for (IStatus child : s.getChildren()) out += child.getSeverity();
    return out;
  }

  /** processResult: OK is INFO, UP_TO_DATE WARNING, a rejection ERROR; the worst one wins. */
  @Test
  public void pushStatusSeverities() throws Exception {
    String c2 = f.commit("c2", "a.txt=a2");
    f.refresh();
    // base:master is already there (UP_TO_DATE, WARNING) while c2 creates side (OK, INFO), so the
    // worse WARNING becomes the overall severity.
    assertEquals(IStatus.WARNING + ":" + IStatus.WARNING + IStatus.INFO,
        severities(base + ":refs/heads/master", c2 + ":refs/heads/side"));
    // side now holds c2, so pushing its ancestor base there is a non-fast-forward rejection,
    // rendered as "4:4".
    assertEquals(IStatus.ERROR + ":" + IStatus.ERROR, severities(base + ":refs/heads/side"));
  }

  /** commit cancels, pushing nothing, when the recorded local ref has no commit. */
  @Test
  public void missingLocalCommitCancels() throws Exception {
    f.commit("c2", "a.txt=a2");
    String id = prepare();
    // Deleting master leaves the ref recorded by prepare without a commit, so commit cancels and
    // the remote stays at base.
    f.git("update-ref", "-d", "refs/heads/master");
    IStatus status = f.subscriber.getProvider().commit(RemoteRunManager2.load(id), "run", new NullProgressMonitor());
    assertEquals(IStatus.CANCEL, status.getSeverity());
    assertEquals(base, remote("master"));
  }
}
