/*
 * Turns a YAML experiment specification into an ExperimentSpecification. parse reads the text into
 * a generic Map through a YAML-backed Jackson mapper, checks the mandatory version and rspec keys,
 * and hands each top-level section to an extract method. Each extract method accepts a short form
 * (a string, read as a bundled resource name), a single map, or a list mixing both, and turns it
 * into model specs. Maps go through shared helpers that pull typed values by key, and through
 * mapToFileSource, which picks the source type. The ansible section is parsed before dirs, because
 * default directories, including an ansible one, are added afterwards depending on whether ansible
 * is present. Most shape and type errors are raised as ExperimentSpecificationParseException with
 * a location path such as upload[2].nodes.
 */
package be.zalbera.ilabt.jfed.espec.parser;

import be.zalbera.ilabt.jfed.espec.model.AnsibleGalaxySpec;
import be.zalbera.ilabt.jfed.espec.model.AnsibleHostSpec;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.AnsibleSpec;
import be.zalbera.ilabt.jfed.espec.model.BasicExperimentSpecificationBuilder;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecificationBuilder;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.GeneratedRandomFileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadSpec;
import be.zalbera.ilabt.jfed.util.TextUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Note: this parser is lenient: it ignores any field it did not expect.
 **/
@SuppressWarnings("WeakerAccess")
public class ExperimentSpecificationParser {
    /**
     * Jackson mapper built on a YAMLFactory in the constructor and reused by every parse call; it
     * reads the whole document into plain Maps, Lists and scalars rather than into model classes.
     */
    private ObjectMapper mapper;
    private int directCount;

    /**
     * Checked exception for malformed or invalid specifications; parse wraps Jackson IOExceptions
     * and builder IllegalArgumentExceptions into it, so callers handle a single exception type.
     */
    public static class ExperimentSpecificationParseException extends Exception {
        public ExperimentSpecificationParseException() {
        }

        public ExperimentSpecificationParseException(String s) {
            super(s);
        }

        public ExperimentSpecificationParseException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public ExperimentSpecificationParseException(Throwable throwable) {
            super(throwable);
        }

        public ExperimentSpecificationParseException(String s, Throwable throwable, boolean b, boolean b1) {
            super(s, throwable, b, b1);
        }
    }

    public ExperimentSpecificationParser() {
        YAMLFactory yf = new YAMLFactory();
        mapper = new ObjectMapper(yf);
    }

    /**
     * Parses the YAML text and builds the specification. version and rspec are mandatory, while
     * dir, upload, execute and ansible may be absent and then yield empty lists or a null ansible
     * spec.
     */
    public ExperimentSpecification parse(String input) throws ExperimentSpecificationParseException {
        directCount = 0;
        Map root;
        try {
            // Reading as a raw Map means a document whose root is a sequence fails here as a
            // Jackson IOException and is reported as unparsable.
            root = mapper.readValue(input, Map.class);
        } catch (IOException e) {
            throw new ExperimentSpecificationParseException("Failed to parse ExperimentSpecification yaml", e);
        }

        // readValue can yield null, for example for a document holding only a YAML null, so this
        // guards the root.get calls below.
        if (root == null) {
            throw new ExperimentSpecificationParseException("Failed to parse ExperimentSpecification yaml");
        }

        ExperimentSpecificationBuilder res = new BasicExperimentSpecificationBuilder();

        // All sections are fetched up front; a missing key is simply null here and each extractor
        // decides whether null is allowed.
        Object rawVersion = root.get("version");
        Object rawRspec = root.get("rspec");
        Object rawDir = root.get("dir");
        Object rawUpload = root.get("upload");
        Object rawExecute = root.get("execute");
        Object rawAnsible = root.get("ansible");

        if (rawVersion == null) {
            throw new ExperimentSpecificationParseException("Experiment Specification must contain version");
        }

        // An unquoted YAML value like 1.0 is read as a number, not a String, so it is rejected
        // here and must be quoted.
        if (!(rawVersion instanceof String)) {
            throw new ExperimentSpecificationParseException("Experiment Specification version must be a String");
        }

        // The builder validates the version text itself and signals a bad format with
        // IllegalArgumentException, which is converted so callers only see the parse exception.
        try {
            res.setVersion((String) rawVersion);
        } catch (IllegalArgumentException e) {
            throw new ExperimentSpecificationParseException("Experiment Specification version must be a String of the form <base>-<flavor>", e);
        }

        // extractRspecSpec throws when rawRspec is null, so a missing rspec key aborts parsing
        // here.
        res.setRspec(extractRspecSpec(rawRspec));

        // Ansible must be set on the builder before dirs, because the next line asks
        // res.getAnsible() whether an ansible dir default is needed.
        res.setAnsible(extractAnsibleSpec(rawAnsible));
        // Defaults are computed only after the explicit dirs are parsed, so user-given dirs are
        // kept and come first, with any missing upload, script and ansible dirs appended after
        // them.
        res.setDirs(addDefaultDirsIfNeeded(extractDirSpecs(rawDir), res.getAnsible()!=null));
        res.setUploads(extractUploadSpecs(rawUpload));
        res.setExecutes(extractExecuteSpecs(rawExecute));

        return res.create();
    }

