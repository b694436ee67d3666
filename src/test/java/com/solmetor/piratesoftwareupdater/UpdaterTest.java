/*
 * Builds a temporary root holding three gzipped tar packages, one whose entry climbs out with
 * "../", then points the static paths and URLs in Utilities at that root and at an UpdateServer on
 * a free local port. The package list is fetched once in setUp and shared through static fields,
 * as are the bin and temp folders, so files one test leaves behind are visible to the others. The
 * tests cover signature checking, download and MD5 checks, extraction and the current link,
 * stopping dropped software, printer status through PrinterDriver, and the installed list and
 * settings.
 */
package com.solmetor.piratesoftwareupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmetor.piratesoftwareupdater.parser.FileExtractor;
import com.solmetor.piratesoftwareupdater.parser.ShellExecuter;
import com.solmetor.piratesoftwareupdater.parser.TextReader;
import com.solmetor.piratesoftwareupdater.server.Downloader;
import com.solmetor.piratesoftwareupdater.utils.Utilities;
import com.solmetor.piratesoftwareupdater.validate.Validateupdate;
import com.solmetor.piratesoftwareupdater.watcher.CheckServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.PrinterDriver;
import stubs.UpdateServer;

/**
 * Tests the jobs of the update cycle in its order, with the stand-ins of stubs/ as hosts
 * and the device folders in a temporary folder.
 */
public class UpdaterTest {

	static File root;
	/**
	 * Package name to MD5 hex, as the server listed it in setUp.
	 */
	static Map<String, String> serverInformation;

	@BeforeClass
	public static void setUp() throws Exception {
		root = Files.createTempDirectory("updater").toFile();
		File packages = new File(root, "packages");
		packages.mkdir();
		// Names take the form name_x_version and entries start with the version folder, so this
		// package should land in bin/alpha/1.2.
		makePackage(new File(packages, "alpha_x_1.2"), "1.2/ensurestopped.sh");
		makePackage(new File(packages, "beta_x_2.0"), "2.0/ensurestopped.sh");
		makePackage(new File(packages, "evil_x_1.0"), "../escaped");
		// These paths are redirected under root before any updater object is created, so the tests
		// never write to the device's own folders.
		Utilities.PROPERTIES_LOCATION = root + "/conf/firmwareupdater";
		Utilities.FILE_UPDATE_SERVER = root + "/bin/";
		Utilities.TEMP_FOLDER = root + "/temp/";
		Utilities.SETTINGS_FILE_LOCATION = root + "/settings.properties";
		Utilities.DEBUG_FOLDER = root + "/debug/";
		// Port 0 lets the system choose a free port, which is read back on the next line to build
		// both URLs.
		HttpServer server = UpdateServer.start(packages, "127.0.0.1", 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Utilities.SERVER_URL = base + "/UpdateServer/FirmwareUpdater?printerName=";
		Utilities.DOWNLOAD_URL = base + "/fileupdater/";
		// The stub reads stubs/update-server.key by a relative path, so the tests must run from
		// the project folder.
		Utilities.PUBLIC_KEY = UpdateServer.publicKey();
		// Must follow the URL assignments above, since the list is requested from SERVER_URL.
		serverInformation = new Validateupdate().checkNewUpdates("P1");
	}

	static void makePackage(File file, String entryName) throws Exception {
		byte[] bytes = "exit 0\n".getBytes(StandardCharsets.UTF_8);
		try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			TarEntry entry = new TarEntry(entryName);
			// The tar header records the size, so it has to be set before putNextEntry.
			entry.setSize(bytes.length);
			tar.putNextEntry(entry);
			tar.write(bytes);
			tar.closeEntry();
		}
	}

	static boolean waitFor(File file) throws InterruptedException {
		// Polls every 100 ms for at most 100 tries, about ten seconds, for files that may appear
		// only after the call under test returns.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		return file.exists();
	}

