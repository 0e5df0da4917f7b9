// Stand-in for the host plug-in: debug tracing to System.err, on when the trace option or -Djetbrains.teamcity.debug=true is set.
package jetbrains.teamcity.core;

import org.eclipse.core.runtime.Platform;

public class Debug {
  private static final Debug ourInstance = new Debug();

  public static Debug getInstance() {
    return ourInstance;
  }

  private static boolean isOn(String option) {
    return "true".equalsIgnoreCase(System.getProperty("jetbrains.teamcity.debug"))
        || "true".equalsIgnoreCase(Platform.getDebugOption(option));
  }

  public void log(String option, String message) {
    if (isOn(option)) {
      System.err.println("[" + option + "] " + message);
    }
  }

  public void log(String option, Throwable t) {
    if (isOn(option)) {
      System.err.print("[" + option + "] ");
      t.printStackTrace();
    }
  }

  public TimestampMarker createMarker(String option, String name) {
    return new TimestampMarker(option, name);
  }

  public static class TimestampMarker {
    private final String myOption;
    private final String myName;
    private final long myStart = System.currentTimeMillis();

    TimestampMarker(String option, String name) {
      myOption = option;
      myName = name;
    }

    public void report(String message) {
      ourInstance.log(myOption, String.format("%s: %s (%d ms)", myName, message, System.currentTimeMillis() - myStart));
    }

    public TimestampMarker createChild() {
      return new TimestampMarker(myOption, myName);
    }
  }
}
