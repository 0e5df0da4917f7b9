/*
 * Re-creates a subscriber three-way diff from its local and remote change and tags it with the
 * GitCommit set it belongs to, so the same file can appear once per commit.
 */
package jetbrains.teamcity.vcs.git;

import org.eclipse.team.core.diff.provider.ThreeWayDiff;
import org.eclipse.team.internal.core.subscribers.ChangeSetManager;

/**
 * A subscriber diff bound to the commit it belongs to. It keeps the delegate's local and remote
 * change, so path, kind, direction and resource are the delegate's. Equal when path and commit are.
 */
public class GitCommitDiff extends ThreeWayDiff {
  private final GitCommit myCommit;

  public GitCommitDiff(ChangeSetManager manager, ThreeWayDiff delegate, GitCommit commit) {
    super(delegate.getLocalChange(), delegate.getRemoteChange());
    myCommit = commit;
  }

  public GitCommit getCommit() {
    return myCommit;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof GitCommitDiff)) return false;
    GitCommitDiff other = (GitCommitDiff) obj;
    // The same path in two different commits gives two unequal diffs. hashCode combines the same
    // two parts as 31 * path hash + commit hash, which keeps it consistent with equals.
    return getPath().equals(other.getPath()) && myCommit.equals(other.myCommit);
  }

  @Override
  public int hashCode() {
    return 31 * getPath().hashCode() + myCommit.hashCode();
  }
}
