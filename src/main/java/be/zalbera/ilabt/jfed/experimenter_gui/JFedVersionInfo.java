/*
 * Loads build metadata from a classpath properties resource once, at construction, and exposes
 * each value plus a combined display string through getters. The version falls back to "Unknown".
 * The build number, commit and branch are each appended to the display string only when present
 * and non-empty. All fields are final, so the values never change after construction.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Singleton;

@Singleton
public class JFedVersionInfo {

    private static final String VERSION_PROPERTIES_FILE = "/version.properties";
    private static final String PROP_VERSION = "version";
    private static final String PROP_GIT_COMMIT = "build.git_commit";
    private static final String PROP_GIT_BRANCH = "build.git_branch";
    private static final String PROP_BUILD_JENKINS = "build.jenkins_build";

    private final String version;
    private final String jenkinsBuild;
    private final String gitCommit;
    private final String gitBranch;

    private final String fullVersionString;


    public JFedVersionInfo() {
        Properties prop = new Properties();
        // The leading slash resolves the resource from the classpath root. A read failure is
        // rethrown unchecked, so construction fails instead of yielding partial values.
        try (InputStream in = getClass().getResourceAsStream(VERSION_PROPERTIES_FILE)) {
            prop.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Something went wrong fetching the jFed version: " + e.getMessage(), e);
        }

        this.version = prop.getProperty(PROP_VERSION, "Unknown");

        // For example, version 1.2, build 7, commit abc and branch main give "1.2  - build #7  -
        // git commit #abc on main".
        StringBuilder fullVersionSB = new StringBuilder();
        fullVersionSB.append(version);

        this.jenkinsBuild = prop.getProperty(PROP_BUILD_JENKINS);
        if (jenkinsBuild != null && !jenkinsBuild.isEmpty()) {
            fullVersionSB.append("  - build #").append(jenkinsBuild);
        }

        this.gitCommit = prop.getProperty(PROP_GIT_COMMIT);
        if (gitCommit != null && !gitCommit.isEmpty()) {
            fullVersionSB.append("  - git commit #").append(gitCommit);
        }

        this.gitBranch = prop.getProperty(PROP_GIT_BRANCH);
        // A missing or empty value adds no branch part.
        if (gitBranch != null && !gitBranch.isEmpty()) {
            fullVersionSB.append(" on ").append(gitBranch);
        }

        this.fullVersionString = fullVersionSB.toString();
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns null when the property is absent, unlike getVersion.
     */
    public String getJenkinsBuild() {
        return jenkinsBuild;
    }

    public String getGitCommit() {
        return gitCommit;
    }

    public String getGitBranch() {
        return gitBranch;
    }

    public String getFullVersionString() {
        return fullVersionString;
    }
}
