// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): moves a ref with `git update-ref`.
package org.eclipse.jgit.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RefUpdate {
  public enum Result { NOT_ATTEMPTED, LOCK_FAILURE, NO_CHANGE, NEW, FORCED }

  private final Repository repo;
  private final String name;
  private ObjectId newId;
  private ObjectId oldId;
  private String logMessage;

  RefUpdate(Repository repo, String name) {
    this.repo = repo;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setNewObjectId(AnyObjectId id) {
    newId = id.toObjectId();
  }

  public ObjectId getNewObjectId() {
    return newId;
  }

  public ObjectId getOldObjectId() {
    return oldId;
  }

  /** appendStatus is ignored. */
  public void setRefLogMessage(String msg, boolean appendStatus) {
    logMessage = msg;
  }

  /** Sets the ref (for HEAD: the branch HEAD points to) to the new id, fast-forward or not. */
  public Result forceUpdate() throws IOException {
    oldId = repo.resolve(name);
    if (newId.equals(oldId)) return Result.NO_CHANGE;
    Result result = oldId == null ? Result.NEW : Result.FORCED;
    List<String> args = new ArrayList<String>();
    args.add("update-ref");
    if (logMessage != null && !logMessage.isEmpty()) {
      args.add("-m");
      args.add(logMessage);
    }
    args.add(name);
    args.add(newId.name());
    GitProcess p = GitProcess.exec(repo, null, null, args.toArray(new String[0]));
    // Lock failure is read here from git's error text containing "lock"; JGit returns LOCK_FAILURE
    // when it cannot create the ref's lock file.
    if (p.exitCode != 0 && p.err.contains("lock")) return Result.LOCK_FAILURE;
    p.check();
    repo.fireRefsChanged();
    return result;
  }
}
