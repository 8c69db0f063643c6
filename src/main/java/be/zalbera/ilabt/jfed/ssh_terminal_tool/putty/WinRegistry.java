package be.zalbera.ilabt.jfed.ssh_terminal_tool.putty;

import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the Windows registry by running the reg command-line tool and parsing its text
 * output.
 */
public class WinRegistry {
	private static final Logger LOG = LoggerFactory.getLogger(WinRegistry.class);

	public WinRegistry() {}

	protected static final String REG_SZ = "REG_SZ";
	protected static final String REG_EXPAND_SZ = "REG_EXPAND_SZ";
	protected static final String REG_DWORD = "REG_DWORD";
	protected static final String REG_MULTI_SZ = "REG_MULTI_SZ";

	/**
	 * Puts temp files in the tmp folder of the user data directory. If createTempFile fails, the
	 * name falls back to the prefix plus the current millis. deleteOnExit also covers files whose
	 * explicit delete is never reached.
	 */
	private static File tmpFile(String prefix, String suffix) {
		File dir = new File(JFedUtils.getUserDataDirectoryFile(), "tmp");
		if (!dir.exists())
			dir.mkdir();

		File file = null;
		try {
			file = File.createTempFile(prefix, suffix, dir);
		} catch (IOException e) {
			LOG.error("Error while creating temporary file. Doing fallback");
			long nr = new Date().getTime();
			file = new File(dir, prefix + nr + "." + suffix);
		}
		file.deleteOnExit();
		return file;
	}

	/**
	 * Import the following registry string in the registry.
	 * Not if cygwin; use \ as path separator.
	 */
	/*
		[HKEY_LOCAL_MACHINE\Software\Microsoft\Windows\CurrentVersion\Internet Settings\ZoneMap]
		"UNCAsIntranet"=dword:00000001
		"AutoDetect"=dword:00000000
		[HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Internet Settings\ZoneMap]
		"UNCAsIntranet"=dword:00000001
		"BrowserEmulation"=dword:00000000
		"IntranetName"=dword:00000000
	*/
	public static void importInRegistry(File regFile) throws IOException {
		assert (regFile.exists());
		LOG.trace("Importing {} in registry", regFile.getPath());
		// The path is quoted so a path with spaces stays one argument.
		executeCommand("reg", "IMPORT", "\""+regFile.getPath()+"\"");
	}
	/**
	 * Returns stdout decoded with the platform default charset. Stdout is read to the end before
	 * waitFor, so this blocks until the process closes its output. Stderr is only read when trace
	 * logging is on.
	 */
	private static String executeCommand(String... cmdarray) throws IOException {
		Process p = Runtime.getRuntime().exec(cmdarray);
		String output = IOUtils.streamToString(p.getInputStream(), Charset.defaultCharset().toString());
		if (LOG.isTraceEnabled()) {
			LOG.trace("reg output: {}", output);
			LOG.trace("reg error: {}", IOUtils.streamToString(p.getErrorStream(), Charset.defaultCharset().toString()));
		}
		try {
			p.waitFor();
		} catch (InterruptedException e) {
		}
		if (LOG.isTraceEnabled())
			LOG.trace("reg completed");
		return output;
	}

	/**
	 * Convert the input string to a file, and call importInRegistry(file);
	 * Not if cygwin; use \ as path separator.
	 * @param contents The contents for the file to be created
	 * @throws IOException when file creation fails, or when running regedit/reg fails
	 */
	public static void importInRegistry(String contents) throws IOException {
		File tmpFile = tmpFile("jFed", ".reg");
		IOUtils.stringToFile(tmpFile, contents.replace("\n", "\r\n")); // the file is written with \r\n line endings
		importInRegistry(tmpFile);
		// Reached only if the import does not throw; otherwise deleteOnExit removes the file.
		tmpFile.delete();
	}

	/**
	 * "/f" overwrites the key value pairs if they already exists.
	 * Not if cygwin; use \ as path separator.
	 */
	/*
		reg console commands syntax:
			REG ADD KeyName [/v ValueName | /ve] [/t DataType] [/s Separator] [/d Data] [/f]
				/f force overwrite without prompt
			REG DELETE KeyName [/v ValueName | /ve | /va] [/f]
			REG QUERY KeyName [/v ValueName | /ve] [/s]
	*/
	public static void setValue(String parentAndKey, String value) throws IOException {
		LOG.debug("Starting reg for {}={}", parentAndKey, value);
		// Without /v, reg ADD writes the key's default value.
		executeCommand("reg", "ADD", "\""+parentAndKey+"\"", "/d", "\""+value+"\"", "/f");
	}

	public static void setValue(String parent, String key, String value) throws IOException {
		LOG.debug("Starting reg for {}\\{}={}", parent, key, value);
		executeCommand("reg", "ADD", "\""+parent+"\"", "/v", "\""+key+"\"", "/d", "\""+value+"\"", "/f");
	}

	/**
	 * Splits a value line into name, type and data. The lazy name group allows names with spaces,
	 * e.g. "My Name    REG_SZ    x" gives "My Name", REG_SZ, "x".
	 */
	private static final Pattern REGEX_TOKEN = Pattern.compile("^\\s*(.*?)\\s+(REG_\\w+)\\s+(.*)");
	/**
	 * Matches key path lines such as "HKEY_CURRENT_USER\Software\X": a hive name, a backslash,
	 * then anything.
	 */
	private static final Pattern REGEX_PARENT_PATH = Pattern.compile("[a-zA-Z_ ]+\\\\.*");

