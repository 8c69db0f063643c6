/*
 * Runs an interactive console wizard that builds one CLI Instruction by asking questions on the
 * given streams. generate lets the user pick an action, then askGenericQuestions fills the shared
 * user, proxy and output fields. The chosen action's builder may call a slice question method that
 * fills the slice field, and then builds its Instruction from all of these fields. Every question
 * goes through ask or askMultiLine, which print a prompt and read an answer. They then return the
 * default or the parsed value, or repeat the question on a rejected answer. End of input stops the
 * session with an EOFException.
 */
package be.zalbera.ilabt.jfed.ui.cli2.wizard;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;
import be.zalbera.ilabt.jfed.rspec.AdvertisementBasedRspecGeneratorConfig;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ActionOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.CallOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.CreateSliceInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.DebugOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.DecryptPemInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.DeleteInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.Instruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ListResourcesInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ManifestInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.OutputTarget;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.PoaInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.RenewInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.RunInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceActionInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceCredentialInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceInfoInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SshInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.User;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.UserInfoInstruction;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Keeps every answer in mutable fields, so later builder methods read what earlier question
 * methods stored; calling a builder before its question methods leaves those fields at whatever
 * they held before (null on a fresh instance).
 */
public class ActionWizard {
    /**
     * Receives prompts, numbered option lists and informational text.
     */
    private final PrintStream out;
    /**
     * Receives only the "Illegal answer" messages, so rejections can be told apart from prompts
     * when the two streams are separated.
     */
    private final PrintStream err;
    private final InputStream in;
    /**
     * Every answer is read through this one buffered reader; reading the same input through a
     * second reader could lose lines that this buffer has already pulled in.
     */
    private final BufferedReader readin;

    /**
     * Set by askUserQuestions; always non-null after it runs, with the password method recording
     * how the PEM password is supplied.
     */
    private User user;
    /**
     * For these three output lists and the proxy, null means "use the CLI defaults" rather than
     * "no output".
     */
    private List<ActionOutput> actionOutputs;
    private List<DebugOutput> debugOutputs;
    private List<CallOutput> callOutputs;
    private Instruction.ProxySettings proxy;
    /**
     * Set by askSliceQuestions; only the slice-based builders read it.
     */
    private ExperimentSetupConfig.Slice slice;



    /**
     * The streams are stored as given; nothing is printed or read until a question method is
     * called.
     */
    public ActionWizard(@Nonnull final PrintStream out, @Nonnull final PrintStream err, @Nonnull final InputStream in) {
        this.out = out;
        this.err = err;
        this.in = in;
        // InputStreamReader without a charset argument decodes with the platform default charset.
        readin = new BufferedReader(new InputStreamReader(in));
    }

    /**
     * BufferedReader.readLine returns null at end of stream; turning that into EOFException ends
     * the retry loops instead of failing on a null answer with a NullPointerException.
     */
    private static String requireLine(final String line) throws EOFException {
        if (line == null)
            throw new EOFException("Input ended before the question was answered.");
        return line;
    }

    /**
     * Contract: a non-null default, or allowNull false, means the result is never null, because
     * the loop only exits through the default, a non-null parse result, or the allowNull branch.
     */
    @Contract("_,!null,_,_,_ -> !null; _,_,_,false,_ -> !null")
    private <T> T ask(final String question, final T defaultValue, final Function<String, T> parser, final boolean allowNull, final String defaultShownOverride) throws IOException {
        // Repeats the prompt until an answer is accepted; a rejected answer prints an error and
        // asks again, so the only other ways out are an exception from reading or from the parser.
        while (true) {
            out.print(question + "? ");
            // An override text replaces the "(default=...)" hint entirely; askBool uses this to
            // show "Y/n" instead of "default=true".
            if (defaultValue != null && defaultShownOverride == null)
                out.print("(default=" + defaultValue + ") ");
            if (defaultShownOverride != null)
                out.print("(" + defaultShownOverride + ") ");
            // Reads exactly one line per attempt; the answer is not trimmed before the parser sees
            // it.
            String val = requireLine(readin.readLine());
            out.println(); // empty line to easy separate outputs of different questions
            // A blank answer returns the default without calling the parser, so the default does
            // not have to be a value the parser would accept. With no default, a blank answer goes
            // to the parser like any other text.
            if (val.trim().isEmpty() && defaultValue != null)
                return defaultValue;
            // The parser signals rejection by returning null; with allowNull set, a rejected
            // answer is returned as null instead of repeating the question.
            T res = parser.apply(val);
            if (res != null)
                return res;
            if (allowNull)
                return null;
            err.println("Illegal answer, try again.");
        }
    }

