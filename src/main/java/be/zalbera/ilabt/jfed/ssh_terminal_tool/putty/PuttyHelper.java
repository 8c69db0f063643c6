/*
 * Launches the PuTTY terminal on Windows for an SSH login, optionally through an SSH proxy host.
 * runPutty picks one of two launch routes: either it passes everything on the putty.exe command
 * line, or it first imports a PuTTY session into the current user's registry and then starts PuTTY
 * with -load; createPuttySession builds the .reg text for that session. Keys reach PuTTY either
 * through Pageant, via PageantHelper, or as temporary key files that a daemon thread deletes once
 * putty.exe exits. For a proxy, the proxy's OpenSSH host key line is converted and written to
 * PuTTY's host key registry store before launch. PuttyRunParameters carries the target, proxy and
 * forwarding settings into these routes.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.putty;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.GeniUserSshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.PuTTYFilesKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PuTTYPrivateKeyFile;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PuttyHelper {
    private final static Logger LOG = LoggerFactory.getLogger(PuttyHelper.class);
    /**
     * Matches only the full eight-group IPv6 form with lowercase hex digits, such as
     * fe80:0:0:0:0:0:0:1. Compressed forms such as ::1 and addresses with uppercase digits do not
     * match, so setTarget and setProxy leave those hosts without brackets.
     */
    private final static Pattern ipv6pat = Pattern.compile("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}");

    /**
     * Each launch reads the Pageant preference and the PuTTY directory from jFedPreferences.
     * pageantHelper and sshKeyInfoUnlocker are always used together, to load keys into Pageant.
     */
    private final JFedPreferences jFedPreferences;
    private final PageantHelper pageantHelper;
    private final SshKeyInfoUnlocker sshKeyInfoUnlocker;

    @Inject
    public PuttyHelper(final JFedPreferences jFedPreferences, final PageantHelper pageantHelper, final SshKeyInfoUnlocker sshKeyInfoUnlocker) {
        this.jFedPreferences = jFedPreferences;

        this.pageantHelper = pageantHelper;
        this.sshKeyInfoUnlocker = sshKeyInfoUnlocker;
    }

    /**
     * Turns the base64 key of an OpenSSH known_hosts line (the third space-separated part) into
     * PuTTY's host key value. The decoded blob is read as SSH wire fields, each a 4-byte
     * big-endian length followed by that many bytes. Each field becomes lowercase hex with its
     * leading zero bytes and any leading zero nibble dropped. The first field, the key type name,
     * is skipped, and the remaining fields are written as comma-separated 0x values.
     */
    static String convertSshHostKeyToPuttyFormat(final String openSshKnownHost) {
        final StringBuilder res = new StringBuilder();

        final String[] parts = openSshKnownHost.split(" ");
        if (parts.length < 3)
            throw new IllegalArgumentException("The provided known host line is not in the correct format: " + openSshKnownHost);
        final String encodedKey = parts[2];

        byte[] all_restored = Base64.decodeBase64(encodedKey);
        ByteBuffer bb = ByteBuffer.wrap(all_restored).order(ByteOrder.BIG_ENDIAN);
        final List<String> fields = new ArrayList<>();
        while (bb.remaining() > 0) {
            // getInt throws BufferUnderflowException when fewer than four bytes are left, so a
            // truncated length prefix fails here rather than at the length check below.
            int len = bb.getInt();
            if (len > bb.remaining())
                throw new IllegalArgumentException("The provided known host line is not in the correct format. field " + fields.size() + " has len=" + len + " but only " + bb.remaining() + " bytes remain. key=" + encodedKey);
            StringBuilder field = new StringBuilder();
            for (int i = 0; i < len; i++) {
                final byte b = bb.get();
                String hex = String.format("%02x", b);
                // While the field is still empty, zero bytes are skipped and the first non-zero
                // byte loses its leading zero nibble, so numbers come out without leading zeros.
                // Example: the RSA exponent field 01 00 01 yields 1, 00 and 01, which gives 10001;
                // a field 00 00 05 yields 5.
                if (field.length() == 0) {
                    if (b == 0) {
                        //first byte being null =no hex characters. Therefore we skip this.
                    } else if (hex.startsWith("0")) { //if first nibble is zero, we drop the zero!
                        hex = hex.substring(1);
                        field.append(hex);
                    } else
                        field.append(hex);
                } else {
                    field.append(hex);
                }
            }
            fields.add(field.toString());
        }

        // At least the type name plus one value are needed; a blob holding only the type would
        // produce no output.
        if (fields.size() < 2)
            throw new IllegalArgumentException("The provided known host line is not in the correct format. field count: " + fields.size());

        // Starting at index 1 skips the key type name. Example: an RSA blob with exponent 10001
        // and modulus c3a1... gives 0x10001,0xc3a1....
        for (int i = 1; i < fields.size(); i++) {
            if (i > 1)
                res.append(",");
            res.append("0x").append(fields.get(i));
        }
        return res.toString();
    }

    /**
     * Builds PuTTY's host key entry name as type@port:host. It maps ssh-rsa to rsa2 and ssh-dss to
     * dss and rejects any other key type with IllegalArgumentException. Example: the line node1
     * ssh-rsa AAAA... with port 22 gives rsa2@22:node1.
     */
    public static String sshHostKeyToRegistryKey(final String openSshKnownHost, final int port) {
        final String[] parts = openSshKnownHost.split(" ");
        if (parts.length < 3)
            throw new IllegalArgumentException("The provided known host line is not in the correct format: " + openSshKnownHost);

        final String hostname = parts[0];
        final String sshkeytype = parts[1];

        final String puttySshKeyType;

        if (Objects.equals(sshkeytype, "ssh-rsa")) {
            puttySshKeyType = "rsa2";
        } else if (Objects.equals(sshkeytype, "ssh-dss")) {
            puttySshKeyType = "dss";
        } else
            throw new IllegalArgumentException("The provided known host line has an unknown key type: " + sshkeytype);

        return puttySshKeyType + "@" + port + ":" + hostname;
    }

    /**
     * The .reg script is line based, so a CR, LF or NUL inside a value could break its line
     * structure. Such values are refused with IllegalArgumentException.
     */
    private static String requireSingleLine(final String value) {
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0)
            throw new IllegalArgumentException("Registry values may not contain line breaks: " + value);
        return value;
    }

    /**
     * Escapes a value for a quoted .reg string. Backslashes are doubled before quotes are escaped;
     * in the other order, the backslash added in front of each quote would itself be doubled.
     * Example: C:\keys\a.ppk becomes C:\\keys\\a.ppk.
     */
    private static String regString(final String value) {
        return requireSingleLine(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Refuses quotes and whitespace so the proxy user name stays a single token of the plink
     * command. A null name passes the check, and String.valueOf turns it into the text null.
     */
    private static String commandArgument(final String value) {
        if (value != null && (value.indexOf('"') >= 0 || value.chars().anyMatch(Character::isWhitespace)))
            throw new IllegalArgumentException("Invalid proxy command argument: " + value);
        return String.valueOf(value);
    }

    /**
     * Writes the converted proxy host key under PuTTY's SshHostKeys registry key, using the name
     * built by sshHostKeyToRegistryKey. A malformed line or unknown key type throws
     * IllegalArgumentException. That exception propagates out of the run methods, because they
     * catch only IOException.
     */
    private static void storeOpenSshHostKeyToPuttyRegistry(final String openSshKnownHost, final int port) throws IOException {
        WinRegistry.setValue("HKCU\\Software\\SimonTatham\\PuTTY\\SshHostKeys", sshHostKeyToRegistryKey(openSshKnownHost, port), convertSshHostKeyToPuttyFormat(openSshKnownHost));
    }

    /**
     * Builds a .reg script for one PuTTY session and imports it through WinRegistry. The script
     * declares the Sessions parent key and the session key, copies the classpath template, then
     * appends the per-call values after it. A null hostname, key file or username is written as an
     * empty string, and a negative port leaves PortNumber out.
     */
    public static void createPuttySession(final String sessionName, final String hostname, final int port,
                                          final File puttyPrivateKeyFile, final String username,
                                          final String proxyHostname, final int proxyPort,
                                          final File proxyPuttyPrivateKeyFile, final String proxyUsername,
                                          final boolean enableX11Forward, final boolean enableAgentForward
    ) throws IOException {
        final StringBuilder regContent = new StringBuilder();
        regContent.append("Windows Registry Editor Version 5.00").append("\n");
        regContent.append("").append("\n");
        regContent.append("[HKEY_CURRENT_USER\\Software\\SimonTatham\\PuTTY\\Sessions]").append("\n");
        regContent.append("").append("\n");
        regContent.append("[HKEY_CURRENT_USER\\Software\\SimonTatham\\PuTTY\\Sessions\\").append(requireSingleLine(sessionName)).append("]").append("\n");

        // The template is a resource beside this class; its lines fall under the session key
        // header written just above.
        final URL sessionTemplateUrl = PuttyHelper.class.getResource("PuttySessionRegistryTemplate");
        final String sessionTemplate = IOUtils.streamToString(sessionTemplateUrl.openStream(), "UTF-8");
        regContent.append(sessionTemplate);
        // Makes sure the values appended next start on their own line, even when the template has
        // no final newline.
        if (!sessionTemplate.endsWith("\n"))
            regContent.append("\n");

        // The prefix holds seven zeros, so appending 1 or 0 gives the eight hex digits of a dword.
        regContent.append("\"X11Forward\"=dword:0000000").append(enableX11Forward ? "1" : "0").append("\n");

        if (hostname != null) {
            regContent.append("\"HostName\"=\"").append(regString(hostname)).append("\"").append("\n");
        } else {
            regContent.append("\"HostName\"=\"\"\n");
        }

        // Dword values are written in hex, so port 22 becomes dword:16 and port 2222 becomes
        // dword:8ae.
        if (port >= 0)
            regContent.append("\"PortNumber\"=dword:").append(Integer.toHexString(port)).append("\n");

        if (puttyPrivateKeyFile != null) {
            regContent.append("\"PublicKeyFile\"=\"").append(regString(puttyPrivateKeyFile.getPath())).append("\"\n");
        } else {
            regContent.append("\"PublicKeyFile\"=\"\"\n");
        }

        // With a proxy, the session gets a plink command that logs in to the proxy and uses -nc to
        // open a stream to %host:%port. The %-placeholders are left in the text for PuTTY to fill
        // from the session's target and proxy settings.
        if (proxyHostname != null) {
            regContent.append("\"ProxyMethod\"=dword:00000005\n");
            regContent.append("\"ProxyHost\"=\"").append(regString(proxyHostname)).append("\"\n");
            regContent.append("\"ProxyPort\"=dword:").append(Integer.toHexString(proxyPort)).append("\n");
            final String proxyCommand;
            if (proxyPuttyPrivateKeyFile != null) {
                // The key path has its backslashes doubled here for the command string, and
                // regString doubles them again for the .reg text. Example: C:\t\k.ppk appears as
                // C:\\\\t\\\\k.ppk in the script and as C:\\t\\k.ppk in the stored command.
                proxyCommand = "plink -i \"" + proxyPuttyPrivateKeyFile.getPath().replace("\\", "\\\\") + "\" "
                        + "-l " + commandArgument(proxyUsername) + " -P %proxyport %proxyhost -nc %host:%port";
            } else {
                proxyCommand = "plink -l " + commandArgument(proxyUsername) + " -P %proxyport %proxyhost -nc %host:%port";
            }
            regContent.append("\"ProxyTelnetCommand\"=\"").append(regString(proxyCommand)).append("\"\n");
        } else {
            regContent.append("\"ProxyMethod\"=dword:00000000\n"); //proxy method none
            regContent.append("\"ProxyHost\"=\"\"\n");
            regContent.append("\"ProxyPort\"=dword:00000000\n");
            regContent.append("\"ProxyTelnetCommand\"=\"\"\n");
        }

        if (username != null) {
            regContent.append("\"UserName\"=\"").append(regString(username)).append("\"").append("\n");
        } else {
            regContent.append("\"UserName\"=\"\"\n");
        }

        // When agent forwarding is off, no AgentFwd line is written, so whatever the template sets
        // for it stays in place.
        if (enableAgentForward)
            regContent.append("\"AgentFwd\"=dword:00000001").append("\n");

        WinRegistry.importInRegistry(regContent.toString());
    }

    /**
     * Uses a registry session when a proxy is set, because the command-line route has no proxy
     * support. It also uses one when Default Settings names a key file; the partial session writes
     * an empty PublicKeyFile, which keeps that default key out. Otherwise every setting goes on
     * the command line.
     */
    public void runPutty(final PuttyRunParameters parameters) {
        if (parameters.hasProxy() || defaultSessionHasPrivateKeySet()) {
            runPuttyWithPartialSession(parameters);
        } else
            runPuttyWithoutSession(parameters);
    }

    /**
     * Reads PublicKeyFile from PuTTY's Default Settings session, whose space is stored as %20. A
     * missing or empty value means no default key is set. A registry read failure counts as a key
     * being set, which sends runPutty down the session route.
     */
    private boolean defaultSessionHasPrivateKeySet() {
        try {
            final String value = WinRegistry.getValue("HKCU\\Software\\SimonTatham\\PuTTY\\Sessions\\Default%20Settings", "PublicKeyFile");
            return value != null && !value.isEmpty();
        } catch (IOException | WinRegistry.RegistryException ignored) {
            return true;
        }
    }

    /**
     * Open a terminal with PuTTY using the parameters provided. Use a full PuTTY session for this.
     *
     * @param parameters the parameters needed to run putty.exe and start an SSH connection
     */
    public void runPuttyWithFullSession(final PuttyRunParameters parameters) {
        LOG.debug("Creating PuTTY session and starting PuTTY with it.");
        // Pageant use defaults to true when the preference is unset.
        final boolean usePageant = jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE, true);

        boolean hasEncryptedPuttyPrivateKeyFile = false;

        final List<TmpFile> puttyPrivateKeyFiles = new ArrayList<>();
        // With Pageant, the keys are loaded into the agent and no key files are written, so
        // puttyPrivateKeyFiles stays empty. Otherwise each key is written to a temporary file and
        // read back to learn whether it is passphrase-protected; a file that cannot be read counts
        // as encrypted.
        if (usePageant) {
            pageantHelper.registerKeys(parameters.getSshKeyInfos(), sshKeyInfoUnlocker);
        } else {
            for (final PuTTYFilesKeyInfo keyInfo : parameters.getSshKeyInfos()) {
                final TmpFile puttyPrivateKeyFile = keyInfo.getPuttyKeyFile();
                puttyPrivateKeyFiles.add(puttyPrivateKeyFile);
                puttyPrivateKeyFile.store();

                try {
                    if (PuTTYPrivateKeyFile.read(puttyPrivateKeyFile.getFile()).isEncrypted()) {
                        hasEncryptedPuttyPrivateKeyFile = true;
                    }
                } catch (IOException e) {
                    LOG.error("Error reading puttyPrivateKeyFile. Will ignore for now and assume it is an encrypted file. But this will probably case a failure later.");
                    hasEncryptedPuttyPrivateKeyFile = true;
                }
            }
        }

        TmpFile proxyPuttyPrivateKeyFile = null;
        try {
            if (parameters.hasProxy()) {
                // A separate proxy key is prepared in three cases: no target key file exists
                // (always the case with Pageant), the proxy uses a different private key, or a
                // target key file is encrypted. Otherwise the proxy reuses the first target key
                // file. Example: with Pageant on, the list is empty, so the proxy key is
                // registered with Pageant and no proxy file is written.
                if (puttyPrivateKeyFiles.isEmpty() || !parameters.samePrivateKeyForProxy() || hasEncryptedPuttyPrivateKeyFile) {
                    if (usePageant) {
                        pageantHelper.registerKeys(Collections.singletonList(parameters.getProxySshKeyInfo()), sshKeyInfoUnlocker);
                        proxyPuttyPrivateKeyFile = null;
                    } else {
                        proxyPuttyPrivateKeyFile = parameters.getProxySshKeyInfo().getUnlockedPuttyKeyFile();
                    }
                }
            }
            // Effectively final copy, so the launch thread below can delete the file.
            final TmpFile finalProxyPuttyPrivateKeyFile = proxyPuttyPrivateKeyFile;
            if (finalProxyPuttyPrivateKeyFile != null)
                finalProxyPuttyPrivateKeyFile.store();

            if (parameters.hasProxy()) {
                if (parameters.getProxyOpenSshKeyHostKey() != null)
                    storeOpenSshHostKeyToPuttyRegistry(parameters.getProxyOpenSshKeyHostKey(), parameters.getProxyPort());
            }

            final String sessionName;
            // The current time in milliseconds gives a new session name for each call made at
            // least a millisecond apart.
            sessionName = "jFed" + new Date().getTime();

            // Without Pageant, only the first key file can be put into the session, since
            // PublicKeyFile holds a single path.
            final TmpFile puttyPrivateKeyFile = puttyPrivateKeyFiles.isEmpty() ? null : puttyPrivateKeyFiles.get(0);
            if (puttyPrivateKeyFiles.size() > 1) {
                LOG.warn("Using PuTTY with multiple keys but without pageant is not possible. Will use first key only!");
            }

            // The proxy key argument falls back to the target key file when no separate proxy file
            // was made, matching the reuse decided above. With Pageant both are null and are
            // written as empty paths.
            createPuttySession(sessionName,
                    parameters.getHostname(), parameters.getPort(),
                    (puttyPrivateKeyFile == null) ? null : puttyPrivateKeyFile.getFile(), parameters.getUsername(),
                    parameters.getProxyHostname(), parameters.getProxyPort(),
                    (finalProxyPuttyPrivateKeyFile == null) ?
                            (puttyPrivateKeyFile == null) ? null : puttyPrivateKeyFile.getFile() :
                            finalProxyPuttyPrivateKeyFile.getFile(), parameters.getProxyUsername(),
                    parameters.isEnableX11Forward(), parameters.isEnableAgentForward()
            );

            // Runs on its own thread so the caller is not blocked until PuTTY exits. Output is
            // read to the end of the stream before waitFor, so the child is not held up by a full
            // pipe. The finally block deletes the temporary key files whether or not PuTTY
            // started.
            final Runnable processOutputMonitor = () -> {
                Process p = null;
                try {
                    final ArrayList<String> command = new ArrayList<>();
                    // The executable is putty.exe inside the configured PuTTY directory, and -load
                    // opens the session imported above.
                    command.add(jFedPreferences.getFile(GuiPreferenceKey.PREF_PUTTY_DIRECTORY).getPath() + File.separator + "putty.exe");
                    command.add("-load");
                    command.add(sessionName);

                    LOG.debug("Starting PuTTY and waiting for it to stop");
                    LOG.info("PuTTY command: " + command);

                    p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
                    final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;
                    while ((line = input.readLine()) != null) {
                        LOG.debug("putty.exe output: " + line);
                    }
                    input.close();

                    try {
                        p.waitFor();
                    } catch (InterruptedException ignored) {
                    }

                    LOG.debug("PuTTY stopped");
                } catch (IOException e) {
                    LOG.error("IOException while trying to launch external terminal: " + e.getMessage(), e);
                } finally {
                    LOG.debug("removing unencrypted putty key files");
                    puttyPrivateKeyFiles.stream().filter(Objects::nonNull).forEach(TmpFile::delete);
                    if (finalProxyPuttyPrivateKeyFile != null)
                        finalProxyPuttyPrivateKeyFile.delete();
                }
            };
            // As a daemon thread, it does not keep the JVM running while PuTTY stays open.
            final Thread t = new Thread(processOutputMonitor);
            t.setName("PuTTY-Thread");
            t.setDaemon(true);
            t.start();
            LOG.debug("Started PuTTY thread.");
        } catch (IOException e) {
            LOG.error("IOException while preparing PuTTY session: " + e.getMessage(), e);
            puttyPrivateKeyFiles.stream().filter(Objects::nonNull).forEach(TmpFile::delete);
            if (proxyPuttyPrivateKeyFile != null)
                proxyPuttyPrivateKeyFile.delete();
        }
    }

    /**
     * Open a terminal with PuTTY using the parameters provided. Use a partial PuTTY session for this, which holds the optional proxy settings.
     *
     * @param parameters the parameters needed to run putty.exe and start an SSH connection
     */
    public void runPuttyWithPartialSession(final PuttyRunParameters parameters) {
        LOG.debug("Creating PuTTY session and starting PuTTY with it.");
        final boolean usePageant = jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE, true);

        boolean hasEncryptedPuttyPrivateKeyFile = false;

        final List<TmpFile> puttyPrivateKeyFiles = new ArrayList<>();
        if (usePageant) {
            pageantHelper.registerKeys(parameters.getSshKeyInfos(), sshKeyInfoUnlocker);
        } else {
            for (final PuTTYFilesKeyInfo keyInfo : parameters.getSshKeyInfos()) {
                final TmpFile puttyPrivateKeyFile = keyInfo.getPuttyKeyFile();
                puttyPrivateKeyFiles.add(puttyPrivateKeyFile);
                puttyPrivateKeyFile.store();

                try {
                    if (PuTTYPrivateKeyFile.read(puttyPrivateKeyFile.getFile()).isEncrypted()) {
                        hasEncryptedPuttyPrivateKeyFile = true;
                    }
                } catch (IOException e) {
                    LOG.error("Error reading puttyPrivateKeyFile. Will ignore for now and assume it is an encrypted file. But this will probably case a failure later.");
                    hasEncryptedPuttyPrivateKeyFile = true;
                }
            }
        }

        TmpFile proxyPuttyPrivateKeyFile = null;
        try {
            if (parameters.hasProxy()) {
                // Same proxy key choice as in runPuttyWithFullSession: a separate proxy key when
                // there is no target file, the keys differ, or a target file is encrypted.
                if (puttyPrivateKeyFiles.isEmpty() || !parameters.samePrivateKeyForProxy() || hasEncryptedPuttyPrivateKeyFile) {
                    if (usePageant) {
                        pageantHelper.registerKeys(Collections.singletonList(parameters.getProxySshKeyInfo()), sshKeyInfoUnlocker);
                        proxyPuttyPrivateKeyFile = null;
                    } else {
                        proxyPuttyPrivateKeyFile = parameters.getProxySshKeyInfo().getUnlockedPuttyKeyFile();
                    }
                }
            }
            final TmpFile finalProxyPuttyPrivateKeyFile = proxyPuttyPrivateKeyFile;
            if (finalProxyPuttyPrivateKeyFile != null)
                finalProxyPuttyPrivateKeyFile.store();

            if (parameters.hasProxy()) {
                if (parameters.getProxyOpenSshKeyHostKey() != null)
                    storeOpenSshHostKeyToPuttyRegistry(parameters.getProxyOpenSshKeyHostKey(), parameters.getProxyPort());
            }

            final String sessionName;
            // Gives one reusable session per proxy host, with dots turned into underscores; for
            // example, proxy host gw.lab gives the suffix gw_lab. Without a proxy, one fixed name
            // is used. Each call imports the values for that name again.
            if (parameters.hasProxy())
                sessionName = "jFed-proxy-" + parameters.getProxyHostname().replace(".", "_");
            else
                sessionName = "jFed-no-proxy";

            // This first target key file serves here only as the fallback proxy key; the session
            // itself receives no target key.
            final TmpFile puttyPrivateKeyFileForSession = puttyPrivateKeyFiles.isEmpty() ? null : puttyPrivateKeyFiles.get(0);
            if (puttyPrivateKeyFiles.size() > 1) {
                LOG.warn("Using PuTTY with multiple keys but without pageant is not possible. Will use first key only!");
            }

            // A null host, user and key become empty values, and -1 leaves PortNumber to the
            // template, so the session holds only the proxy and forwarding settings.
            createPuttySession(sessionName,
                    null, -1,
                    null, null,
                    parameters.getProxyHostname(), parameters.getProxyPort(),
                    (finalProxyPuttyPrivateKeyFile == null) ?
                            (puttyPrivateKeyFileForSession == null) ? null : puttyPrivateKeyFileForSession.getFile() :
                            finalProxyPuttyPrivateKeyFile.getFile(), parameters.getProxyUsername(),
                    parameters.isEnableX11Forward(), parameters.isEnableAgentForward()
            );

            final Runnable processOutputMonitor = () -> {
                Process p = null;
                try {
                    final ArrayList<String> command = new ArrayList<>();
                    command.add(jFedPreferences.getFile(GuiPreferenceKey.PREF_PUTTY_DIRECTORY).getPath() + File.separator + "putty.exe");
                    command.add("-load");
                    command.add(sessionName);
                    // The target login is given on the command line after -load, as user@host with
                    // -P port; setTarget has already bracketed a full-form IPv6 host.
                    command.add(parameters.getUsername() + "@" + parameters.getHostname());
                    command.add("-P");
                    command.add(Integer.toString(parameters.getPort()));

                    if (parameters.getSshKeyInfos().size() > 1)
                        LOG.warn("Will add multiple -i options to PuTTY. PuTTY will probably not support this!");
                    // This loop runs whether or not Pageant is in use. Key files are written here
                    // and added to puttyPrivateKeyFiles, so the finally block below removes them
                    // too.
                    for (final PuTTYFilesKeyInfo keyInfo : parameters.getSshKeyInfos()) {
                        final TmpFile puttyPrivateKeyFile = (keyInfo == null) ? null : keyInfo.getPuttyKeyFile();
                        if (puttyPrivateKeyFile != null) {
                            puttyPrivateKeyFile.store();
                            puttyPrivateKeyFiles.add(puttyPrivateKeyFile);
                            command.add("-i");
                            command.add(puttyPrivateKeyFile.getFilename());
                        }
                    }


                    LOG.debug("Starting PuTTY and waiting for it to stop");
                    LOG.info("PuTTY command: " + command);

                    p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
                    final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;
                    while ((line = input.readLine()) != null) {
                        LOG.debug("putty.exe output: " + line);
                    }
                    input.close();

                    try {
                        p.waitFor();
                    } catch (InterruptedException ignored) {
                    }

                    LOG.debug("PuTTY stopped");
                } catch (IOException e) {
                    LOG.error("IOException while trying to launch external terminal: " + e.getMessage(), e);
                } finally {
                    LOG.debug("removing unencrypted putty key files");
                    puttyPrivateKeyFiles.stream().filter(Objects::nonNull).forEach(TmpFile::delete);
                    if (finalProxyPuttyPrivateKeyFile != null)
                        finalProxyPuttyPrivateKeyFile.delete();
                }
            };
            final Thread t = new Thread(processOutputMonitor);
            t.setName("PuTTY-Thread");
            t.setDaemon(true);
            t.start();
            LOG.debug("Started PuTTY thread.");
        } catch (IOException e) {
            LOG.error("IOException while preparing PuTTY session: " + e.getMessage(), e);
            puttyPrivateKeyFiles.stream().filter(Objects::nonNull).forEach(TmpFile::delete);
            if (proxyPuttyPrivateKeyFile != null)
                proxyPuttyPrivateKeyFile.delete();
        }
    }

    /**
     * Open a terminal with PuTTY using the parameters provided. Use no PuTTY session for this. This is only possible if no proxy is needed.
     *
     * @param parameters the parameters needed to run putty.exe and start an SSH connection
     */
    public void runPuttyWithoutSession(final PuttyRunParameters parameters) {
        LOG.debug("Starting PuTTY without session.");
        final boolean usePageant = jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSHAGENT_USE, true);

        // Checked only when assertions are enabled with -ea; callers must not pass proxy
        // parameters, since this route has no proxy command.
        assert !parameters.hasProxy();

        if (usePageant) {
            pageantHelper.registerKeys(parameters.getSshKeyInfos(), sshKeyInfoUnlocker);
        }

        // Unlike the session routes, key files are written only inside the thread, just before
        // launch, and removed in finally after PuTTY exits or fails to start.
        final Runnable processOutputMonitor = () -> {
            Process p = null;
            final List<TmpFile> puttyPrivateKeyFiles = new ArrayList<>();
            try {
                final ArrayList<String> command = new ArrayList<>();
                command.add(jFedPreferences.getFile(GuiPreferenceKey.PREF_PUTTY_DIRECTORY).getPath() + File.separator + "putty.exe");
                // -v makes PuTTY verbose, and the read loop below copies its output to the debug
                // log; -ssh selects the SSH protocol.
                command.add("-v");

                command.add("-ssh");
                command.add(parameters.getUsername() + "@" + parameters.getHostname());
                command.add("-P");
                command.add(Integer.toString(parameters.getPort()));
                // -X and -A turn on X11 and agent forwarding, matching the X11Forward and AgentFwd
                // values that the session routes write.
                if (parameters.isEnableX11Forward())
                    command.add("-X");
                if (parameters.isEnableAgentForward())
                    command.add("-A");

                // Without Pageant, each key file is passed with -i; with Pageant, -agent is added
                // instead and no files are written.
                if (!usePageant) {
                    if (parameters.getSshKeyInfos().size() > 1)
                        LOG.warn("Will add multiple -i options to PuTTY. PuTTY will probably not support this!");
                    for (final PuTTYFilesKeyInfo keyInfo : parameters.getSshKeyInfos()) {
                        final TmpFile puttyPrivateKeyFile = (keyInfo == null) ? null : keyInfo.getPuttyKeyFile();
                        if (puttyPrivateKeyFile != null) {
                            puttyPrivateKeyFile.store();
                            puttyPrivateKeyFiles.add(puttyPrivateKeyFile);
                            command.add("-i");
                            command.add(puttyPrivateKeyFile.getFilename());
                        }
                    }
                } else {
                    command.add("-agent");
                }

                LOG.debug("Starting PuTTY and waiting for it to stop");
                LOG.info("PuTTY command: " + command);

                p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
                final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                while ((line = input.readLine()) != null) {
                    LOG.debug("putty.exe output: " + line);
                }
                input.close();


                try {
                    p.waitFor();
                } catch (InterruptedException ignored) {
                }
                LOG.debug("PuTTY stopped");
            } catch (IOException e) {
                LOG.error("IOException while trying to launch external terminal: " + e.getMessage(), e);
            } finally {
                LOG.debug("removing unencrypted putty key files");
                for (final TmpFile puttyPrivateKeyFile : puttyPrivateKeyFiles) {
                    if (puttyPrivateKeyFile != null)
                        puttyPrivateKeyFile.delete();
                }
            }
        };
        final Thread t = new Thread(processOutputMonitor);
        t.setName("PuTTY-Thread");
        t.setDaemon(true);
        t.start();
        LOG.debug("Started PuTTY thread.");
    }

    @SuppressWarnings("unused")
    public static class PuttyRunParameters {
        private String hostname;
        private int port;
        private List<? extends PuTTYFilesKeyInfo> sshKeyInfos;
        private String username;

        private String proxyHostname;
        private int proxyPort;
        private PuTTYFilesKeyInfo proxySshKeyInfo;
        private String proxyUsername;
        private String proxyOpenSshKeyHostKey;

        /**
         * Public fields that also have setters; agent forwarding is on unless turned off, and X11
         * forwarding is off by default.
         */
        public boolean enableX11Forward = false;
        public boolean enableAgentForward = true;

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        public List<? extends PuTTYFilesKeyInfo> getSshKeyInfos() {
            return sshKeyInfos;
        }

        public String getUsername() {
            return username;
        }

        public String getProxyHostname() {
            return proxyHostname;
        }


        public int getProxyPort() {
            return proxyPort;
        }

        public PuTTYFilesKeyInfo getProxySshKeyInfo() {
            return proxySshKeyInfo;
        }

        public String getProxyUsername() {
            return proxyUsername;
        }


        public String getProxyOpenSshKeyHostKey() {
            return proxyOpenSshKeyHostKey;
        }

        /**
         * Only the proxy host name decides this, so setProxy(null) turns the proxy off.
         */
        public boolean hasProxy() {
            return proxyHostname != null;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        public boolean samePrivateKeyForProxy() {
            if (proxySshKeyInfo == null)
                return false;

            if (sshKeyInfos == null)
                return false;
            for (final PuTTYFilesKeyInfo sshKeyInfo : sshKeyInfos) {
                if ((sshKeyInfo != null) && (sshKeyInfo.getPrivateKey() != null))
                    if (Objects.equals(sshKeyInfo.getPrivateKey(), proxySshKeyInfo.getPrivateKey()))
                        return true;
            }
            return false;
        }

        /**
         * An IPv6 host in full form is wrapped in brackets, so fe80:0:0:0:0:0:0:1 becomes
         * [fe80:0:0:0:0:0:0:1]. The key list is stored by reference.
         */
        public void setTarget(final String hostname, final int port, final List<? extends PuTTYFilesKeyInfo> sshKeyInfos, final String username) {
            if ((hostname != null) && ipv6pat.matcher(hostname).matches()) {
                this.hostname = "[" + hostname + "]";
            } else {
                this.hostname = hostname;
            }
            this.port = port;
            this.sshKeyInfos = sshKeyInfos;
            this.username = username;
        }

        /**
         * Null clears every proxy field and sets the port to -1. Otherwise the info must be an
         * SshProxyInfo: the assert runs only with -ea, and any other type fails at the cast with
         * ClassCastException. The proxy host is bracketed the same way as the target host.
         */
        public void setProxy(final JFedConnection.ProxyInfo proxyInfo) {
            if (proxyInfo == null) {
                this.proxyHostname = null;
                this.proxyPort = -1;
                this.proxySshKeyInfo = null;
                this.proxyUsername = null;
                this.proxyOpenSshKeyHostKey = null;
            } else {
                assert proxyInfo instanceof JFedConnection.SshProxyInfo;
                final JFedConnection.SshProxyInfo sshProxyInfo = (JFedConnection.SshProxyInfo) proxyInfo;
                if ((sshProxyInfo.getHostname() != null) && ipv6pat.matcher(sshProxyInfo.getHostname()).matches()) {
                    this.proxyHostname = "[" + sshProxyInfo.getHostname() + "]";
                } else {
                    this.proxyHostname = sshProxyInfo.getHostname();
                }
                this.proxyPort = sshProxyInfo.getPort();
                // A PuTTYFilesKeyInfo is used as is, and a GeniUserSshKeyInfo is rebuilt through
                // SshKeyInfoFactory from its user; any other non-null type throws. A null key info
                // only logs a warning and leaves proxySshKeyInfo as it was.
                if (sshProxyInfo.getSshKeyInfo() instanceof PuTTYFilesKeyInfo) {
                    proxySshKeyInfo = (PuTTYFilesKeyInfo) sshProxyInfo.getSshKeyInfo();
                } else if (sshProxyInfo.getSshKeyInfo() instanceof GeniUserSshKeyInfo) {
                    final GeniUser geniUser = ((GeniUserSshKeyInfo) sshProxyInfo.getSshKeyInfo()).getGeniUser();
                    proxySshKeyInfo = SshKeyInfoFactory.createGeniUserSshKeyInfo(geniUser);
                } else {
                    if (sshProxyInfo.getSshKeyInfo() != null)
                        throw new RuntimeException("Unsupported type of SshKeyInfo!");
                    else
                        LOG.warn("sshProxyInfo is null!");
                }
                this.proxyUsername = sshProxyInfo.getUsername();
                this.proxyOpenSshKeyHostKey = sshProxyInfo.getHostKey();
            }
        }

        public void setEnableX11Forward(boolean enableX11Forward) {
            this.enableX11Forward = enableX11Forward;
        }

        public boolean isEnableX11Forward() {
            return enableX11Forward;
        }

        public void setEnableAgentForward(boolean enableAgentForward) {
            this.enableAgentForward = enableAgentForward;
        }

        public boolean isEnableAgentForward() {
            return enableAgentForward;
        }
    }

}
