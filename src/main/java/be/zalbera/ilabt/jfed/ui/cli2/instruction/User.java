/*
 * Describes login credentials as Jackson reads them: a non-empty list of PEM paths, a password
 * method that defaults to NONE, an optional password string and an optional speaksFor value;
 * NON_NULL leaves out password and speaksFor when unset.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user to log in as: PEM file(s) holding key and certificate, and how to get the key password.
 * "password" holds the password for DIRECT and the password file name for FILE.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User {
    /**
     * Read from the "passwordMethod" text by constant name.
     */
    public enum PasswordMethod { NONE, DIRECT, FILE, INTERACTIVE }

    @Nonnull
    private final List<String> pems;
    @Nonnull
    private final PasswordMethod passwordMethod;
    @Nullable
    private final String password;
    @Nullable
    private final String speaksFor;

    @JsonCreator
    public User(@JsonProperty("pems") @Nullable List<String> pems,
                @JsonProperty("passwordMethod") @Nullable PasswordMethod passwordMethod,
                @JsonProperty("password") @Nullable String password,
                @JsonProperty("speaksFor") @Nullable String speaksFor) {
        // Both a missing and an empty "pems" list are refused, so getPems never returns an empty
        // list.
        if (pems == null || pems.isEmpty()) {
            throw new IllegalArgumentException("user needs at least one PEM file in \"pems\"");
        }
        this.pems = pems;
        // The password is stored for every method; no check here ties DIRECT or FILE to a present
        // password.
        this.passwordMethod = passwordMethod == null ? PasswordMethod.NONE : passwordMethod;
        this.password = password;
        this.speaksFor = speaksFor;
    }

    @JsonProperty
    @Nonnull
    public List<String> getPems() {
        return pems;
    }

    @JsonProperty
    @Nonnull
    public PasswordMethod getPasswordMethod() {
        return passwordMethod;
    }

    @JsonProperty
    @Nullable
    public String getPassword() {
        return password;
    }

    @JsonProperty
    @Nullable
    public String getSpeaksFor() {
        return speaksFor;
    }
}
