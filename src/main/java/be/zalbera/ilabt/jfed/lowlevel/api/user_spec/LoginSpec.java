package be.zalbera.ilabt.jfed.lowlevel.api.user_spec;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Like a UserSpec, but with tba field "loginName": String loginName.
 * Can be used in a list to tell the AM on how the different users need to be created on the nodes.
 * If not present or null, the AM defines it.
 * <p>
 * end-of-python specification (user_options)
 * <p>
 * { urn: "&lt;user urn&gt;",
 * keys: ["aasdfasdfasdfsdfasdfsdf..."],
 * loginName : "loginName" THIS IS THE NON-STANDARD PART OF THE SPEC...
 * }
 */
public class LoginSpec extends UserSpec {

    @Nullable
    private final String loginName;

    /**
     * Takes the inherited fields from orig. A null loginName leaves the login name to the AM, here
     * and in every constructor.
     */
    public LoginSpec(final UserSpec orig, @Nullable final String loginName) {
        super(orig);
        this.loginName = loginName;
    }

    public LoginSpec(final String urn, @Nullable final String loginName) {
        super(urn);
        this.loginName = loginName;
    }

    public LoginSpec(@Nonnull final String urn, @Nullable final String sshKey, @Nullable final String loginName) {
        super(urn, sshKey);
        this.loginName = loginName;
    }

    public LoginSpec(@Nonnull final String urn, @Nullable final Collection<String> sshKeys, @Nullable final String loginName) {
        super(urn, sshKeys);
        this.loginName = loginName;
    }

    /**
     * @return the login name, or null if the AM defines it
     */
    @Nullable
    public String getLoginName() {
        return this.loginName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass check means a LoginSpec never equals a plain UserSpec, even when its
        // loginName is null. Inherited fields must match before the login name is compared.
        if (!super.equals(o)) return false;

        LoginSpec loginSpec = (LoginSpec) o;

        // Two null login names count as equal.
        return loginName != null ? Objects.equals(loginName, loginSpec.loginName) : loginSpec.loginName == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same field that equals compares, so equal specs get equal hashes. A null name
        // adds 0.
        result = 31 * result + (loginName != null ? loginName.hashCode() : 0);
        return result;
    }
}