    /**
     * Same contract and same default, parse and retry rules as ask; only the way the answer is
     * read differs.
     */
    @Contract("_,!null,_,_,_ -> !null; _,_,_,false,_ -> !null")
    private <T> T askMultiLine(final String question, final T defaultValue, final Function<String, T> parser, final boolean allowNull, final String defaultShownOverride) throws IOException {
        while (true) {
            out.print(question + "? ");
            if (defaultValue != null && defaultShownOverride == null)
                out.print("(default=" + defaultValue + ") ");
            if (defaultShownOverride != null)
                out.print("(" + defaultShownOverride + ") ");
            StringBuilder val = new StringBuilder();
            // The first line is read before the loop so the terminator check also covers an
            // immediately empty answer, where "EOF" is the very first line.
            String line = readin.readLine();
            // collect lines until a line containing only "EOF"
            while (!requireLine(line).trim().equals("EOF")) {
                // Each kept line gets a trailing newline: lines "a", "b", then "EOF" produce
                // "a\nb\n". The marker line itself is never appended.
                val.append(line + "\n");
                line = readin.readLine();
            }
            out.println(); // empty line to easy separate outputs of different questions
            String fval = val.toString();
            // Blank means only whitespace and newlines; such input returns the default when there
            // is one.
            if (fval.trim().isEmpty() && defaultValue != null)
                return defaultValue;
            T res = parser.apply(fval);
            if (res != null)
                return res;
            if (allowNull)
                return null;
            err.println("Illegal answer, try again.");
        }
    }

    /**
     * The parser turns a blank answer into null, so with allowNull true a blank answer yields
     * null, and with allowNull false and no default the question repeats. Non-blank answers are
     * returned untrimmed: "  abc " stays "  abc ".
     */
    public String askString(final String question, final String defaultValue, final boolean allowNull) throws IOException {
        return ask(question, defaultValue, s -> s.trim().isEmpty() ? null : s, allowNull, null);
    }

    /**
     * Multi-line variant with the same blank-to-null rule; the returned text keeps the trailing
     * newline of each line.
     */
    public String askMultiString(final String question, final String defaultValue, final boolean allowNull) throws IOException {
        return askMultiLine(question, defaultValue, s -> s.trim().isEmpty() ? null : s, allowNull, null);
    }

