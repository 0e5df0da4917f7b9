// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): a repository read and changed through the git command line.
package org.eclipse.jgit.lib;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Repository {
  private final File gitDir;
  private final Config config = new Config(this);
  private final List<RepositoryListener> listeners = new CopyOnWriteArrayList<RepositoryListener>();

  public Repository(File gitDir) throws IOException {
    this.gitDir = gitDir.getAbsoluteFile();
    GitProcess.run(this, "rev-parse", "--git-dir");
  }

  public File getDirectory() {
    return gitDir;
  }

  public Config getConfig() {
    return config;
  }

  /** The id the revision string names (not checked to exist for a full id), or null. */
  public ObjectId resolve(String revstr) throws IOException {
    String id = GitProcess.line(this, "rev-parse", "-q", "--verify", revstr);
    return id == null ? null : ObjectId.fromString(id);
  }

  public Commit mapCommit(String revstr) throws IOException {
    byte[] out = GitProcess.exec(this, (revstr + "^{commit}\n").getBytes(StandardCharsets.UTF_8), null,
        "cat-file", "--batch").check().out;
    int nl = 0;
    while (nl < out.length && out[nl] != '\n') nl++;
    String[] head = new String(out, 0, nl, StandardCharsets.UTF_8).split(" ");
    if (head.length != 3 || !"commit".equals(head[1])) return null;
    String raw = new String(out, nl + 1, Integer.parseInt(head[2]), StandardCharsets.UTF_8);
    return new Commit(this, ObjectId.fromString(head[0]), raw);
  }

  public Commit mapCommit(ObjectId id) throws IOException {
    return mapCommit(id.name());
  }

  /** The tree of the commit (or the tree) the revision string names, or null. */
  public Tree mapTree(String revstr) throws IOException {
    ObjectId id = resolve(revstr + "^{tree}");
    return id == null ? null : new Tree(this, id);
  }

  public RefUpdate updateRef(String name) {
    return new RefUpdate(this, name);
  }

  /** The ref the name finds (git's lookup rules), symbolic refs followed; null if none. */
  public Ref getRef(String name) throws IOException {
    String full = GitProcess.line(this, "rev-parse", "--symbolic-full-name", name);
    if (full == null) {
      String target = GitProcess.line(this, "symbolic-ref", "-q", name); // unborn branch
      return target == null ? null : new Ref(name, target, null);
    }
    return new Ref(name, full, resolve(full));
  }

  /** Every ref by full name, plus "HEAD"; each value names its symbolic target. */
  public Map<String, Ref> getAllRefs() {
    try {
      Map<String, Ref> refs = new TreeMap<String, Ref>();
      Ref head = getRef("HEAD");
      if (head != null && head.getObjectId() != null) refs.put("HEAD", head);
      for (String l : GitProcess.run(this, "for-each-ref", "--format=%(objectname) %(refname) %(symref)").split("\n")) {
        String[] f = l.split(" ", 3);
        if (f.length == 3) refs.put(f[1], new Ref(f[1], f[2].isEmpty() ? f[1] : f[2], ObjectId.fromString(f[0])));
      }
      return refs;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void addRepositoryChangedListener(RepositoryListener l) {
    listeners.add(l);
  }

  public void fireRefsChanged() {
    RefsChangedEvent event = new RefsChangedEvent(this);
    for (RepositoryListener l : listeners) l.refsChanged(event);
  }

  @Override
  public String toString() {
    return "Repository[" + gitDir + "]";
  }
}