    /**
     * Checks of path is valid.
     *  - allowed to be null or empty string (converted to "~")
     *  - allowed to start with "/" or "~/"
     *  - nothing else allowed.
     * @param dirPath input path to check
     * @return the input path
     * @throws ExperimentSpecificationParseException if not a valid path
     */
    public static String makeValidDirPath(String dirPath) throws ExperimentSpecificationParseException {
        // Examples: null or "  " give "~"; "/opt/x", "~" and "~/x" come back unchanged; "~x" fails
        // with "starts with '~x'"; "data/x" fails. Only the emptiness test trims, so " /opt" with
        // a leading space is rejected.
        if (dirPath == null)
            return "~";

        if (dirPath.trim().isEmpty())
            return "~"; // default is "~". So simply return default.

        if (dirPath.startsWith("/"))
            return dirPath;

        if (dirPath.startsWith("~")) {
            //must be "~" or "~/..."
            if (dirPath.length()==1)
                return dirPath;

            // The length is at least 2 here, so charAt(1) and substring(0,2) are in range.
            if (dirPath.charAt(1) != '/')
                throw new ExperimentSpecificationParseException("Experiment Specification dir path \""+dirPath+"\" is not valid (starts with '"+dirPath.substring(0,2)+"')");

            return dirPath;
        } else {
            throw new ExperimentSpecificationParseException("Experiment Specification dir path \"" + dirPath + "\" is not valid (does not start with / or ~)");
        }
    }

    /**
     * Appends a default dir for each content type the user left out; one DirSpec may count for
     * several types. Upload defaults to "~", script to the chosen upload dir's path, and ansible
     * (only when hasAnsible) to the script path plus "ansible/". Example: no dirs with ansible
     * gives "~" for upload, "~" for script and "~/ansible/"; a user script dir "/srv/s" gives the
     * ansible dir "/srv/s/ansible/".
     */
    private List<DirSpec> addDefaultDirsIfNeeded(List<DirSpec> orig, boolean hasAnsible) {
        // A copy is needed because extractDirSpecs may return Collections.emptyList or
        // singletonList, and those reject add.
        List<DirSpec> res = new ArrayList<>(orig);

        //simply count number of specified types
        int scriptDirCount = 0;
        int uploadDirCount = 0;
        int ansibleDirCount = 0;

        //need to keep track of which for parent of dir
        DirSpec uploadDir = null;
        // The loop overwrites these, so with several dirs of one type the last one listed becomes
        // the parent for the defaults below.
        DirSpec scriptDir = null;
        for (DirSpec dir : orig) {
            if (dir.isUploadContent()) {
                uploadDirCount++;
                uploadDir = dir;
            }
            if (dir.isScriptContent()) {
                scriptDirCount++;
                scriptDir = dir;
            }
            if (dir.isAnsibleContent()) {
                ansibleDirCount++;
            }
        }

        // upload dir
        if (uploadDirCount == 0) {
            // Handled before the script dir because the script default reuses this upload dir's
            // path.
            uploadDir = new DirSpec("~", ESpecConstants.DIRSPEC_CONTENT_UPLOAD, "u=rwx", null);
            res.add(uploadDir);
        }
        // After the block above, uploadDir is either the last explicit upload dir or the new
        // default, so it is non-null.
        assert uploadDir != null; //to make IntelliJ happy

        // script dir
        if (scriptDirCount == 0) {
            // If the user gave an upload dir "/data", a missing script dir defaults to "/data"
            // too.
            scriptDir = new DirSpec(uploadDir.getPath(), ESpecConstants.DIRSPEC_CONTENT_SCRIPT, "u=rwx", null);
            res.add(scriptDir);
        }
        assert scriptDir != null; //to make IntelliJ happy

        // ansible dir
        if (ansibleDirCount == 0 && hasAnsible) {
            // ensureEndsWithSlash keeps "~" from turning into "~ansible/"; "~" yields
            // "~/ansible/".
            res.add(new DirSpec(ensureEndsWithSlash(scriptDir.getPath()) + "ansible/", ESpecConstants.DIRSPEC_CONTENT_ANSIBLE, "u=rwx", null));
        }

        return res;
    }

    /* dir rule is: convert anything to DirSpec */

    @Nonnull
    private List<DirSpec> extractDirSpecs(@Nullable Object rawDir) throws ExperimentSpecificationParseException {
        // Accepts a string path, one map, or a list mixing both. String items become DirSpecs
        // holding only a validated path, with content, permissions and nodes null. A null or
        // other-typed list item is rejected with its index.
        if (rawDir == null)
            return Collections.emptyList();

        if (rawDir instanceof String)
            return Collections.singletonList(new DirSpec(makeValidDirPath((String)rawDir), null, null, null));

        if (rawDir instanceof Map)
            return Collections.singletonList(mapToDirSpec((Map) rawDir, "dir"));

        if (rawDir instanceof List) {
            List list = (List) rawDir;
            List<DirSpec> res = new ArrayList<>();
            // Each map gets the location "dir[i]", so field errors read like "dir[1].path".
            for (int i = 0; i < list.size(); i++) {
                Object listObj = list.get(i);
                if (listObj instanceof String)
                    res.add(new DirSpec(makeValidDirPath((String) listObj), null, null, null));
                else if (listObj instanceof Map)
                    res.add(mapToDirSpec((Map) listObj, "dir[" + i + "]"));
                else
                    throw new ExperimentSpecificationParseException("Experiment Specification dir list must not have item of type \"" + (listObj == null ? "null" : listObj.getClass().getName()) + "\" (at index "+i+"))");
            }
            return res;
        }

        throw new ExperimentSpecificationParseException("Experiment Specification dir must not be of type \"" + rawDir.getClass().getName() + "\")");
    }

