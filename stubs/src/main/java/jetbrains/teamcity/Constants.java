// Stand-in for the host plug-in: shared constants (null monitor, project persistent property keys).
package jetbrains.teamcity;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;

public class Constants {
  public static final IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

  public static class ProjectProps {
    private static final String QUALIFIER = "jetbrains.teamcity.core";
    public static final QualifiedName GIT_LOCAL_REF_KEY = new QualifiedName(QUALIFIER, "git.localref");
    public static final QualifiedName GIT_REMOTE_REF_KEY = new QualifiedName(QUALIFIER, "git.remoteref");
    public static final QualifiedName GIT_ENABLE_PROJECT_PROPS = new QualifiedName(QUALIFIER, "git.enable.project.props");
    public static final QualifiedName GIT_ENABLE_REFS_SETTINGS = new QualifiedName(QUALIFIER, "git.enable.refs.settings");
  }
}
