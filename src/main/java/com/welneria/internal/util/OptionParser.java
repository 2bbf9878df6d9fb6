/*
 * Registration fills a map from "-x" and "--name" keys to Option objects; process then walks the
 * arguments once, storing each value in a list under its Option and collecting the rest. Lookups
 * need the very Option returned at registration, since Option keeps identity equality. Each
 * process call clears stored values but keeps registrations, so one parser can read several
 * argument arrays.
 */
package com.welneria.internal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GNU style command line parser. Options are registered first, then process reads the arguments:
 * "-x", "-xVALUE", "-x VALUE", "--name", "--name=VALUE", "--name VALUE", grouped flags like "-vq",
 * and "--" to end the options. Other arguments are kept in order as the remaining arguments.
 */
public class OptionParser {

    /**
     * The short and long key of an option point to the same Option; registering a key again
     * replaces the earlier entry.
     */
    private final Map<String, Option> options = new LinkedHashMap<>();
    /**
     * Each list keeps its option's values in command line order, with Boolean.TRUE for each flag
     * occurrence.
     */
    private final Map<Option, List<Object>> values = new LinkedHashMap<>();
    private String[] remainingArgs = new String[0];

    public Option addFlag(char shortName, String longName) {
        return add(new Option(shortName, longName, false));
    }

    public Option addOption(char shortName, String longName) {
        return add(new Option(shortName, longName, true));
    }

    public Option addBooleanOption(char shortName, String longName) {
        return addFlag(shortName, longName);
    }

    public Option addStringOption(char shortName, String longName) {
        return addOption(shortName, longName);
    }

    public Option addLongBooleanOption(String longName) {
        return add(new Option(null, longName, false));
    }

    public Option addLongStringOption(String longName) {
        return add(new Option(null, longName, true));
    }

    private Option add(Option option) {
        if (option.shortName != null) {
            options.put("-" + option.shortName, option);
        }
        options.put("--" + option.longName, option);
        return option;
    }

    public void process(String[] args) throws ParseException {
        values.clear();
        List<String> remaining = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--")) {
                // Everything after "--" is kept, even arguments that look like options.
                remaining.addAll(List.of(args).subList(i + 1, args.length));
                break;
            } else if (arg.startsWith("--")) {
                int eq = arg.indexOf('=');
                // The key is the text before the first '=', so "--out=a=b" looks up "--out" and
                // stores "a=b".
                Option option = find(eq < 0 ? arg : arg.substring(0, eq));
                if (!option.takesValue) {
                    if (eq >= 0) {
                        throw new ParseException("option '" + option.longName + "' takes no value");
                    }
                    store(option, Boolean.TRUE);
                } else if (eq >= 0) {
                    store(option, arg.substring(eq + 1));
                } else {
                    // Advancing i makes the loop skip the consumed value; the next argument is
                    // taken even if it starts with '-'.
                    store(option, nextValue(args, ++i, option));
                }
            } else if (arg.startsWith("-") && arg.length() > 1) {
                for (int j = 1; j < arg.length(); j++) {
                    Option option = find("-" + arg.charAt(j));
                    if (!option.takesValue) {
                        store(option, Boolean.TRUE);
                    } else {
                        // Example: with -v a flag and -o taking a value, "-vofile" stores TRUE for
                        // -v, then "file" for -o, and the break keeps "file" from being read as
                        // more flags; "-vo" alone takes the next argument instead.
                        store(option, j + 1 < arg.length() ? arg.substring(j + 1) : nextValue(args, ++i, option));
                        break;
                    }
                }
            } else {
                // Non-option arguments do not end option parsing; later options are still read.
                remaining.add(arg);
            }
        }
        remainingArgs = remaining.toArray(new String[0]);
    }

    /**
     * An unknown name aborts process: values stored before it stay, and remainingArgs keeps its
     * earlier array.
     */
    private Option find(String name) throws ParseException {
        Option option = options.get(name);
        if (option == null) {
            throw new ParseException("unknown option '" + name + "'");
        }
        return option;
    }

    /**
     * i is already the index past the option, so a value-taking option given as the last argument
     * fails here.
     */
    private String nextValue(String[] args, int i, Option option) throws ParseException {
        if (i >= args.length) {
            throw new ParseException("option '" + option.longName + "' requires a value");
        }
        return args[i];
    }

    private void store(Option option, Object value) {
        values.computeIfAbsent(option, o -> new ArrayList<>()).add(value);
    }

    /**
     * The last value given for the option, Boolean.TRUE for a flag, or null if it was absent.
     */
    public Object getValue(Option option) {
        List<Object> optionValues = getOptionValues(option);
        // A repeated option gives its last value, e.g. "-o a -o b" gives "b".
        return optionValues.isEmpty() ? null : optionValues.getLast();
    }

    public Object getOptionValue(Option option) {
        return getValue(option);
    }

    /**
     * All values given for the option in command line order.
     */
    public List<Object> getOptionValues(Option option) {
        // An absent option gives an empty immutable list; otherwise the stored list itself is
        // returned.
        return values.getOrDefault(option, List.of());
    }

    public String[] getRemainingArgs() {
        return remainingArgs;
    }

    public static class Option {
        private final Character shortName;
        private final String longName;
        private final boolean takesValue;

        private Option(Character shortName, String longName, boolean takesValue) {
            this.shortName = shortName;
            this.longName = longName;
            this.takesValue = takesValue;
        }
    }

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }
}
