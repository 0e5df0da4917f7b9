// Stand-in for the host plug-in: the extra data a VCS sync info gives a remote run.
package jetbrains.teamcity.vcs;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITCSyncInfo {
  String getChangelist();

  RemoteResource getRemoteResource();

  boolean isCopied();

  URI getLocalURI();

  String getRemoteID();

  String getRevision();

  Date getRevisionDate(IProgressMonitor monitor);
}
