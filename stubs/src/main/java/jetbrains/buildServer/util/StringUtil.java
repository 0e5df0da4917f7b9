// Stand-in for the host's shared utilities (jetbrains.buildServer.util): string helpers.
package jetbrains.buildServer.util;

public class StringUtil {
  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.trim().isEmpty();
  }
}
