// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): a tree object, its members looked up with `git ls-tree`.
package org.eclipse.jgit.lib;

import java.io.IOException;

public class Tree {
  private final Repository repo;
  private final ObjectId id;

  Tree(Repository repo, ObjectId id) {
    this.repo = repo;
    this.id = id;
  }

  public ObjectId getId() {
    return id;
  }

  /** The file at the '/'-separated path, or null when absent or not a regular/executable file. */
  public TreeEntry findBlobMember(String path) throws IOException {
    if (path.isEmpty()) return null;
    String out = GitProcess.exec(repo, null, null, "ls-tree", "-z", "--full-tree", id.name(), "--", path).check().text();
    int tab = out.indexOf('\t');
    if (tab < 0 || !out.substring(tab + 1).split("\0", 2)[0].equals(path)) return null;
    String[] f = out.substring(0, tab).split(" "); // mode type id
    if (!"blob".equals(f[1]) || FileMode.fromBits(Integer.parseInt(f[0], 8)) == FileMode.SYMLINK) return null;
    return new FileTreeEntry(repo, ObjectId.fromString(f[2]), path.substring(path.lastIndexOf('/') + 1));
  }

  @Override
  public String toString() {
    return "Tree[" + id.name() + "]";
  }
}
