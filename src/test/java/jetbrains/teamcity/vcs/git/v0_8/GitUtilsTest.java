/*
 * Checks GitUtils.classifyChange and GitTeamProvider.collectCommitChanges on a root commit and on
 * a merge commit. A TreeWalk over the commit's tree and each parent's tree yields every path found
 * in any of these trees. The kind is then decided from the tree count and the entries. The merge
 * is built with commit-tree from HEAD's tree and the parents p1 and p2, so the expected kinds can
 * be traced against each parent.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import jetbrains.teamcity.vcs.git.EclipseRunner;
import jetbrains.teamcity.vcs.git.GitChangeType;
import jetbrains.teamcity.vcs.git.GitDiff;

import org.eclipse.core.resources.IResource;
import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The change kinds of a commit against its parents, which change sets and push checks rest on. */
@RunWith(EclipseRunner.class)
public class GitUtilsTest {
  private GitFixture myFixture;

  @After
  public void tearDown() throws Exception {
    if (myFixture != null) myFixture.close();
  }

  /**
   * Recursive walking yields file paths, not folders. The TreeMap sorts the paths so that
   * toString() is stable. The tree count is 1 for a root commit and 3 for a two-parent merge.
   */
  private static Map<String, GitChangeType> classify(Repository repo, Commit c) throws Exception {
    TreeWalk tw = new TreeWalk(repo);
    tw.setRecursive(true);
    tw.addTree(c.getTreeId());
    for (ObjectId p : c.getParentIds()) tw.addTree(repo.mapCommit(p).getTreeId());
    Map<String, GitChangeType> out = new TreeMap<String, GitChangeType>();
    while (tw.next()) out.put(tw.getPathString(), GitUtils.classifyChange(tw.getTreeCount(), tw));
    return out;
  }

  /** Every kind for a root commit and a merge commit, and how collectCommitChanges files them. */
  @Test
  public void classifyRootAndMergeCommit() throws Exception {
    GitFixture f = myFixture = new GitFixture();
    // Each "name=content" entry writes a file. Each "-name" entry deletes one.
    String p1 = f.commit("p1", "u=u", "del=d", "one=o", "mod=1", "half=h", "x=x", "y=y");
    // The executable bit set here is on disk when p2 is committed, so y differs in mode between p1
    // and p2.
    new File(f.workTree, "y").setExecutable(true);
    String p2 = f.commit("p2", "-one", "mod=2", "half=h2", "side=s");
    new File(f.workTree, "x").setExecutable(true);
    f.commit("m", "-del", "add=a", "mod=3", "half=h");
    String m = f.git("commit-tree", "HEAD^{tree}", "-p", p1, "-p", p2, "-m", "merge");
    Repository repo = new Repository(new File(f.workTree, ".git"));
    // With only one tree, every path of a root commit is ADDED.
    assertEquals("{del=ADDED, half=ADDED, mod=ADDED, one=ADDED, u=ADDED, x=ADDED, y=ADDED}",
        classify(repo, repo.mapCommit(p1)).toString());
    Commit merge = repo.mapCommit(m);
    // A path equal to either parent is UNCHANGED. half matches p1 and side matches p2. one is
    // missing from both p2 and the merge, and y has the same mode as in p2. mod differs from both
    // parents, so it is MODIFIED. del is in both parents but not in the merge, so it is DELETED. x
    // has the same content but a new mode in neither parent, so it is FILE_MODE_CHANGED.
    assertEquals("{add=ADDED, del=DELETED, half=UNCHANGED, mod=MODIFIED, one=UNCHANGED, side=UNCHANGED,"
        + " u=UNCHANGED, x=FILE_MODE_CHANGED, y=UNCHANGED}", classify(repo, merge).toString());

    f.start();
    GitDiff diff = GitTeamProvider.collectCommitChanges(repo, merge, new IResource[] {f.project}, 2, new GitDiff());
    String w = f.workTree.getPath() + "/";
    // UNCHANGED paths are left out. FILE_MODE_CHANGED is listed as M. Each line holds a letter,
    // the absolute path and the merge id in parentheses.
    assertEquals(("A " + w + "add (" + m + ")\nM " + w + "mod (" + m + ")\nM " + w + "x (" + m + ")\nD " + w + "del ("
        + m + ")\n"), diff.toString());
  }
}
