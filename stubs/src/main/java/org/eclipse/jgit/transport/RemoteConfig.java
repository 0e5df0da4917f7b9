// Stand-in for JGit 0.8 (org.eclipse.jgit.transport): a [remote "name"] section of the repository config.
package org.eclipse.jgit.transport;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Config;

public class RemoteConfig {
  private final String name;
  private final List<URIish> uris = new ArrayList<URIish>();
  private final List<RefSpec> fetch = new ArrayList<RefSpec>();

  public RemoteConfig(Config rc, String name) throws URISyntaxException {
    this.name = name;
    for (String u : rc.getStringList("remote", name, "url")) uris.add(new URIish(u));
    // Only url and fetch are read here; JGit's RemoteConfig also reads push specs, push URLs, the
    // tag option and other keys.
    for (String f : rc.getStringList("remote", name, "fetch")) fetch.add(new RefSpec(f));
  }

  /** One per remote section, in config order. */
  public static List<RemoteConfig> getAllRemoteConfigs(Config rc) throws URISyntaxException {
    List<RemoteConfig> out = new ArrayList<RemoteConfig>();
    for (String n : rc.getSubsections("remote")) out.add(new RemoteConfig(rc, n));
    return out;
  }

  public String getName() {
    return name;
  }

  public List<URIish> getURIs() {
    return uris;
  }

  public List<RefSpec> getFetchRefSpecs() {
    return fetch;
  }
}
