/*
 * Builds branching histories with git and checks GitMerger against them. findCommonParent must
 * return the nearest shared commit. getMergeConflict must return the sorted absolute paths changed
 * on both sides since that commit, an empty array when no path overlaps, and null when the
 * histories share nothing. A second test checks that the walk survives a long linear history on a
 * small stack.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jetbrains.teamcity.vcs.git.EclipseRunner;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** GitMerger: the common ancestor and the paths changed on both sides since it. */
@RunWith(EclipseRunner.class)
public class GitMergerTest {
  private GitFixture f;

  @After
  public void tearDown() throws Exception {
    if (f != null) f.close();
  }

  /**
   * Absolute path in the work tree, the form getMergeConflict returns.
   */
  private String path(String name) {
    return new File(f.workTree, name).getPath();
  }

  /** Changed on both sides: sorted paths; on one side only: none; no common ancestor: null. */
  @Test
  public void conflictsArePathsChangedOnBothSides() throws Exception {
    f = new GitFixture();
    String base = f.commit("base", "a=0", "b=0", "e=0", "q=0");
    f.start().refresh();
    ObjectId left1 = ObjectId.fromString(f.commit("left", "a=1", "e=1"));
    ObjectId left = ObjectId.fromString(f.commit("left", "q=1"));
    f.git("checkout", "-q", "-b", "right", base);
    ObjectId right = ObjectId.fromString(f.commit("right", "q=2", "b=2", "a=2"));
    f.git("checkout", "-q", "-b", "apart", base);
    ObjectId apart = ObjectId.fromString(f.commit("apart", "b=3"));
    f.git("checkout", "-q", "--orphan", "orphan");
    ObjectId orphan = ObjectId.fromString(f.commit("orphan", "f=4"));
    Repository repo = f.subscriber.getProvider().getGitRepo();

    assertEquals(base, GitMerger.findCommonParent(repo, repo.mapCommit(left), repo.mapCommit(right)).name());
    // Since base, left changed a, e and q and right changed q, b and a, so the overlap is a and q,
    // sorted even though right touched q first.
    assertEquals(Arrays.asList(path("a"), path("q")),
        Arrays.asList(GitMerger.getMergeConflict(repo, left, right)));
    // apart changes only b, which left never touched, so there is no conflict.
    assertEquals(0, GitMerger.getMergeConflict(repo, left, apart).length);
    assertNull(GitMerger.getMergeConflict(repo, left, orphan));

    // The nearest common commit is the base: one side itself, or the nearer one behind a merge.
    assertEquals(0, GitMerger.getMergeConflict(repo, left1, left).length);
    f.git("checkout", "-q", "apart");
    f.git("merge", "-q", "--no-edit", left1.name());
    ObjectId merged = ObjectId.fromString(f.git("rev-parse", "HEAD"));
    f.git("checkout", "-q", "-b", "after", left1.name());
    ObjectId after = ObjectId.fromString(f.commit("after", "g=1"));
    // merged and after share left1, which is nearer than base. Since left1, after changed only g
    // and merged only b, so nothing overlaps; measuring from base would have flagged a and e.
    assertEquals(0, GitMerger.getMergeConflict(repo, after, merged).length);
  }

  /** A long history is walked without deep recursion: a thread with a small stack finds the root. */
  @Test
  public void longHistoryNeedsNoDeepStack() throws Exception {
    f = new GitFixture();
    String root = f.commit("root", "a=0");
    StringBuilder commits = new StringBuilder();
    for (int i = 0; i < 1500; i++) {
      // Each fast-import block adds one commit with no file changes to master, with the one-byte
      // message x. Only the first names its parent, the existing root, and later ones follow the
      // branch tip.
      commits.append("commit refs/heads/master\ncommitter T <t@x> 1700000000 +0000\ndata 1\nx\n");
      commits.append(i == 0 ? "from refs/heads/master^0\n\n" : "\n");
    }
    File input = new File(f.dir, "commits");
    Files.write(input.toPath(), commits.toString().getBytes());
    assertEquals(0, new ProcessBuilder("git", "fast-import", "--quiet").directory(f.workTree).redirectInput(input).start().waitFor());
    Repository repo = new Repository(new File(f.workTree, ".git"));
    String[] found = new String[1];
    Thread walker = new Thread(null, () -> {
      try {
        found[0] = GitMerger.findCommonParent(repo, repo.mapCommit("master"), repo.mapCommit(root)).name();
      } catch (Throwable e) {
        found[0] = e.toString();
      }
    }, "walker", 128 * 1024);
    walker.start();
    walker.join();
    assertEquals(root, found[0]);
  }
}
