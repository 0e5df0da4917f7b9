/*
 * Builds a repository history, opens it in the workspace and checks the change set manager. Each
 * unpushed commit with file changes must become a GitCommit set, the sets must be droppable and
 * rebuildable, and none may remain once everything is pushed.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jetbrains.teamcity.vcs.git.EclipseRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Pending commits as change sets. */
@RunWith(EclipseRunner.class)
public class GitChangeSetManagerTest {
  private GitFixture f;

  @After
  public void tearDown() throws Exception {
    // f stays null when the fixture constructor fails, so there is nothing to close.
    if (f != null) f.close();
  }

  /** One set per unpushed commit with its files' kinds; no set for pushed or empty commits; flush and reload. */
  @Test
  public void pendingCommitsBecomeSets() throws Exception {
    f = new GitFixture();
    String base = f.commit("base", "a.txt=a", "b.txt=b");
    f.push();
    String c1 = f.commit("c1", "a.txt=a1", "d/n.txt=n");
    String c2 = f.commit("c2", "-b.txt");
    f.git("commit", "-q", "--allow-empty", "-m", "empty");
    f.start().refresh();

    // There are two sets, c1 and c2: base is pushed, and the empty commit changes no file.
    assertEquals(2, f.manager.getSets().length);
    assertNull(f.manager.find(base));
    GitCommit s1 = f.manager.find(c1);
    GitCommit s2 = f.manager.find(c2);
    // Kinds are SyncInfo bits. 7 is OUTGOING (4) | CHANGE (3), 5 is OUTGOING | ADDITION (1), 6 is
    // OUTGOING | DELETION (2), and 0 is IN_SYNC for a path c1 never touched.
    assertEquals(7, s1.getKind(f.file("a.txt").getFullPath()));
    assertEquals(5, s1.getKind(f.file("d/n.txt").getFullPath()));
    assertEquals(0, s1.getKind(f.file("b.txt").getFullPath()));
    assertEquals(6, s2.getKind(f.file("b.txt").getFullPath()));
    assertTrue(s1.contains(f.file("d/n.txt")));
    assertFalse(s2.contains(f.file("a.txt")));

    // flush clears the sets, and initializeSets rebuilds the same two from the repository.
    f.manager.flush(null);
    assertEquals(0, f.manager.getSets().length);
    f.manager.initializeSets();
    assertEquals(2, f.manager.getSets().length);

    // Once origin/master reaches the tip nothing is outgoing, so the refresh leaves no sets.
    f.push();
    f.refresh();
    assertEquals(0, f.manager.getSets().length);
  }
}
