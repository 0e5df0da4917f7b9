// Stand-in for the Eclipse launcher (the host program's part): boots a real Equinox with every bundle on
// the class path and a workspace folder; used by the start (main) and by the tests. App side only.
package jetbrains.teamcity.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleRevision;

public final class Boot {
  private static BundleContext ourContext;

  /**
   * Starts Eclipse once per JVM with the given workspace folder; later calls return the running
   * framework.
   */
  public static synchronized BundleContext start(File workspace) throws Exception {
    if (ourContext != null) return ourContext;
    StringBuilder bundles = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      File file = new File(entry).getAbsoluteFile();
      String name = symbolicName(file);
      if (name == null || "org.eclipse.osgi".equals(name) || "org.eclipse.team.ui".equals(name)) continue;
      boolean early = "org.apache.felix.scr".equals(name) || "org.eclipse.equinox.common".equals(name);
      if (bundles.length() > 0) bundles.append(',');
      bundles.append("reference:file:").append(file.getPath()).append(early ? "@1:start" : "@start");
    }
    Map<String, String> props = new HashMap<String, String>();
    props.put("osgi.bundles", bundles.toString());
    props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
    props.put("osgi.configuration.area", Files.createTempDirectory("eclipse-config").toUri().toString());
    props.put("eclipse.ignoreApp", "true");
    props.put("osgi.noShutdown", "true");
    props.put("osgi.parentClassloader", "app");
    props.put("osgi.compatibility.bootdelegation", "false");
    props.put("org.osgi.framework.bootdelegation",
        "org.eclipse.team.ui.synchronize,org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*");
    EclipseStarter.setInitialProperties(props);
    BundleContext context = EclipseStarter.startup(new String[0], null);
    for (Bundle bundle : context.getBundles()) {
      boolean fragment = (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0;
      if (!fragment && (bundle.getState() == Bundle.RESOLVED || bundle.getState() == Bundle.STARTING)) bundle.start();
    }
    ourContext = context;
    return context;
  }

  public static Bundle bundle(String symbolicName) {
    for (Bundle bundle : ourContext.getBundles()) {
      if (symbolicName.equals(bundle.getSymbolicName())) return bundle;
    }
    throw new IllegalStateException("Bundle not started: " + symbolicName);
  }

  private static String symbolicName(File file) throws Exception {
    Manifest manifest = null;
    if (file.isDirectory()) {
      File mf = new File(file, "META-INF/MANIFEST.MF");
      if (mf.isFile()) {
        try (InputStream in = new FileInputStream(mf)) {
          manifest = new Manifest(in);
        }
      }
    } else if (file.isFile()) {
      try (JarFile jar = new JarFile(file)) {
        manifest = jar.getManifest();
      }
    }
    String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    return name == null ? null : name.split(";")[0].trim();
  }

  /**
   * The start: {@code Boot <workspace folder> <project folder>... [--comment <text>]}. Runs the host's
   * part ({@link Example}) inside the stand-in bundle and exits with its code.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: Boot <workspace folder> <project folder>... [--comment <text>]");
      System.exit(2);
    }
    start(new File(args[0]));
    Class<?> example = bundle("org.eclipse.egit.core").loadClass("jetbrains.teamcity.example.Example");
    int code = (Integer) example.getMethod("run", String[].class).invoke(null, (Object) args);
    EclipseStarter.shutdown();
    System.exit(code);
  }
}
