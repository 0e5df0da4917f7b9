/*
 * Lets the platform treat a GitCommit set as a resource model element. The model object is the set
 * itself, projects are derived from the set's resources, and traversal covers exactly those
 * resources under the standard resource model provider.
 */
package jetbrains.teamcity.vcs.git;

import java.util.LinkedHashSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Maps a commit change set to its resources: one traversal of depth zero over every resource the
 * set holds.
 */
public class GitCommitResourceMapping extends ResourceMapping {
  private final GitCommit myCommit;

  public GitCommitResourceMapping(GitCommit commit) {
    myCommit = commit;
  }

  @Override
  public Object getModelObject() {
    return myCommit;
  }

  @Override
  public String getModelProviderId() {
    return ModelProvider.RESOURCE_MODEL_PROVIDER_ID;
  }

  @Override
  public IProject[] getProjects() {
    // A linked set drops repeated projects while keeping the order in which resources first name
    // them, and an empty set yields an empty array.
    LinkedHashSet<IProject> projects = new LinkedHashSet<IProject>();
    for (IResource resource : myCommit.getResources()) {
      projects.add(resource.getProject());
    }
    return projects.toArray(new IProject[projects.size()]);
  }

  @Override
  public ResourceTraversal[] getTraversals(ResourceMappingContext context, IProgressMonitor monitor) {
    // With depth zero, a folder in the set is visited alone, without its children.
    return new ResourceTraversal[] { new ResourceTraversal(myCommit.getResources(), IResource.DEPTH_ZERO, IResource.NONE) };
  }
}
