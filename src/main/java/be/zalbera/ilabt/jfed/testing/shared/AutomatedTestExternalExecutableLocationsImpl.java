/*
 * Looks up an external program's file, trying a configured path first and then the PATH
 * directories in order. getExe and requireExe both run the same lookup afresh on each call: getExe
 * returns the file and requireExe only checks that one exists. A null config skips the property
 * step and searches PATH alone.
 */
package be.zalbera.ilabt.jfed.testing.shared;

import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsServiceConfigIface;

import java.io.File;

/**
 * Finds a program at the path of the configuration property "executable.&lt;name&gt;" when it is set, else in the
 * directories of the PATH environment variable.
 */
public class AutomatedTestExternalExecutableLocationsImpl implements AutomatedTestExternalExecutableLocations {
    public static final String PROPERTY_PREFIX = "executable.";
    private final BasicOriginsServiceConfigIface config;

    public AutomatedTestExternalExecutableLocationsImpl(BasicOriginsServiceConfigIface config) {
        this.config = config;
    }

    private File find(String exeName) {
        // The property key is the prefix plus the program name, for example "executable.fping".
        final String configured = config == null ? null : config.getProperty(PROPERTY_PREFIX + exeName);
        if (configured != null) {
            final File f = new File(configured);
            // A configured path is final: if it is not an executable regular file, the result is
            // null and PATH is not searched.
            return f.isFile() && f.canExecute() ? f : null;
        }
        final String path = System.getenv("PATH");
        if (path != null)
            for (String dir : path.split(File.pathSeparator)) {
                // An empty PATH entry, as in "/usr/bin::/bin", stands for the current directory.
                final File f = new File(dir.isEmpty() ? "." : dir, exeName);
                if (f.isFile() && f.canExecute())
                    return f;
            }
        return null;
    }

    @Override
    public File getExe(String exeName) {
        // The first executable match in PATH order wins.
        final File f = find(exeName);
        if (f == null)
            throw new IllegalStateException("Executable \"" + exeName + "\" not found");
        return f;
    }

    @Override
    public void requireExe(String exeName) throws ExecutableNotFoundException {
        // This check is not remembered, so a later getExe call looks the program up again.
        if (find(exeName) == null)
            throw new ExecutableNotFoundException("Executable \"" + exeName + "\" not found (on the PATH, or at property \""
                    + PROPERTY_PREFIX + exeName + "\")");
    }
}
