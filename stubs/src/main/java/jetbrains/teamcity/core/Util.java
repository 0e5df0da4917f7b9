// Stand-in for the host plug-in: status, resource and byte helpers.
package jetbrains.teamcity.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Util {
  public static final String PLUGIN_ID = "jetbrains.teamcity.core";

  public static IStatus createStatus(Throwable t) {
    return new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage() != null ? t.getMessage() : t.toString(), t);
  }

  public static IStatus createStatus(int severity, String message) {
    return new Status(severity, PLUGIN_ID, message);
  }

  public static IStatus createStatus(String message, List<Throwable> errors) {
    MultiStatus status = new MultiStatus(PLUGIN_ID, 0, message, null);
    for (Throwable t : errors) {
      status.add(createStatus(t));
    }
    return status;
  }

  public static Version getBundleVersion(Bundle bundle) {
    return bundle.getVersion();
  }

  /** The location, also for a handle of a missing resource (project location + project-relative path). */
  public static IPath getLocation(IResource resource) {
    IPath location = resource.getLocation();
    IProject project = resource.getProject();
    if (location == null && project != null && project.getLocation() != null) {
      location = project.getLocation().append(resource.getProjectRelativePath());
    }
    return location;
  }

  /** The workspace files mapped to the given absolute OS paths, removed ones included (as handles). */
  public static IFile[] findFiles(String[] osPaths, IProgressMonitor monitor) throws CoreException {
    List<IFile> out = new ArrayList<IFile>();
    for (String path : osPaths) {
      out.addAll(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new File(path).toURI())));
    }
    return out.toArray(new IFile[out.size()]);
  }

  public static String toNativePath(String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  public static IResource[] traverse(ResourceMapping[] mappings) throws CoreException {
    LinkedHashSet<IResource> out = new LinkedHashSet<IResource>();
    for (ResourceMapping mapping : mappings) {
      for (ResourceTraversal traversal : mapping.getTraversals(ResourceMappingContext.LOCAL_CONTEXT, null)) {
        for (IResource resource : traversal.getResources()) {
          out.add(resource);
        }
      }
    }
    return out.toArray(new IResource[out.size()]);
  }

  public static IResource[] getResources(SyncInfo[] infos) {
    IResource[] out = new IResource[infos.length];
    for (int i = 0; i < infos.length; i++) {
      out[i] = infos[i].getLocal();
    }
    return out;
  }

  /** Writes value as 8 big-endian bytes at offset; returns buf. */
  public static byte[] putLong(byte[] buf, int offset, long value) {
    for (int i = 7; i >= 0; i--) {
      buf[offset + i] = (byte) value;
      value >>>= 8;
    }
    return buf;
  }

  public static long getLong(byte[] buf, int offset) {
    long value = 0;
    for (int i = 0; i < 8; i++) {
      value = (value << 8) | (buf[offset + i] & 0xFF);
    }
    return value;
  }
}
