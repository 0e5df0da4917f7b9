// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): the content of an object already read.
package org.eclipse.jgit.lib;

public class ObjectLoader {
  private final byte[] bytes;

  ObjectLoader(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes.clone();
  }
}
