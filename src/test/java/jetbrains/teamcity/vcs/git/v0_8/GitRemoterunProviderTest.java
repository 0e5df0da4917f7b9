/*
 * Checks that the host's extension registry yields exactly one active Git remote-run provider.
 * Once a fixture is started, the provider, its change set manager and its subscriber must share
 * single instances. The project must be the subscriber's only root, and the repository must be
 * found under .git.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.vcs.git.EclipseRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Activation and wiring of the provider the host loads from the extension registry. */
@RunWith(EclipseRunner.class)
public class GitRemoterunProviderTest {
  private GitFixture myFixture;

  @After
  public void tearDown() throws Exception {
    if (myFixture != null) myFixture.close();
  }

  @Test
  public void providerIsActiveAndHandsOutOneManagerAndSubscriber() throws Exception {
    IRemoteRunProvider[] providers = Activator.getDefault().getProvider().getRemoteRunProviders();
    assertEquals(1, providers.length);
    assertTrue(providers[0] instanceof GitRemoterunProvider);
    assertTrue(providers[0].isActive());

    myFixture = new GitFixture();
    myFixture.commit("init", "a.txt=a");
    myFixture.start();
    GitRemoterunProvider provider = myFixture.provider;
    // Repeated calls return the manager the fixture already created rather than a new one.
    assertSame(myFixture.manager, provider.createChangeSetManager(null));
    assertSame(myFixture.subscriber, provider.getSubscriber());
    assertSame(myFixture.subscriber, myFixture.manager.getSubscriber());
    assertEquals(Arrays.asList(myFixture.project), Arrays.asList(myFixture.subscriber.roots()));
    assertTrue(myFixture.subscriber.getProvider().getGitRepo().getDirectory().getPath().endsWith(".git"));

    provider.dispose();
    // Cleared so that the fixture's close does not dispose the provider a second time.
    myFixture.provider = null;
    myFixture.file("a.txt").getProject().close(null);
    assertEquals(1, myFixture.subscriber.roots().length); // disposed: no longer listens to project events
  }
}
