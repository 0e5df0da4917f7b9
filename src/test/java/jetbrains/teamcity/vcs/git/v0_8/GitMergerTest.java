package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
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

  private String path(String name) {
    return new File(f.workTree, name).getPath();
  }

  /** Changed on both sides: sorted paths; on one side only: none; no common ancestor: null. */
  @Test
  public void conflictsArePathsChangedOnBothSides() throws Exception {
    f = new GitFixture();
    String base = f.commit("base", "a=0", "b=0", "e=0", "q=0");
    f.start().refresh();
    f.commit("left", "a=1", "e=1");
    ObjectId left = ObjectId.fromString(f.commit("left", "q=1"));
    f.git("checkout", "-q", "-b", "right", base);
    ObjectId right = ObjectId.fromString(f.commit("right", "q=2", "b=2", "a=2"));
    f.git("checkout", "-q", "-b", "apart", base);
    ObjectId apart = ObjectId.fromString(f.commit("apart", "b=3"));
    f.git("checkout", "-q", "--orphan", "orphan");
    ObjectId orphan = ObjectId.fromString(f.commit("orphan", "f=4"));
    Repository repo = f.subscriber.getProvider().getGitRepo();

    assertEquals(base, GitMerger.findCommonParent(repo, repo.mapCommit(left), repo.mapCommit(right)).name());
    assertEquals(Arrays.asList(path("a"), path("q")),
        Arrays.asList(GitMerger.getMergeConflict(repo, left, right)));
    assertEquals(0, GitMerger.getMergeConflict(repo, left, apart).length);
    assertNull(GitMerger.getMergeConflict(repo, left, orphan));
  }
}
