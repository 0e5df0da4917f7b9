/*
 * Pushes one chosen commit instead of the whole local branch, building on the inherited push
 * strategy. The constructor resolves the commit to push and the current local head. merge() checks
 * the local head against the remote commit for conflicts and records a merge commit of the chosen
 * commit with the remote commit. push() depends on that recorded result: when a merge commit
 * exists, it is pushed and then tied back into local history; otherwise the newest merge commit
 * above the chosen commit, or the chosen commit itself, is pushed.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import java.io.IOException;
import java.util.Arrays;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.git.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.team.core.TeamException;

public class PartialPushStrategy extends CompletePushStrategy {
	/**
	 * Set only by merge(); push() branches on it, so merge must run before push for the merge path
	 * to be taken.
	 */
	private ObjectId myMergeCommitId;
	private Commit myLastHeadCommit;
	private Commit myCommitToPush;
	
	/**
	 * Both commits are resolved once here, so merge and push work from the head as it was at
	 * construction.
	 */
	public PartialPushStrategy(Repository repo, String localRef, String remoteRef,
			String uri, String commitId) throws TeamException {
		super(repo, localRef, remoteRef, uri, commitId);
		try {
			myCommitToPush = myRepo.mapCommit(myLastCommitId);
			myLastHeadCommit = myRepo.mapCommit(myLocalRef);
		} catch (IOException e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	@Override
	protected ObjectId merge(String comment,
			IProgressMonitor monitor) throws TeamException, ITCCommitter.ValidationException {
		try {
			Commit originCommit = myRepo.mapCommit(myRemoteRef);
			if (myCommitToPush == null || originCommit == null) {// nothing to push or no remote base
				return null;
			}
			// Conflicts are checked against the local head, not the commit to push; any conflict
			// aborts with a CANCEL ValidationException listing them.
			String[] conflicts = GitMerger
					.getMergeConflict(myRepo, myLastHeadCommit.getCommitId(), originCommit.getCommitId());
			
			if (conflicts != null && conflicts.length != 0) {
				throw new ITCCommitter.ValidationException(Util.createStatus(IStatus.CANCEL, String.format(Messages
						.CompletePushStrategy_could_not_merge_pattern, Arrays.toString(conflicts))));
			}
			
			// The merge commit takes the tree that joins the commit to push with the remote commit,
			// with both as parents.
			myMergeCommitId = makeMergeCommit(mergeTrees(myCommitToPush, originCommit), myCommitToPush, originCommit, comment);
			return myMergeCommitId;
		} catch (IOException e) {
			throw new TeamException(Util.createStatus(e));
		}
	}
	
	@Override
	protected PushResult push(ObjectId commitId, IProgressMonitor monitor) throws TeamException {
		if (myMergeCommitId != null) { // push merge commit
			PushResult result = super.push(myMergeCommitId, monitor);

			try {
				// After the push, a second merge joins the local head with the pushed merge
				// commit, so local history and the local tree contain it.
				Commit mergeCommit = myRepo.mapCommit(myMergeCommitId);
				makeMergeCommit(mergeTrees(myLastHeadCommit, mergeCommit), myLastHeadCommit,
						mergeCommit, Messages.PartialPushStrategy_additional_merge_commit_pattern);
				
				return result;
			} catch (IOException e) {
				throw new TeamException(Util.createStatus(e));
			}
		} else {
			ObjectId mergeCommitId = findLeadingMergeCommit(myCommitToPush.getCommitId()); 
			if (mergeCommitId != null) {
				Debug
					.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("using newest merge commit as commit base: %s", mergeCommitId));
				return super.push(mergeCommitId, monitor);
			} else {
				return super.push(myCommitToPush.getCommitId(), monitor);
			}
		}
	}

	/**
	 * Walks back from the local head, excluding the commit to push and its ancestors, and returns
	 * the first commit with exactly two parents that the walk yields, or null if there is none.
	 */
	private ObjectId findLeadingMergeCommit(ObjectId commitId) throws TeamException {
		try {
			RevWalk walk = new RevWalk(myRepo);
			RevCommit headCommit = walk.parseCommit(myRepo.resolve(myLocalRef));
			RevCommit commitToPush = walk.parseCommit(commitId);

			walk.markStart(headCommit);
			walk.markUninteresting(commitToPush);
			for (RevCommit commit : walk) {
				if (commit.getParentCount() == 2) {
					return commit.toObjectId();
				}
			}
			return null;
		} catch (Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

}
