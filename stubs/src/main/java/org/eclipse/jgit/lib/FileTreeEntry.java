// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): a file (blob) entry of a tree.
package org.eclipse.jgit.lib;

import java.io.IOException;

public class FileTreeEntry extends TreeEntry {
  FileTreeEntry(Repository repo, ObjectId id, String name) {
    super(repo, id, name);
  }

  public ObjectLoader openReader() throws IOException {
    return new ObjectLoader(GitProcess.exec(getRepository(), null, null, "cat-file", "blob", getId().name()).check().out);
  }
}
