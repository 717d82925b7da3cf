/*
 * Runs the xpcc main class in a child JVM that uses this JVM's java binary and class path, then
 * checks its exit code, standard output and standard error for one command-line job per test. The
 * child's working directory is the temporary folder, and planet() writes planet.osm into that
 * folder before each test, so relative names such as "planet.osm" or "results.txt" resolve there.
 * run() only records what happened, while check() also demands exit code 0. The PLANET fixture is
 * built so that one run has something to report in every section.
 */
package org.ralnoro.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Runs the class xpcc in a child JVM, as its users do, once for each job.
 */
public class XpccJobsTest {

	/**
	 * Nodes 1 and 2 share a position, and so do nodes 5 and 11; node 7 is skipped, so the highest
	 * id is 11. Way 100 is an open coastline and way 101 a closed one. Ways 103 and 104 point at
	 * the missing nodes 99 and 7, and relation 200 points at the missing node 77, way 555 and
	 * relation 666.
	 */
	private static final String PLANET = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n"
			+ " <node id=\"1\" lat=\"49.9917000\" lon=\"8.4132100\"/>\n"
			+ " <node id=\"2\" lat=\"49.9917000\" lon=\"8.4132100\"/>\n"
			+ " <node id=\"3\" lat=\"50.0049000\" lon=\"8.4218200\"/>\n"
			+ " <node id=\"4\" lat=\"50.0049100\" lon=\"8.4218200\"/>\n"
			+ " <node id=\"5\" lat=\"-33.8688000\" lon=\"-151.2093000\"/>\n"
			+ " <node id=\"6\" lat=\"0.0000000\" lon=\"0.0000000\"/>\n"
			+ " <node id=\"8\" lat=\"51.0000000\" lon=\"9.0000000\"/>\n"
			+ " <node id=\"9\" lat=\"51.1000000\" lon=\"9.1000000\"/>\n"
			+ " <node id=\"10\" lat=\"51.2000000\" lon=\"9.2000000\"/>\n"
			+ " <node id=\"11\" lat=\"-33.8688000\" lon=\"-151.2093000\"/>\n"
			+ " <way id=\"100\"><nd ref=\"1\"/><nd ref=\"3\"/><nd ref=\"8\"/><tag k=\"natural\" v=\"coastline\"/></way>\n"
			+ " <way id=\"101\"><nd ref=\"8\"/><nd ref=\"9\"/><nd ref=\"10\"/><nd ref=\"8\"/><tag k=\"natural\" v=\"coastline\"/></way>\n"
			+ " <way id=\"102\"><nd ref=\"3\"/><nd ref=\"4\"/></way>\n"
			+ " <way id=\"103\"><nd ref=\"2\"/><nd ref=\"99\"/><nd ref=\"6\"/></way>\n"
			+ " <way id=\"104\"><nd ref=\"2\"/><nd ref=\"7\"/></way>\n"
			+ " <relation id=\"200\"><member type=\"node\" ref=\"5\"/><member type=\"node\" ref=\"77\"/>"
			+ "<member type=\"way\" ref=\"100\"/><member type=\"way\" ref=\"555\"/>"
			+ "<member type=\"relation\" ref=\"201\"/><member type=\"relation\" ref=\"666\"/></relation>\n"
			+ " <relation id=\"201\"><member type=\"way\" ref=\"101\"/></relation>\n</osm>\n";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exit code and the captured text of both output streams of one child run.
	 */
	private static final class Result {
		int code;
		String out, err;
	}

