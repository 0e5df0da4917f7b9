/*
 * JGit helpers: pick a repository's first configured remote, and classify one TreeWalk entry by
 * comparing tree 0 with trees 1 to nTrees-1.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import java.net.URISyntaxException;
import java.util.List;

import jetbrains.teamcity.vcs.git.GitChangeType;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitUtils {
  /**
   * Extract Git remote config from the repository configuration.
   * @param repo
   * @return remote config, may be {@code null}
   * @throws URISyntaxException
   */
  @Nullable
  public static RemoteConfig getConfig(@NotNull Repository repo) throws URISyntaxException {
    // Returns null when no remote is configured; otherwise the first remote in list order.
    final List<RemoteConfig> configs = RemoteConfig.getAllRemoteConfigs(repo.getConfig());
    return configs.isEmpty() ? null : configs.get(0);
  }

  @NotNull
  public static GitChangeType classifyChange(int nTrees, @NotNull final TreeWalk tw) {
    final FileMode mode0 = tw.getFileMode(0);
    if (FileMode.MISSING.equals(mode0)) {
      for (int i = 1; i < nTrees; i++) {
        if (FileMode.MISSING.equals(tw.getFileMode(i)))
          return GitChangeType.UNCHANGED;
      }
      return GitChangeType.DELETED;
    }

    boolean fileAdded = true;
    for (int i = 1; i < nTrees; i++) {
      if (!FileMode.MISSING.equals(tw.getFileMode(i))) {
        fileAdded = false;
        break;
      }
    }
    if (fileAdded)
      return GitChangeType.ADDED;

    boolean fileModified = true;
    for (int i = 1; i < nTrees; i++) {
      if (tw.idEqual(0, i)) {
        fileModified = false;
        break;
      }
    }
    if (fileModified)
      return GitChangeType.MODIFIED;

    // Reached only when some other tree holds the same object id, so only the mode bits can still
    // differ.
    final int modeBits0 = mode0.getBits();

    boolean fileModeModified = true;
    for (int i = 1; i < nTrees; i++) {
      final int modebits = tw.getFileMode(i).getBits();
      if (modebits == modeBits0) {
        fileModeModified = false;
        break;
      }
    }
    if (fileModeModified)
      return GitChangeType.FILE_MODE_CHANGED;

    return GitChangeType.UNCHANGED;
  }
}
