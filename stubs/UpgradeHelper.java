// Stand-in for the eG agent's UpgradeHelper interface: the hooks that its auto-upgrade calls on a helper.
public interface UpgradeHelper
  {

    void preInstallProcessing();

    void filePreProcessing(String DbCsv);

    void filePostProcessing(String DbCsv);

    void postInstallProcessing();
  }
