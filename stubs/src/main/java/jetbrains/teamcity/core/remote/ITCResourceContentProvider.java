// Stand-in for the host plug-in: the content of a resource sent with a remote run.
package jetbrains.teamcity.core.remote;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

public interface ITCResourceContentProvider {
  InputStream getContent() throws CoreException;

  String getContentId();

  int getType();

  long length();
}
