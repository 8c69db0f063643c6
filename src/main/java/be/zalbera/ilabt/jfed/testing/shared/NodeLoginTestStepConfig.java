package be.zalbera.ilabt.jfed.testing.shared;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings of the {@link NodeLoginTestStep}: which SSH key to put on the nodes and log in with (the given pair, or
 * a random one), whether a node without login info is an error, the proxy to reach the nodes through, the login
 * timeout, and optionally a fixed login username and a command to run after login.
 */
public class NodeLoginTestStepConfig {
    public enum SSHKeySource {
        PROVIDED,
        RANDOM
    }

    @Nonnull
    private final SSHKeySource sshKeySource;
    @Nullable
    private final PublicKey publicKey;
    @Nullable
    private final PrivateKey privateKey;
    private final boolean allowNodesWithoutLogin;
    @Nonnull
    private final Proxy proxy;
    private final long loginTimeoutMs;
    @Nullable
    private final String sshUsername;
    @Nullable
    private final String loginTestCommand;

    public NodeLoginTestStepConfig(@Nonnull SSHKeySource sshKeySource,
                                   @Nullable PublicKey publicKey,
                                   @Nullable PrivateKey privateKey,
                                   boolean allowNodesWithoutLogin,
                                   @Nonnull Proxy proxy,
                                   long loginTimeoutMs,
                                   @Nullable String sshUsername,
                                   @Nullable String loginTestCommand) {
        if (sshKeySource == SSHKeySource.PROVIDED && (publicKey == null || privateKey == null))
            throw new IllegalArgumentException("SSH key source PROVIDED needs a public and private key");
        this.sshKeySource = sshKeySource;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.allowNodesWithoutLogin = allowNodesWithoutLogin;
        this.proxy = proxy;
        this.loginTimeoutMs = loginTimeoutMs;
        this.sshUsername = sshUsername;
        this.loginTestCommand = loginTestCommand;
    }

    @Nonnull
    public SSHKeySource getSshKeySource() {
        return sshKeySource;
    }

    @Nullable
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Nullable
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public boolean isAllowNodesWithoutLogin() {
        return allowNodesWithoutLogin;
    }

    @Nonnull
    public Proxy getProxy() {
        return proxy;
    }

    public long getLoginTimeoutMs() {
        return loginTimeoutMs;
    }

    @Nullable
    public String getSshUsername() {
        return sshUsername;
    }

    @Nullable
    public String getLoginTestCommand() {
        return loginTestCommand;
    }
}
