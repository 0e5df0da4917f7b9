/*
 * Tests how GitWorkspace picks a project's local and remote ref and lists the refs of a project or
 * of the whole workspace. getRefSpec returns {local, remote}. Project properties win only when
 * both of their flags are set. Below them come the preferences, and then a default based on the
 * current branch. The preferences are shared, so the test saves them before it changes them and
 * tearDown restores them.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static jetbrains.teamcity.Constants.ProjectProps.*;
import static org.junit.Assert.*;

import java.util.*;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.vcs.git.EclipseRunner;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.core.RepositoryProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Ref spec and ref lists. */
@RunWith(EclipseRunner.class)
public class GitWorkspaceTest {
  private static final String P = "jetbrains.teamcity.vcs.git.";
  private static final String[] KEYS = {P + "enable.refs.props", P + "localref", P + "remoteref"};
  private final IPreferenceStore myStore = Activator.getDefault().getPreferenceStore();
  /**
   * Values of the keys before the test, where null means the key was unset. tearDown resets those
   * keys to their defaults instead of writing them.
   */
  private final Map<String, String> mySaved = new HashMap<String, String>();
  private final GitWorkspace myWs = new GitWorkspace();
  private GitFixture myFixture;

  @After
  public void tearDown() throws Exception {
    // Preference changes can start a refresh, so the test waits for it to end before the fixture
    // is closed.
    GitFixture.waitForRefresh();
    if (myFixture != null) myFixture.close();
    for (Map.Entry<String, String> e : mySaved.entrySet()) {
      if (e.getValue() == null) myStore.setToDefault(e.getKey());
      else myStore.setValue(e.getKey(), e.getValue());
    }
  }

  /**
   * Compares both elements of the ref spec at once, in order.
   */
  private void spec(String local, String remote, boolean keepHead) {
    assertEquals(Arrays.asList(local, remote), Arrays.asList(myWs.getRefSpec(myFixture.project, keepHead)));
  }

  /** Project properties (both flags) beat preferences, which beat the branch with a same-named remote. */
  @Test
  public void refSpecOrder() throws Exception {
    myFixture = new GitFixture();
    myFixture.commit("init", "a=a");
    myFixture.push();
    IProject p = myFixture.start().project;
    // With no settings, keepHead gives "HEAD" as the local ref. Without it, the branch's full ref
    // name is used.
    spec("HEAD", "refs/remotes/origin/master", true);
    spec("refs/heads/master", "refs/remotes/origin/master", false);

    // This is saved before the first change, so the original values are restored whatever the test
    // sets later.
    for (String k : KEYS) mySaved.put(k, myStore.contains(k) ? myStore.getString(k) : null);
    myStore.setValue(KEYS[0], true);
    myStore.setValue(KEYS[1], "wl");
    myStore.setValue(KEYS[2], "wr");
    p.setPersistentProperty(GIT_LOCAL_REF_KEY, "pl");
    p.setPersistentProperty(GIT_REMOTE_REF_KEY, "pr");
    p.setPersistentProperty(GIT_ENABLE_PROJECT_PROPS, "true");
    // GIT_ENABLE_PROJECT_PROPS alone is not enough, so the preferences still win. Once preferences
    // are set, they are used even with keepHead true.
    spec("wl", "wr", true);
    p.setPersistentProperty(GIT_ENABLE_REFS_SETTINGS, "true");
    // With both flags set, the project values beat the preferences.
    spec("pl", "pr", true);
  }

  /** Default for a branch without a same-named remote and for a project without Git; ref lists. */
  @Test
  public void refSpecDefaultsAndRefLists() throws Exception {
    myFixture = new GitFixture();
    myFixture.commit("init", "a=a");
    myFixture.push();
    myFixture.git("checkout", "-q", "-b", "dev");
    IProject p = myFixture.start().project;
    // dev has no same-named remote branch, so the local ref is refs/heads/dev even with keepHead.
    // The remote falls back to "remotes/origin/master", without the "refs/" prefix.
    spec("refs/heads/dev", "remotes/origin/master", true);
    Set<String> local = new HashSet<String>(Arrays.asList("HEAD", "refs/heads/dev", "refs/heads/master"));
    assertEquals(local, new HashSet<String>(Arrays.asList(myWs.getAllLocalRefs(p))));
    assertEquals(Arrays.asList("refs/remotes/origin/master"), Arrays.asList(myWs.getAllRemoteRefs(p)));
    // The variants without arguments cover every project in the workspace, so the test only checks
    // that this project's refs are included.
    assertTrue(Arrays.asList(myWs.getAllLocalRefs()).containsAll(local));
    assertTrue(Arrays.asList(myWs.getAllRemoteRefs()).contains("refs/remotes/origin/master"));

    RepositoryProvider.unmap(p);
    // Without a Git mapping, the local ref is "HEAD" even when keepHead is false, and the remote
    // default stays the same.
    spec("HEAD", "remotes/origin/master", false);
    assertEquals(Arrays.asList("HEAD"), Arrays.asList(myWs.getAllLocalRefs(p)));
  }
}