	@Test
	public void packageListAndSignature() throws Exception {
		// One entry for each of the three package files.
		assertEquals(3, serverInformation.size());
		assertTrue(serverInformation.get("alpha_x_1.2").matches("[0-9a-f]{32}"));
		assertTrue(new Validateupdate().validateUpdater("P1"));
		String key = Utilities.PUBLIC_KEY;
		// Any key other than the signer's must make validation fail; finally restores the real key
		// for the other tests.
		Utilities.PUBLIC_KEY = "026744a3c11e2fdee2b51df65028778bb16e23437ce60aab0bdbad346ff0431c78";
		try {
			assertFalse(new Validateupdate().validateUpdater("P1"));
		} finally {
			Utilities.PUBLIC_KEY = key;
		}
		// a list that differs from the signed one after its first 32 bytes
		Files.write(new File("/tmp/firmwareUpdate").toPath(), "gamma_x_1.0 - 0123456789abcdef0123456789abcdef\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		assertFalse(new Validateupdate().validateUpdater("P1"));
	}

	@Test
	public void downloadAndMd5() throws Exception {
		Downloader downloader = new Downloader();
		assertTrue(downloader.downloadFromUrl("beta_x_2.0"));
		// The stub answers 404 for a file it lacks, so the download reports false.
		assertFalse(downloader.downloadFromUrl("missing_x_1.0"));
		List<String> downloaded = Collections.singletonList("beta_x_2.0");
		CheckServer checkServer = new CheckServer("P1");
		assertTrue(checkServer.checkStatus(downloaded, serverInformation));
		Map<String, String> wrong = new HashMap<String, String>(serverInformation);
		wrong.put("beta_x_2.0", "0123456789abcdef0123456789abcdef");
		assertFalse(checkServer.checkStatus(downloaded, wrong));
		// After the MD5 mismatch the downloaded copy of beta is gone from the temp folder.
		assertFalse(new File(Utilities.TEMP_FOLDER + "beta_x_2.0").exists());
	}

	@Test
	public void unpackAndCurrent() throws Exception {
		Downloader downloader = new Downloader();
		assertTrue(downloader.downloadFromUrl("alpha_x_1.2"));
		assertTrue(downloader.downloadFromUrl("evil_x_1.0"));
		FileExtractor extractor = new FileExtractor();
		List<String> alpha = Collections.singletonList("alpha_x_1.2");
		assertTrue(extractor.extractFile(alpha));
		// The part before the first underscore names the folder under bin, and the entry's own
		// path follows it.
		assertTrue(new File(root, "bin/alpha/1.2/ensurestopped.sh").isFile());
		assertTrue(extractor.remapCurrentFolders(alpha));
		File current = new File(root, "bin/alpha/current");
		assertTrue(waitFor(current));
		// The link must hold this full path, not a relative one, for the comparison to pass.
		assertEquals(new File(root, "bin/alpha/1.2").toPath(), Files.readSymbolicLink(current.toPath()));
		assertFalse(extractor.extractFile(Collections.singletonList("evil_x_1.0")));
		// Had the "../escaped" entry been followed, it would have landed here, beside the package
		// folders.
		assertFalse(new File(root, "bin/escaped").exists());
	}

	@Test
	public void stoppingDroppedSoftware() throws Exception {
		for (String version : Arrays.asList("alpha/1.1", "beta/2.0")) {
			File folder = new File(root, "bin/" + version);
			folder.mkdirs();
			// A marker such as root/alpha-1.1-stopped, written by the script when it runs.
			String mark = root + "/" + version.replace('/', '-') + "-stopped";
			Files.write(new File(folder, "ensurestopped.sh").toPath(), ("touch " + mark + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// The server lists alpha 1.2 and beta 2.0 while alpha 1.1 is installed, so only alpha 1.1
		// is dropped and only its script should run.
		new ShellExecuter().executeFiles(Arrays.asList("alpha_x_1.2", "beta_x_2.0"), Arrays.asList("beta_x_2.0", "alpha_x_1.1"));
		// beta, still in the list, would be stopped before alpha
		assertTrue(waitFor(new File(root, "alpha-1.1-stopped")));
		assertFalse(new File(root, "beta-2.0-stopped").exists());
	}

	@Test
	public void printerStatus() throws Exception {
		CheckServer checkServer = new CheckServer("P1");
		HttpServer driver = PrinterDriver.start("idle");
		try {
			assertTrue(checkServer.checkPrinterStatus());
		} finally {
			// PrinterDriver binds fixed port 8080, so each driver must stop before the next one
			// starts.
			driver.stop(0);
		}
		driver = PrinterDriver.start("printing");
		try {
			assertFalse(checkServer.checkPrinterStatus());
		} finally {
			driver.stop(0);
		}
		// With no driver answering, the check reports false.
		assertFalse(checkServer.checkPrinterStatus());
	}

	@Test
	public void installedListAndSettings() throws Exception {
		File list = new File(Utilities.PROPERTIES_LOCATION);
		TextReader reader = new TextReader();
		// A missing list yields an empty result and leaves an empty file behind, as the next
		// assertion shows.
		assertTrue(reader.fetchSoftwareList().isEmpty());
		assertTrue(list.isFile());
		Files.write(list.toPath(), "alpha_x_1.2 - abc\nbeta_x_2.0 - def\n".getBytes(StandardCharsets.UTF_8));
		// Only the name before " - " is kept from each line.
		assertEquals(Arrays.asList("alpha_x_1.2", "beta_x_2.0"), reader.fetchSoftwareList());

		assertNull(reader.fetchCurrentVersion());
		reader.updateVersionInfo("3.1");
		// A fresh reader sees the stored version, so the value is written to the settings file,
		// not only kept in memory.
		assertEquals("3.1", new TextReader().fetchCurrentVersion());

		assertFalse(reader.checkPrinterMode());
		new File(Utilities.DEBUG_FOLDER).mkdir();
		// The mode depends only on whether DEBUG_FOLDER exists.
		assertTrue(reader.checkPrinterMode());
	}
}
