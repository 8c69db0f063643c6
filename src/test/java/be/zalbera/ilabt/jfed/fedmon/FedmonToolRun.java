package be.zalbera.ilabt.jfed.fedmon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs the main of a fedmon command-line tool in its own JVM (the tools end with System.exit and start JavaFX, for
 * which a display is used, or Xvfb through xvfb-run when there is none), with the configuration file they read.
 */
public final class FedmonToolRun {
    public final int exitCode;
    public final String output;

    private FedmonToolRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** A tool configuration file (web API read and write base, RRD directory) in a new temporary directory. */
    public static File writeConfig(String webApiBase, File rrdDir, String... extraKeyValues) throws IOException {
        final File dir = Files.createTempDirectory("fedmon-tool").toFile();
        final Properties p = new Properties();
        p.setProperty("webapi_client_url_read_base", webApiBase);
        p.setProperty("webapi_client_url_write_base", webApiBase);
        p.setProperty("rrdDbDir", rrdDir.getAbsolutePath());
        for (int i = 0; i + 1 < extraKeyValues.length; i += 2)
            p.setProperty(extraKeyValues[i], extraKeyValues[i + 1]);
        final File f = new File(dir, "config.properties");
        try (java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
            p.store(out, "fedmon tool test");
        }
        // the testbed list is read from the web API under test
        final File userData = new File(dir, "userdata");
        userData.mkdirs();
        Files.write(new File(userData, "experimenter-ssh.properties").toPath(),
                ("testbed.testbeds_json.source=" + webApiBase + "testbed?embed=true\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs mainClass with args; jvmProps are extra -D settings. */
    public static FedmonToolRun run(Class<?> mainClass, File config, List<String> jvmProps, String... args) throws Exception {
        final List<String> cmd = new ArrayList<>();
        if (System.getenv("DISPLAY") == null && new File("/usr/bin/xvfb-run").exists())
            cmd.addAll(Arrays.asList("xvfb-run", "-a"));
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("--add-opens");
        cmd.add("java.base/java.lang=ALL-UNNAMED");
        cmd.add("-Djfed.userdata.dir=" + new File(config.getParentFile(), "userdata").getAbsolutePath());
        cmd.addAll(jvmProps);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass.getName());
        cmd.addAll(Arrays.asList(args));
        final File log = new File(config.getParentFile(), "output.txt");
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(300, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(mainClass.getSimpleName() + " did not end in time, output in " + log);
        }
        return new FedmonToolRun(p.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
