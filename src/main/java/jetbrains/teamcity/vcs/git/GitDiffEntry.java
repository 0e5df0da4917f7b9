/*
 * Immutable pair of an absolute path and a commit id; both values are stored as given, nulls
 * included.
 */
package jetbrains.teamcity.vcs.git;

/**
 * One changed file: its absolute file system path and the id of the commit that changed it.
 */
public class GitDiffEntry {
  private final String myAbsolutePath;
  private final String myRevision;

  public GitDiffEntry(String absolutePath, String revision) {
    myAbsolutePath = absolutePath;
    myRevision = revision;
  }

  public String getAbsolutePath() {
    return myAbsolutePath;
  }

  public String getRevision() {
    return myRevision;
  }

  @Override
  public String toString() {
    // Prints as "path (revision)", for example "/w/a.txt (c1)".
    return String.format("%s (%s)", myAbsolutePath, myRevision);
  }
}