	private Result run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "xpcc"));
		cmd.addAll(Arrays.asList(args));
		File out = tmp.newFile(), err = tmp.newFile();
		Result r = new Result();
		// Both streams go to files instead of pipes, so the child can never stall on a full pipe
		// buffer while waitFor() is waiting for it.
		r.code = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(out).redirectError(err).start().waitFor();
		r.out = read(out);
		r.err = read(err);
		return r;
	}

	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private Result check(String... args) throws Exception {
		Result r = run(args);
		// The child's stderr serves as the failure message, so a failed assertion shows why xpcc
		// stopped.
		assertEquals(r.err, 0, r.code);
		return r;
	}

	@Before public void planet() throws IOException {
		write("planet.osm", PLANET);
	}

	@Test public void help() throws Exception {
		Result r = check("-i", "planet.osm", "--help");
		assertTrue(r.out.startsWith("xpcc - XML Planet.osm Consistency Check\n"));
		assertTrue(r.out.contains("Usage: xpcc [-t FILE]"));
	}

	@Test public void version() throws Exception {
		assertTrue(check("-V").out.matches("xpcc v0\\.1, using .+ Java v.+\n"));
	}

	@Test public void about() throws Exception {
		assertTrue(check("--about").out.startsWith(" xpcc is a tool to check the planet.osm-file"));
	}

	@Test public void argumentErrors() throws Exception {
		// These cases leave out -n or -i, give -n as zero or as a word, name a missing input file,
		// give an unknown -b type, a negative -d, a -p of 1.5 or a word, -o with no value, or an
		// unknown option. xpcc must reject each of them.
		String[][] cases = { { "-n", "10" }, { "-i", "planet.osm" }, { "-n", "0", "-i", "planet.osm" },
				{ "-n", "10", "-i", "missing.osm" }, { "-n", "10", "-i", "planet.osm", "-b", "float" },
				{ "-n", "10", "-i", "planet.osm", "-d", "-5" }, { "-n", "ten", "-i", "planet.osm" },
				{ "-n", "10", "-i", "planet.osm", "-p", "1.5" }, { "-n", "10", "-i", "planet.osm", "-p", "x" },
				{ "-n", "10", "-i", "planet.osm", "-o" }, { "-n", "10", "-i", "planet.osm", "--bogus" } };
		for (String[] args : cases) {
			Result r = run(args);
			String what = Arrays.toString(args) + ": " + r.err;
			assertEquals(what, 1, r.code);
			// The only newline is the last character, so the error is exactly one line.
			assertTrue(what, r.err.endsWith("\n") && r.err.indexOf('\n') == r.err.length() - 1);
			assertEquals(what, "", r.out);
		}
	}

	@Test public void coastlineCheck() throws Exception {
		// Way 100 runs 1, 3, 8 and does not return to its start, so it is reported. Way 101 ends
		// on its first node 8 and is not reported.
		assertTrue(check("-n", "10", "-i", "planet.osm").out
				.startsWith("Invalid coastline ways:\nincomplete coastline way: 100\n\nDouble nodes:\n"));
	}

	@Test public void doubleNodes() throws Exception {
		Result r = check("-n", "10", "-i", "planet.osm");
		// At 49.9917/8.41321 the report lists the references from ways 100, 103 and 104 and then
		// nodes 1 and 2. This gives the max way count of 3. The line for nodes 5 and 11 holds no
		// way references.
		assertTrue(r.out, r.out.contains("Double nodes:\nlat: -33.8688 / lon: -151.2093: node #5, node #11\nlat: 49.9917 / lon: 8.41321: reference in way #100, "
				+ "reference in way #103, reference in way #104, node #1, node #2\n"
				+ "max node count: 2, max way count: 3, max rels count: 0\n\n"));
		assertTrue(r.err.contains("false positive nodes: 0\n"));
	}

	@Test public void tooShortWays() throws Exception {
		// way 102 is 1.1 m long, way 104 has one existing node
		assertTrue(check("-n", "10", "-i", "planet.osm").out
				.contains("Too short ways:\nway too short: #102\nway too short: #104\n\n"));
		// With -d 0.5 the 1.1 m of way 102 is above the limit, so only way 104 is left.
		assertTrue(check("-n", "10", "-d", "0.5", "-i", "planet.osm").out
				.contains("Too short ways:\nway too short: #104\n\n"));
	}

	@Test public void referencesToNonExistingObjects() throws Exception {
		// endsWith makes this section the last one in the report. Its lines are ordered ways,
		// relations, then nodes, and by id within the nodes.
		assertTrue(check("-n", "10", "-i", "planet.osm").out.endsWith("References to non-existing objects:\n"
				+ "references to non-existing way #555 in: rel #200\n"
				+ "references to non-existing rel #666 in: rel #200\n"
				+ "references to non-existing node #7 in: way #104\n"
				+ "references to non-existing node #77 in: rel #200\n"
				+ "references to non-existing node #99 in: way #103\n"));
	}

	/**
	 * The same planet bytes are written as gzip, zip, bzip2 and LZMA files, and each must give
	 * exactly the report of the plain file.
	 */
	@Test public void compressedInput() throws Exception {
		String plain = check("-n", "10", "-i", "planet.osm").out;
		byte[] data = PLANET.getBytes(StandardCharsets.UTF_8);
		try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(tmp.getRoot(), "planet.osm.gz")))) {
			os.write(data);
		}
		try (ZipOutputStream os = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "planet.zip")))) {
			os.putNextEntry(new ZipEntry("planet.osm"));
			os.write(data);
		}
		try (OutputStream fos = new FileOutputStream(new File(tmp.getRoot(), "planet.osm.bz2"))) {
			// Ant's CBZip2OutputStream writes no "BZ" magic, so the test writes it first. The
			// reader needs it, as bzip2WithoutMagic in IOToolsTest shows.
			fos.write(new byte[] { 'B', 'Z' });
			try (OutputStream os = new CBZip2OutputStream(fos)) {
				os.write(data);
			}
		}
		// An input size of -1 means the size is unknown, so the stream ends with an end marker
		// instead of a stored length.
		try (OutputStream os = new LZMAOutputStream(new FileOutputStream(new File(tmp.getRoot(), "planet.osm.lzma")),
				new LZMA2Options(), -1)) {
			os.write(data);
		}
		for (String name : new String[] { "planet.osm.gz", "planet.zip", "planet.osm.bz2", "planet.osm.lzma" }) {
			assertEquals(name, plain, check("-n", "10", "-i", name).out);
		}
	}

	/**
	 * The -b types DOUBLE and long, given in either case, must give the same report as the default
	 * int type, down to the printed coordinates.
	 */
	@Test public void nodeTypes() throws Exception {
		String asInt = check("-n", "10", "-i", "planet.osm").out;
		assertTrue(asInt.contains("lat: 49.9917 / lon: 8.41321: "));
		assertEquals(asInt, check("-n", "10", "-b", "DOUBLE", "-i", "planet.osm").out);
		assertEquals(asInt, check("-n", "10", "-b", "long", "-i", "planet.osm").out);
	}

	@Test public void tempNodeFile() throws Exception {
		String plain = check("-n", "10", "-i", "planet.osm").out;
		check("-n", "10", "-t", "nodes.tmp", "-i", "planet.osm");
		assertFalse(new File(tmp.getRoot(), "nodes.tmp").exists());

		File kept = new File(tmp.getRoot(), "kept.tmp");
		check("-n", "10", "-r", "-t", "kept.tmp", "-i", "planet.osm");
		// Node ids 0 to 11 give 12 records of 8 bytes each.
		assertEquals(12 * 8, kept.length());
		// the second run reads the nodes from the kept file
		assertEquals(plain, check("-n", "10", "-r", "-t", "kept.tmp", "-i", "planet.osm").out);
		assertTrue(kept.exists());

		File dir = tmp.newFolder("dir");
		// Given a directory as the temp file, xpcc warns, falls back to a file it removes, and
		// leaves the directory empty.
		Result r = check("-n", "10", "-r", "-t", "dir", "-i", "planet.osm");
		assertTrue(r.err.startsWith("no path for temp-file specified, temp-file will be removed\n"));
		assertEquals(0, dir.list().length);
	}

	@Test public void outputAndStatusStreams() throws Exception {
		// With -o the report and with -s the status messages go to those files, so both console
		// streams stay empty.
		Result r = check("-n", "10", "-o", "results.txt", "-s", "status.txt", "-i", "planet.osm");
		assertEquals("", r.out + r.err);
		assertTrue(read(new File(tmp.getRoot(), "results.txt")).startsWith("Invalid coastline ways:\n"));
		assertTrue(read(new File(tmp.getRoot(), "status.txt")).contains("Starting run 2/2\n"));
	}

	@Test public void bloomFilterSizing() throws Exception {
		// For 1000 nodes at a 0.01 error rate, 9592 slots lie within the tolerance that
		// BloomFilterTest allows around the formula's 9585.
		assertTrue(check("-n", "1000", "-p", "0.01", "-i", "planet.osm").err.startsWith(
				"Setting up bloom filter for node double check, using 9592 slots with 7 hash functions (0 MB)\n"));
	}

	@Test public void verbosity() throws Exception {
		// Three hundred distinct nodes give enough elements to reach the progress lines at 100,
		// 200 and 300.
		StringBuilder sb = new StringBuilder("<osm>\n");
		for (int i = 1; i <= 300; i++) {
			sb.append(String.format("<node id=\"%d\" lat=\"1.%07d\" lon=\"2.0000000\"/>%n", i, i));
		}
		write("big.osm", sb.append("</osm>\n").toString());
		List<String> args = new ArrayList<>(Arrays.asList("-n", "300", "-i", "big.osm"));
		assertFalse(check(args.toArray(new String[0])).err.contains("#1 elem: 100,"));
		// With eleven -v flags a progress line appears at 200 but not at 100. One more flag, here
		// --verbose, adds the line at 100.
		for (int i = 0; i < 11; i++) args.add("-v");
		String err = check(args.toArray(new String[0])).err;
		assertTrue(err.contains("#1 elem: 200,") && !err.contains("#1 elem: 100,"));
		args.add("--verbose");
		err = check(args.toArray(new String[0])).err;
		assertTrue(err.contains("#1 elem: 100,") && err.contains("#2 elem: 300,"));
	}

	@Test public void exitCodes() throws Exception {
		// A .gz input that fails while being read must give exit code 2 and a stack trace on
		// stderr. An output file in a directory that does not exist also gives 2.
		Files.write(new File(tmp.getRoot(), "bad.osm.gz").toPath(), new byte[] { 0x1f, (byte) 0x8b, 8, 0, 'g', 'a', 'r', 'b', 'a', 'g', 'e' });
		Result r = run("-n", "10", "-i", "bad.osm.gz");
		assertEquals(2, r.code);
		assertTrue(r.err.contains("\tat "));
		assertEquals(2, run("-n", "10", "-o", "missing/out.txt", "-i", "planet.osm").code);
		// The node element is never closed, so the XML is malformed, and a parse error gives exit
		// code 3.
		write("broken.osm", "<osm><node id=\"1\" lat=\"1.0000000\" lon=\"1.0000000\"></osm>");
		r = run("-n", "10", "-i", "broken.osm");
		assertEquals(3, r.code);
		assertTrue(r.err.contains("SAXParseException"));
	}
}
