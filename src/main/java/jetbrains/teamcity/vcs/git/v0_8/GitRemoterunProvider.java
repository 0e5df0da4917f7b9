/*
 * Supplies the Git subscriber and change set manager, each created lazily and only while the
 * installed EGit bundle is older than 0.8.4. Once the check has an answer, a static field caches
 * it for the class; each provider keeps its own instances until dispose.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.egit.core.Activator;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class GitRemoterunProvider implements IRemoteRunProvider {
  private GitSubscriber mySubscriber;
  private GitChangeSetManager myChangesetManager;
  /**
   * Stays null if the check threw, so the check runs again on the next call and the answer is
   * false meanwhile.
   */
  private static Boolean active;

  @Override
  public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
    if (myChangesetManager == null && isActive()) {
      this.myChangesetManager = new GitChangeSetManager(getSubscriber(), defaultChangeset);
    }
    return myChangesetManager;
  }

  public void dispose() {
    if (myChangesetManager != null) myChangesetManager.dispose();
    if (mySubscriber != null) mySubscriber.dispose();
  }

  /**
   * Returns null when isActive is false.
   */
  @NotNull
  public GitSubscriber getSubscriber() {
    if (this.mySubscriber == null && isActive()) {
      this.mySubscriber = new GitSubscriber();
    }
    return mySubscriber;
  }

  public static boolean isAvailable() {
    if (active == null) {
      try {
        // Touching Activator fails when EGit is not installed; the Throwable catch turns that into
        // "not available".
        final Class<Activator> requiredClass = Activator.class;
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("%s: Required class found: %s", GitRemoterunProvider.class.getName(), requiredClass.getName()));
        final Bundle bundle = Activator.getDefault().getBundle();
        final Version version = Util.getBundleVersion(bundle);
        final Version highest = new Version(0, 8, 4); // Do not allow version 0.8.4 or above
        // E.g. 0.8.3 gives true, while 0.8.4 and 0.9.0 give false.
        active = version.compareTo(highest) < 0;
      } catch (Throwable t) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail",t.getMessage());
      }
    }
    return Boolean.TRUE.equals(active);
  }

  public boolean isActive() {
    return isAvailable();
  }
}
