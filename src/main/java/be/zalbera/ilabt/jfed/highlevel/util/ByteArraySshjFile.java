package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.espec.util.ChModPermissionsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import net.schmizz.sshj.xfer.InMemorySourceFile;
import net.schmizz.sshj.xfer.LocalFileFilter;
import net.schmizz.sshj.xfer.LocalSourceFile;

/**
 * Upload source for sshj that holds its content in memory. It always reports a single regular
 * file, never a directory.
 */
public class ByteArraySshjFile extends InMemorySourceFile
{
    @Nonnull private final byte [] bytes;
    private final String name;
    private final int permissions;


    /**
     * Converts the given byte array to a file,
     * @param name The file name
     * @param bytes The file content
     * @param chmodStylePermissions chmod formated string, example: "rw-r--r--"
     */
    public ByteArraySshjFile(String name, @Nonnull byte[] bytes, String chmodStylePermissions)
    {
        // The array is stored, not copied, so later changes by the caller show up in what gets
        // uploaded.
        this.bytes = bytes;
        this.name = name;
        // The chmod-style string is converted once, here. getPermissions only returns the stored
        // mask.
        this.permissions = ChModPermissionsUtil.toMask(chmodStylePermissions);
    }

    @Override
    public boolean isFile()
    {
        return true;
    }

    @Override
    public boolean isDirectory()
    {
        return false;
    }

    @Override
    public String getName()
    {
        //the javadoc doesnt say what the file name is, but i assume it is not expected to include the directory, but only the name
        // ohterwise, sshj will interpret '/' inside the name as a directory seperator,
        // and fail when such a directory does not exist
        return name;
    }

    @Override
    public long getLength()
    {
        return bytes.length;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // A fresh stream is made on each call, so every read starts at the first byte.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public int getPermissions() throws IOException
    {
        return permissions;
    }

    @Override
    public boolean providesAtimeMtime()
    {
        // No timestamps are offered, so the time getters below just defer to the superclass.
        return false;
    }

    @Override
    public long getLastAccessTime() throws IOException
    {
        return super.getLastAccessTime();
    }

    @Override
    public long getLastModifiedTime() throws IOException
    {
        return super.getLastModifiedTime();
    }

    @Override
    public Iterable<? extends LocalSourceFile> getChildren(LocalFileFilter filter) throws IOException
    {
        return super.getChildren(filter);
    }
}
