/*
 * Wraps one JGit commit as an Eclipse active change set. Callers feed it diffs together with a
 * SyncInfo kind, and the set stores the diffs and remembers each resource's kind by full path.
 * Adapting it to ResourceMapping exposes those resources to the platform, and identity rests on
 * the commit id alone.
 */
package jetbrains.teamcity.vcs.git;

import java.util.Date;
import java.util.HashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.mapping.provider.ResourceDiffTree;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * A change set holding the files of one commit that is not pushed yet. Two sets are equal when
 * they stand for the same commit id.
 */
public class GitCommit extends ActiveChangeSet implements IAdaptable {
  private final RevCommit myCommit;
  private final RefSpec myRefSpec;
  /**
   * SyncInfo kind (direction and change bits) per resource full path.
   */
  private final HashMap<IPath, Integer> myKinds = new HashMap<IPath, Integer>();

  public GitCommit(ActiveChangeSetManager manager, RevCommit commit, RefSpec spec) {
    // The set name is the first seven characters of the 40-character id, a space and the short
    // message; an id starting "abcdef0" with message "Fix" gives "abcdef0 Fix", which toString
    // also returns.
    super(manager, String.format("%s %s", commit.name().substring(0, 7), commit.getShortMessage()));
    myCommit = commit;
    myRefSpec = spec;
    setUserCreated(false);
  }

  public String id() {
    return myCommit.name();
  }

  public RevCommit getCommit() {
    return myCommit;
  }

  public RefSpec getRefSpec() {
    return myRefSpec;
  }

  /**
   * The committer time of the commit.
   */
  public Date getDate() {
    // Commit time is in seconds, and the long multiplier keeps the product from overflowing int,
    // since 1700000000 * 1000 is far beyond its range.
    return new Date(myCommit.getCommitTime() * 1000L);
  }

  /**
   * Adds the diffs to the set and records the given SyncInfo kind for each diff's resource. The
   * set keeps only diffs its manager sees as outgoing or conflicting.
   */
  public void add(int kind, IDiff[] diffs) {
    for (IDiff diff : diffs) {
      IResource resource = ResourceDiffTree.getResourceFor(diff);
      // A kind is recorded for every diff, even one the set then declines to hold, and a repeated
      // path keeps the latest kind.
      myKinds.put(resource.getFullPath(), kind);
    }
    add(diffs);
  }

  /**
   * Returns the kind recorded for the path, or {@link SyncInfo#IN_SYNC} when none was.
   */
  public int getKind(IPath fullPath) {
    Integer kind = myKinds.get(fullPath);
    // A path with no recorded kind reports IN_SYNC, which is 0.
    return kind == null ? SyncInfo.IN_SYNC : kind;
  }

  @SuppressWarnings("unchecked")
  public <T> T getAdapter(Class<T> adapter) {
    if (ResourceMapping.class == adapter) {
      // A new mapping is built on every request, and other adapter types go to the platform
      // adapter manager.
      return (T) new GitCommitResourceMapping(this);
    }
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }

  @Override
  public boolean equals(Object obj) {
    // Manager, ref spec and contents play no part, so two sets for the same commit id are equal
    // and hash alike.
    return obj instanceof GitCommit && id().equals(((GitCommit) obj).id());
  }

  @Override
  public int hashCode() {
    return id().hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }
}
