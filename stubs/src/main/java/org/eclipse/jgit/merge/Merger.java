// Stand-in for JGit 0.8 (org.eclipse.jgit.merge): a trivial three-way tree merge through
// `git read-tree -m --aggressive` into a temporary index and `git write-tree`.
package org.eclipse.jgit.merge;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.GitProcess;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

public class Merger {
  private static final String EMPTY_TREE = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";
  private final Repository db;
  private ObjectId resultTree;

  Merger(Repository db) {
    this.db = db;
  }

  /** Merges the two tips over their merge base (the empty tree when none); false when a path conflicts. */
  public boolean merge(AnyObjectId[] tips) throws IOException {
    String base = GitProcess.line(db, "merge-base", tips[0].name(), tips[1].name());
    File index = File.createTempFile("merge", ".index");
    index.delete();
    Map<String, String> env = Collections.singletonMap("GIT_INDEX_FILE", index.getPath());
    try {
      GitProcess.exec(db, null, env, "read-tree", "-i", "-m", "--aggressive", base == null ? EMPTY_TREE : base,
          tips[0].name(), tips[1].name()).check();
      GitProcess p = GitProcess.exec(db, null, env, "write-tree");
      resultTree = p.exitCode == 0 ? ObjectId.fromString(p.text().trim()) : null;
      return resultTree != null;
    } finally {
      index.delete();
    }
  }

  public ObjectId getResultTreeId() {
    return resultTree;
  }
}
