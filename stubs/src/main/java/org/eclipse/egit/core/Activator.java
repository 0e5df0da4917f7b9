// Stand-in for EGit 0.8.3 (org.eclipse.egit.core): the plug-in singleton, giving access to this bundle.
package org.eclipse.egit.core;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class Activator {
  private static Activator instance;

  public static synchronized Activator getDefault() {
    // Builds the instance on the first call, so it is never null here; in EGit the plug-in object
    // made when the bundle starts is returned.
    if (instance == null) instance = new Activator();
    return instance;
  }

  /** The bundle holding this class (org.eclipse.egit.core 0.8.3 here). */
  public Bundle getBundle() {
    return FrameworkUtil.getBundle(Activator.class);
  }
}
