/*
 * Upgrades the agent's bundled Java runtime during an automatic upgrade, as an UpgradeHelper whose
 * only working hook is postInstallProcessing. That method makes the unpacked jre_new executable
 * and runs its java -version. If a version is read and its 32/64-bit build matches the installed
 * jre, it swaps jre_new into jre, keeping the old runtime as jre_ega_lin_725_1I long enough to
 * carry its security files across, and then deletes that backup. In every other case it deletes
 * jre_new. The helpers run shell commands through Runtime.exec, parse the stderr of java -version,
 * and append progress to autoupgrade.log; the helper's own class file is removed at the end.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ega_lin_725_1I implements UpgradeHelper
  {

    EgUtilities egu;

    /**
     * Paths are built by plain concatenation, such as egInstallDir + "jre_new", so this must end
     * with a separator; commands are split on whitespace by Runtime.exec, so it must also contain
     * no spaces.
     */
    private String egInstallDir = null;

    private String egAgentAutoUpgradeOut = null;

    public static final String fileSeparator = System.getProperty("file.separator");

    public boolean isNotCoruptJRE = false;

    public boolean isCurrentJRE13 = false;

    ArrayList jreErrorList = new ArrayList();

    public ega_lin_725_1I(String install_dir)
      {

        egu = EgUtilities.createInstance();

        egInstallDir = install_dir;

        // With an install dir of "/opt/agent_home/" this gives
        // "/opt/agent_home/agent/logs/autoupgrade.log"; every log write appends to this file.
        egAgentAutoUpgradeOut = egInstallDir + "agent" + fileSeparator + "logs" + fileSeparator +
                                "autoupgrade.log";

      }

    public void preInstallProcessing()
      {

        // No Pre-Installation processing is required in this case

      }

    public void filePreProcessing(String DbCsv)
      {

        // No File Pre-Processing is required in this case
      }

    public void filePostProcessing(String DbCsv)
      {

        // No File Post-Processing is required in this case

      }

    /**
     * Decides between installing and discarding jre_new; flag true at the end means jre_new is
     * deleted, and false means the old runtime backup is deleted.
     */
    public void postInstallProcessing()
      {

        boolean flag = false;

        String strJreVersion = null;

        try
          {
            // java under jre_new must be executable before getJDKVersion and getJreInfo can run
            // it; the chmod exit status is not checked, and a run that still fails simply yields
            // no version.
            executeCommand("chmod -R +x " + egInstallDir + "jre_new");
            Thread.currentThread().sleep(10000);
            // Checking OLD and NEW Jre version

            String strJre_newDir = egInstallDir + "jre_new";
            // A null or empty version, which covers a failed exec or output without a quoted
            // version, leads straight to flag = true and removal of jre_new.
            strJreVersion = getJDKVersion(egInstallDir + "jre_new");
            writeToAgentAutoUpgradeLog("", "", "postInstallProcessing -------- strJreVersion    ----- " +
                                                strJreVersion);
            if ((strJreVersion != null) && (strJreVersion.length() > 0))
              {
                boolean isValid = isValidVersion(strJre_newDir);
                if (isValid == true)
                  {
                    String egInstallDir_jre = egInstallDir + "jre";
                    // getJreInfo reports only "32bit" or "64bit", so this compares the bitness of
                    // the two runtimes, not their version numbers.
                    boolean isSame = isSameJRE(egInstallDir_jre,
                                               strJre_newDir);
                    if (isSame)
                      {
                        // Set before the moves so that an exception thrown by either move leaves
                        // flag true and the cleanup below removes jre_new rather than the backup.
                        flag = true;
                        // The old runtime is renamed first to free the name jre; if this fails,
                        // nothing has moved yet and the exception aborts the swap.
                        if (!executeCommand("mv " + egInstallDir + "jre " + egInstallDir +
                                            "jre_ega_lin_725_1I"))
                          {
                            throw new Exception("Cannot move jre to jre_ega_lin_725_1I");
                          }
                        Thread.currentThread().sleep(6000);
                        // If jre_new cannot take the name, the old runtime is moved back so an
                        // installed jre still exists before the exception is thrown.
                        if (!executeCommand("mv " + egInstallDir + "jre_new " + egInstallDir + "jre"))
                          {
                            executeCommand("mv " + egInstallDir + "jre_ega_lin_725_1I " + egInstallDir + "jre");
                            throw new Exception("Cannot move jre_new to jre");
                          }
                        Thread.currentThread().sleep(6000);
                        // cp overwrites the new runtime's cacerts with the old one, so
                        // certificates added to the old store carry over; its exit status is
                        // ignored.
                        executeCommand("cp " + egInstallDir + "jre_ega_lin_725_1I/lib/security/cacerts " +
                                       egInstallDir + "jre/lib/security");
                        // From here the swap counts as done, so the backup directory will be
                        // deleted even if the copies below fail.
                        flag = false;
                        String oldVersionJrePath = egInstallDir + "jre_ega_lin_725_1I";
                        String newVersionJrePath = egInstallDir + "/jre";
                        String oldJREFile = oldVersionJrePath + "/lib/security/";
                        String newJREFile = newVersionJrePath + "/lib/security/";

                        try
                          {
                            File jreDir = new File(newVersionJrePath + "/lib/security_backup/");

                            if (!(jreDir.exists()))
                              {
                                jreDir.mkdirs();

                              }
                          }
                        catch (Exception ex)
                          {
                            ex.printStackTrace();
                          }
                        // The old security directory is then copied twice: into security_backup,
                        // and into the new security directory, where copyFiles adds only files the
                        // new runtime lacks.
                        createDirIfNeeded(newVersionJrePath + "/lib/security_backup/");
                        copyFilesOverwriting(oldJREFile, newVersionJrePath + "/lib/security_backup/");
                        copyFiles(oldJREFile, newJREFile);
                      }
                    else
                      {
                        flag = true;
                      }
                  }
                else
                  {
                    flag = true;
                  }
              }
            else
              {
                flag = true;
              }
          }
        catch (Exception ex)
          {
            writeToAgentAutoUpgradeLog("", "",
                                       "postInstallProcessing ----------- Exception = " + ex);
          }
        // check for incompatible jre
        writeToAgentAutoUpgradeLog("", "",
                                   "postInstallProcessing ----------- flag = " + flag);
        // This cleanup runs after the try, so it also runs when an exception was caught.
        if (flag)
          {
            // flag = true then remove new jre(jre_new)
            File newJreDirectory = new File(egInstallDir + "jre_new");
            writeToAgentAutoUpgradeLog("", "",
                                       "This JRE is not compatible for this box");
            if (newJreDirectory.exists() == true)
              {
                deleteDir(newJreDirectory);
              }
          }
        else
          {
            // Remove the backed-up old version of Jre
            File jre_ega_lin_725_1I = new File(egInstallDir + "jre_ega_lin_725_1I");
            if (jre_ega_lin_725_1I.exists() == true)
              {
                deleteDir(jre_ega_lin_725_1I);
              }
          }
        // delete helper file
        writeToAgentAutoUpgradeLog("", "",
                                   "Deleting the helper class ega_lin_725_1I.class");
        // The helper class file is removed on every path, whether or not the runtime was replaced.
        File file = new File(egInstallDir + "ega_lin_725_1I.class");

        if (file.exists())
          {
            file.delete();
          }
        writeToAgentAutoUpgradeLog("", "",
                                   "Deleted helper class ega_lin_725_1I.class");

      }

    /**
     * Starts the command and returns a three-slot array: slot 1 reads stdout and slot 2 reads
     * stderr, while slot 0 stays null. It returns null if exec throws, and callers that then index
     * the array land in their own catch blocks.
     */
    public static BufferedReader[] executeCmd(String strCommand)
      {
        Runtime r = Runtime.getRuntime();
        Process p;
        BufferedReader br[] = new BufferedReader[3];
        try
          {
            p = r.exec(strCommand);
            br[1] = new BufferedReader(new InputStreamReader(p.getInputStream()));
            br[2] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            return br;
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        return null;
      }

    /**
     * Deletes depth first: a directory's children go before the directory itself. It stops and
     * returns false at the first child that cannot be deleted. A plain file falls straight through
     * to dir.delete().
     */
    public static boolean deleteDir(File dir)
      {
        if (dir.isDirectory())
          {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
              {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                  {
                    return false;
                  }
              }
          }
        return dir.delete();
      }

    /**
     * java -version writes to stderr, so only slot 2 of executeCmd is read; the last line starting
     * with "java version" decides the result, and any exception yields null.
     */
    public String getJDKVersion(String p_jdkHome)
      {
        String returnValue = null;
        try
          {
            String cmd = p_jdkHome + File.separator + "bin" + File.separator + "java -version";
            writeToAgentAutoUpgradeLog("", "", "getJDKVersion ----cmd ------  " + cmd);
            BufferedReader br[] = executeCmd(cmd);
            String strLine = "";
            int d = 0;
            while ((strLine = br[2].readLine()) != null)
              {

                if (strLine.startsWith("java version"))
                  {
                    String str1 = "";
                    // Splitting on double quotes turns a line such as java version "X" into the
                    // tokens "java version " and "X", so d is 2, the first token is dropped and
                    // the loop appends only X; a line with no quotes gives d = 1 and an empty
                    // result.
                    StringTokenizer st = new StringTokenizer(strLine, "\"");
                    d = st.countTokens();
                    writeToAgentAutoUpgradeLog("", "",
                                               "getJDKVersion ---- d=st.countTokens()------ d = " +
                                               d);
                    String junk = st.nextToken();
                    writeToAgentAutoUpgradeLog("", "",
                                               "getJDKVersion ----junk =st.nextToken(); ------  junk = " +
                                               junk);
                    for (int j = 1; j < d; j++)
                      {
                        str1 = str1 + st.nextToken();
                        writeToAgentAutoUpgradeLog("", "",
                                                   "getJDKVersion ----str ------  " + str1);
                      }
                    returnValue = str1;

                  }
              }
            br[2].close();
          }
        catch (Exception e)
          {
            return null;
          }
        writeToAgentAutoUpgradeLog("", "",
                                   "getJDKVersion ----returnValue ------  " +
                                       returnValue);

        return returnValue;
      }

    /**
     * Takes its result from the runtime at p_jdkHome; the installed jre's version is read only for
     * the log.
     */
    public boolean isValidVersion(String p_jdkHome)
      {

        boolean result = false;
        String newJDKVersion = "";
        int version = 0;
        try
          {
            String jdkHome = egInstallDir + "jre";
            // find an existing jdk version
            String oldJDKVersion = getJDKVersion(jdkHome);
            writeToAgentAutoUpgradeLog("", "",
                                       "isValidVersion ------- oldJDKVersion    ----- " +
                                       oldJDKVersion);
            String cmd = p_jdkHome + File.separator + "bin" + File.separator + "java -version";
            writeToAgentAutoUpgradeLog("", "",
                                       "isValidVersion ------- cmd    ----- " + cmd);

            // find new jdk version
            BufferedReader br[] = executeCmd(cmd);
            String strLine = "";
            int d = 0;
            while ((strLine = br[2].readLine()) != null)
              {

                if (strLine.startsWith("java version"))
                  {
                    writeToAgentAutoUpgradeLog("", "",
                                               "isValidVersion -------- strOutputLine    ----- " +
                                               strLine);

                    String str1 = "";
                    // Same quote tokenizing as getJDKVersion, so the result is true only when the
                    // new runtime's version line holds text after its first quote.
                    StringTokenizer st = new StringTokenizer(strLine, "\"");
                    d = st.countTokens();
                    writeToAgentAutoUpgradeLog("", "",
                                               "isValidVersion ---- d=st.countTokens()------ d = " +
                                               d);
                    String junk = st.nextToken();
                    writeToAgentAutoUpgradeLog("", "",
                                               "isValidVersion ----junk =st.nextToken(); ------  junk = " +
                                               junk);
                    for (int j = 1; j < d; j++)
                      {
                        str1 = str1 + st.nextToken();
                        writeToAgentAutoUpgradeLog("", "",
                                                   "isValidVersion ----str ------  " + str1);

                      }
                    newJDKVersion = str1;

                  }
              }
            br[2].close();

            writeToAgentAutoUpgradeLog("", "",
                                       "isValidVersion -------- newJDKVersion    ----- " +
                                       newJDKVersion);
            // A missing "java version" line leaves newJDKVersion as "", and an exec failure throws
            // into the catch, so both give false.
            if ((newJDKVersion != null) && (newJDKVersion.length() > 0))
              {
                result = true;
              }
          }
        catch (Exception e)
          {
            return false;
          }
        return result;
      }

    public boolean isSameJRE(String dir1, String dir2)
      {

        String strinfo_old = "";
        String strinfo_new = "";

        strinfo_old = getJreInfo(dir1);
        writeToAgentAutoUpgradeLog("", "",
                                   "isSameJRE ------------ strinfo_old    ----- " +
                                       strinfo_old);
        strinfo_new = getJreInfo(dir2);
        writeToAgentAutoUpgradeLog("", "",
                                   "isSameJRE ------- strinfo_new    ----- " +
                                       strinfo_new);
        // Both sides default to "32bit" when their runtime cannot be run or prints no 64-Bit
        // HotSpot line, so two runtimes that both fail to report also compare as the same.
        if (strinfo_old.equalsIgnoreCase(strinfo_new))
          {
            return true;
          }
        else
          {
            return false;
          }

      }

    /**
     * Reads stderr of java -version line by line until a "Java HotSpot" line containing "64-Bit"
     * is found, which gives "64bit"; reaching end of output or any exception gives "32bit".
     */
    public String getJreInfo(String p_jdkHome)
      {

        Runtime rt = null;
        Process proc = null;
        BufferedReader inputBuf = null;

        String strComponent;

        String returnValue = "32bit";

        try
          {
            rt = Runtime.getRuntime();

            proc = rt.exec(p_jdkHome + "/bin/java -version");

            inputBuf = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            while (true)
              {
                strComponent = inputBuf.readLine();

                if (strComponent != null)
                  {

                    if (strComponent.startsWith("Java HotSpot"))
                      {
                        if ((strComponent.indexOf("64-Bit")) > -1)
                          {
                            returnValue = "64bit";
                            break;
                          }
                      }
                    continue;
                  }
                else
                  {
                    break;
                  }

              }
          }
        catch (Exception e)
          {
            returnValue = "32bit";
          }
        finally
          {
            // Only the reader is closed here; the process and runtime references are just cleared,
            // and any error while closing is ignored.
            try
              {
                if (inputBuf != null)
                  {
                    inputBuf.close();
                  }
                if (proc != null)
                  {
                    proc = null;
                  }
                if (rt != null)
                  {
                    rt = null;
                  }
              }
            catch (Exception e)
              {
              }
          }

        writeToAgentAutoUpgradeLog("", "",
                                   "getJreInfo ------- returnValue    ----- " +
                                       returnValue);

        return returnValue;
      }

    /**
     * Blocks until the process exits and reports success only for exit code 0. Exec failures and
     * interruption are logged and return false, so callers treat them the same as a failed
     * command.
     */
    private boolean executeCommand(String cmd)
      {
        try
          {
            return Runtime.getRuntime().exec(cmd).waitFor() == 0;

          }
        catch (Exception e)
          {
            e.printStackTrace();
            writeToAgentAutoUpgradeLog("ERROR", "ega_lin_725_1I:executeCommand()", e.toString());
          }
        return false;
      }

    /**
     * Synchronized so that concurrent callers do not interleave lines. It reopens the log in
     * append mode on every call and closes it again; if the file cannot be opened, the line is
     * dropped and a notice goes to stderr.
     */
    private synchronized void writeToAgentAutoUpgradeLog(String severity, String source,
                                                         String text)
      {
        EgDateInfo l_EgDateInfo = new EgDateInfo();
        String sDate = l_EgDateInfo.egetDate();
        EgConfigInfo coInfo = new EgConfigInfo("agent");
        PrintWriter aOut;

        try
          {
            aOut = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
          }
        catch (Exception e)
          {
            System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
            return;
          }
        // No separator is placed between source and text; the ERROR call in executeCommand yields
        // "ERROR ega_lin_725_1I:executeCommand()" followed by the exception text, and calls with
        // empty severity and source start with one space.
        String logLine = severity + " " + source + text;

        aOut.println(logLine);
        aOut.close();
      }

    /**
     * Files directly under srcPath overwrite their destinations because FileOutputStream truncates
     * them, but subdirectories are handed to copyFiles, so files already present inside them are
     * kept.
     */
    public boolean copyFilesOverwriting(String srcPath, String dstPath)
      {

        try
          {
            File file = new File(srcPath);
            File fileArray[] = file.listFiles();
            // A missing or unreadable source makes listFiles return null, and an empty source
            // returns an empty array; both count as success.
            if (fileArray != null && fileArray.length > 0)
              {
                for (int i = 0; i < fileArray.length; i++)
                  {
                    if (fileArray[i].isDirectory())
                      {
                        createDirIfNeeded(dstPath + fileSeparator + fileArray[i].getName());
                        copyFiles(srcPath + fileSeparator + fileArray[i].getName(),
                                  dstPath + fileSeparator + fileArray[i].getName());
                      }
                    else
                      {
                        try
                          {
                            File dstFile = new File(dstPath + fileSeparator + fileArray[i].getName());
                            System.out.println(dstPath + fileSeparator + fileArray[i].getName());
                            if (!(dstFile.exists()))
                              {
                                dstFile.createNewFile();
                              }
                            BufferedOutputStream out =
                              new BufferedOutputStream(new FileOutputStream(dstFile));
                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcPath +
                                fileSeparator + fileArray[i].getName()));

                            int buffSize = 1024;
                            byte[] buffer = new byte[buffSize];
                            int offset = 0;
                            int length = 0;

                            // The offset stays 0, so each read refills the 1024-byte buffer from
                            // the start and only the bytes actually read are written.
                            while ((length = in.read(buffer, offset, buffer.length)) != -1)
                              {
                                out.write(buffer, offset, length);
                              }
                            out.flush();
                            out.close();
                            in.close();
                          }
                        catch (Exception ex)
                          {
                            ex.printStackTrace();
                          }
                      }
                  }
                return true;
              }
            else
              {
                return true;
              }
          }
        catch (Exception ex)
          {
            ex.printStackTrace();
            return false;
          }

      }

    /**
     * Recursive copy that creates each destination subdirectory before descending into it.
     * Per-file errors are printed and skipped, and false is returned only when an exception
     * escapes the loop itself.
     */
    public boolean copyFiles(String srcPath, String dstPath)
      {

        try
          {
            File file = new File(srcPath);
            File fileArray[] = file.listFiles();
            if (fileArray != null && fileArray.length > 0)
              {
                for (int i = 0; i < fileArray.length; i++)
                  {
                    if (fileArray[i].isDirectory())
                      {
                        createDirIfNeeded(dstPath + fileSeparator + fileArray[i].getName());
                        copyFiles(srcPath + fileSeparator + fileArray[i].getName(),
                                  dstPath + fileSeparator + fileArray[i].getName());
                      }
                    else
                      {

                        File dstFile = new File(dstPath + fileSeparator + fileArray[i].getName());
                        System.out.println(dstPath + fileSeparator + fileArray[i].getName());
                        // existing files at the destination are kept as they are
                        if (!(dstFile.exists()))
                          {
                            try
                              {
                                dstFile.createNewFile();
                                BufferedOutputStream out =
                                  new BufferedOutputStream(new FileOutputStream(dstFile));
                                BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcPath +
                                    fileSeparator + fileArray[i].getName()));

                                int buffSize = 1024;
                                byte[] buffer = new byte[buffSize];
                                int offset = 0;
                                int length = 0;

                                while ((length = in.read(buffer, offset, buffer.length)) != -1)
                                  {
                                    out.write(buffer, offset, length);
                                  }
                                out.flush();
                                out.close();
                                in.close();
                              }
                            catch (Exception ex)
                              {
                                System.out.println("Error " + ex.getMessage());

                              }
                          }
                      }
                  }
                return true;
              }
            else
              {
                return true;
              }
          }
        catch (Exception ex)
          {
            System.out.println("Error " + ex.getMessage());
            return false;
          }

      }

    /**
     * Returns true when anything already exists at the path, even a plain file, and otherwise
     * returns whether mkdirs created the full chain.
     */
    public boolean createDirIfNeeded(String str)
      {
        boolean flag = true;
        File f = new File(str);
        if (!f.exists())
          {
            flag = f.mkdirs();
          }
        return flag;
      }
  }
