// Stand-in for the host plug-in: a local resource with its VCS revision and remote id.
package jetbrains.teamcity.core.remote;

import java.net.URI;

import org.eclipse.core.resources.IResource;

public class RemoteResource {
  private final IResource myLocal;
  private final String myRevision;
  private final String myGuid;

  public RemoteResource(IResource local, String revision, String guid) {
    myLocal = local;
    myRevision = revision;
    myGuid = guid;
  }

  public URI getLocalURI() {
    return myLocal.getLocationURI();
  }

  public String getRemoteID() {
    return myGuid;
  }

  public String getRevision() {
    return myRevision;
  }
}
