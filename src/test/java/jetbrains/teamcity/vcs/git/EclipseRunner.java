/*
 * JUnit runner that starts the platform with a fresh temporary workspace, then runs the test class
 * as loaded by the plug-in bundle's class loader instead of the class JUnit handed in.
 */
package jetbrains.teamcity.vcs.git;

import java.nio.file.Files;

import jetbrains.teamcity.example.Boot;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Boots Eclipse once per JVM and runs the test class as loaded through the plug-in bundle (the test
 * classes are a fragment of it), so tests run inside the real platform.
 */
public class EclipseRunner extends BlockJUnit4ClassRunner {
  public EclipseRunner(Class<?> testClass) throws Exception {
    super(load(testClass));
  }

  private static Class<?> load(Class<?> testClass) throws Exception {
    Boot.start(Files.createTempDirectory("workspace").toFile());
    // Only the name of the class JUnit passed is used; the class that actually runs is the
    // bundle-loaded one.
    return Boot.bundle("jetbrains.teamcity.vcs.git").loadClass(testClass.getName());
  }
}
