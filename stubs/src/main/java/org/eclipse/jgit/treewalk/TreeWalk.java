// Stand-in for JGit 0.8 (org.eclipse.jgit.treewalk): walks the files of several trees at once (`git ls-tree -r`).
package org.eclipse.jgit.treewalk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.GitProcess;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class TreeWalk {
  private final Repository repo;
  /** Per tree: path -> {octal mode, id}. */
  private final List<Map<String, String[]>> trees = new ArrayList<Map<String, String[]>>();
  private TreeFilter filter;
  private Iterator<String> paths;
  private String current;

  public TreeWalk(Repository repo) {
    this.repo = repo;
  }

  public void reset() {
    trees.clear();
    paths = null;
    current = null;
  }

  public int addTree(AnyObjectId id) throws IOException {
    Map<String, String[]> entries = new HashMap<String, String[]>();
    // git ls-tree takes any tree-ish, so a commit id works here; JGit's addTree needs a tree id
    // and throws IncorrectObjectTypeException for a commit.
    for (String e : GitProcess.exec(repo, null, null, "ls-tree", "-r", "-z", "--full-tree", id.name()).check().text().split("\0")) {
      int tab = e.indexOf('\t');
      if (tab < 0) continue;
      String[] f = e.substring(0, tab).split(" "); // mode type id
      entries.put(e.substring(tab + 1), new String[] {f[0], f[2]});
    }
    trees.add(entries);
    paths = null;
    return trees.size() - 1;
  }

  public int getTreeCount() {
    return trees.size();
  }

  public void setFilter(TreeFilter filter) {
    this.filter = filter;
  }

  /** Ignored: the walk is always recursive (yields files only). */
  public void setRecursive(boolean b) {
  }

  /** Moves to the next path (union of all trees, git order) the filter includes. */
  public boolean next() throws IOException {
    if (paths == null) {
      TreeSet<String> all = new TreeSet<String>();
      for (Map<String, String[]> t : trees) all.addAll(t.keySet());
      paths = all.iterator();
    }
    while (paths.hasNext()) {
      current = paths.next();
      if (filter == null || filter.include(this)) return true;
    }
    current = null;
    return false;
  }

  public String getPathString() {
    return current;
  }

  /** MISSING when the nth tree lacks the current path. */
  public FileMode getFileMode(int nth) {
    String[] e = trees.get(nth).get(current);
    return e == null ? FileMode.MISSING : FileMode.fromBits(Integer.parseInt(e[0], 8));
  }

  /** Same id in both trees, or absent from both. */
  public boolean idEqual(int a, int b) {
    String[] x = trees.get(a).get(current);
    String[] y = trees.get(b).get(current);
    return x == null || y == null ? x == y : x[1].equals(y[1]);
  }
}
