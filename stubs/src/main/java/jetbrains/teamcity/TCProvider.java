// Stand-in for the host plug-in: its provider registry, read from the extension point jetbrains.teamcity.remoteRunProviders.
package jetbrains.teamcity;

import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class TCProvider {
  public static final String EXTENSION_POINT = "jetbrains.teamcity.remoteRunProviders";
  private IRemoteRunProvider[] myProviders;
  private final TCWorkspaceChangeSetManager myChangeSetManager = new TCWorkspaceChangeSetManager();

  public synchronized IRemoteRunProvider[] getRemoteRunProviders() {
    if (myProviders == null) {
      List<IRemoteRunProvider> out = new ArrayList<IRemoteRunProvider>();
      for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
        if ("provider".equals(element.getName())) {
          try {
            out.add((IRemoteRunProvider) element.createExecutableExtension("class"));
          } catch (CoreException e) {
            Activator.getDefault().getLog().log(Util.createStatus(e));
          }
        }
      }
      myProviders = out.toArray(new IRemoteRunProvider[out.size()]);
    }
    return myProviders;
  }

  public TCWorkspaceChangeSetManager getChangeSetManager() {
    return myChangeSetManager;
  }
}
