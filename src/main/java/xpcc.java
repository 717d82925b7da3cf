import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ralnoro.osm.XPCC;
import org.ralnoro.osm.planet.Distance;
import org.ralnoro.osm.planet.NodeFactory;
import org.ralnoro.osm.planet.impl.DoubleNode;
import org.ralnoro.osm.planet.impl.IntNode;
import org.ralnoro.osm.planet.impl.LongNode;
import org.ralnoro.osm.planet.impl.SimpleDistance;
import org.xml.sax.SAXException;

/**
 * This class manages the main program and its command line parameters
 * and starts the actual work (done by the {@link XPCC} class) and outputs its results.
 *
 * @see XPCC
 */
public class xpcc {

    /**
     * The help-string to be printed to stdout with the --help-attribute.
     * It has to respect the standard terminal width of 80 characters.
     */
    private static final String HELP = "xpcc - XML Planet.osm Consistency Check\n" +
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" +
            "Usage: xpcc [-t FILE] [-r] [-d NUM] [-s {FILE|-}] [-o {FILE|-}] -n NUM -i FILE\n" +
            "            [-p NUM] [-b {double|int|long}] [-v [-v [...]]]\n\n" +
            "Mandatory arguments for long options are mandatory for short options as well\n" +
            "Latter arguments override the former ones except for -v\n" +
            "  -t, --tmp-file FILE  path to temporary file to store nodes information. If you\n" +
            "                      have enough RAM (8 bytes * max. node id), it is strongly\n" +
            "                      recommended to store this file on a RAM-disk\n" +
            "  -r, --reuse         if the tmp-file already exists, it will be used read-only\n" +
            "                      instead of recreating it (speed-up of first run) and the\n" +
            "                      file won't be removed on completion\n" +
            "  -b, --node-type TYPE  format to store nodes internally\n" +
            "  -d, --min-dist NUM  minimum distance in meters each node of a way may have to\n" +
            "                      the other nodes before it gets treated as an imported way\n" +
            "  -s, --status FILE   file to print status information to or '-' for stderr\n" +
            "  -o, --output FILE   file to print results to or '-' for stdout\n" +
            "  -n, --nodes NUM     number of nodes in input file, this is needed for initial\n" +
            "                      memory size calculations of the bloom filter\n" +
            "  -i, --input FILE    path to input XML-file. The planet.osm-file has to be\n" +
            "                      ordered so that nodes come first. The following extensions\n" +
            "                      are recognized and the file uncompressed accordingly: .gz,\n" +
            "                      .zip, .bz2 and .lzma. If the file has any other extension,\n" +
            "                      is read without former processing\n" +
            "  -p, --fp-rate NUM   max. false positive rate for bloom filter. Warning: too\n" +
            "                      small values require huge amounts of memory for the filter\n" +
            "                      whereas too huge values lead to much more false positives,\n" +
            "                      which does not only affect memory consumption during node\n" +
            "                      double-check but also accurancy of the reference check,\n" +
            "                      see --about for details. Default value is 1e-7\n" +
            "  -v, --verbose       increase verbosity\n" +
            "  -h, --help          shows this help message\n" +
            "  -V, --version       prints the version number and exits\n" +
            "  -a, --about         about the author, xpcc and what and how it does\n" +
            "\n" +
            "This free software is distributed under the GNU GPLv2, copyright by Max Mustermann\n" +
            "For bugs or suggestions, please drop me a line: <dev@tool-maintainer.example>\n\n" +
            "The following exit codes are used:\n" +
            "0: everything ok, 1: error in argument list, 2: some I/O-error occured, 3: SAX-\n" +
            "  error while parsing XML file, 4: parser configuration error, -1: unknown error";

    private static final String ABOUT = " xpcc is a tool to check the planet.osm-file of the OpenStreetMap project for\n" +
            "consistency issues like double nodes or references to deleted objects (see below\n" +
            "for a full description of all tests performed). This program is highly adapted\n" +
            "the planet-file's format and cannot be used for similar checks of other XML-\n" +
            "formats.";


