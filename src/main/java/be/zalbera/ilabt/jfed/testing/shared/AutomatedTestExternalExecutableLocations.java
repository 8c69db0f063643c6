package be.zalbera.ilabt.jfed.testing.shared;

import java.io.File;

/** Finds the outside programs automated tests run (e.g. "fping", "ansible-playbook"). */
public interface AutomatedTestExternalExecutableLocations {
    /**
     * @return the executable file of the program
     * @throws IllegalStateException when it is not found (use {@link #requireExe(String)} to check beforehand)
     */
    File getExe(String exeName);

    /** Checks that the program can be found. */
    void requireExe(String exeName) throws ExecutableNotFoundException;

    class ExecutableNotFoundException extends Exception {
        public ExecutableNotFoundException(String message) {
            super(message);
        }
    }
}
