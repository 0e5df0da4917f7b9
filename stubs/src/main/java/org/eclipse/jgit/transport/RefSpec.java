// Stand-in for JGit 0.8 (org.eclipse.jgit.transport): a "[+]src[:dst]" ref mapping, "refs/x/*" wildcards allowed.
package org.eclipse.jgit.transport;

public class RefSpec {
  private final boolean force;
  private final String src;
  private final String dst;

  public RefSpec(String spec) {
    force = spec.startsWith("+");
    String s = force ? spec.substring(1) : spec;
    // No checks here: JGit throws IllegalArgumentException for a spec whose wildcards don't pair
    // up, while this stub accepts any text.
    int c = s.lastIndexOf(':');
    src = c == 0 ? null : c < 0 ? s : s.substring(0, c);
    dst = c < 0 || c == s.length() - 1 ? null : s.substring(c + 1);
  }

  private RefSpec(boolean force, String src, String dst) {
    this.force = force;
    this.src = src;
    this.dst = dst;
  }

  public String getSource() {
    return src;
  }

  public String getDestination() {
    return dst;
  }

  public boolean isForceUpdate() {
    return force;
  }

  public boolean isWildcard() {
    return src != null && src.endsWith("/*");
  }

  public boolean matchSource(String name) {
    return src != null && (isWildcard() ? name.startsWith(src.substring(0, src.length() - 1)) : name.equals(src));
  }

  /** "+refs/heads/*:refs/remotes/origin/*" with refs/heads/x gives "+refs/heads/x:refs/remotes/origin/x". */
  public RefSpec expandFromSource(String name) {
    if (!isWildcard()) return this;
    String d = dst == null || !dst.endsWith("/*") ? dst : dst.substring(0, dst.length() - 1) + name.substring(src.length() - 1);
    return new RefSpec(force, name, d);
  }

  @Override
  public String toString() {
    return (force ? "+" : "") + (src == null ? "" : src) + (dst == null ? "" : ":" + dst);
  }
}