    /**
     * The version of this program.
     */
    public static final String VERSION = "0.1";


    /**
     * The {@link PrintStream} to print results to, may be stdout if no other
     * one was given with the --output parameter. Set by
     * {@link #parseArgs(String[])}.
     */
    private static PrintStream out;


    /**
     * The {@link PrintStream} to print status information to, may be stderr if
     * no other one was given with the --status parameter. Set by
     * {@link #parseArgs(String[])}.
     */
    private static PrintStream err;


    /**
     * The input file.
     */
    private static File input;


    /**
     * This routine calls {@link #parseArgs(String[])} to obtain the checker and
     * then runs {@link XPCC#exec(File, PrintStream)}, which writes its results
     * to the output stream. If a {@link SAXException} is thrown by the check,
     * its cause is examined to choose the error code. Exceptions will be
     * outputted as a stack trace, then the program will exit with a specific
     * error code.
     *
     * The following codes are used:
     *
     * 0: everything ok, 1: error in argument list, 2: some I/O-error occured,
     * 3: SAX-error while parsing XML file, 4: parser configuration error,
     * -1: unknown error
     *
     * @param args the command line arguments passed to the program
     */
    public static void main(String[] args) {
        try {
            // parseArgs exits with code 1 on bad arguments and with 0 for help, version or about,
            // so it returns only a ready checker.
            XPCC checker = parseArgs(args);
            try {
                checker.exec(input, out);
            } finally {
                // Close the checker even when exec throws, before the outer handler picks the exit
                // code.
                checker.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A SAXException whose cause is an IOException counts as an I/O error (2), not a parse
            // error (3). Because System.exit does not return, the finally block below never runs
            // on this path.
            System.exit(e instanceof IOException ? 2 :
                    e instanceof SAXException ? e.getCause() instanceof IOException ? 2 : 3 :
                            e instanceof ParserConfigurationException ? 4 : -1);
        } finally {
            // On success these may close the real stdout or stderr when no file was given, so
            // nothing can be printed after this point.
            if (err != null) err.close();
            if (out != null) out.close();
        }

        // Reached only on success, once the streams above are closed.
        System.exit(0);
    }


    /**
     * Parses the command line arguments. If any error occur, the function will
     * print out a short description and then quits the program with code 1. If
     * the help or version parameter is supplied, it outputs the help- or version-
     * string and then quits. Otherwise, if all parameters are valid, it returns
     * an initialized {@link XPCC} object, which is ready to start the actual
     * consistency check.
     *
     * @param args the command line arguments passed to the program
     * @return the initialized check object
     * @throws IOException if some error occurs during file recreation
     * @throws SecurityException if a security manager exists and its checkWrite-method denies deletion of the tmp-file
     */
    private static XPCC parseArgs(String[] args) throws IOException {
        // temp-storage for parameters given via CLI, needed to delay initialization
        int numNodes = 0;
        // Defaults used when an option is not given: the INT node type, a 5 m minimum distance and
        // a 1e-7 false positive rate.
        File tmpFile = null;
        File input = null;
        int verbosity = 0;
        double minWayDistMeters = 5;
        Distance distance = new SimpleDistance();
        NodeType nodeType = NodeType.INT;
        boolean removeTmpFile = true;
        PrintStream out = null;
        PrintStream err = null;
        double fprate = 1e-7;

        // Options are read left to right, so a later value overrides an earlier one; only -v adds
        // up.
        for (int i = 0; i < args.length; i++) {
            // Help, version and about exit at once with code 0, even if later arguments are
            // invalid; files named by earlier -o or -s are already created.
            if (args[i].equals("-h") || args[i].equals("--help")) {
                System.out.println(HELP);
                System.exit(0);
            } else if (args[i].equals("-V") || args[i].equals("--version")) {
                System.out.println(String.format("xpcc v%s, using %s Java v%s", VERSION,
                        System.getProperty("java.vendor"), System.getProperty("java.version")));
                System.exit(0);
            } else if (args[i].equals("-a") || args[i].equals("--about")) {
                System.out.println(ABOUT);
                System.exit(0);
            } else if (args[i].equals("-b") || args[i].equals("--node-type")) {
                // The pre-increment consumes the option's value, so args[i - 1] below is the
                // option name used in the message.
                boolean ok = ++i < args.length;

                if (ok) {
                    // Type names are case-insensitive, so "LONG" and "long" both work.
                    String nt = args[i].toLowerCase();

                    if (nt.equals("double")) {
                        nodeType = NodeType.DOUBLE;
                    } else if (nt.equals("int")) {
                        nodeType = NodeType.INT;
                    } else if (nt.equals("long")) {
                        nodeType = NodeType.LONG;
                    } else {
                        ok = false;
                    }
                }

                if (!ok) {
                    System.err.println("invalid argument supplied for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-s") || args[i].equals("--status")) {
                if (++i < args.length) {
                    // Opening a file here creates or truncates it; if that fails, the IOException
                    // leaves parseArgs and main exits with code 2.
                    err = args[i].equals("-") ? System.err : new PrintStream(new File(args[i]));
                } else {
                    System.err.println("invalid argument supplied for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-o") || args[i].equals("--output")) {
                if (++i < args.length) {
                    out = args[i].equals("-") ? System.out : new PrintStream(new File(args[i]));
                } else {
                    System.err.println("invalid argument supplied for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-t") || args[i].equals("--tmp-file")) {
                if (++i < args.length) {
                    tmpFile = new File(args[i]);
                } else {
                    System.err.println("invalid argument supplied for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-r") || args[i].equals("--reuse")) {
                removeTmpFile = false;
            } else if (args[i].equals("-d") || args[i].equals("--min-dist")) {
                // Accepts "5", "5." and "5.25"; rejects a sign, a leading dot and exponent
                // notation.
                if (++i < args.length && args[i].matches("\\d+\\.?\\d*")) {
                    minWayDistMeters = Double.parseDouble(args[i]);
                } else {
                    System.err.println("invalid argument supplied for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-n") || args[i].equals("--nodes")) {
                // Digits only, so the value is never negative. A number above Integer.MAX_VALUE
                // makes parseInt throw, which main reports with code -1.
                if (++i < args.length && args[i].matches("\\d+")) {
                    numNodes = Integer.parseInt(args[i]);
                } else {
                    System.err.println("invalid argument supplied for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-i") || args[i].equals("--input")) {
                boolean ok = ++i < args.length;

                if (ok) {
                    input = new File(args[i]);
                }

                if (input == null || !input.exists()) {
                    System.err.println("invalid argument supplied for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-p") || args[i].equals("--fp-rate")) {
                boolean ok = ++i < args.length;

                if (ok) {
                    try {
                        // Accepts any format Double.parseDouble accepts, such as "1e-7"; the range
                        // is checked below.
                        fprate = Double.parseDouble(args[i]);
                    } catch (NumberFormatException e) {
                        System.err.println("invalid argument for " + args[i - 1] + ": " + args[i] +
                                " has wrong format (" + e.getMessage() + ")");

                        System.exit(1);
                    }
                }

                // Both ends are allowed: 0 and 1 are accepted.
                if (!ok || fprate > 1 || fprate < 0) {
                    System.err.println("invalid argument for " + args[i - 1]);

                    System.exit(1);
                }
            } else if (args[i].equals("-v") || args[i].equals("--verbose")) {
                verbosity++;
            } else {
                System.err.println("invalid argument supplied: '" + args[i] + "'");

                System.exit(1);
            }
        }

        if (input == null) {
            System.err.println("no input file specified, quitting");

            System.exit(1);
        }

        // The local variable shadows the static field; main reads the static one.
        xpcc.input = input;

        // Zero is the "not given" marker, so "-n 0" is rejected as well.
        if (numNodes <= 0) {
            System.err.println("number of nodes not specified, quitting");

            System.exit(1);
        }

        try {
            // Without -t, or when -t names a directory, a new unique file "nodes…tmp" is made
            // there. A null directory means the system temp directory. Such a file can never be
            // reused.
            if (tmpFile == null || tmpFile.isDirectory()) {
                if (!removeTmpFile) {
                    System.err.println("no path for temp-file specified, temp-file will be removed");
                    removeTmpFile = true;
                }

                tmpFile = File.createTempFile("nodes", null, tmpFile);
            } else if (removeTmpFile && tmpFile.isFile() && tmpFile.exists()) {
                tmpFile.delete();
            }

            // Ensures the file exists before XPCC opens it.
            if (!tmpFile.exists()) tmpFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();

            System.exit(2);
        }

        // deleteOnExit also runs on System.exit, so every exit path in main removes the file.
        if (removeTmpFile) tmpFile.deleteOnExit();

        if (out == null) out = System.out;

        xpcc.out = out;

        if (err == null) err = System.err;

        xpcc.err = err;

        // Map the count of -v flags onto a 1-2-5 series: 0→1, 1→2, 2→5, 3→10, 4→20, 5→50, 6→100,
        // and so on, one decade per three flags.
        switch (verbosity % 3) {
            case 0:
                verbosity = 1 * (int) Math.pow(10, verbosity / 3);
                break;
            case 1:
                verbosity = 2 * (int) Math.pow(10, verbosity / 3);
                break;
            case 2:
                verbosity = 5 * (int) Math.pow(10, verbosity / 3);
                break;
        }

        // Turn the series value into the number handed to XPCC, so more -v flags give a smaller
        // number. Examples: 0 flags→1000000, 1→500000, 3→100000, 12 or more→100, which is the
        // floor.
        verbosity = Math.max(100, 1000000 / verbosity);

        // Each branch binds XPCC to one node class through a factory; getZeroNode returns that
        // class's shared ZERO_ELEMENT, not a new instance.
        switch (nodeType) {
            case DOUBLE:
                return new XPCC<DoubleNode>(tmpFile, new NodeFactory<DoubleNode>() {
                    @Override
                    public DoubleNode createNode(String lat, String lon) {
                        return new DoubleNode(lat, lon);
                    }

                    @Override
                    public DoubleNode getZeroNode() {
                        return DoubleNode.ZERO_ELEMENT;
                    }
                }, err, verbosity, numNodes, distance, minWayDistMeters, fprate);
            case INT:
                return new XPCC<IntNode>(tmpFile, new NodeFactory<IntNode>() {
                    @Override
                    public IntNode createNode(String lat, String lon) {
                        return new IntNode(lat, lon);
                    }

                    @Override
                    public IntNode getZeroNode() {
                        return IntNode.ZERO_ELEMENT;
                    }
                }, err, verbosity, numNodes, distance, minWayDistMeters, fprate);
            case LONG:
                return new XPCC<LongNode>(tmpFile, new NodeFactory<LongNode>() {
                    @Override
                    public LongNode createNode(String lat, String lon) {
                        return new LongNode(lat, lon);
                    }

                    @Override
                    public LongNode getZeroNode() {
                        return LongNode.ZERO_ELEMENT;
                    }
                }, err, verbosity, numNodes, distance, minWayDistMeters, fprate);
            // Reached only if a NodeType constant is added without a matching case.
            default: throw new RuntimeException("switch does not cover all enum-elements of NodeType");
        }
    }


    /**
     * Enumeration with simple integer constants used to select which
     * kind of node implementation to use for node storage.
     */
    private enum NodeType { DOUBLE, INT, LONG }
}
