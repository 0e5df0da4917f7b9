// Stand-in for the host plug-in: its activator, a lazily created singleton with preferences, log and provider registry.
package jetbrains.teamcity;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.FrameworkUtil;

public class Activator {
  private static Activator ourInstance;
  private final PreferenceStore myPreferenceStore = new PreferenceStore();
  private final TCProvider myProvider = new TCProvider();

  public static synchronized Activator getDefault() {
    if (ourInstance == null) {
      ourInstance = new Activator();
    }
    return ourInstance;
  }

  /** In memory; setValue fires property change events to the listeners. */
  public IPreferenceStore getPreferenceStore() {
    return myPreferenceStore;
  }

  public ILog getLog() {
    return Platform.getLog(FrameworkUtil.getBundle(Activator.class));
  }

  public TCProvider getProvider() {
    return myProvider;
  }
}
