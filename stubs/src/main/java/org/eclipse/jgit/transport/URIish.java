// Stand-in for JGit 0.8 (org.eclipse.jgit.transport): a remote location as git accepts it (path or URL), kept verbatim.
package org.eclipse.jgit.transport;

import java.net.URISyntaxException;

public class URIish {
  private final String uri;

  public URIish(String s) throws URISyntaxException {
    // Only null or blank text is refused here; JGit also refuses text that matches no URI-ish
    // form.
    if (s == null || s.trim().isEmpty()) throw new URISyntaxException(String.valueOf(s), "Cannot parse Git URI-ish");
    uri = s;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof URIish && uri.equals(((URIish) o).uri);
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }

  @Override
  public String toString() {
    return uri;
  }
}
