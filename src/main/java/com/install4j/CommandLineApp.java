/*
 * Turns command-line arguments into a validated set of build options, and prints the usage,
 * version and media-type listings to the console. CommandLineOptions first registers its options
 * with the base parser, then calls super.parse(args), then copies each typed value into a field.
 * Next it builds a map of variable overrides, reading variable files before -D definitions. Last
 * it rejects conflicting or invalid combinations through exitWithUsage. The getters hold their
 * defaults (false or null) until parse has run, so callers must invoke parse first.
 */
package com.install4j;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.OptionParser.Option;
import com.install4j.api.Util;
import com.install4j.config.MediaSetsConfig;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.config.variable.Variable;
import com.install4j.launcher.CommandLineParser;
import com.install4j.dsl.annotations.ProjectException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandLineApp extends CommandLineParser {
	@Override
	public CommandLineParser.CommandLineOptions getOptions() {
		// A fresh inner instance is returned on each call, and it is tied to this parser instance
		// because CommandLineOptions is a non-static inner class.
		return new CommandLineOptions();
	}

	@Override
	public void printUsage() {
		// This help text is kept by hand and goes to standard error. An option added in
		// CommandLineOptions.parse needs a matching line here.
		System.err.println("Example Vendor's install4j, a Java installer builder.");
		System.err.println("Usage: install4jc [OPTIONS] [config file]");
		System.err.println();
		System.err.println("Options:");
		System.err.println("-h,  --help                Displays this help.");
		System.err.println("-V,  --version             Displays the version of install4j.");
		System.err.println("-v,  --verbose             Makes install4j more talkative.");
		System.err.println("-q,  --quiet               Quiet (no terminal output).");
		System.err.println("-L,  --license=KEY[,AUTH]  Update license key for install4j and exit.");
		System.err.println("    for floating licenses:");
		System.err.println("      * KEY must be replaced with FLOAT:server");
		System.err.println("      * AUTH must be replaced with the path to the authentication file");
		System.err.println("      * request a Windows Edition license with --windows-edition");
		System.err.println("      * request a Multi-Platform Edition license with --multi-platform-edition");
		System.err.println("-i,  --incremental         Incremental test execution.");
		System.err.println("-t,  --test                Dry run.");
		System.err.println("-g,  --debug               Create additional debug installer.");
		System.err.println("-p,  --preserve            Do not delete temporary staging directory.");
		System.err.println("-w,  --fail-on-warning     Fail if a warning is printed during the build.");
		System.err.println("-n,  --faster              Disable LZMA and Pack200 compression.");
		System.err.println("-u,  --disable-signing     Disable code signing.");
		System.err.println("-j,  --disable-bundling    Disable JRE bundling.");
		System.err.println("-r,  --release=STRING      Override application version.");
		System.err.println("-d,  --destination=STRING  Override output directory for media.");
		System.err.println("-s,  --build-selected      Build the selected media files only.");
		System.err.println("-b,  --build-ids=ID[,ID]   Build the media files with given IDs.");
		System.err.println("-m,  --media-types=T[,T]   Build only the specified media types.");
		System.err.println("-M,  --list-media-types    List available media types.");
		System.err.println("--win-keystore-password    Set private key password for Windows code signing.");
		System.err.println("--mac-keystore-password    Set private key password for macOS code signing.");
		System.err.println("--disable-notarization     Disable notarization.");
		System.err.println("-D NAME=VALUE[,NAME=VALUE] Override compiler variable NAME with value VALUE");
		System.err.println("                           * prefix NAME with ID: to specify a media file");
		System.err.println("                           * prefix NAME with windows|macos|unix: to specify");
		System.err.println("                             a platform-specific value");
		System.err.println("-f,  --var-file=           Load variable definitions from file");
		System.err.println("        [CHARSET:]FILENAME ");
		System.err.println();
		System.err.println("System properties can be set by passing -J-Dname=value");
		System.err.println();
		System.err.println("Mail bug reports and suggestions to support@vendor.example");
	}

	@Override
	public void printVersion() {
		System.out.println("install4j version " + Install4JApplication.VERSION + " (build " + Install4JApplication.BUILD_NUMBER + "), built on " +
			Install4JApplication.BUILD_DATE);

		// On macOS the install directory can end in Resources/app inside the application bundle.
		// In that case the parent is used, so a Java runtime stored elsewhere in the bundle still
		// counts as bundled.
		Path exePath = Install4JApplication.getInstance().getInstallDir().toPath();
		if (Util.isMacOS() && exePath.endsWith("Resources/app")) {
			exePath = exePath.getParent();
		}

		Path javaHome = Paths.get(System.getProperty("java.home"));
		// The Java line is printed only when java.home lies outside that directory, which means an
		// external runtime is in use.
		if (!javaHome.startsWith(exePath)) {
			System.out.println("Using Java " + System.getProperty("java.version") + " from " + javaHome);
		}
	}

	public static void printMediaTypes() {
		System.out.println("The following media types are available for the --media-types option:");
		System.out.println();
		// Names are listed in the order MediaSetsConfig returns them. These are the same names
		// that parse accepts for --media-types.
		for (String mediaSetName : MediaSetsConfig.getSupportedMediaSetNames()) {
			System.out.print("  ");
			System.out.println(mediaSetName);
		}
	}

	public class CommandLineOptions extends CommandLineParser.CommandLineOptions {
		private String[] mediaTypes;
		private boolean listMediaTypes;
		private boolean buildSelected;
		private String[] buildIds;
		private boolean incremental;
		private boolean debug;
		private boolean faster;
		private boolean disableSigning;
		private boolean disableBundling;
		private String winKeystorePassword;
		private String macKeystorePassword;
		/**
		 * Kept as Boolean rather than boolean so that a missing flag (null) stays distinct from
		 * false. The edition conflict check depends on that difference.
		 */
		private Boolean windowsEdition;
		private Boolean multiPlatformEdition;
		private boolean disableNotarization;

		/**
		 * The outer key is the category, which is the prefix before a colon in NAME or null when
		 * there is none. The inner key is the variable name. For example, "windows:X=1" is stored
		 * under "windows" → "X".
		 */
		private Map<String, Map<String, Variable>> variables;

		public String[] getMediaTypes() {
			return mediaTypes;
		}

		public boolean isListMediaTypes() {
			return listMediaTypes;
		}

		public boolean isBuildSelected() {
			return buildSelected;
		}

		public String[] getBuildIds() {
			return buildIds;
		}

		public boolean isIncremental() {
			return incremental;
		}

		public boolean isDebug() {
			return debug;
		}

		public boolean isFaster() {
			return faster;
		}

		public boolean isDisableSigning() {
			return disableSigning;
		}

		public boolean isDisableBundling() {
			return disableBundling;
		}

		public String getWinKeystorePassword() {
			return winKeystorePassword;
		}

		public String getMacKeystorePassword() {
			return macKeystorePassword;
		}

		public Boolean getWindowsEdition() {
			return windowsEdition;
		}

	    public Boolean getMultiPlatformEdition() {
	        return multiPlatformEdition;
	    }

	    public boolean isDisableNotarization() {
			return disableNotarization;
		}

		public Map<String, Map<String, Variable>> getVariables() throws ProjectException {
			return variables;
		}

		@Override
		public void parse(String[] args) {
			// Every option must be registered before super.parse(args) runs, and values are read
			// back with getOptionValue only after it.
			Option mediaTypesOption = addStringOption('m', "media-types");
			Option listMediaTypesOption = addBooleanOption('M', "list-media-types");
			Option buildSelectedOption = addBooleanOption('s', "build-selected");
			Option buildIdsOption = addStringOption('b', "build-ids");
			Option defineOption = addStringOption('D', "define");
			Option varFileOption = addStringOption('f', "var-file");
			Option incrementalOption = addBooleanOption('i', "incremental");
			Option debugOption = addBooleanOption('g', "debug");
			Option fasterOption = addBooleanOption('n', "faster");
			Option disableSigningOption = addBooleanOption('u', "disable-signing");
			Option disableBundlingOption = addBooleanOption('j', "disable-bundling");
			Option winKeystorePasswordOption = addLongStringOption("win-keystore-password");
			Option macKeystorePasswordOption = addLongStringOption("mac-keystore-password");
			Option windowsEditionOption = addLongBooleanOption("windows-edition");
		    Option multiPlatformEditionOption = addLongBooleanOption("multi-platform-edition");
			Option disableNotarizationOption = addLongBooleanOption("disable-notarization");

			super.parse(args);

			// When -m is absent the value is null, so mediaTypes stays null. The media-type
			// validation below is skipped in that case.
			mediaTypes = parseMediaTypes((String) getOptionValue(mediaTypesOption));
			listMediaTypes = toBoolean(getOptionValue(listMediaTypesOption));
			buildSelected = toBoolean(getOptionValue(buildSelectedOption));
			buildIds = parseBuildIds((String) getOptionValue(buildIdsOption));
			incremental = toBoolean(getOptionValue(incrementalOption));
			debug = toBoolean(getOptionValue(debugOption));
			faster = toBoolean(getOptionValue(fasterOption));
			disableSigning = toBoolean(getOptionValue(disableSigningOption));
			disableBundling = toBoolean(getOptionValue(disableBundlingOption));
			winKeystorePassword = (String) getOptionValue(winKeystorePasswordOption);
			macKeystorePassword = (String) getOptionValue(macKeystorePasswordOption);
			windowsEdition = (Boolean) getOptionValue(windowsEditionOption);
		    multiPlatformEdition = (Boolean) getOptionValue(multiPlatformEditionOption);
			disableNotarization = toBoolean(getOptionValue(disableNotarizationOption));

			// The map is rebuilt on each parse call. Var files are applied before -D definitions,
			// so a -D entry replaces a file entry that has the same category and name.
			variables = new HashMap<>();
			try {
			// getOptionValues gives every occurrence of a repeatable option. The raw double cast
			// retypes that list as strings.
			List<String> varFileList = (List<String>) (List) getOptionValues(varFileOption);
			for (String varFile : varFileList) {
				processVarFile(varFile);
			}
			List<String> definedVariables = (List<String>) (List) getOptionValues(defineOption);
			for (String definedVariable : definedVariables) {
				defineVariables(definedVariable);
			}
			} catch (ProjectException e) {
				exitWithUsage(e.getMessage());
			}

			String[] buildIds = getBuildIds();
			// The conflict is reported only when --build-ids produced at least one ID alongside
			// --build-selected.
			if (buildIds != null && isBuildSelected() && buildIds.length > 0) {
				exitWithUsage("cannot specify --build-selected and --build-ids at the same time.");
			}

			// The check passes when either flag is absent (null). It fails only when both flags
			// are present with equal values.
			if (windowsEdition != null && multiPlatformEdition != null && windowsEdition == multiPlatformEdition) {
				exitWithUsage("--windows-edition and --multi-platform-edition are in conflict.");
			}

			if (isIncremental() && isTestOption()) {
				exitWithUsage("cannot specify --test and --incremental at the same time.");
			}

			String[] mediaTypes = getMediaTypes();
			if (mediaTypes != null) {
				List<String> supportedMediaSets = MediaSetsConfig.getSupportedMediaSetNames();
				// Each entry must exactly match a supported name, and the comparison is
				// case-sensitive. The first unknown entry is reported.
				for (String m : mediaTypes) {
					if (!supportedMediaSets.contains(m)) {
						exitWithUsage("'" + m + "' is not a valid media type.");
					}
				}
			}

			try {
				getVariables();
			} catch (ProjectException e) {
				exitWithUsage(e.getMessage());
			}
		}

		private String[] parseMediaTypes(String types) {
			if (types != null) {
				// Both commas and semicolons separate entries. For example, "a;b,c" becomes [a, b,
				// c], and trailing empty entries are dropped by split.
				return types.split("[,;]");
			} else {
				return null;
			}
		}

		public String[] parseBuildIds(String buildIds) {
			if (buildIds != null) {
				return buildIds.split("[,;]");
			} else {
				return null;
			}
		}

		private void processVarFile(String varFile) throws ProjectException {
			if (varFile != null) {
				String[] fileNames;
				// One option value may name several files separated by semicolons. Each file is
				// read in turn into the same variables map.
				fileNames = varFile.split(";");
				for (String fileName : fileNames) {
					readVarFileContents(fileName);
				}
			}
		}

		private void readVarFileContents(String fileName) { // [CHARSET:]FILENAME
			String charset = null;
			int idx = fileName.indexOf(':');
			// The colon counts as a charset separator only past index 2, so a Windows drive letter
			// survives. "C:\vars.txt" has idx 1 and is used whole as the file name, while
			// "UTF-16:vars.txt" has idx 6 and gives charset "UTF-16".
			if (idx > 2) {
				charset = fileName.substring(0, idx);
				fileName = fileName.substring(idx + 1);
			}

			byte[] contents = null;
			try {
				contents = FileUtil.readBytes(fileName);

				// A leading UTF-8 byte order mark is removed before decoding. It selects UTF-8
				// only when no charset was given explicitly.
				if (contents.length >= 3 && contents[0] == (byte) 0xef && contents[1] == (byte) 0xbb && contents[2] == (byte) 0xbf) {
					if (charset == null) {
						charset = "UTF-8";
					}
					byte[] newContents = new byte[contents.length - 3];
					System.arraycopy(contents, 3, newContents, 0, newContents.length);
					contents = newContents;
				}

				String stringContents;
				if (charset == null) {
					// Without a charset prefix or byte order mark, the bytes are decoded with the
					// platform default charset.
					stringContents = new String(contents);
				} else {
					stringContents = new String(contents, charset);
				}
				// Both LF and CRLF line endings split correctly. Each line is trimmed, and blank
				// lines and lines starting with # are skipped.
				String[] lines = stringContents.split("\\r*\\n");
				for (String line : lines) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					addVariable(line);
				}
			} catch (UnsupportedEncodingException e) {
				// Both read and decoding failures are rethrown as ProjectException, which parse
				// turns into a usage error.
				throw new ProjectException("unsupported encoding '" + charset + "': " + e.getMessage());
			} catch (IOException e) {
				throw new ProjectException("cannot read file '" + fileName + "': " + e.getMessage());
			}
		}

		private void defineVariables(String defineString) throws ProjectException {
			if (defineString != null) {
				// A -D value is split on every comma, so a value from -D cannot itself contain a
				// comma. Lines in a var file have no such limit.
				String[] vars = defineString.split(",");
				for (String var : vars) {
					addVariable(var);
				}
			}
		}

		private void addVariable(String line) throws ProjectException {
			// Only the first '=' separates name from value. For example, "A=b=c" gives name "A"
			// and value "b=c", and "A=" gives an empty value.
			int p = line.indexOf('=');
			if (p < 0) {
				throw new ProjectException(
					"'" + line + "' is not a valid variable definition. Variables must be defined like NAME=VALUE.");
			}
			String category = null;
			String variabeName = line.substring(0, p);
			// The category prefix is looked for only in the name part, so colons inside the value
			// are kept as they are.
			int varIdx = variabeName.indexOf(':');
			if (varIdx > -1) {
				category = variabeName.substring(0, varIdx);
				variabeName = variabeName.substring(varIdx + 1);
			}
			String value = line.substring(p + 1);
			PlatformVariable variable = new PlatformVariable(null);
			variable.setName(variabeName);
			variable.setValue(value);
			// A later definition with the same category and name replaces the earlier entry in
			// that category's inner map.
			variables.computeIfAbsent(category, s -> new HashMap<>()).put(variable.getName(), variable);
		}
	}
}
