/*
 * Contract between the subscriber and one repository. It answers sync-state queries for folders
 * and files and serves file contents from either side for comparison. It takes part in a remote
 * run through aboutToStart, validate and commit, which share one ITCRemoterunContext. Besides
 * TeamException, commit can raise ITCCommitter.ValidationException, so callers must handle a
 * refused run apart from a failed one.
 */
package jetbrains.teamcity.vcs.git;

import java.io.File;
import java.io.InputStream;

import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;

/**
 * The per-repository side of the subscriber: outgoing state, file contents and the commit of a
 * remote run.
 */
public interface ITCTeamProvider {
  /**
   * Outgoing changes under the folder, up to the given depth.
   */
  SyncInfoTree tree(IContainer folder, int depth, IProgressMonitor monitor) throws TeamException;

  SyncInfo status(IFile file, IProgressMonitor monitor) throws TeamException;

  /**
   * Content of the file as the remote ref has it.
   */
  InputStream fetchRemoteContent(File file) throws TeamException;

  /**
   * Content of the file at the given revision.
   */
  InputStream fetchLocalContent(File file, String revision) throws TeamException;

  void dispose();

  void aboutToStart(ITCRemoterunContext context, IProgressMonitor monitor) throws TeamException;

  IStatus validate(ITCRemoterunContext context, IProgressMonitor monitor) throws TeamException;

  /**
   * Delivers the pending commits prepared in the context, with the given comment.
   */
  IStatus commit(ITCRemoterunContext context, String comment, IProgressMonitor monitor)
      throws TeamException, ITCCommitter.ValidationException;
}
