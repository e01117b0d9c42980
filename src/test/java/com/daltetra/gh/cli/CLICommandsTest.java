/*
 * Runs the commands that need no database in this JVM, against a fresh DIP_HOME in a JUnit temp
 * folder for each test. The dku entry point is run as a child JVM on the same classpath. setHome
 * points DIP_HOME at a folder that does not exist yet, so commands must lay it out themselves, and
 * restoreHome puts back the previous value after each test.
 */
package com.daltetra.gh.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.cli.internalcmd.InitialSetupHome;
import com.daltetra.gh.cli.internalcmd.SetMonitoringConfigCommand;
import com.daltetra.gh.dao.GeneralSettingsDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands that need no database, run in-process on a temporary DIP_HOME, and the dku start in a child JVM. */
class CLICommandsTest {
    @TempDir
    Path tmp;
    private File home;
    private String previousHome;

    @BeforeEach
    void setHome() {
        // The folder is not created here: setup commands create it, and the missing-home test
        // relies on it staying absent.
        home = tmp.resolve("home").toFile();
        previousHome = System.getProperty("DIP_HOME");
        System.setProperty("DIP_HOME", home.getPath());
    }

    @AfterEach
    void restoreHome() {
        // Cleared rather than set, because System.setProperty rejects a null value.
        if (previousHome == null) {
            System.clearProperty("DIP_HOME");
        } else {
            System.setProperty("DIP_HOME", previousHome);
        }
    }

    /** Runs the command as DKU does, command name first, and returns what it printed. */
    private static String run(CLICommand cmd, String... args) throws Exception {
        // Any exit code other than 0 fails the assertion in runCommand; exceptions thrown by the
        // command propagate, which the assertThrows checks rely on.
        return GovernTestSupport.runCommand(0, cmd, args);
    }

    private String readConfig(String name) throws Exception {
        return Files.readString(new File(home, "config/" + name).toPath());
    }

    @Test
    void initialSetupLaysOutHomeAndKeepsExistingProperties() throws Exception {
        run(new InitialSetupHome(), "__initial-setup-home", "-port", "9001");
        for (String f : new String[] {"config", "caches", "run"}) {
            assertTrue(new File(home, f).isDirectory(), f);
        }
        assertTrue(readConfig("dip.properties").contains("dku.server.port=9001"));
        // The setup also writes general settings, and the pool size it leaves is expected to be
        // 10.
        assertEquals(10, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().datasourceConnectionSettings.maximumPoolSize);

        // A second setup with another port must leave the existing dip.properties alone, so 9001
        // is still there.
        run(new InitialSetupHome(), "__initial-setup-home", "-port", "9002");
        assertTrue(readConfig("dip.properties").contains("dku.server.port=9001"));
    }

    @Test
    void encryptedPasswordDecryptsBackAndPlainValuePassesThrough() throws Exception {
        // The home must be set up before a key is generated, and the key must exist before
        // encrypt-password runs.
        run(new InitialSetupHome(), "__initial-setup-home");
        run(new GenerateCryptoKeyCommand(), "generate-crypto-key");

        String encrypted = run(new EncryptPasswordCommand(), "encrypt-password", "s3cret");
        assertTrue(encrypted.startsWith("e:AES:"), encrypted);
        assertFalse(encrypted.contains("s3cret"));
        // Encrypting the same value twice gives different text, so the output is not fixed by the
        // input alone.
        assertNotEquals(encrypted, run(new EncryptPasswordCommand(), "encrypt-password", "s3cret"));
        assertEquals("s3cret", run(new DecryptPasswordCommand(), "get-cleartext-password", encrypted));
        // With -v, a value that is not in encrypted form comes back unchanged.
        assertEquals("plain", run(new DecryptPasswordCommand(), "get-cleartext-password", "-v", "plain"));
    }

    @Test
    void monitoringConfigIsStoredWithoutTouchingOtherSettings() throws Exception {
        run(new InitialSetupHome(), "__initial-setup-home");
        // Written by hand before the command runs; the asserts below check that the command keeps
        // these two fields while it sets the monitoring ones.
        Files.writeString(new File(home, "config/general-settings.json").toPath(), "{\"noLoginMode\": true, \"noLoginImpersonate\": \"admin\"}");

        run(new SetMonitoringConfigCommand(), "__set-monitoring-config", "-host", "graphite.local", "-port", "2004", "-prefix", "gov");
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        assertTrue(gs.monitoring.enabled);
        assertEquals("graphite.local", gs.monitoring.graphiteHost);
        assertEquals(2004, gs.monitoring.graphitePort);
        assertEquals("gov", gs.monitoring.prefix);
        assertTrue(gs.noLoginMode);
        assertEquals("admin", gs.noLoginImpersonate);

        run(new SetMonitoringConfigCommand(), "__set-monitoring-config", "-disable");
        assertFalse(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().monitoring.enabled);
        // A port given alone, with no host, is expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> run(new SetMonitoringConfigCommand(), "__set-monitoring-config", "-port", "1"));
    }

    @Test
    void helpEndsAsSuccessAndBadArgumentsOrMissingHomeFail() throws Exception {
        // -h ends a command through EndOfCommandException, not through a return code.
        assertThrows(DKU.EndOfCommandException.class, () -> run(new SetMonitoringConfigCommand(), "__set-monitoring-config", "-h"));
        assertThrows(DKU.EndOfCommandException.class, () -> run(new EncryptPasswordCommand(), "encrypt-password", "-h"));
        assertThrows(IllegalArgumentException.class, () -> run(new SetMonitoringConfigCommand(), "__set-monitoring-config", "-bogus"));
        // With no prior setup, generate-crypto-key fails with IllegalStateException, and none of
        // these calls creates the home folder.
        assertThrows(IllegalStateException.class, () -> run(new GenerateCryptoKeyCommand(), "generate-crypto-key"));
        assertFalse(home.exists());
    }

    private Process dku(Map<String, String> env, String... args) throws Exception {
        // The child runs the DKU main class with this JVM's java binary and classpath, so it runs
        // the same code as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), DKU.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("DIP_HOME", home.getPath());
        // Removed so the parent environment cannot turn on the command dump; a test that wants the
        // dump passes it in env, which is applied after.
        pb.environment().remove("DKU_DEBUG_DUMP_COMMANDS");
        pb.environment().putAll(env);
        Process p = pb.start();
        // Waits at most 60 seconds, and a child still running fails the test; stderr is merged, so
        // output shows both streams.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p;
    }

    private static String output(Process p) throws Exception {
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void dkuPrintsBannerAndCommandsAndRejectsUnknownCommand() throws Exception {
        Process banner = dku(Map.of());
        assertEquals(0, banner.exitValue());
        String bannerOut = output(banner);
        assertTrue(bannerOut.contains("internal command-line"), bannerOut);
        // The plain banner lists no commands such as encrypt-password; only the dump variable
        // makes the internal ones show.
        assertFalse(bannerOut.contains("encrypt-password"));

        String commands = output(dku(Map.of("DKU_DEBUG_DUMP_COMMANDS", "1")));
        assertTrue(commands.contains("__set-monitoring-config"), commands);

        Process unknown = dku(Map.of(), "no-such-command");
        assertEquals(1, unknown.exitValue());
        assertTrue(output(unknown).contains("Unrecognized command"));

        // encrypt-password with no argument exits with 1 in the child, while -h on
        // get-cleartext-password exits with 0, as help counts as success.
        assertEquals(1, dku(Map.of(), "encrypt-password").exitValue());
        assertEquals(0, dku(Map.of(), "get-cleartext-password", "-h").exitValue());
    }
}
