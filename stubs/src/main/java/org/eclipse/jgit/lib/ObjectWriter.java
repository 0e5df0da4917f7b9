// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): writes commits with `git commit-tree`.
package org.eclipse.jgit.lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectWriter {
  private final Repository repo;

  public ObjectWriter(Repository repo) {
    this.repo = repo;
  }

  public ObjectId writeCommit(Commit c) throws IOException {
    List<String> args = new ArrayList<String>(Arrays.asList("commit-tree", "--no-gpg-sign", c.getTreeId().name()));
    for (ObjectId p : c.getParentIds()) {
      args.add("-p");
      args.add(p.name());
    }
    Map<String, String> env = new HashMap<String, String>();
    ident(env, "AUTHOR", c.getAuthor());
    ident(env, "COMMITTER", c.getCommitter());
    byte[] msg = (c.getMessage() == null ? "" : c.getMessage()).getBytes(StandardCharsets.UTF_8);
    // The id is whatever `git commit-tree` prints after it writes the commit, so a git executable
    // must be on the path; JGit writes the object itself.
    return ObjectId.fromString(GitProcess.exec(repo, msg, env, args.toArray(new String[0])).check().text().trim());
  }

  private static void ident(Map<String, String> env, String who, PersonIdent p) {
    if (p == null) return;
    env.put("GIT_" + who + "_NAME", p.getName());
    env.put("GIT_" + who + "_EMAIL", p.getEmailAddress());
    env.put("GIT_" + who + "_DATE", "@" + p.getWhen().getTime() / 1000 + " " + PersonIdent.zone(p.getTimeZoneOffset()));
  }
}
