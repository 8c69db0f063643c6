/*
 * Archive-backed bundle whose archive comes from a stream or from a byte array held in memory.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryArchiveESpecBundle extends AbstractArchiveESpecBundle {
    private static final Logger LOG = LoggerFactory.getLogger(InMemoryArchiveESpecBundle.class);

    InMemoryArchiveESpecBundle(@Nonnull InputStream archiveInputStream) throws ESpecBundleInitException {
        super(archiveInputStream);
    }

    InMemoryArchiveESpecBundle(@Nonnull byte[] bytes) throws ESpecBundleInitException {
        // The lambda opens a fresh ByteArrayInputStream each time it is invoked; the array is
        // captured, not copied, so later changes to it are seen.
        super(() -> new ByteArrayInputStream(bytes), false);
    }

}
