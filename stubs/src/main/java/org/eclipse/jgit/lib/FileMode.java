// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): the mode bits of a tree entry.
package org.eclipse.jgit.lib;

public final class FileMode {
  public static final FileMode TREE = new FileMode(040000);
  public static final FileMode SYMLINK = new FileMode(0120000);
  public static final FileMode REGULAR_FILE = new FileMode(0100644);
  public static final FileMode EXECUTABLE_FILE = new FileMode(0100755);
  public static final FileMode GITLINK = new FileMode(0160000);
  public static final FileMode MISSING = new FileMode(0);

  private final int bits;

  private FileMode(int bits) {
    this.bits = bits;
  }

  public static FileMode fromBits(int bits) {
    switch (bits & 0170000) {
      case 040000: return TREE;
      case 0100000: return (bits & 0111) != 0 ? EXECUTABLE_FILE : REGULAR_FILE;
      case 0120000: return SYMLINK;
      case 0160000: return GITLINK;
      default: return bits == 0 ? MISSING : new FileMode(bits);
    }
  }

  public int getBits() {
    return bits;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FileMode && ((FileMode) o).bits == bits;
  }

  @Override
  public int hashCode() {
    return bits;
  }

  @Override
  public String toString() {
    return String.format("%06o", bits);
  }
}
