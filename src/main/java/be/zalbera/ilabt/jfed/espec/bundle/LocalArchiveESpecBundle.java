/*
 * Archive bundle read from a file on disk; the superclass gets a supplier that opens a new
 * FileInputStream on that file each time it invokes it.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import java.io.File;
import java.io.FileInputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalArchiveESpecBundle extends AbstractArchiveESpecBundle {
    private static final Logger LOG = LoggerFactory.getLogger(LocalArchiveESpecBundle.class);

    LocalArchiveESpecBundle(@Nonnull File archiveFile) throws ESpecBundleInitException {
        super(() -> new FileInputStream(archiveFile), false);
    }

}
