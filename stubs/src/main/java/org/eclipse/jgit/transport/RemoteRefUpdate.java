// Stand-in for JGit 0.8 (org.eclipse.jgit.transport): one remote ref to push, and what became of it.
package org.eclipse.jgit.transport;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

public class RemoteRefUpdate {
  public enum Status {
    NOT_ATTEMPTED, UP_TO_DATE, REJECTED_NONFASTFORWARD, REJECTED_NODELETE, REJECTED_REMOTE_CHANGED,
    REJECTED_OTHER_REASON, NON_EXISTING, AWAITING_REPORT, OK
  }

  private final String srcRef;
  final String remoteName;
  final boolean force;
  final String trackingRef;
  final ObjectId newId;
  private Status status = Status.NOT_ATTEMPTED;
  private String message;

  /** srcRef: ref name or id to push (null deletes); localName: tracking ref to move after the push, or null. */
  RemoteRefUpdate(Repository db, String srcRef, String remoteName, boolean forceUpdate, String localName) throws IOException {
    this.srcRef = srcRef;
    this.remoteName = remoteName;
    force = forceUpdate;
    trackingRef = localName;
    newId = srcRef == null ? null : db.resolve(srcRef);
    if (srcRef != null && newId == null) throw new IOException("Source ref " + srcRef + " doesn't resolve to any object.");
  }

  void report(String line) {
    String[] f = line.split("\t", 3);
    String summary = f.length > 2 ? f[2] : "";
    int open = summary.indexOf(" (");
    // Only UP_TO_DATE, REJECTED_NONFASTFORWARD, REJECTED_OTHER_REASON and OK are ever set here;
    // JGit also reports statuses such as REJECTED_NODELETE and NON_EXISTING.
    switch (line.charAt(0)) {
      case '=':
        status = Status.UP_TO_DATE;
        break;
      case '!':
        message = open >= 0 && summary.endsWith(")") ? summary.substring(open + 2, summary.length() - 1) : null;
        boolean nonFastForward = summary.contains("non-fast-forward") || summary.contains("fetch first");
        status = nonFastForward ? Status.REJECTED_NONFASTFORWARD : Status.REJECTED_OTHER_REASON;
        break;
      default:
        status = Status.OK;
    }
  }

  public Status getStatus() {
    return status;
  }

  /** git's reason for a rejection, else null. */
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "RemoteRefUpdate[remoteName=" + remoteName + ", " + status + ", " + (newId == null ? null : newId.name())
        + ", srcRef=" + srcRef + (force ? ", forceUpdate" : "") + ", message=" + message + "]";
  }
}
