// Stand-in for the host plug-in: tells listeners about projects opened or closed, from workspace change events.
package jetbrains.teamcity.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;

public class ProjectStateDispatcher implements IResourceChangeListener {
  private static ProjectStateDispatcher ourInstance;
  private final List<IProjectStateChangedListener> myListeners = new CopyOnWriteArrayList<IProjectStateChangedListener>();

  public interface IProjectStateChangedListener {
    void projectOpened(IProject... projects);

    void projectClosed(IProject... projects);
  }

  public static synchronized ProjectStateDispatcher getInstance() {
    if (ourInstance == null) {
      ourInstance = new ProjectStateDispatcher();
      ResourcesPlugin.getWorkspace().addResourceChangeListener(ourInstance, IResourceChangeEvent.POST_CHANGE);
    }
    return ourInstance;
  }

  public void addListener(IProjectStateChangedListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(IProjectStateChangedListener listener) {
    myListeners.remove(listener);
  }

  /**
   * Opening or closing shows as a project delta with the OPEN flag; isOpen() tells which. A project
   * added already open counts as opened, a removed one as closed.
   */
  public void resourceChanged(IResourceChangeEvent event) {
    if (event.getDelta() == null) {
      return;
    }
    List<IProject> opened = new ArrayList<IProject>();
    List<IProject> closed = new ArrayList<IProject>();
    for (IResourceDelta delta : event.getDelta().getAffectedChildren()) {
      if (!(delta.getResource() instanceof IProject)) {
        continue;
      }
      IProject project = (IProject) delta.getResource();
      boolean openFlag = (delta.getFlags() & IResourceDelta.OPEN) != 0;
      if (delta.getKind() == IResourceDelta.REMOVED) {
        closed.add(project);
      } else if (delta.getKind() == IResourceDelta.ADDED && project.isOpen()) {
        opened.add(project);
      } else if (delta.getKind() == IResourceDelta.CHANGED && openFlag) {
        (project.isOpen() ? opened : closed).add(project);
      }
    }
    for (IProjectStateChangedListener listener : myListeners) {
      if (!opened.isEmpty()) {
        listener.projectOpened(opened.toArray(new IProject[opened.size()]));
      }
      if (!closed.isEmpty()) {
        listener.projectClosed(closed.toArray(new IProject[closed.size()]));
      }
    }
  }
}
