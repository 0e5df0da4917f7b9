// Stand-in for the host plug-in: hands out the context of a remote-run session, one per session id, kept in memory.
package jetbrains.teamcity.core.remote;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.QualifiedName;

public class RemoteRunManager2 {
  private static final Map<String, ITCRemoterunContext> ourContexts = new HashMap<String, ITCRemoterunContext>();

  public static synchronized ITCRemoterunContext load(String sessionId) {
    ITCRemoterunContext context = ourContexts.get(sessionId);
    if (context == null) {
      context = new Context();
      ourContexts.put(sessionId, context);
    }
    return context;
  }

  private static class Context implements ITCRemoterunContext {
    private final Map<QualifiedName, Object> myValues = new HashMap<QualifiedName, Object>();

    public synchronized Object get(QualifiedName key) {
      return myValues.get(key);
    }

    public synchronized void put(QualifiedName key, Object value) {
      myValues.put(key, value);
    }
  }
}