    /* upload rule is: convert anything to UploadSpec */

    @Nonnull
    private List<UploadSpec> extractUploadSpecs(@Nullable Object rawUpload) throws ExperimentSpecificationParseException {
        // Takes the same shapes as dirs. A bare string names a bundled resource and is used as
        // both source value and target basename, leaving path, permissions and nodes null. A map
        // can yield two specs for a generated keypair, which is why the list loop uses addAll for
        // maps.
        if (rawUpload == null)
            return Collections.emptyList();

        if (rawUpload instanceof String) {
            //interpret string as bundled resource filename
            return Collections.singletonList(
                    new UploadSpec(
                            new FileSource(
                                    FileSource.SourceType.BUNDLED,
                                    (String) rawUpload,
                                    (String) rawUpload),
                            null,
                            null,
                            null
                    )
            );
        }

        // Returned as is, because mapToUploadSpecs already returns a list that may hold one or two
        // entries.
        if (rawUpload instanceof Map)
            return mapToUploadSpecs((Map) rawUpload, "upload");

        if (rawUpload instanceof List) {
            List list = (List) rawUpload;
            List<UploadSpec> res = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Object listObj = list.get(i);
                // String items follow the same bundled-name rule as the single-string form above.
                if (listObj instanceof String) {
                    //interpret string as bundled resource filename
                    res.add(new UploadSpec(
                            new FileSource(
                                    FileSource.SourceType.BUNDLED,
                                    (String) listObj,
                                    (String) listObj),
                            null,
                            null,
                            null
                    ));
                } else if (listObj instanceof Map)
                    res.addAll(mapToUploadSpecs((Map) listObj, "upload[" + i + "]"));
                else
                    throw new ExperimentSpecificationParseException("Experiment Specification upload list must not have item of type \"" + (listObj == null ? "null" : listObj.getClass().getName()) + "\" (at index "+i+"))");
            }
            return res;
        }

