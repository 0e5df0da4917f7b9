package jetbrains.teamcity.vcs.git.v0_8;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.git.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.egit.core.EclipseGitProgressTransformer;
import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectWriter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.Tree;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.team.core.TeamException;

/**
 * Complete push merges the last commit of the remote branch into the local branch when needed
 * and pushes the result. It uses the following sequence:
 * <ul>
 * <li>Get commits of origin and HEAD branches</li>
 * <li>Check whether origin is already merged into HEAD with
 * {@link CompletePushStrategy#hasMergeSubject()}.</li>
 * <li>If not, fail on conflicting files or make a merge commit with
 * {@link CompletePushStrategy#merge(String, IProgressMonitor)}</li>
 * <li>Finally push this commit to the remote repository using {@link CompletePushStrategy#push(ObjectId, IProgressMonitor)}</li>
 * </ul>
 * <p/>
 * Note: current version does not push committer identification, it sets commiter the same as
 * current user
 *
 */
class CompletePushStrategy {
  /**
   * Ref names and the URI are fixed at construction; each push reuses them.
   */
  protected final String myLocalRef;
  protected final String myUriStr;
  protected final String myLastCommitId;
  protected final String myRemoteRef;
  protected final Repository myRepo;
  protected URIish myTargetUri;

  /**
   * Prepare complete push session.
   *
   * @param repo          local Git repository
   * @param localRef      name of local branch
   * @param remoteRef     name of remote branch
   * @param uri           URI (remote phisical path)
   * @param commitId      ID of the last commit located on the remote branch
   * @throws TeamException
   */
  public CompletePushStrategy(Repository repo, String localRef, String remoteRef, String uri, String commitId) throws TeamException {
    this.myRepo = repo;
    this.myLocalRef = localRef;
    this.myRemoteRef = remoteRef;
    this.myUriStr = uri;
    this.myLastCommitId = commitId;
    try {
      // Parsing here makes a malformed URI fail when the strategy is built, wrapped as a
      // TeamException, before any merge or push starts.
      myTargetUri = new URIish(myUriStr);
    } catch (final Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * Perform merge action
   * @param comment
   * @param monitor
   * @return ID of the merge commit
   * @throws TeamException
   * @throws ValidationException
   */
  protected ObjectId merge(final String comment, final IProgressMonitor monitor)  throws TeamException, ITCCommitter.ValidationException {

    try {
      Commit headCommit = myRepo.mapCommit(myLocalRef);
      Commit originCommit = myRepo.mapCommit(myRemoteRef);
      // If either ref does not resolve, no merge commit is made, the local ref is left alone and
      // null is returned.
      if(headCommit == null || originCommit == null) return null;

      // A conflict here means any path changed on both sides since the common ancestor, not a
      // content clash. Null (no ancestor) and an empty array both go on to the merge commit.
      String[] conflicts = GitMerger.getMergeConflict(myRepo, headCommit.getCommitId(), originCommit.getCommitId());

      if(conflicts != null && conflicts.length != 0) {
        throw new ITCCommitter.ValidationException(Util.createStatus(IStatus.CANCEL,
            String.format(Messages.CompletePushStrategy_could_not_merge_pattern, Arrays.toString(conflicts))));
      }

      // The merge commit takes the tree that joins both sides; the remote commit is the second
      // parent.
      return makeMergeCommit(mergeTrees(headCommit, originCommit), headCommit, originCommit, comment);
    } catch (final IOException e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * The tree that joins both commits: each path takes the side that changed it since their common
   * ancestor. A path changed on both sides in different ways fails the merge.
   */
  protected Tree mergeTrees(Commit first, Commit second) throws IOException, TeamException {
    Merger merger = MergeStrategy.SIMPLE_TWO_WAY_IN_CORE.newMerger(myRepo);
    if (!merger.merge(new ObjectId[] {first.getCommitId(), second.getCommitId()})) {
      throw new TeamException("Failed to merge " + first.getCommitId().name() + " with " + second.getCommitId().name() + ".");
    }
    return myRepo.mapTree(merger.getResultTreeId().name());
  }

  protected ObjectId makeMergeCommit(Tree targetTree, Commit first, Commit second, String comment) throws IOException, TeamException {
    String message = String.format(Messages.CompletePushStrategy_merge_commit_pattern, comment);
    // Author and committer come from one identity built from the repository, matching the note on
    // the class.
    PersonIdent personIdent = new PersonIdent(myRepo);
    // Parent order is head first, origin second, so the local line stays the first-parent history.
    Commit commit = new Commit(myRepo, new ObjectId[] {first.getCommitId(), second.getCommitId()});
    commit.setTree(targetTree);
    commit.setMessage(message);
    commit.setAuthor(personIdent);
    commit.setCommitter(personIdent);
    ObjectWriter writer = new ObjectWriter(myRepo);
    // The written id must be set on the commit before the ref update and the return value, since
    // both read getCommitId().
    commit.setCommitId(writer.writeCommit(commit));
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Merge %s from %s, %s was made", commit, first, second));

    RefUpdate ru = myRepo.updateRef(myLocalRef);
    ru.setNewObjectId(commit.getCommitId());
    ru.setRefLogMessage(message, false);
    // forceUpdate moves the ref even when it is not a fast-forward. Only LOCK_FAILURE raises; any
    // other result returns the new id.
    if (ru.forceUpdate() == RefUpdate.Result.LOCK_FAILURE) {
            throw new TeamException("Failed to update " + ru.getName() + " to commit " + commit.getCommitId() + ".");
    }
    return commit.getCommitId();
  }

  /**
   * Instructs JGit to push commit in specified id to the remote server.
   * @param commitId
   * @param monitor
   * @return push result
   * @throws TeamException
   */
  protected PushResult push(ObjectId commitId, IProgressMonitor monitor) throws TeamException {
    try {
      final EclipseGitProgressTransformer gitSubMonitor = new EclipseGitProgressTransformer(monitor);
      final RemoteConfig config = GitUtils.getConfig(myRepo);
      final Collection<RefSpec> fetchSpecs;

      // Fetch specs let JGit map the pushed ref to a tracking ref; with no remote configured none
      // are passed.
      if(config != null)
        fetchSpecs = config.getFetchRefSpecs();
      else
        fetchSpecs = null;

      // Forced spec from the raw commit id to the local ref's name on the remote, e.g. "+<commit
      // id>:refs/heads/master". The remote ref name is not used here.
      final RefSpec refSpec = new RefSpec(String.format("+%s:%s", commitId.name(), myLocalRef));
      final Collection<RemoteRefUpdate> refUpdates = Transport.findRemoteRefUpdatesFor(myRepo, Collections.singletonList(refSpec), fetchSpecs);

      final Transport transport = Transport.open(myRepo, myTargetUri);

      transport.applyConfig(GitUtils.getConfig(myRepo));
      transport.setDryRun(false);

      return transport.push(gitSubMonitor, refUpdates);
    } catch (final Exception e) {
      // Every exception, including URISyntaxException from reading the config, surfaces as a
      // TeamException.
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * push contents of the repository to the remote branch.
   * @param comment
   * @param monitor
   * @return push result
   * @throws TeamException if any occurs while retrieving commit of the repository
   * @throws ValidationException if merge with previously commiteted and pushed on the server (remote) is invalid
   * @throws IOException
   */
  public PushResult push(final String comment, final IProgressMonitor monitor) throws TeamException, ITCCommitter.ValidationException, IOException {
    Commit commitToPush = myRepo.mapCommit(myLocalRef);
    if (commitToPush != null) {
      // A merge is made only when the origin tip is not reachable from the local tip.
      if(hasMergeSubject()) {
        merge(comment, monitor);
        // The merge moved the local ref, so the commit read above is stale.
        commitToPush = myRepo.mapCommit(myLocalRef); // need refresh ...
      }
      return push(commitToPush.getCommitId(), monitor);
    }
    // A local ref that does not resolve pushes nothing and yields an empty result.
    return new PushResult();
  }

  /**
   * Ensures there is no content diverence between last origin commit and last HEAD commit
   * @return true if content diverence were found
   * @throws TeamException
   */
  private boolean hasMergeSubject() throws TeamException {
    final boolean mergedInto;

    try {
      final Commit lastOriginCommit = myRepo.mapCommit(myRemoteRef);
      final Commit lastHeadCommit = myRepo.mapCommit(myLocalRef);
      // With either side missing there is nothing to merge, so no merge is requested.
      if (lastOriginCommit == null || lastHeadCommit == null) return false; // no parent commit (one of commits)

      final RevWalk walk = new RevWalk(myRepo); // use walk to find interesing commit
      walk.reset();

      // is last remote commit is merged into this branch (the last locals change exists in remoted commit)?
      mergedInto = walk.isMergedInto(walk.parseCommit(lastOriginCommit.getCommitId()), walk.parseCommit(lastHeadCommit.getCommitId()));

      if (!mergedInto) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
        String.format("%s is not merged into %s", lastOriginCommit, lastHeadCommit));
      }

    } catch (final IOException e) {
      throw new TeamException(Util.createStatus(e));
    }
    // Inverted: true means a merge is needed.
    return !mergedInto;
  }
}
