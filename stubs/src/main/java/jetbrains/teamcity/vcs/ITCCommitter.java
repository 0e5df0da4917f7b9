// Stand-in for the host plug-in: what a VCS subscriber does for a remote run (prepare, validate, delayed commit).
package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;

public interface ITCCommitter {
  void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException;

  void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException;

  String getResourceURI(IResource local, IProgressMonitor monitor) throws TeamException;

  IStatus validate(ITCRemoterunContext context, IProgressMonitor monitor) throws TeamException;

  void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException, TeamException;

  class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;
    private final IStatus myStatus;

    public ValidationException(IStatus status) {
      super(status.getMessage());
      myStatus = status;
    }

    public IStatus getStatus() {
      return myStatus;
    }
  }
}
