/*
 * Checks that IOTools.createSimpleStdIS picks a decoder from the file name, and that it rejects a
 * .bz2 file with no bzip2 header.
 */
package org.ralnoro.osm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOToolsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws IOException {
		try (InputStream is = IOTools.createSimpleStdIS(f)) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Only the last extension counts, and its case is ignored: "planet.osm.GZ" is gunzipped, while
	 * "planet.gz.osm" is read as plain text.
	 */
	@Test public void streamChosenByLastExtension() throws Exception {
		File gz = tmp.newFile("planet.osm.GZ");
		try (OutputStream os = new GZIPOutputStream(new FileOutputStream(gz))) {
			os.write("<osm/>".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("<osm/>", read(gz));
		File plain = tmp.newFile("planet.gz.osm");
		Files.write(plain.toPath(), "<osm/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("<osm/>", read(plain));
	}

	/**
	 * The plain text has no bzip2 magic, so opening the file must fail with an IOException that
	 * says "invalid header".
	 */
	@Test public void bzip2WithoutMagic() throws Exception {
		File bz2 = tmp.newFile("planet.osm.bz2");
		Files.write(bz2.toPath(), "<osm/>".getBytes(StandardCharsets.UTF_8));
		try {
			read(bz2);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("invalid header"));
		}
	}
}