	/**
	 *
	 * @param parent Not if cygwin; use \ as path separator
	 * @return Map of String to either String, int or String array
	 * @throws IOException
	 */
	public static Map<String,Object> getValues(String parent) throws IOException {
		LOG.trace("Performing reg QUERY for all keyvalue-pairs in {}", parent);

		String output = executeCommand("reg", "QUERY", "\""+parent+"\"");
		StringTokenizer tokenizer = new StringTokenizer(output, "\n\r");

		// disregard the header
		boolean headerFound = false;
		// Skips everything up to and including the first key path line, which is the queried key
		// itself.
		while (tokenizer.hasMoreTokens() && !headerFound) {
			String tok = tokenizer.nextToken().trim();

			headerFound = REGEX_PARENT_PATH.matcher(tok).matches();
		}

		Map<String,Object> result = new HashMap<>();
		while (tokenizer.hasMoreTokens()) {
			final String line = tokenizer.nextToken().trim();
			if (line.isEmpty())
				continue;
			Matcher m = REGEX_TOKEN.matcher(line);
			if (m.matches()) {
				String name = m.group(1);
				String type = m.group(2);
				String value = m.group(3);

				// The map holds a String, an Integer or a String[] per name. Values of any other
				// type are logged and left out.
				switch (type) {
					case REG_SZ: case REG_EXPAND_SZ:
						result.put(name, value);
						break;

					case REG_DWORD:
						result.put(name, Integer.parseUnsignedInt(value.startsWith("0x") ? value.substring(2) : value, 16));
						break;

					case REG_MULTI_SZ:
						result.put(name, value.split("\\\\0"));

						break;

					default:
						LOG.error("Unsupported registry type {} with name {}", type, name);
				}
			} else {

				// Subkeys are logged but not descended into.
				if (REGEX_PARENT_PATH.matcher(line).matches()) {
					// TODO: handle getting multiple parents is not yet supported
					LOG.info("Ignoring child {}", line);
				} else
					LOG.warn("Could not parse line {}", line);
			}
		}

		return result;
	}

	public static Collection<String> getChildren(String parent) throws IOException {
		LOG.trace("Performing reg QUERY for children of {}", parent);

		String output = executeCommand("reg", "QUERY", "\""+parent+"\"");
		StringTokenizer tokenizer = new StringTokenizer(output, "\n\r");

		// Drops the hive prefix and lowercases, so "HKCU\Software\X" and
		// "HKEY_CURRENT_USER\Software\X" both match as "software\x".
		final String matchableParent = parent.substring(parent.indexOf('\\')+1).toLowerCase();

		Collection<String> result = new ArrayList<>();
		while (tokenizer.hasMoreTokens()) {
			final String line = tokenizer.nextToken().trim();
			if (line.isEmpty())
				continue;

			// The queried key's own header line also passes this test, so it is returned together
			// with its subkeys.
			if (line.toLowerCase().contains(matchableParent) && REGEX_PARENT_PATH.matcher(line).matches()) {
				result.add(line);
			} else if (REGEX_TOKEN.matcher(line).matches()) {
				// expected "key value-type value"
			} else {
				LOG.warn("Unmatched line while searching for children: {}", line);
			}
		}

		return result;
	}

	/**
	 *
	 * @param parent Not if cygwin; use \ as path separator
	 * @param key
	 * @return the value, or null if no value
	 * @throws IOException
	 */
	public static String getValue(String parent, String key) throws IOException, RegistryException {
		LOG.trace("Performing reg QUERY for {}\\{}", parent, key);

		// /v limits the output to the single named value.
		String output = executeCommand("reg", "QUERY", "\""+parent+"\"", "/v", "\""+key+"\"");
		StringTokenizer tokenizer = new StringTokenizer(output, "\n\r");

		// disregard the header
		boolean headerFound = false;
		while (tokenizer.hasMoreTokens() && !headerFound) {
			String tok = tokenizer.nextToken().trim();

			headerFound = REGEX_PARENT_PATH.matcher(tok).matches();
		}

		while (tokenizer.hasMoreTokens()) {
			final String line = tokenizer.nextToken().trim();
			if (line.isEmpty())
				continue;
			Matcher m = REGEX_TOKEN.matcher(line);
			if (m.matches()) {
				String name = m.group(1);
				String type = m.group(2);
				String value = m.group(3);

				// The first value line after the header decides: a string type is returned and any
				// other type throws. Null is returned when no value line follows.
				if (Objects.equals(REG_SZ, type) || Objects.equals(REG_EXPAND_SZ, type)) {
					assert (Objects.equals(name, key));
					return value;
				} else
					throw new RegistryException("Value of "+name+" is not a String, but of type "+type);
			}
		}

		return null;
	}

	/**
	 * Thrown when a registry value is not of the expected type.
	 */
	public static class RegistryException extends Exception {
		public RegistryException() {
		}

		public RegistryException(String message) {
			super(message);
		}

		public RegistryException(String message, Throwable cause) {
			super(message, cause);
		}

		public RegistryException(Throwable cause) {
			super(cause);
		}

		public RegistryException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

}
