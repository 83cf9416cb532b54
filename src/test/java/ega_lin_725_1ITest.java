/*
 * Each test builds a throwaway install directory holding an old JRE under jre and a candidate
 * under jre_new, runs the upgrade once through AgentAutoUpgrade.main, and then checks the
 * resulting file tree and the autoupgrade.log text. The checks cover three outcomes: the candidate
 * replaces the old JRE, the candidate is rejected, and the upgrade runs without a log folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the helper as the agent's auto-upgrade does, on install directories whose JREs are tiny bin/java scripts.
public class ega_lin_725_1ITest
  {

    /**
     * A fresh folder for each test, deleted afterwards, so every move and delete the helper does
     * stays inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File installDir(boolean withLogs) throws Exception
      {
        File dir = tmp.newFolder();
        if (withLogs)
          {
            // Passing false leaves agent/logs absent, which is the case the last test exercises.
            new File(dir, "agent/logs").mkdirs();
          }
        // The contents are not a real class; the URLClassLoader delegates to its parent first and
        // finds the compiled helper there. The file exists only so the tests can check that the
        // helper deletes it.
        write(new File(dir, "ega_lin_725_1I.class"), "helper");
        return dir;
      }

    private static void jre(File home, String version, boolean is64) throws Exception
      {
        String vm = is64 ? "Java HotSpot(TM) 64-Bit Server VM" : "Java HotSpot(TM) Server VM";
        File java = new File(home, "bin/java");
        // Writes to stderr as `java -version` does; the VM line contains "64-Bit" only when is64
        // is true.
        write(java, "#!/bin/sh\necho 'java version \"" + version + "\"' >&2\necho '" + vm + "' >&2\n");
        // Without the execute bit, running the script would fail.
        java.setExecutable(true);
      }

    private static void write(File file, String text) throws Exception
      {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      }

    private static String read(File file) throws Exception
      {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      }

    private static void upgrade(File dir) throws Exception
      {
        // The path has no trailing separator; main adds one before the helper is built.
        AgentAutoUpgrade.main(new String[] {dir.getPath(), "ega_lin_725_1I"});
      }

    @Test
    public void acceptedJreIsSwappedInWithTheOldSecurityFiles() throws Exception
      {
        File dir = installDir(true);
        jre(new File(dir, "jre"), "1.8.0_202", true);
        write(new File(dir, "jre/lib/security/cacerts"), "old cacerts");
        write(new File(dir, "jre/lib/security/java.security"), "old security");
        // A file and a subfolder found only in the old security folder show how files that the new
        // JRE lacks are handled.
        write(new File(dir, "jre/lib/security/old.policy"), "old only");
        write(new File(dir, "jre/lib/security/policy/local.jar"), "old sub");
        jre(new File(dir, "jre_new"), "1.8.0_291", true);
        write(new File(dir, "jre_new/lib/security/cacerts"), "new cacerts");
        write(new File(dir, "jre_new/lib/security/java.security"), "new security");

        upgrade(dir);

        assertTrue(read(new File(dir, "jre/bin/java")).contains("1.8.0_291"));
        // Old cacerts and old-only files survive, java.security comes from the new JRE, and the
        // whole old security tree, subfolders included, is copied to security_backup.
        assertEquals("old cacerts", read(new File(dir, "jre/lib/security/cacerts")));
        assertEquals("old only", read(new File(dir, "jre/lib/security/old.policy")));
        assertEquals("new security", read(new File(dir, "jre/lib/security/java.security")));
        assertEquals("old security", read(new File(dir, "jre/lib/security_backup/java.security")));
        assertEquals("old sub", read(new File(dir, "jre/lib/security_backup/policy/local.jar")));
        assertFalse(new File(dir, "jre_new").exists());
        // The intermediate jre_ega_lin_725_1I directory must be gone once the swap finishes.
        assertFalse(new File(dir, "jre_ega_lin_725_1I").exists());
        assertFalse(new File(dir, "ega_lin_725_1I.class").exists());
        assertTrue(read(new File(dir, "agent/logs/autoupgrade.log")).contains("flag = false"));
      }

    @Test
    public void jreWithoutVersionOrOfAnotherBitnessOrThatCannotBeMovedIsDeleted() throws Exception
      {
        // Three rejection cases: jre_new has no bin/java, its VM line lacks the 64-bit marker, or
        // a plain file named jre_ega_lin_725_1I is in the way.
        File noJava = installDir(true);
        new File(noJava, "jre_new/lib").mkdirs();
        File bit32 = installDir(true);
        jre(new File(bit32, "jre_new"), "1.8.0_291", false);
        File moveFails = installDir(true);
        jre(new File(moveFails, "jre_new"), "1.8.0_291", true);
        write(new File(moveFails, "jre_ega_lin_725_1I"), "left over");
        for (File dir : new File[] {noJava, bit32, moveFails})
          {
            jre(new File(dir, "jre"), "1.8.0_202", true);

            upgrade(dir);

            assertFalse(new File(dir, "jre_new").exists());
            // The old 1.8.0_202 script still in place shows that no swap happened.
            assertTrue(read(new File(dir, "jre/bin/java")).contains("1.8.0_202"));
            assertFalse(new File(dir, "ega_lin_725_1I.class").exists());
            assertTrue(read(new File(dir, "agent/logs/autoupgrade.log"))
                       .contains("This JRE is not compatible for this box"));
          }
      }

    @Test
    public void missingLogFolderIsReportedAndTheUpgradeGoesOn() throws Exception
      {
        File dir = installDir(false);
        jre(new File(dir, "jre"), "1.8.0_202", true);
        new File(dir, "jre_new/lib").mkdirs();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Restored in finally so that a throwing upgrade leaves no captured System.err for later
        // tests.
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try
          {
            upgrade(dir);
          }
        finally
          {
            System.setErr(stderr);
          }

        // With no log folder, the message goes to stderr, yet the cleanup asserted below still
        // happens.
        assertTrue(err.toString().contains("Cannot open log file"));
        assertFalse(new File(dir, "jre_new").exists());
        assertFalse(new File(dir, "ega_lin_725_1I.class").exists());
      }
  }
