// Stand-in for the host's shared utilities (jetbrains.buildServer.util): file path helpers.
package jetbrains.buildServer.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

public class FileUtil {
  /** The path of file relative to base, with File.separator; null when file is not under base. */
  public static String getRelativePath(File base, File file) {
    String relative = relativize(base.getAbsoluteFile().toPath().normalize(), file.getAbsoluteFile().toPath().normalize());
    if (relative == null) {
      try {
        relative = relativize(base.getCanonicalFile().toPath(), file.getCanonicalFile().toPath());
      } catch (IOException e) {
        return null;
      }
    }
    return relative;
  }

  private static String relativize(Path base, Path file) {
    return file.startsWith(base) ? base.relativize(file).toString() : null;
  }

  /** Forward slashes, "." and ".." resolved, no leading "./". */
  public static String normalizeRelativePath(String path) {
    if (path == null) {
      return null;
    }
    Deque<String> segments = new ArrayDeque<String>();
    for (String segment : path.replace('\\', '/').split("/")) {
      if (segment.isEmpty() || ".".equals(segment)) {
        continue;
      }
      if ("..".equals(segment) && !segments.isEmpty() && !"..".equals(segments.peekLast())) {
        segments.removeLast();
      } else {
        segments.addLast(segment);
      }
    }
    return String.join("/", segments);
  }
}
