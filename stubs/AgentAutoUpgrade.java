// Stand-in for the eG agent's auto-upgrade (the host): loads the helper from the install directory
// and calls its UpgradeHelper hooks in order.
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class AgentAutoUpgrade
  {

    public static void main(String[] args) throws Exception
      {
        if (args.length < 2)
          {
            System.err.println("usage: java -cp target/classes AgentAutoUpgrade <installDir> <helperClass>");
            return;
          }
        String installDir = args[0];
        if (!installDir.endsWith(File.separator))
          {
            installDir = installDir + File.separator;
          }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(installDir).toURI().toURL()},
                                                   AgentAutoUpgrade.class.getClassLoader());
        UpgradeHelper helper = (UpgradeHelper) loader.loadClass(args[1]).getConstructor(String.class)
                                                     .newInstance(installDir);
        helper.preInstallProcessing();
        helper.filePreProcessing("");
        helper.filePostProcessing("");
        helper.postInstallProcessing();
        loader.close();
      }
  }