    /**
     * Integer.parseInt does not trim, so " 42" is rejected and asked again, while "42" returns 42.
     * The result is never null because allowNull is false, so unboxing to int cannot fail.
     */
    public int askInt(final String question, final Integer defaultValue) throws IOException {
        return ask(question, defaultValue, s -> {
            try {
                return Integer.parseInt(s);
            } catch (final NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    /**
     * Same parsing as askInt but with Long.parseLong; a non-numeric answer repeats the question.
     */
    public long askLong(final String question, final Long defaultValue) throws IOException {
        return ask(question, defaultValue, s -> {
            try {
                return Long.parseLong(s);
            } catch (final NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    /**
     * allowNull is true here, so any answer that does not parse, including a blank one when there
     * is no default, returns null instead of repeating the question.
     */
    public Long askLongOrNull(final String question, final Long defaultValue) throws IOException {
        return ask(question, defaultValue, s -> {
            try {
                return Long.parseLong(s);
            } catch (final NumberFormatException e) {
                return null;
            }
        }, true, null);
    }

    /**
     * Answers are matched case-insensitively against fixed word lists, so "YES", "y" and "1" give
     * true. The hint shows the default as the capital letter: a default of false shows "y/N", and
     * no default shows "y/n". Any other answer repeats the question, and a blank answer with no
     * default also repeats.
     */
    public boolean askBool(final String question, final Boolean defaultValue) throws IOException {
        return ask(question, defaultValue, s -> {
            if (s == null)
                return null;
            // add cases here to parse new values
            if (Arrays.asList("true", "yes", "t", "y", "1").contains(s.toLowerCase()))
                return true;
            if (Arrays.asList("false", "no", "f", "n", "0").contains(s.toLowerCase()))
                return false;
            return null;
        }, false, defaultValue == null ? "y/n" : (defaultValue ? "Y/n" : "y/N"));
    }

    /**
     * The answer is split on commas without trimming items: "a, b" gives "a" and " b". With
     * allowEmpty false, a blank answer repeats the question; with it true, a blank answer gives an
     * empty list. The list from Arrays.asList has a fixed size, so callers cannot add to it.
     */
    public List<String> askStringList(final @Nonnull String question, final boolean allowEmpty) throws IOException {
        final String csvList = askString(question, null, allowEmpty);
        if (csvList == null || csvList.trim().isEmpty())
            return Collections.emptyList();
        return Arrays.asList(csvList.trim().split(","));
    }

    /**
     * Prints the options numbered from 0 and returns the chosen index. A blank answer returns
     * defaultValue as given; that value is not checked against the list size.
     */
    public int askListPosition(final @Nonnull String question, final @Nonnull List<String> options, final @Nullable Integer defaultValue) throws IOException {
        // Only checked when the JVM runs with assertions enabled; an empty list otherwise prints
        // no options and rejects every number.
        assert options.size() > 0;
        for (int i = 0; i < options.size(); i++)
            out.println(i + ") " + options.get(i));
        out.println(); // keep empty line after numbered list of items
        // Accepts only indexes inside the list: with three options, "3" and "-1" are rejected and
        // asked again.
        return ask(question, defaultValue, s -> {
            try {
                int res = Integer.parseInt(s);
                if (res < 0 || res >= options.size())
                    return null;
                return res;
            } catch (final NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    /**
     * Lists the enum constants in declaration order and returns the constant at the chosen index,
     * so "2" picks the third constant.
     */
    public <T extends Enum> T askEnum(final @Nonnull String question, final @Nonnull Class<T> enumClass, final @Nullable T defaultValue) throws IOException {
        T[] values = enumClass.getEnumConstants();
        for (int i = 0; i < values.length; i++) {
            // The numbering relies on getEnumConstants returning constants in ordinal order; this
            // assertion checks that only when assertions are enabled.
            assert values[i].ordinal() == i;
            out.println(i + ") " + values[i].name());
        }
        out.println(); // keep empty line after numbered list of items
        return ask(question, defaultValue, s -> {
            try {
                int res = Integer.parseInt(s);
                if (res < 0 || res >= values.length)
                    return null;
                return values[res];
            } catch (final NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    /**
     * Returns the option text at the chosen position; a default outside the list would make
     * options.get throw IndexOutOfBoundsException.
     */
    public String askListValue(final @Nonnull String question, final @Nonnull List<String> options, final @Nullable Integer defaultValue) throws IOException {
        int res = askListPosition(question, options, defaultValue);
        return options.get(res);
    }

    /**
     * Shows the two texts as options 0 and 1 and maps them back to booleans: a default of false
     * becomes position 1. Choosing 0 returns true.
     */
    public boolean askBoolChoice(final @Nonnull String trueCase, final @Nonnull String falseCase, final Boolean defaultValue) throws IOException {
        int res = askListPosition("Choose", Arrays.asList(trueCase, falseCase), defaultValue == null ? null : (defaultValue ? 0 : 1));
        return res == 0;
    }






    /**
     * Prints the action menu numbered by ordinal, asks for the action, runs the shared questions,
     * and then hands off to that action's builder. The builder's Instruction is returned.
     */
    @Nullable
    public Instruction generate() throws IOException {
        out.println("Welcome to the jFed CLI Wizard. This tool guide you through all the available actions and options.");
        out.println("This will only create the YaML config for the action, it will not execute the action.");
        out.println("At the end, it will be shown how the created action can be executed.");
        out.println();
        out.println("Available actions:");
        out.println();
        for (Instruction.Action action : Instruction.Action.values())
            out.println(action.ordinal() + ") " + action.getNiceName());
        out.println();
        int actionOrdinal = askInt("Action", null);
        // askInt already repeats the question for non-numbers; this loop adds the range check, so
        // "99" with fewer actions prints the error and asks again.
        while (actionOrdinal < 0 || actionOrdinal >= Instruction.Action.values().length) {
            err.println("Illegal answer, try again.");
            actionOrdinal = askInt("Action", null);
        }
        final Instruction.Action action = Instruction.Action.values()[actionOrdinal];
        out.println("You chose action: " + action.name());

        // Runs before the action-specific questions because every builder reads user, proxy and
        // the output fields.
        askGenericQuestions();

        // Actions without a case here end the wizard with a RuntimeException after the generic
        // questions have already been answered.
        switch (action) {
            case USERINFO: return generateUserInfo();
            case SLICEINFO: return generateSliceInfo();
            case SLICEACTION: return generateSliceAction();
            case RUN: return generateRun();
            case CREATESLICE: return generateCreateSlice();
            case LISTRESOURCES: return generateListResources();
            case MANIFEST: return generateManifest();
            case DELETE: return generateDelete();
            case POA: return generatePoa();
            case RENEW: return generateRenew();
            case SLICECREDENTIAL: return generateSliceCredential();
            case LOGIN: return generateLogin();
            case DECRYPTPEM: return generateDecryptPem();
            default:
                throw new RuntimeException("Action " + action.name() + " not yet supported in wizard.");
        }
    }


    /**
     * Order matters for the user: login details first, then proxy, then the output destinations.
     */
    public void askGenericQuestions() throws IOException {
        out.println("\n*** Generic questions:\n");
        askUserQuestions();
        askProxyQuestions();
        askOutputQuestions();
    }


    /**
     * Asks a chain of yes/no questions and stops at the first that settles the password method.
     * "No password" gives NONE, storing it in the action gives DIRECT, and a separate file gives
     * FILE. When every question is declined, the result is INTERACTIVE.
     */
    public void askUserQuestions() throws IOException {
        final String pem = askString("User PEM login filename", null, false);
        final boolean hasPassword = askBool("Is this file password protected", true);
        if (!hasPassword) {
            user = new User(Collections.singletonList(pem), User.PasswordMethod.NONE, null, null);
            return;
        }
        // For DIRECT the third User argument holds the password text itself, while for FILE it
        // holds the password file name.
        if (askBool("Store the password in the generated action file", false)) {
            user = new User(Collections.singletonList(pem), User.PasswordMethod.DIRECT, askString("Password", null, false), null);
            return;
        }
        if (askBool("Store the password in a seperate file", false)) {
            user = new User(Collections.singletonList(pem), User.PasswordMethod.FILE, askString("Password file", null, false), null);
            return;
        }
        out.println("Password won't be stored. It will be asked each time you execute the action with the CLI.");
        user = new User(Collections.singletonList(pem), User.PasswordMethod.INTERACTIVE, null, null);
    }

    /**
     * Answering yes leaves proxy null, which stands for the GUI's settings; otherwise both flags
     * are stored explicitly.
     */
    public void askProxyQuestions() throws IOException {
        if (askBool("Use same jFed proxy settings as in GUI", true)) {
            proxy = null;
            return;
        }
        // Java evaluates arguments left to right, so the API-call question is always asked before
        // the SSH one.
        proxy = new Instruction.ProxySettings(
                askBool("Use jFed proxy for API calls", false),
                askBool("Use jFed proxy for SSH", false)
        );
    }

    /**
     * Pairs an output target with a filename; the filename is null for the STDOUT and STDERR
     * targets.
     */
    private class OutputPair {
        private final OutputTarget target;
        private final String filename;

        public OutputPair(final OutputTarget target, final String filename) {
            this.target = target;
            this.filename = filename;
        }

        public OutputTarget getTarget() {
            return target;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * Maps the answer to an OutputTarget: "stdout" or "StdErr" in any letter case select a stream,
     * and any other non-blank text is taken as a filename.
     */
    private OutputPair askOutputPair(final String defaultVal) throws IOException {
        // This local named out hides the PrintStream field inside this method, so out here is the
        // user's answer.
        final String out = askString("Where to write output? (STDOUT or STDERR or a filename) ", defaultVal, false);
        if (out.equalsIgnoreCase("stdout"))
            return new OutputPair(OutputTarget.STDOUT, null);
        if (out.equalsIgnoreCase("stderr"))
            return new OutputPair(OutputTarget.STDERR, null);
        // No path check happens here; "out.txt" becomes a FILE target with that name as given.
        return new OutputPair(OutputTarget.FILE, out);
    }

    /**
     * Fills actionOutputs, debugOutputs and callOutputs; each stays null when the user keeps its
     * default.
     */
    public void askOutputQuestions() throws IOException {
        out.println("Most actions have in an \"action output\" (the requested information, a boolean indicating the operation success, ...)\n" +
                "You can choose in which format (text or json), and where (stream or file) this output should be written.\n" +
                "You can choose multiple outputs.\n" +
                "Default: text is sent to stdout.");
        // Declining the default creates a list that may end up empty if both formats are declined,
        // which differs from null (defaults).
        if (askBool("Use default action output", true)) {
            actionOutputs = null;
        } else {
            actionOutputs = new ArrayList<>();
            if (askBool("Output action as plain text", true)) {
                OutputPair outputPair = askOutputPair("STDOUT");
                actionOutputs.add(new ActionOutput(ActionOutput.Format.TXT, outputPair.target, outputPair.filename));
            }
            // Both formats may be chosen, giving two entries, and both default to STDOUT.
            if (askBool("Output action as JSON", true)) {
                OutputPair outputPair = askOutputPair("STDOUT");
                actionOutputs.add(new ActionOutput(ActionOutput.Format.JSON, outputPair.target, outputPair.filename));
            }
        }


        out.println("Debug output can be useful if things go wrong.\n" +
                "Default: no debug output.");
        // Only one debug output is ever created; the format answer also changes the suggested
        // target, "debug.txt" for full text and STDOUT for plain text.
        if (!askBool("Use debug output", false)) {
            debugOutputs = null;
        } else {
            // A blank answer picks INFO as the debug level.
            final DebugOutput.Level level = askEnum("Debug Level", DebugOutput.Level.class, DebugOutput.Level.INFO);
            if (askBool("debug as full text", true)) {
                OutputPair outputPair = askOutputPair("debug.txt");
                debugOutputs = Collections.singletonList(new DebugOutput(
                        level,
                        DebugOutput.Format.TXT_FULL,
                        outputPair.target, outputPair.filename));
            } else {
                OutputPair outputPair = askOutputPair("STDOUT");
                debugOutputs = Collections.singletonList(new DebugOutput(
                        level,
                        DebugOutput.Format.TXT,
                        outputPair.target, outputPair.filename));
            }
        }


        out.println("API calls made by the CLI can be logged to a file. " +
                          "This can be very useful in debugging any issues.\n" +
                          "Default: no API call logging.");
        // API call logging always goes to a file, so only a filename and a format (default HTML)
        // are asked.
        if (!askBool("Write API calls to file", false)) {
            callOutputs = null;
        } else {
            {
                String callFile = askString("Call filename", null, false);
                final CallOutput.Format outputFormat = askEnum("Call Output Format", CallOutput.Format.class, CallOutput.Format.HTML);
                callOutputs = Collections.singletonList(new CallOutput(outputFormat, OutputTarget.FILE, callFile));
            }
        }

    }

    /**
     * The three nullable flags are passed through to the Slice unchanged; askExpire decides
     * whether an expiration time is asked at all. The method also asks for the slice name and a
     * project, and stores the result in the slice field.
     */
    private void askSliceQuestions(
            final @Nullable Boolean failOnExistingSlice,
            final @Nullable Boolean failOnNonExistingSlice,
            final @Nullable Boolean renewExistingSliceIfNeeded,
            final boolean askExpire
    ) throws IOException {
        String sliceName = askString("Slice Name", null, false);
        // Asked as an int with default 120 and widened to long; without askExpire the expiration
        // stays null.
        Long expireTimeMin = askExpire ? (long)askInt("Expiration time in minutes", 120) : null;
        String project = askString("Project (leave empty for more options)", null, true);
        final ExperimentSetupConfig.ProjectSource projectSource;
        final boolean failIfNoProject;
        // A non-blank project name means PROVIDED; otherwise the user is offered AUTO and then
        // NONE, and only NONE sets failIfNoProject to false.
        if (project != null && !project.trim().isEmpty()) {
            projectSource = ExperimentSetupConfig.ProjectSource.PROVIDED;
            failIfNoProject = true;
        } else if (askBool("Determine project automatically", true)) {
            projectSource = ExperimentSetupConfig.ProjectSource.AUTO;
            failIfNoProject = true;
        } else if (askBool("Do not use a project (not advised)", false)) {
            projectSource = ExperimentSetupConfig.ProjectSource.NONE;
            failIfNoProject = false;
        } else {
            // don't forget to also change this if chain when extending out options
            throw new RuntimeException("Out of options: You should probably just have provided a project name");
        }
        // The project text is passed even for AUTO and NONE, where it is null or blank.
        slice = new ExperimentSetupConfig.Slice(sliceName, failOnExistingSlice, failOnNonExistingSlice, expireTimeMin, renewExistingSliceIfNeeded, projectSource, failIfNoProject, project);
    }

    /**
     * Uses the existing-slice settings without asking for an expiration time.
     */
    public void askExistingSliceQuestions() throws IOException {
        askExistingSliceQuestions(false);
    }

    /**
     * An existing slice must exist (failOnNonExistingSlice true), may already exist, and is not
     * renewed automatically.
     */
    public void askExistingSliceQuestions(final boolean askExpire) throws IOException {
        out.println("\n*** Slice questions:\n");
        askSliceQuestions(
                false,
                true,
                false,
                askExpire
        );
    }

    /**
     * The opposite settings for a new slice: fail if it already exists, allow it to be absent,
     * renew if needed, and always ask the expiration.
     */
    public void askNewSliceQuestions() throws IOException {
        out.println("\n*** Slice questions:\n");
        askSliceQuestions(
                true,
                false,
                true,
                true
        );
    }







    /**
     * Needs no slice questions; the three display flags each default to yes.
     */
    public Instruction generateUserInfo() throws IOException {
        out.println("\n*** User Info request specific questions:\n");
        final boolean showUserUrn = askBool("Show user URN", true);
        final boolean listSlices = askBool("List slices", true);
        final boolean listProjects = askBool("List projects", true);
        return new UserInfoInstruction(
                Instruction.Action.USERINFO,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                showUserUrn, listSlices, listProjects
        );
    }

    /**
     * Credentials are off by default while the other three sections are on; the final false is
     * passed as given.
     */
    private Instruction generateSliceInfo() throws IOException {
        askExistingSliceQuestions();
        out.println("\n*** Slice Info request specific questions:\n");
        final Boolean showStatus = askBool("Show Status", true);
        final Boolean showMetaInfo = askBool("Show Meta Info", true);
        final Boolean showUsers = askBool("Show Slice Users", true);
        final Boolean showCredentials = askBool("Show Slice Credentials", false);
        return new SliceInfoInstruction(
                Instruction.Action.SLICEINFO,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice,
                showStatus, showMetaInfo, showUsers, showCredentials, false
        );
    }

    private ExperimentSetupConfig.ESpec generateESpec() throws IOException {
        // TODO
        throw new RuntimeException("ESpec not yet supported in wizard.");
    }

    /**
     * Asks for an existing slice, then for the slice action, chosen by name from the SliceAction
     * constants.
     */
    private Instruction generateSliceAction() throws IOException {
        askExistingSliceQuestions();
        out.println("\n*** Slice Action specific questions:\n");
        // Lists constant names and defaults to position 0, the first constant; valueOf below turns
        // the chosen name back into the constant.
        final String sliceActionName = askListValue("Slice Action",
                Stream.of(SliceActionInstruction.SliceAction.values()).map(SliceActionInstruction.SliceAction::name).collect(Collectors.toList()),
                0);
        final SliceActionInstruction.SliceAction sliceAction = SliceActionInstruction.SliceAction.valueOf(sliceActionName);
        ExperimentSetupConfig.ESpec espec = null;
        // Only RerunESpec asks for an ESpec; every other action passes null.
        if (sliceAction == SliceActionInstruction.SliceAction.RerunESpec) {
            espec = generateESpec();
        }
        return new SliceActionInstruction(
                Instruction.Action.SLICEACTION,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice,
                sliceAction,
                espec
        );
    }

    /**
     * Builds a full experiment in stages: slice settings, a request RSpec and/or ESpec,
     * provisioning, waiting, link test, sharing, SSH keys and delete conditions. The stages are
     * then combined into one RunInstruction.
     */
    private Instruction generateRun() throws IOException {
        out.println("\n*** Slice questions:\n");
        // Allowing a new slice means not failing on a non-existing one, allowing an existing slice
        // means not failing on an existing one. Renewal is only asked when existing slices are
        // allowed, and keeps its default (true) otherwise.
        final boolean failOnNonExistingSlice = !askBool("Allow running in new slice", true);
        final boolean failOnExistingSlice = !askBool("Allow running in existing slice", false);
        final boolean renewExistingSliceIfNeeded = failOnExistingSlice || askBool("Renew existing slice if needed", true);
        // Example: allowing both a new and an existing slice gives both fail flags false and asks
        // the renewal question; keeping the defaults gives failOnExistingSlice true and renewal
        // true without asking.
        askSliceQuestions(failOnExistingSlice, failOnNonExistingSlice, renewExistingSliceIfNeeded, true);



        out.println("\n*** Run questions:\n");
        // Position 0 means RSpec only, 1 ESpec only, 2 both; the checks below use "!= 1" to ask
        // for an RSpec for 0 and 2, and "!= 0" to ask for an ESpec for 1 and 2.
        final int rspecEspecChoice = askListPosition("What do you want to use to define the experiment",
                Arrays.asList("Only Request RSpec", "Only ESpec", "(ADVANCED) Both RSpec and ESpec"),
                0);
        final ExperimentSetupConfig.RequestRSpec requestRSpec;
        if (rspecEspecChoice != 1) { // RSpec
            // The two advanced flags are asked before the source switch so every RSpec variant
            // receives the same answers.
            final ExperimentSetupConfig.RequestRSpecSource source = askEnum("Request RSpec source", ExperimentSetupConfig.RequestRSpecSource.class, ExperimentSetupConfig.RequestRSpecSource.PROVIDE_FILE);
            final Boolean autoAssignSpecificNodesUsingListResources = askBool("(ADVANCED) If the RSpec contains nodes without component_id, " +
                            "assign to available nodes using a ListResources call",
                    false
                    );
            final Boolean useNitosLease = askBool("(ADVANCED) use Nitos lease (nitos testbed only)",
                    false
            );
            // Each case builds its own RSpec subclass; the three "provide" cases ask the same
            // optional bind URN, where a blank answer gives null.
            switch (source) {
                case PROVIDE_URL: {
                    final String providedContentSource = askString("URL of the Request RSpec", null, false);
                    final String bindUnboundNodesUrn = askString("(ADVANCED) URL To bind unbound (= no component_manager_id) nodes to (leave empty to not bind them)", null, true);
                    requestRSpec = new ExperimentSetupConfig.ProvidedUrlRequestRSpec(source, providedContentSource, false, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case PROVIDE_FILE: {
                    final String providedContentSource = askString("File of the Request RSpec", null, false);
                    final String bindUnboundNodesUrn = askString("(ADVANCED) URL To bind unbound (= no component_manager_id) nodes to (leave empty to not bind them)", null, true);
                    requestRSpec = new ExperimentSetupConfig.ProvidedFileRequestRSpec(source, providedContentSource, false, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case PROVIDE_CONTENT: {
                    final String providedContentSource = askMultiString("Request RSpec (use EOF on a seperate line to end input)", null, false);
                    final String bindUnboundNodesUrn = askString("(ADVANCED) URL To bind unbound (= no component_manager_id) nodes to (leave empty to not bind them)", null, true);
                    requestRSpec = new ExperimentSetupConfig.ProvidedContentRequestRSpec(source, providedContentSource, false, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case GENERATE_SIMPLE: {
                    // A default-constructed instance supplies the suggested node count, sliver
                    // type and exclusive flag shown as defaults.
                    final ExperimentSetupConfig.GenerateSimpleRequestRSpec defaultGen = new ExperimentSetupConfig.GenerateSimpleRequestRSpec();
                    final Integer nodeCount = askInt("Number of nodes in Request RSpec", defaultGen.getNodeCount());
                    final String nodeSliverType = askString("Sliver Type of node(s)", defaultGen.getNodeSliverType(), true);
                    final Boolean nodeExclusive = askBool("Is the \"exclusive\" attribute set for the nodes", defaultGen.getNodeExclusive());
                    // A blank answer gives an empty list, so nodes without component URNs are
                    // allowed.
                    final List<String> nodeComponentUrn = askStringList("Component URNs of the nodes (comma separated list, may be empty)", true);
                    final List<String> nodeAnsibleGroup = askStringList("Node ansible groups (comma separated list, may be empty)", true);
                    requestRSpec = new ExperimentSetupConfig.GenerateSimpleRequestRSpec(source, nodeCount, nodeSliverType, nodeExclusive, nodeComponentUrn, nodeAnsibleGroup, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case GENERATE_USING_JFED: {
                    final Integer nodeCount = askInt("Number of nodes in Request RSpec", 1);
                    final String jFedResourceClass = askString("\"ResourceClass\" to use (= jFed icon ID, see https://flsmonitor-api.fed4fire.eu/resourceclass for a full list)", null, true);
                    final List<String> nodeAnsibleGroup = askStringList("Node ansible groups (comma separated list, may be empty)", true);
                    requestRSpec = new ExperimentSetupConfig.GenerateUsingJFedRequestRSpec(source, nodeCount, jFedResourceClass, nodeAnsibleGroup, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case GENERATE_USING_ADVERTISEMENT: {
                    // The advertisement generator config is taken from a fresh default instance,
                    // and no questions are asked about it.
                    final AdvertisementBasedRspecGeneratorConfig config = new ExperimentSetupConfig.GenerateUsingAdvertisementRequestRSpec().getConfig();
                    out.println("(ADVANCED) The default AdvertisementBasedRspecGeneratorConfig will be used. Edit it in the result.");
                    requestRSpec = new ExperimentSetupConfig.GenerateUsingAdvertisementRequestRSpec(source, autoAssignSpecificNodesUsingListResources, useNitosLease, config);
                    break;
                }
                case ALREADY_PROVISIONED: {
                    // An already provisioned experiment needs no RSpec details, only the two
                    // shared flags.
                    requestRSpec = new ExperimentSetupConfig.AlreadyProvisionedRequestRSpec(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                default:
                    throw new RuntimeException("Unsupported RSpec source: " + source);
            }
        } else {
            requestRSpec = null;
        }
        final ExperimentSetupConfig.ESpec eSpec;
        // ESpec sources differ only in the prompt text; DIRECT reads the content over multiple
        // lines until EOF.
        if (rspecEspecChoice != 0) { // ESpec
            final ExperimentSetupConfig.ESpecSource source = askEnum("ESpec source", ExperimentSetupConfig.ESpecSource.class, ExperimentSetupConfig.ESpecSource.PROVIDE_DIR);
            final String providedContentSource;
            switch (source) {
                case PROVIDE_ARCHIVE_URL:
                    providedContentSource = askString("ESpec Archive URL", null, false);
                    break;
                case PROVIDE_ARCHIVE_FILE:
                    providedContentSource = askString("ESpec Archive Filename", null, false);
                    break;
                case PROVIDE_DIR:
                    providedContentSource = askString("ESpec Directory", null, false);
                    break;
                case PROVIDE_GIT_REPO_DIR:
                    providedContentSource = askString("ESpec Git Repo Dir", null, false);
                    break;
                case DIRECT:
                    providedContentSource = askMultiString("ESpec experiment-specification.yml content (use EOF on a seperate line to end input)", null, false);
                    break;
                default:
                    throw new RuntimeException("Unsupported ESpec source: " + source);
            }
            // TODO other logStorage options
            final List<ExperimentSetupConfig.ESpecLogStorageDetails> logStorage = null;
            eSpec = new ExperimentSetupConfig.ESpec(source, providedContentSource, logStorage);
        } else {
            eSpec = null;
        }
        final Boolean overrideESpecRSpec;
        // Only reachable with choice 2, where both specs are set; the question is skipped when the
        // RSpec source is ALREADY_PROVISIONED, leaving the value null.
        if (eSpec != null
                && requestRSpec != null
                && requestRSpec.getSource() != ExperimentSetupConfig.RequestRSpecSource.ALREADY_PROVISIONED
                && rspecEspecChoice == 2) {
            out.println("You provided an RSpec, and an ESpec containing an RSpec. Which RSpec should be used?");
            // The default true maps to position 0, the separately provided RSpec.
            overrideESpecRSpec = askBoolChoice("Use the RSpec provided seperatly",
                    "Use the RSpec inside of the ESpec",
                    true);
        } else {
            overrideESpecRSpec = null;
        }
        final ExperimentSetupConfig.Provision provision;
        // When provisioning is declined, both Provision flags are false and the geni_end_time
        // question is skipped.
        if (askBool("Do you want to start the experiment (=\"Provision the slice\")", true)) {
            provision = new ExperimentSetupConfig.Provision(
                    askBool("(ADVANCED) Do you want to use the geni_end_time option for CreateSliver", false),
                    true
            );
        } else {
            provision = new ExperimentSetupConfig.Provision(
                    false,
                    false
            );
        }
        final ExperimentSetupConfig.WaitForReady waitForReady;
        // Both wait times use askLongOrNull, so a blank or non-numeric answer stores null.
        if (askBool("Do you want to wait until the experiment is ready", true)) {
            waitForReady = new ExperimentSetupConfig.WaitForReady(
                    askLongOrNull("What is the maximum wait time (in minutes) (leave empty to use a default)", null),
                    askLongOrNull("(ADVANCED) How long should jFed wait after the experiment is ready, before proceeding (this is only useful to work around some testbed specific bugs) (in minutes) (leave empty not to wait extra)", null),
                    true
            );
        } else {
            waitForReady = new ExperimentSetupConfig.WaitForReady(null, null, false);
        }
        final Boolean runLinkTest = askBool("Do you want to run a link test", false);


        // The experiment combines the slice from askSliceQuestions with everything asked above;
        // the null members mark parts the user did not choose.
        final ExperimentSetupConfig experiment = new ExperimentSetupConfig(
                slice,
                requestRSpec,
                eSpec,
                provision,
                waitForReady,
                overrideESpecRSpec,
                runLinkTest
        );

        // Sharing is null when declined; the username list may be empty when sharing only with
        // project members.
        final RunInstruction.ShareWith shareWith;
        if (askBool("Share the experiment", false)) {
            final boolean shareMembers = askBool("Share the experiment with all project members", false);
            final List<String> shareUsernames = askStringList("Share the experiment with specific users (provide usernames, in a comma seperated list)", true);
            shareWith = new RunInstruction.ShareWith(shareUsernames, shareMembers);
        } else {
            shareWith = null;
        }

        out.println("Questions about login SSH keys on requested nodes:");
        final RunInstruction.SshKeySource sshKeys;
        // Keeping the default SSH key sources leaves sshKeys null; otherwise every source is set
        // explicitly.
        if (!askBool("   Use default login SSH keys", true)) {
            final boolean userCert = askBool("   Add your login PEM SSH key", true);
            final boolean userKeys = askBool("   Add the custom SSH key configured in jFed", true);
            final boolean shareWithKeys = askBool("   Add SSH keys of all users the slice is shared with", true);
            final boolean shareSshRspec = askBool("   Add all SSH keys specified in the RSpec (if any)", true);
            final List<String> extraUsernames = askStringList("   Extra users of which to add SSH keys (provide usernames, in a comma seperated list)", true);
            final List<String> extraKeys = askStringList("   Extra SSH keys (provide openssh format, in a comma seperated list)", true);
            sshKeys = new RunInstruction.SshKeySource(userCert, userKeys, shareWithKeys, shareSshRspec, extraUsernames, extraKeys);
        } else {
            sshKeys = null;
        }

        final RunInstruction.DeleteOn deleteOn;
        // A yes keeps deleteOn null; the explicit defaults below repeat that choice by only
        // deleting on failed creation.
        if (!askBool("   Use default Experiment Delete conditions (= only delete on failed basic experiment creation)", true)) {
           final boolean failCreate = askBool("Delete experiment if basic experiment creation fails", true);
           final boolean failBecomeReady = askBool("Delete experiment if experiment fails to become ready", false);
           final boolean failConnectivityTest = askBool("Delete experiment if connectivity test fails", false);
           final boolean failLinkTest = askBool("Delete experiment if link test fails", false);
           final boolean failESpec = askBool("Delete experiment if ESpec execution fails", false);
           deleteOn = new RunInstruction.DeleteOn(failCreate, failBecomeReady, failConnectivityTest, failLinkTest, failESpec);
        } else {
            deleteOn = null;
        }

        // Combines the generic fields, the experiment and the three optional run settings.
        return new RunInstruction(
                Instruction.Action.RUN,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                experiment,
                shareWith,
                sshKeys,
                deleteOn
        );
    }

    /**
     * Uses the new-slice settings, so an existing slice with that name makes the action fail.
     */
    private Instruction generateCreateSlice() throws IOException {
        askNewSliceQuestions();
        return new CreateSliceInstruction(
                Instruction.Action.CREATESLICE,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice
        );
    }

    private Instruction generateListResources() throws IOException {
        out.println("\n*** ListResources questions:\n");
        // The default false maps to position 1, "Request all resources".
        final boolean available = askBoolChoice(
                "Request only available resources",
                "Request all resources",
                false);
        final String testbedId = askString("Target Testbed (Give either a fedmon testbed ID, a fedmon server ID, or a testbed URN)", null, false);

        return new ListResourcesInstruction(
                Instruction.Action.LISTRESOURCES,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                available,testbedId
        );
    }

    private Instruction generateManifest() throws IOException {
        askExistingSliceQuestions();
        return new ManifestInstruction(
                Instruction.Action.MANIFEST,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice
        );
    }

    /**
     * Only asks for an existing slice; the trailing false is passed as given.
     */
    private Instruction generateDelete() throws IOException {
        askExistingSliceQuestions();
        return new DeleteInstruction(
                Instruction.Action.DELETE,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice, false
        );
    }

    private Instruction generatePoa() throws IOException {
        askExistingSliceQuestions();
        // The default position 0 selects the first PoaAction constant; the name is converted back
        // with valueOf.
        final String poaActionName = askListValue("Choose Operational Action to Perform",
                Stream.of(PoaInstruction.PoaAction.values()).map(PoaInstruction.PoaAction::name).collect(Collectors.toList()),
                    0);
        final PoaInstruction.PoaAction poaAction = PoaInstruction.PoaAction.valueOf(poaActionName);
        // askString with allowNull turns a blank answer into null, which the prompt describes as
        // all slivers.
        final String sliverUrn = askString("Sliver URN (you can leave this blank, which means \"all slivers\")", null, true);
        return new PoaInstruction(
                Instruction.Action.POA,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice,
                poaAction,
                sliverUrn
        );
    }

    /**
     * Passes true so the expiration time is asked, unlike the other existing-slice actions.
     */
    private Instruction generateRenew() throws IOException {
        askExistingSliceQuestions(true);
        return new RenewInstruction(
                Instruction.Action.RENEW,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice
        );
    }

    private Instruction generateSliceCredential() throws IOException {
        askExistingSliceQuestions();
        return new SliceCredentialInstruction(
                Instruction.Action.SLICECREDENTIAL,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice, false
        );
    }

    private Instruction generateLogin() throws IOException {
        askExistingSliceQuestions();
        // Position 0 returns true (show the command); the default false selects logging in
        // directly.
        final Boolean showCommand = askBoolChoice("Show SSH Command",
                "Login to the node using SSH",
                false);
        // A blank answer yields null, which the prompt describes as logging in to the only node.
        final String clientId = askString("clientId of node to login to (leave empty to login to the only node of single nod experiments)",
                null,
                true);
        return new SshInstruction(
                Instruction.Action.LOGIN,
                user, actionOutputs, debugOutputs, callOutputs, proxy,
                slice,
                showCommand, clientId
        );
    }


    /**
     * Asks nothing beyond the generic questions; the instruction is built from the user, output
     * and proxy fields alone.
     */
    private Instruction generateDecryptPem() throws IOException {
        return new DecryptPemInstruction(
                Instruction.Action.DECRYPTPEM,
                user, actionOutputs, debugOutputs, callOutputs, proxy
        );
    }
}
