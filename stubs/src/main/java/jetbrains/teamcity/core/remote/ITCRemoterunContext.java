// Stand-in for the host plug-in: the key/value store of one remote-run session.
package jetbrains.teamcity.core.remote;

import org.eclipse.core.runtime.QualifiedName;

public interface ITCRemoterunContext {
  Object get(QualifiedName key);

  void put(QualifiedName key, Object value);
}
