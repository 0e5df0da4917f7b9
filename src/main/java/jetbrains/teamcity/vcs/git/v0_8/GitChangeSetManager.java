/*
 * Builds one change set per pending Git commit so the Team synchronize view can show outgoing
 * commits. adjustChangeSets walks the commits that getInterestingChanges yields for the workspace
 * ref spec, turns each commit's added, changed and removed paths into workspace files, and wraps
 * those files (plus a diff for every ancestor folder) in diffs tied to the commit.
 * myLatestLoadedCommit is handed to the next walk as its starting bound; initializeSets and flush
 * reset it to null so the next load starts from scratch. flush and find work on whatever sets the
 * superclass currently holds.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.git.GitCommitDiff;
import jetbrains.teamcity.vcs.git.GitDiff;
import jetbrains.teamcity.vcs.git.GitDiffEntry;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.diff.IDiffChangeEvent;
import org.eclipse.team.core.diff.provider.ThreeWayDiff;
import org.eclipse.team.core.mapping.provider.ResourceDiff;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;

public class GitChangeSetManager extends SubscriberChangeSetManager {
  /**
   * First commit returned by the most recent walk; null before any load, after initializeSets or
   * flush, or when no walk has returned a commit yet.
   */
  private RevCommit myLatestLoadedCommit;
  private final GitWorkspace myGitWorkspace = new GitWorkspace();

  public GitChangeSetManager(GitSubscriber subscriber, ActiveChangeSet defaultChangeset) {
    super(subscriber);
  }

  private GitTeamProvider getProvider() {
    return ((GitSubscriber) getSubscriber()).getProvider();
  }

  /**
   * Returns early with only a log entry when no provider is found; an IOException from the walk is
   * logged, not thrown, so callers see no error.
   */
  synchronized void adjustChangeSets() {
    final Debug.TimestampMarker initMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
        String.format("%s: %s.initializeSets()", getSubscriber().getName(), getClass().getSimpleName()));
    final GitTeamProvider provider = getProvider();

    if (provider == null) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", "No GitTeamProvider found");
      return;
    }

    try {
      // Snapshot of the current sets, so a commit that already has a set (matched through the
      // sets' equals) is not rebuilt.
      final HashSet<ChangeSet> exists = new HashSet<ChangeSet>(Arrays.asList(getSets()));

      // The two strings are joined as "source:destination", e.g. {"a", "b"} becomes the spec
      // "a:b", whose halves bound the walk.
      final String[] spec = myGitWorkspace.getRefSpec(provider.getProject(), false);
      final RefSpec refSpec = new RefSpec(String.format("%s:%s", spec[0], spec[1]));
      final RevWalk walk = GitTeamProvider.getInterestingChanges(provider.getGitRepo(), myLatestLoadedCommit, refSpec.getSource(),
          refSpec.getDestination());


      boolean first = true;
      if (walk != null) {
        final Iterator<RevCommit> iterator = walk.iterator();

        final Debug.TimestampMarker commitsMarker = initMarker.createChild();
        int commitCount = 0;

        while (iterator.hasNext()) {
          commitCount++;
          final RevCommit commit = iterator.next();

          // Only the first commit the iterator returns becomes the new bound, even when that
          // commit is later skipped as already present.
          if (first) {
            myLatestLoadedCommit = commit;
            first = false;
          }

          final GitCommit gitCommit = new GitCommit(this, provider.getGitRepo(), commit, refSpec);

          // Skipped commits still count toward commitCount.
          if (exists.contains(gitCommit)) continue; // do not change exists changeset

          final GitDiff diff = new GitDiff();
          GitTeamProvider.collectCommitChanges(getProvider().getGitRepo(), commit.asCommit(walk), getSubscriber().roots(),
              IResource.DEPTH_INFINITE, diff);

          // Each kind of change is added with its own SyncInfo direction and kind flags; empty or
          // null arrays add nothing.
          try {
            IFile[] added = digResources(diff.getAdded());

            if (added != null && added.length > 0)
              gitCommit.add(SyncInfo.OUTGOING | SyncInfo.ADDITION, wrap(added, gitCommit));

            IFile[] changed = digResources(diff.getChanged());

            if (changed != null && changed.length > 0)
              gitCommit.add(SyncInfo.OUTGOING | SyncInfo.CHANGE, wrap(changed, gitCommit));

            IFile[] removed = digResources(diff.getRemoved());

            if (removed != null && removed.length > 0)
              gitCommit.add(SyncInfo.OUTGOING | SyncInfo.DELETION, wrap(removed, gitCommit));

            // A commit whose diff collected no changes gets no change set.
            if (!diff.isEmpty()) {
              add(gitCommit);
            }
          } catch (final CoreException e) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
          }
        }
        commitsMarker.report(String.format("%d pending commits found", commitCount));
      }
    } catch (final IOException e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
    }
    initMarker.report("Summary");
  }

  /**
   * Every entry is resolved through its absolute path. Files found in the workspace are all kept;
   * a path with no match gets a new file handle, so deleted files can still be shown. The HashSet
   * removes duplicates, and an empty collection yields an empty array.
   */
  private IFile[] digResources(Collection<GitDiffEntry> collection) throws CoreException {
    final HashSet<IFile> out = new HashSet<IFile>();
    final Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();

    for (GitDiffEntry entry : collection) {
      IPath path = Path.fromOSString(Util.toNativePath(entry.getAbsolutePath()));
      IFile[] found = Util.findFiles(new String[] { entry.getAbsolutePath() }, Constants.NULL_PROGRESS_MONITOR);

      if (found.length > 0) {
        out.addAll(Arrays.asList(found));
      } else { // not in the workspace: create a handle for the missing file
        IFile file = (IFile) workspace.newResource(path, IResource.FILE);
        out.add(file);
      }
    }

    return out.toArray(new IFile[out.size()]);
  }

  /**
   * Only files that getDiff returns a diff for are wrapped. Each wrapped file also adds a folder
   * diff for every ancestor up to, but not including, the workspace root, so the folders appear
   * under the commit as well.
   */
  private IDiff[] wrap(IFile[] in, GitCommit commit) throws CoreException {
    HashSet<IDiff> out = new HashSet<IDiff>(in.length);
    for (final IFile file : in) {
      final ThreeWayDiff delegate = (ThreeWayDiff) getDiff(file);
      if (delegate != null) {

        IResource parent = file.getParent();
        while (parent != null && IResource.ROOT != parent.getType()) {

          ResourceDiff diff = new ResourceDiff(parent, 7);
          GitCommitDiff folderWrapper = new GitCommitDiff(this, new ThreeWayDiff(diff, null), commit);
          out.add(folderWrapper);

          parent = parent.getParent();
        }

        GitCommitDiff wrapper = new GitCommitDiff(this, delegate, commit);
        out.add(wrapper);
      }
    }
    return out.toArray(new IDiff[out.size()]);
  }

  /**
   * Always returns null: there is no default change set.
   */
  public ActiveChangeSet getDefaultSet() {
    return null;
  }

  protected String getName() {
    return "Git";
  }

  /**
   * Returning false lets one file appear in several commit sets when several commits touched it.
   */
  @Override
  protected boolean isSingleSetPerResource() {
    return false;
  }

  /**
   * Clearing the bound first makes the walk start again from the beginning.
   */
  @Override
  protected void initializeSets() {
    myLatestLoadedCommit = null;
    adjustChangeSets();
  }

  @Override
  public void diffsChanged(final IDiffChangeEvent event, final IProgressMonitor monitor) {
    super.diffsChanged(event, monitor);
  }

  /**
   * Does nothing until the manager is initialized. Otherwise it clears the bound and removes every
   * set, so the next adjustChangeSets rebuilds them all.
   */
  void flush(IProgressMonitor monitor) {
    if (isInitialized()) {
      myLatestLoadedCommit = null;

      final ChangeSet[] sets = getSets();
      for (final ChangeSet set : sets) {
        remove(set);
      }
    }
  }

  /**
   * Linear search that compares each set's id() with commitId. Every set is cast to GitCommit.
   * Returns null when none matches.
   */
  GitCommit find(String commitId) {
    final ChangeSet[] sets = getSets();

    for (final ChangeSet commit : sets) {
      if (((GitCommit) commit).id().equals(commitId)) return (GitCommit) commit;
    }
    return null;
  }
}
