/*
 * Describes a directory step: a path that must be non-empty and begin with "~" or "/", optional
 * content, permissions defaulting to "u=rwx", and an optional node list. The content is matched
 * through ESpecConstants to tell whether the directory holds uploads, scripts or Ansible files,
 * and getDirContent turns that into one enum value or null. Invalid arguments fail in the
 * constructor with IllegalArgumentException.
 */
package be.zalbera.ilabt.jfed.espec.model;

import be.zalbera.ilabt.jfed.espec.parser.ESpecConstants;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DirSpec implements ESpecStep {
    @Nonnull private final String path;
    @Nullable private final String content; //can be anything, but there are special values depending on the use case where it is used
    @Nonnull private final String permissions;
    @Nullable private final List<String> nodes;

    public DirSpec(@Nonnull String path, @Nullable String content, @Nullable String permissions, @Nullable List<String> nodes) {
        // The empty path is rejected first so it gets its own message rather than the prefix one
        // below.
        if(path.isEmpty())
            throw new IllegalArgumentException("Empty path is not valid");

        // For example "~/data" and "/tmp/x" are accepted, while "data" or "./x" are rejected.
        if(!(path.startsWith("~") || path.startsWith("/"))) {
            throw new IllegalArgumentException("path should start with either ~ or /");
        }

        // Null content is allowed and means no special content; an empty string is rejected so the
        // two cases never blur.
        if(content != null && content.isEmpty())
            throw new IllegalArgumentException("Empty content is not valid (but null content is)");

        if(permissions != null && permissions.isEmpty())
            throw new IllegalArgumentException("Empty permissions is not valid (but null permissions is)");

        this.path = path;
        this.content = content;
        // Null permissions become "u=rwx"; an empty string was already rejected above.
        this.permissions = permissions == null ? "u=rwx" : permissions;
        // The list is stored as passed, without a copy, and may be null.
        this.nodes = nodes;
    }

    @Nonnull
    public String getPath() {
        return path;
    }

    @Nullable
    public String getContent() {
        return content;
    }

    public boolean isUploadContent() {
        return ESpecConstants.isDirsSpecContentUpload(content);
    }

    public boolean isScriptContent() {
        return ESpecConstants.isDirsSpecContentScript(content);
    }

    public boolean isAnsibleContent() {
        return ESpecConstants.isDirsSpecContentAnsible(content);
    }

    @Nonnull
    public String getPermissions() {
        return permissions;
    }

    @Nullable
    public List<String> getNodes() {
        return nodes;
    }

    /**
     * The checks run in order, upload, then script, then Ansible, and the first match wins;
     * content matching none of them, or null content, yields null.
     */
    @Nullable
    public ESpecConstants.DirContent getDirContent() {
        if(isUploadContent()) {
            return ESpecConstants.DirContent.UPLOAD;
        } else if(isScriptContent()) {
            return ESpecConstants.DirContent.SCRIPT;
        } else if(isAnsibleContent()) {
            return ESpecConstants.DirContent.ANSIBLE;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "DirSpec{" +
                "path='" + path + '\'' +
                ", content='" + content + '\'' +
                ", permissions='" + permissions + '\'' +
                ", nodes=" + nodes +
                '}';
    }
}
