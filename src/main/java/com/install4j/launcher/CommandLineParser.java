/*
 * Handles console arguments. CommandLineOptions registers the short and long options, parses the
 * arguments and keeps the results. The outer parser prints usage and error messages to standard
 * error before ending the process with status 1. The inner class is non-static so parse errors and
 * option conflicts can exit through the enclosing parser, and subclasses supply the options
 * instance and the version banner.
 */
package com.install4j.launcher;

import com.welneria.internal.util.OptionParser;

public abstract class CommandLineParser {

    public abstract CommandLineOptions getOptions();

    public abstract void printVersion();

    public void printUsage() {
        String appName = AbstractLauncher.getInstance().getAppName();
        // The usage line appends c to the application name, so an app named foo prints Usage:
        // fooc.
        System.err.println("Usage: " + appName + "c [OPTIONS] [config file]");
        System.err.println("Try '" + appName + "c --help for more information'");
    }

    public void exitWithUsage(String errorMessage) {
        System.err.println(AbstractLauncher.getInstance().getAppName() + ": " + errorMessage);
        // Prints the error line, then the usage lines, then exits with status 1; exitWithError
        // below leaves out the usage text.
        printUsage();
        System.exit(1);
    }


    public void exitWithError(String errorMessage) {
        System.err.println(AbstractLauncher.getInstance().getAppName() + ": " + errorMessage);
        System.exit(1);
    }

    public class CommandLineOptions extends OptionParser {
        private boolean help;
        private boolean version;
        private boolean verboseOption;
        private boolean quietOption;
        private boolean testOption;
        private boolean preserveOption;
        private boolean failOnWarningOption;
        private String release;
        private String destination;
        private String licenseKey;

        public boolean isHelp() {
            return help;
        }

        public boolean isVersion() {
            return version;
        }

        public boolean isVerboseOption() {
            return verboseOption;
        }

        public boolean isQuiet() {
            return quietOption;
        }

        public boolean isTestOption() {
            return testOption;
        }

        public boolean isPreserveOption() {
            return preserveOption;
        }

        public boolean isFailOnWarningOption() {
            return failOnWarningOption;
        }

        public String getRelease() {
            return release;
        }

        public String getDestination() {
            return destination;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public void parse(String[] args) {
            // Options are registered on each call, then processed; flags come back as Boolean or
            // null, and value options as String or null.
            OptionParser.Option helpOpt = addFlag('h', "help");
            OptionParser.Option versionOpt = addFlag('V', "version");
            OptionParser.Option verboseOpt = addFlag('v', "verbose");
            OptionParser.Option quietOpt = addFlag('q', "quiet");
            OptionParser.Option testOpt = addFlag('t', "test");
            OptionParser.Option releaseOpt = addOption('r', "release");
            OptionParser.Option destinationOpt = addOption('d', "destination");
            OptionParser.Option preserveOpt = addFlag('p', "preserve");
            OptionParser.Option failOnWarningOpt = addFlag('w', "fail-on-warning");
            OptionParser.Option licenseOpt = addOption('L', "license");

            try {
                process(args);
                help = toBoolean(getValue(helpOpt));
                version = toBoolean(getValue(versionOpt));
                verboseOption = toBoolean(getValue(verboseOpt));
                quietOption = toBoolean(getValue(quietOpt));
                testOption = toBoolean(getValue(testOpt));
                preserveOption = toBoolean(getValue(preserveOpt));
                failOnWarningOption = toBoolean(getValue(failOnWarningOpt));
                release = (String) getValue(releaseOpt);
                destination = (String) getValue(destinationOpt);
                licenseKey = (String) getValue(licenseOpt);
            } catch (OptionParser.ParseException e) {
                CommandLineParser.this.exitWithUsage(e.getMessage());
            }

            // Verbose together with quiet, and test together with a destination, are rejected as
            // usage errors.
            if (isVerboseOption() && isQuiet()) {
                CommandLineParser.this.exitWithUsage("cannot specify verbose and quiet at the same time.");
            }
            if (isTestOption() && getDestination() != null) {
                CommandLineParser.this.exitWithUsage("cannot specify test and destination the same time.");
            }
        }

        /**
         * An absent flag is false; a non-Boolean value throws ClassCastException.
         */
        protected boolean toBoolean(Object value) {
            if (value == null) {
                return false;
            } else {
                return (Boolean) value;
            }
        }
    }


}
