/*
 * Holds one ESpec execute entry: the fields inherited from UploadLikeWithLogSpec plus the working
 * directory and the sudo flag.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.List;

import javax.annotation.Nullable;

/** An ESpec "execute" entry: a script uploaded to the nodes and run there (optionally with sudo, in pwd). */
public class ExecuteSpec extends UploadLikeWithLogSpec {
    @Nullable private final String pwd;
    private final boolean sudo;

    public ExecuteSpec(@Nullable FileSource source, @Nullable String path, @Nullable String pwd, @Nullable String permissions,
                       boolean sudo, @Nullable String log, @Nullable List<String> nodes) {
        super(source, path, permissions, nodes, log);
        this.pwd = pwd;
        this.sudo = sudo;
    }

    @Nullable
    public String getPwd() {
        return pwd;
    }

    public boolean isSudo() {
        return sudo;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals has already checked the exact class, so the casts succeed whenever it
        // returns true.
        return super.equals(o) && sudo == ((ExecuteSpec) o).sudo && java.util.Objects.equals(pwd, ((ExecuteSpec) o).pwd);
    }

    @Override
    public int hashCode() {
        // pwd is left out of the hash; equal specs still get equal hashes because they share sudo
        // and the inherited fields.
        return super.hashCode() * 31 + (sudo ? 1 : 0);
    }
}
