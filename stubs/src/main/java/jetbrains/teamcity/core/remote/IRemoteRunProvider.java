// Stand-in for the host plug-in: a VCS provider contributed at the extension point jetbrains.teamcity.remoteRunProviders.
package jetbrains.teamcity.core.remote;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

public interface IRemoteRunProvider {
  ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset);

  Subscriber getSubscriber();

  boolean isActive();

  void dispose();
}
