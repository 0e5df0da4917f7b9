// Stand-in for JGit 0.8 (org.eclipse.jgit.transport): result of a fetch (nothing recorded).
package org.eclipse.jgit.transport;

public class FetchResult {
}
