// Stand-in for JGit 0.8 (org.eclipse.jgit.transport): the ref updates a push tried, with their statuses.
package org.eclipse.jgit.transport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PushResult {
  private final List<RemoteRefUpdate> updates = new ArrayList<RemoteRefUpdate>();

  public PushResult() {
  }

  void add(RemoteRefUpdate u) {
    updates.add(u);
  }

  public Collection<RemoteRefUpdate> getRemoteUpdates() {
    return Collections.unmodifiableList(updates);
  }
}
