// Stand-in for the host plug-in: the workspace-wide holder of the change set managers taken from the providers.
package jetbrains.teamcity.vcs;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

public class TCWorkspaceChangeSetManager {
  private final CopyOnWriteArrayList<ActiveChangeSetManager> myManagers = new CopyOnWriteArrayList<ActiveChangeSetManager>();

  public void add(ActiveChangeSetManager manager) {
    myManagers.addIfAbsent(manager);
  }

  public Collection<ActiveChangeSetManager> managers() {
    return myManagers; // live: the host drops the managers of disposed providers from it
  }
}