        throw new ExperimentSpecificationParseException("Experiment Specification upload must not be of type \"" + rawUpload.getClass().getName() + "\")");
    }


    /* execute rule is: convert anything to ExecuteSpec */

    @Nonnull
    private List<ExecuteSpec> extractExecuteSpecs(@Nullable Object rawExecute) throws ExperimentSpecificationParseException {
        // Strings become bundled scripts run without sudo and with no path, working dir,
        // permissions, log or nodes. Maps go through mapToExecuteSpec, which reads those fields,
        // and each map yields exactly one spec.
        if (rawExecute == null)
            return Collections.emptyList();

        if (rawExecute instanceof String) {
            //interpret as bundled resource name
            return Collections.singletonList(new ExecuteSpec(
                    new FileSource(
                            FileSource.SourceType.BUNDLED,
                            (String) rawExecute,
                            (String) rawExecute),
                    null,
                    null,
                    null,
                    false,
                    null,
                    null
            ));
        }

        if (rawExecute instanceof Map)
            return Collections.singletonList(mapToExecuteSpec((Map) rawExecute, "execute"));

        if (rawExecute instanceof List) {
            List list = (List) rawExecute;
            List<ExecuteSpec> res = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Object listObj = list.get(i);
                if (listObj instanceof String) {
                    //interpret string as bundled resource name
                    res.add(new ExecuteSpec(
                            new FileSource(
                                    FileSource.SourceType.BUNDLED,
                                    (String) listObj,
                                    (String) listObj),
                            null,
                            null,
                            null,
                            false,
                            null,
                            null
                    ));
                } else if (listObj instanceof Map)
                    res.add(mapToExecuteSpec((Map) listObj, "execute[" + i + "]"));
                else
                    throw new ExperimentSpecificationParseException("Experiment Specification execute list must not have item of type \"" + (listObj == null ? "null" : listObj.getClass().getName()) + "\" (at index "+i+"))");
            }
            return res;
        }

        throw new ExperimentSpecificationParseException("Experiment Specification execute must not be of type \"" + rawExecute.getClass().getName() + "\")");
    }

    /* ansible rule is: anything → AnsibleSpec*/

    @Nullable
    private AnsibleSpec extractAnsibleSpec(@Nullable Object rawAnsible) throws ExperimentSpecificationParseException {
        // A string or list only names playbooks and gets the default host from
        // ansiblePlaybooksToAnsibleSpec, while a map can also configure host and galaxy. Returning
        // null when absent tells parse not to add an ansible dir.
        if (rawAnsible == null)
            return null;

        if (rawAnsible instanceof String)
            return ansiblePlaybooksToAnsibleSpec(Collections.singletonList(stringToAnsiblePlaybookSpec((String) rawAnsible, "ansible")));

        if (rawAnsible instanceof Map)
            return mapToAnsibleSpec((Map) rawAnsible);

        if (rawAnsible instanceof List) {
            List list = (List) rawAnsible;

            // List items may be strings or maps; their locations become "ansible[i]".
            List<AnsiblePlaybookSpec> res = listToAnsiblePlaybookSpecList(list, "ansible");

            return ansiblePlaybooksToAnsibleSpec(res);
        }

        throw new ExperimentSpecificationParseException("Experiment Specification execute must not be of type \"" + rawAnsible.getClass().getName() + "\")");
    }

    /* ----------------------------------------------------------------------------------------- */

    @Nonnull
    private DirSpec mapToDirSpec(@Nonnull Map in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // The permission key is singular ("permission"), as in the upload, execute and playbook
        // maps. path goes through makeValidDirPath, so an absent path becomes "~"; nodes accepts a
        // single string or a list of strings and stays null when absent.
        String path = extractNullableStringByKey(in, "path", location);
        String content = extractNullableStringByKey(in, "content", location);
        String permissions = extractNullableStringByKey(in, "permission", location);

        List<String> nodes = objectToNullableStringList(in.get("nodes"), location+".nodes");

        return new DirSpec(makeValidDirPath(path), content, permissions, nodes);
    }

    /* mapToUploadSpecs rule is: generated keypair can result in two UploadSpecs */

    @Nonnull
    private List<UploadSpec> mapToUploadSpecs(@Nonnull Map in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // The source is resolved first, so a map without any source key fails before its other
        // fields are checked.
        FileSource source = mapToFileSource(in, location);

        String path = extractNullableStringByKey(in, "path", location);
        String permissions = extractNullableStringByKey(in, "permission", location);
        List<String> nodes = objectToNullableStringList(in.get("nodes"), location+".nodes");

        // For generated keys, a missing path defaults to the private key file for a keypair or
        // private key and to the public file for a public key; otherwise it stays null. Missing
        // permissions default to "600".
        if (source.getType() == FileSource.SourceType.GENERATED && source.isGeneratedKeyPair()) {
            //set default path
            if (path == null) {
                if (ESpecConstants.isKeyPair((source.getValue())) || ESpecConstants.isPrivateKey(source.getValue()))
                    path = "~/.ssh/id_rsa";

                if (ESpecConstants.isPublicKey((source.getValue())))
                    path = "~/.ssh/id_rsa.pub";
            }

            //if key pair, reasonable default for permissions
            if (permissions == null) {
                permissions = "600";
            }

            // A keypair is split into two uploads that share permissions and nodes: the private
            // key at path and the public key at path plus ".pub". Example: no path gives
            // "~/.ssh/id_rsa" and "~/.ssh/id_rsa.pub"; path "~/k" gives "~/k" and "~/k.pub".
            if (ESpecConstants.isKeyPair(source.getValue())) {
                FileSource privateSource = new FileSource(
                        FileSource.SourceType.GENERATED,
                        "keypair.private",
                        "~/.ssh/id_rsa");
                FileSource publicSource = new FileSource(
                        FileSource.SourceType.GENERATED,
                        "keypair.public",
                        "~/.ssh/id_rsa.pub");

                //need to split up into 2 UploadSpec's
                return Arrays.asList(
                        new UploadSpec(privateSource, path, permissions, nodes),
                        new UploadSpec(publicSource, path+".pub", permissions, nodes)
                );
            }
        }

        return Collections.singletonList(
                new UploadSpec(source, path, permissions, nodes));
    }

    @Nonnull
    private AnsibleSpec mapToAnsibleSpec(@Nonnull Map in) throws ExperimentSpecificationParseException {
        // The host can be absent (a default ADD host, allowed only together with a playbook), a
        // type name string, or a map with a mandatory type and optional name, galaxy-command,
        // playbook-command, upload and execute. Playbook and galaxy each accept absent, a string
        // or a list. The host's execute list gets the ansible install step whenever it would
        // otherwise be null or empty.
        Object rawHost = in.get("host");

        Object rawPlaybook = in.get("playbook");

        AnsibleHostSpec hostSpec;
        if (rawHost == null) {
            if (rawPlaybook == null)
                throw new ExperimentSpecificationParseException("Experiment Specification does not allow empty ansible.host and ansible.playbook at the same time");

            hostSpec = new AnsibleHostSpec(AnsibleHostSpec.HostType.ADD,
                    "ansible",
                    ensureKeyPairInAnsibleUploads(null),
                    addAnsibleInstallInAnsibleExecuteIfNeeded(null),
                    null,
                    null
            );
        } else if (rawHost instanceof String) {
            // The type name is upper-cased before lookup, so "add" matches ADD. A name with no
            // matching constant is reported as a parse exception.
            AnsibleHostSpec.HostType ht = toHostType((String) rawHost);
            hostSpec = new AnsibleHostSpec(ht,
                    "ansible",
                    ensureKeyPairInAnsibleUploads(null),
                    addAnsibleInstallInAnsibleExecuteIfNeeded(null),
                    null,
                    null
            );
        } else if (rawHost instanceof Map){
            Map hostMap = (Map)rawHost;
            AnsibleHostSpec.HostType ht = toHostType(extractMandatoryStringByKey(hostMap,"type","ansible.host"));
            String nodeName = extractNullableStringByKey(hostMap,"name","ansible.host");
            String galaxyCommand = extractNullableStringByKey(hostMap,"galaxy-command","ansible.host");
            String playbookCommand = extractNullableStringByKey(hostMap,"playbook-command","ansible.host");
            // containsKey is checked instead of get, so an absent key gives null while a key
            // present with an empty value gives an empty list from the extractor. For execute,
            // both cases lead to the default install step being added.
            List<UploadSpec> uploadSpecs = hostMap.containsKey("upload")? extractUploadSpecs(hostMap.get("upload")) : null;
            List<ExecuteSpec> executeSpecs = hostMap.containsKey("execute")? extractExecuteSpecs(hostMap.get("execute")) : null;

            // An unnamed host node gets the name "ansible", the same name the default hosts above
            // use.
            hostSpec = new AnsibleHostSpec(ht,
                    nodeName==null? "ansible" : nodeName,
                    ensureKeyPairInAnsibleUploads(uploadSpecs),
                    addAnsibleInstallInAnsibleExecuteIfNeeded(executeSpecs),
                    galaxyCommand,
                    playbookCommand
            );
        } else {
            // Lists, numbers and booleans as ansible.host land here.
            throw new ExperimentSpecificationParseException("Experiment Specification does not expect type \"" + rawHost.getClass().getName() + "\" at ansible.host");
        }

        List<AnsiblePlaybookSpec> ansiblePlaybookSpecs;
        if (rawPlaybook == null) {
            ansiblePlaybookSpecs = Collections.emptyList();
        }else if (rawPlaybook instanceof List) {
            // Playbook items are located as "ansible[i]" in error messages, not
            // "ansible.playbook[i]".
            ansiblePlaybookSpecs = listToAnsiblePlaybookSpecList((List)rawPlaybook, "ansible");
        } else if (rawPlaybook instanceof String) {
            ansiblePlaybookSpecs = Collections.singletonList(stringToAnsiblePlaybookSpec((String) rawPlaybook, "ansible"));
        } else {
            throw new ExperimentSpecificationParseException("Experiment Specification does not allow ansible.playbook of type " + rawPlaybook.getClass().getName());
        }

        // Galaxy is parsed the same way as playbook and becomes an empty list when absent, whereas
        // the string and list forms built by ansiblePlaybooksToAnsibleSpec pass null for galaxy
        // instead.
        Object rawGalaxy = in.get("galaxy");

        List<AnsibleGalaxySpec> ansibleGalaxySpecs;
        if (rawGalaxy == null) {
            ansibleGalaxySpecs = Collections.emptyList();
        } else if (rawGalaxy instanceof List) {
            ansibleGalaxySpecs = listToAnsibleGalaxySpecList((List)rawGalaxy, "ansible");
        } else if (rawGalaxy instanceof String) {
            ansibleGalaxySpecs = Collections.singletonList(stringToAnsibleGalaxySpec((String) rawGalaxy, "ansible"));
        } else {
            throw new ExperimentSpecificationParseException("Experiment Specification does not allow ansible.playbook of type " + rawGalaxy.getClass().getName());
        }

        return new AnsibleSpec(
                hostSpec,
                ansibleGalaxySpecs, ansiblePlaybookSpecs);
    }

    /**
     * Returns its argument unchanged, so a null upload list stays null in the host spec.
     */
    private List<UploadSpec> ensureKeyPairInAnsibleUploads(@Nullable List<UploadSpec> orig) {
        return orig;
    }

    /**
     * Returns a new list: a copy of orig plus, when needed, a sudo download step that fetches the
     * ansible install script as "install-ansible.sh" with permission "u=rx". Because used starts
     * as a copy of orig with the same size, the step is appended only when orig is null or empty;
     * a non-empty user execute list is kept without it.
     */
    private List<ExecuteSpec> addAnsibleInstallInAnsibleExecuteIfNeeded(@Nullable List<ExecuteSpec> orig) {
        List<ExecuteSpec> used = new ArrayList<>();
        if (orig!=null)
            used = new ArrayList<>(orig);
        else
            used = new ArrayList<>();

        // Example: null or [] gives a one-element list holding the install step, while [a, b]
        // stays [a, b].
        if (orig==null || orig.isEmpty() || (orig.size() != used.size())) {
            used.add(new ExecuteSpec(
                    new FileSource(
                            FileSource.SourceType.DOWNLOAD,
                            "https://raw.githubusercontent.com/imec-ilabt/ansible-init-script/master/install-ansible.sh",
                            "install-ansible.sh"
                    ),
                    null, null, "u=rx", true, null, null
            ));
        }

        return used;
    }

    @Nonnull
    private AnsibleSpec ansiblePlaybooksToAnsibleSpec(@Nonnull List<AnsiblePlaybookSpec> in) throws ExperimentSpecificationParseException {
        // Builds the spec for the string and list shorthands: an ADD host named "ansible" with a
        // null upload list, only the install step as execute list, no custom commands, a null
        // galaxy list and the given playbooks.
        return new AnsibleSpec(
                    new AnsibleHostSpec(
                            AnsibleHostSpec.HostType.ADD,
                            "ansible",
                            ensureKeyPairInAnsibleUploads(null),
                            addAnsibleInstallInAnsibleExecuteIfNeeded(null),
                            null,
                            null
                    ),
                    null,
                    in
        );
    }

    @Nonnull
    private List<AnsiblePlaybookSpec> listToAnsiblePlaybookSpecList(@Nonnull List in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // Keeps the list order and accepts bundled names or maps as items; a null or other item
        // fails with its location and index.
        List<AnsiblePlaybookSpec> res = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            Object listObj = in.get(i);
            if (listObj instanceof String)
                res.add(stringToAnsiblePlaybookSpec((String) listObj, location + "[" + i + "]"));
            else if (listObj instanceof Map)
                res.add(mapToAnsiblePlaybookSpec((Map) listObj, location + "[" + i + "]"));
            else
                throw new ExperimentSpecificationParseException("Experiment Specification execute list must not have item of type \"" + (listObj == null ? "null" : listObj.getClass().getName()) + "\" (" + location+" at index "+i+"))");
        }
        return res;
    }

    @Nonnull
    private AnsiblePlaybookSpec stringToAnsiblePlaybookSpec(@Nonnull String in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // A bare name is a bundled playbook using the name as basename, with no path, permissions
        // or log and debug level 0, the same default mapToAnsiblePlaybookSpec uses.
        return new AnsiblePlaybookSpec(
                new FileSource(
                        FileSource.SourceType.BUNDLED,
                        in,
                        in),
                null,
                null,
                0,
                null);
    }

    @Nonnull
    private List<AnsibleGalaxySpec> listToAnsibleGalaxySpecList(@Nonnull List in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // Same handling as listToAnsiblePlaybookSpecList, building galaxy specs instead.
        List<AnsibleGalaxySpec> res = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            Object listObj = in.get(i);
            if (listObj instanceof String)
                res.add(stringToAnsibleGalaxySpec((String) listObj, location + "[" + i + "]"));
            else if (listObj instanceof Map)
                res.add(mapToAnsibleGalaxySpec((Map) listObj, location + "[" + i + "]"));
            else
                throw new ExperimentSpecificationParseException("Experiment Specification execute list must not have item of type \"" + (listObj == null ? "null" : listObj.getClass().getName()) + "\" (" + location+" at index "+i+"))");
        }
        return res;
    }

    @Nonnull
    private AnsibleGalaxySpec stringToAnsibleGalaxySpec(@Nonnull String in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // A bare name is a bundled galaxy file using the name as basename, with no path,
        // permissions or log.
        return new AnsibleGalaxySpec(
                new FileSource(
                        FileSource.SourceType.BUNDLED,
                        in,
                        in),
                null,
                null,
                null);
    }

    @Nonnull
    private AnsiblePlaybookSpec mapToAnsiblePlaybookSpec(@Nonnull Map in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // Reads a source key plus path, permission, debug and log from the map.
        FileSource source = mapToFileSource(in, location);

        String path = extractNullableStringByKey(in, "path", location);
        String permissions = extractNullableStringByKey(in, "permission", location);
        // debug is optional with default 0 and must lie in 0..3 inclusive; "2" or 2 give 2, while
        // 4 or "high" fail.
        int debug = extractOptionalBoundedIntByKey(in,"debug",0,0, 3,location);
        String log = extractNullableStringByKey(in,"log",location);

        return new AnsiblePlaybookSpec(
                    source,
                    path,
                    permissions,
                    debug,
                    log
        );
    }

    @Nonnull
    private AnsibleGalaxySpec mapToAnsibleGalaxySpec(@Nonnull Map in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // Like a playbook map, but without the debug field.
        FileSource source = mapToFileSource(in, location);

        String path = extractNullableStringByKey(in, "path", location);
        String permissions = extractNullableStringByKey(in, "permission", location);
        String log = extractNullableStringByKey(in,"log",location);

        return new AnsibleGalaxySpec(
                source,
                path,
                permissions,
                log
        );
    }

    @Nonnull
    private ExecuteSpec mapToExecuteSpec(@Nonnull Map in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // sudo defaults to false; besides a YAML boolean it accepts a string that
        // TextUtil.objectToBoolean can read, and fails when that helper returns null.
        FileSource source = mapToFileSource(in, location);

        String path = extractNullableStringByKey(in, "path", location);
        String pwd = extractNullableStringByKey(in, "pwd", location);
        String permissions = extractNullableStringByKey(in, "permission", location);
        String log = extractNullableStringByKey(in,"log",location);
        boolean sudo = extractOptionalBooleanByKey(in,"sudo",false,location);

        List<String> nodes = objectToNullableStringList(in.get("nodes"), location+".nodes");

        return new ExecuteSpec(
                source,
                path,
                pwd,
                permissions,
                sudo,
                log,
                nodes
        );
    }

    @Nullable
    @Contract("null,_ -> null; !null,_ -> !null")
    private List<String> objectToNullableStringList(@Nullable Object in, @Nonnull String location) throws ExperimentSpecificationParseException {
        // null stays null, which differs from an explicit empty YAML list giving an empty list,
        // and a single string becomes a one-item list. A list must hold only strings; the first
        // other item aborts with its index.
        if (in==null)
            return null;

        if (in instanceof String) {
            //single string --> make it a list --> return it
            return Collections.singletonList((String)in);
        }

        if (in instanceof List) {
            List list = (List)in;
            List<String> res = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object listItemObj = list.get(i);
                if (listItemObj instanceof String) {
                    res.add((String) listItemObj);
                } else {
                    throw new ExperimentSpecificationParseException("Experiment Specification expect type String instead of \""+in.getClass().getName()+"\" at "+location+"[" + i + "]");
                }
            }
            return res;
        }

        throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \""+in.getClass().getName()+"\" at "+location+"");
    }

    @Nullable
    private String extractNullableStringByKey(@Nonnull Map m, @Nonnull String key, @Nonnull String location) throws ExperimentSpecificationParseException {
        // An absent key and an explicit YAML null both return null. Non-string scalars are
        // rejected rather than converted, so a permission like 600 written unquoted, which YAML
        // reads as a number, fails here.
        Object in = m.get(key);
        if (in == null)
            return null;
        if (in instanceof String)
            return (String)in;
        throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \""+in.getClass().getName()+"\" at "+location+"."+key);
    }

    private boolean extractOptionalBooleanByKey(@Nonnull Map m, @Nonnull String key, boolean defaultVal, @Nonnull String location) throws ExperimentSpecificationParseException {
        // A missing or null key yields defaultVal and a Boolean is returned directly; a string is
        // handed to TextUtil.objectToBoolean, and any other type fails.
        Object in = m.get(key);
        if (in == null)
            return defaultVal;
        if (in instanceof Boolean)
            return (Boolean)in;
        if (in instanceof String) {
            Boolean parsed = TextUtil.objectToBoolean(in);
            if (parsed != null)
                return parsed;
            throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \"" + in.getClass().getName() + "\" at " + location + "." + key);
        }

        throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \""+in.getClass().getName()+"\" at "+location+"."+key);
    }

    private int extractOptionalBoundedIntByKey(@Nonnull Map m, @Nonnull String key, int defaultVal, int minVal, int maxVal, @Nonnull String location) throws ExperimentSpecificationParseException {
        // Numbers are narrowed with intValue, so 2.9 becomes 2 before the bounds check, and
        // strings must parse as a decimal int. Bounds are inclusive, and a missing key returns
        // defaultVal without any bounds check.
        Object in = m.get(key);
        if (in == null)
            return defaultVal;
        int res;
        if (in instanceof Number)
            res = ((Number)in).intValue();
        else if (in instanceof String) {
            try {
                res = Integer.parseInt((String)in);
            } catch (NumberFormatException e) {
                throw new ExperimentSpecificationParseException("Experiment Specification did not expect String \""+in+"\" at "+location+"."+key);
            }
        } else {
            throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \"" + in.getClass().getName() + "\" at " + location + "." + key);
        }

        //check bounds
        if (res < minVal || res > maxVal)
            throw new ExperimentSpecificationParseException("Experiment Specification got  "+res+" but expected a value between "+minVal+" and "+maxVal+" at " + location + "." + key);

        return res;
    }

    @Nonnull
    private String extractMandatoryStringByKey(@Nonnull Map m, @Nonnull String key, @Nonnull String location) throws ExperimentSpecificationParseException {
        // Same as extractNullableStringByKey, except that an absent or null value is an error
        // naming the key and location.
        Object in = m.get(key);
        if (in == null)
            throw new ExperimentSpecificationParseException("Experiment Specification expected key \""+key+"\" at "+location);
        if (in instanceof String)
            return (String)in;
        throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \""+in.getClass().getName()+"\" at "+location+"."+key);
    }

    private long extractMandatoryLongByKey(@Nonnull Map m, @Nonnull String key, @Nonnull String location) throws ExperimentSpecificationParseException {
        Object in = m.get(key);
        if (in == null)
            throw new ExperimentSpecificationParseException("Experiment Specification expected key \""+key+"\" at "+location);

        if (in instanceof Integer)
            return ((Integer) in).longValue();
        if (in instanceof Long)
            return (Long)in;
        throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \""+in.getClass().getName()+"\" at "+location+"."+key);
    }

    private int extractMandatoryIntByKey(@Nonnull Map m, @Nonnull String key, @Nonnull String location) throws ExperimentSpecificationParseException {
        // Accepts Integer or Long. A Long outside the int range wraps through intValue, for
        // example 4294967297 becomes 1. Other number types and numeric strings such as "10" are
        // rejected.
        Object in = m.get(key);
        if (in == null)
            throw new ExperimentSpecificationParseException("Experiment Specification expected key \""+key+"\" at "+location);

        if (in instanceof Integer)
            return (Integer)in;
        if (in instanceof Long)
            return ((Long) in).intValue();
        throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \""+in.getClass().getName()+"\" at "+location+"."+key);
    }

    @Nullable
    @Contract("null,_ -> null; !null,_ -> !null")
    private String objectToString(@Nullable Object in, @Nonnull String location) throws ExperimentSpecificationParseException {
        if (in == null)
            return null;

        if (in instanceof String)
            return (String)in;

        throw new ExperimentSpecificationParseException("Experiment Specification did not expect type \""+in.getClass().getName()+"\" at "+location);
    }

    /**
     * @param rawRspec rawspec to parse
     * @return RspecSpec
     * @throws ExperimentSpecificationParseException if parsing failed
     */
    @Nonnull
    private RspecSpec extractRspecSpec(@Nullable Object rawRspec) throws ExperimentSpecificationParseException {
        // rspec is mandatory and resolves to exactly one file source: a string is a bundled name,
        // a map goes through mapToFileSource, and a list must hold exactly one item of either
        // kind, so empty or longer lists fail with their size.
        if (rawRspec == null)
            throw new ExperimentSpecificationParseException("Experiment Specification must contain rspec");

        if (rawRspec instanceof String) {
            //interpret as bundled resource name
            return new RspecSpec(
                    new FileSource(
                            FileSource.SourceType.BUNDLED,
                            (String) rawRspec,
                            (String) rawRspec
                    ));
        }

        if (rawRspec instanceof Map)
            return new RspecSpec(mapToFileSource((Map) rawRspec, "rspec"));

        if (rawRspec instanceof List) {
            List rspecList = (List) rawRspec;
            if (rspecList.size() != 1)
                throw new ExperimentSpecificationParseException("Experiment Specification rspec must not be list of size 1, not of size " + rspecList.size() + ")");

            Object listObj = rspecList.get(0);
            if (listObj instanceof String) {
                //interpret as bundled resource name
                return new RspecSpec(
                        new FileSource(
                                FileSource.SourceType.BUNDLED,
                                (String) listObj,
                                (String) listObj
                        ));
            }
            // The single list item is reported with location "rspec", not "rspec[0]".
            if (listObj instanceof Map)
                return new RspecSpec(mapToFileSource((Map) listObj, "rspec"));
            else {
                throw new ExperimentSpecificationParseException("Experiment Specification rspec list must not have item of type \"" + listObj.getClass().getName() + "\")");
            }

        }

        throw new ExperimentSpecificationParseException("Experiment Specification rspec must not be of type \"" + rawRspec.getClass().getName() + "\")");
    }

    @Nonnull
    private FileSource mapToFileSource(@Nonnull Map in, String location) throws ExperimentSpecificationParseException {
        // Each SourceType constant's lower-cased name is tried as a key, in enum declaration
        // order, and the first non-null value decides; with two source keys in one map, the
        // later-declared one is ignored. A string value gets its basename from
        // getFileSourceBasename, except generated, which sets its own basenames.
        for (FileSource.SourceType sourceType : FileSource.SourceType.values()) {
            String key = sourceType.name().toLowerCase();

            Object val = in.get(key);
            if (val != null) {
                if (val instanceof String) {
                    // A generated string may only name a keypair, which gets the basename
                    // "id_rsa"; a random generator needs the map form and is rejected with an
                    // unchecked RuntimeException that parse does not declare.
                    if (sourceType == FileSource.SourceType.GENERATED) {
                        // handling convenience syntax for generated keypairs and random files
                        if (ESpecConstants.isKeyPair((String)val)) {
                            return new FileSource(sourceType, (String) val, "id_rsa");
                        } else if (ESpecConstants.isRandom((String)val)) {
                            throw new RuntimeException("generated: random requires an object as argument with fields 'method', 'format' and 'length'");
                        } else {
                            // illegal generated file type
                            throw new ExperimentSpecificationParseException("Illegal GENERATED entry: " + key + ": " + val);
                        }
                    }
                    return new FileSource(sourceType, (String) val, getFileSourceBasename(sourceType, (String) val, location));
                } else if (val instanceof Map) {
                    // illegal entry? maybe generated file with random content?
                    if (sourceType == FileSource.SourceType.GENERATED) {
                        // The map form is only valid for generated. method is mandatory; random
                        // also needs format and length, and gets basename "random.dat" when
                        // isRandomFormat matches "binary", otherwise "random.txt".
                        Map subMap = (Map) val;
                        String method = extractMandatoryStringByKey(subMap, "method", location + "." + key);
                        if (ESpecConstants.isKeyPair(method)) {
                            // interpreting as keypair.. no target file was supplied though
                            return new FileSource(sourceType, method, "id_rsa");
                        } else if (ESpecConstants.isRandom(method)) {
                            String format = extractMandatoryStringByKey(subMap, "format", location + "." + key);
                            String basename = ESpecConstants.isRandomFormat(format, "binary") ? "random.dat" : "random.txt";
                            return new GeneratedRandomFileSource(sourceType, method, basename, format, extractMandatoryIntByKey(subMap, "length", location + "." + key));
                        } else {
                            // illegal generated file type
                            throw new ExperimentSpecificationParseException("Illegal GENERATED entry: " + key + ": val of type object = " + val);
                        }
                    } else {
                        // illegal entry?
                        throw new ExperimentSpecificationParseException("Illegal non-GENERATED entry: " + key + ": val of type object = " + val);
                    }
                } else {
                    throw new ExperimentSpecificationParseException("Illegal entry: " + key + ": " + val.getClass().getName());
                }
            }
        }

        // Reached when none of the source keys has a non-null value, including for an empty map.
        throw new ExperimentSpecificationParseException("No \"source\" (bundled, direct, ...) found in "+location);
    }

    @Nonnull
    private String getFileSourceBasename(@Nonnull FileSource.SourceType sourceType, @Nonnull String value, String location) throws ExperimentSpecificationParseException {
        // Derives the file name used on the node. Bundled sources keep their value, and direct
        // content is named after its location, e.g. "execute[2]" gives "execute[2].sh" and
        // "upload" gives "upload.txt".
        switch (sourceType) {
            case BUNDLED:
                return value;
            case DIRECT:
                return location + (location.contains("execute")?".sh":".txt");
            case GIT:
                throw new RuntimeException("not yet supported");
            case DOWNLOAD:
                // The basename is the text after the last slash of the URL path, so "/x/run.sh"
                // gives "run.sh" and a path ending in "/" gives an empty name; the query string is
                // not part of getPath.
                try {
                    String urlPath = new URL(value).getPath();
                    return urlPath.substring(urlPath.lastIndexOf('/') + 1);
                } catch (MalformedURLException e) {
                    throw new ExperimentSpecificationParseException("Invalid URL \"" + value + "\"", e);
                }
            case GITHUB:
                throw new RuntimeException("not yet supported");
            default:
                throw new ExperimentSpecificationParseException("Unsupported SourceType: " + sourceType.name());
        }
    }

    @Nonnull
    private static String ensureEndsWithSlash(@Nonnull String p) {
        // "~" becomes "~/", while "/srv/" is returned unchanged.
        if (p.endsWith("/"))
            return p;
        return p + "/";
    }

    @Nonnull
    private static String ensureStartsWithSlash(@Nonnull String p) {
        if (p.startsWith("/"))
            return p;
        return "/" + p;
    }

    @Nonnull
    private static AnsibleHostSpec.HostType toHostType(@Nonnull String type) throws ExperimentSpecificationParseException {
        // valueOf's IllegalArgumentException is converted, and the message always cites
        // ansible.host, both for the plain-string and the map host form.
        try {
            return AnsibleHostSpec.HostType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ExperimentSpecificationParseException("Experiment Specification does not know host type \"" + type + "\" at ansible.host", e);
        }
    }
}
