/*
 * Tests Logger against files in a temporary folder. It covers the line format of a root logger and
 * its child, debug lines that appear only when verbose, the zip a new root logger makes of the
 * previous log, the size limits past which only fatal lines are written, and the pruning of old
 * zips. Verbose and the limits are static, so quiet restores them after every test.
 */
package com.torbevex.neural.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

	/**
	 * A fresh folder for each test, deleted afterwards, so logs and zips from one test are never
	 * counted in another.
	 */
	@Rule
	public TemporaryFolder m_oFolder = new TemporaryFolder();

	@After
	public void quiet() {
		Logger.SetVerbose(false);
		Logger.SetLimit(Logger.m_lDEFAULT_LOG_LIMIT, Logger.m_lFATAL_LOG_LIMIT);
	}

	private static String read(File oFile) throws Exception {
		return new String(Files.readAllBytes(oFile.toPath()), "UTF-8");
	}

	@Test
	public void levelsChildNamesAndTheZippedPreviousLog() throws Exception {
		File oLog = new File(m_oFolder.getRoot(), "engine.log");
		Logger oRoot = new Logger("ROOT", oLog.getPath(), null);
		// The child writes into its parent's file under the name "ROOT/CHILD".
		Logger oChild = new Logger("CHILD", oRoot);
		oRoot.LogInfo("first run");
		oChild.LogWarning("from the child");
		oRoot.LogDebug("hidden debug");
		Logger.SetVerbose(true);
		oRoot.LogDebug("verbose debug");
		// LogExclusive writes the bare text, with no level or name, ended by CRLF.
		oRoot.LogExclusive("exclusive line");
		String sText = read(oLog);
		assertTrue(sText.contains("ROOT - first run"));
		assertTrue(sText.contains("WARNING - ROOT/CHILD - from the child"));
		assertFalse(sText.contains("hidden debug"));
		assertTrue(sText.contains("verbose debug"));
		assertTrue(sText.contains("\nexclusive line\r\n"));

		// a second root logger on the same file zips the first log and starts afresh
		new Logger("ROOT", oLog.getPath(), null).LogInfo("second run");
		assertFalse(read(oLog).contains("first run"));
		// The archive is named after the log's base name, followed by "_", 14 digits and ".zip".
		File[] oZips = m_oFolder.getRoot().listFiles((oDir, sName) -> sName.matches("engine_\\d{14}\\.zip"));
		assertEquals(1, oZips.length);
		try (ZipFile oZip = new ZipFile(oZips[0])) {
			assertTrue(new String(oZip.getInputStream(oZip.getEntry("engine.log")).readAllBytes(), "UTF-8").contains("first run"));
		}
	}

	@Test
	public void aLogNamedWithoutFolderGetsItsHeaderInTheWorkingFolder() throws Exception {
		File oLog = new File("LoggerTest-plain.log");
		// A bare file name has no parent folder, yet the logger must create the file in the
		// working folder, header first. The finally block deletes it because it lies outside the
		// temporary folder.
		oLog.delete();
		try {
			new Logger("ROOT", oLog.getName(), null).LogInfo("first run");
			assertTrue(read(oLog).startsWith("<<<<<<<<<<<< NEURAL LOGGING SYSTEM >>>>>>>>>>>>"));
		} finally {
			oLog.delete();
		}
	}

	@Test
	public void pastTheLimitOnlyFatalLinesAreWrittenUpToTheFatalLimit() throws Exception {
		File oLog = new File(m_oFolder.getRoot(), "engine.log");
		Logger oRoot = new Logger("ROOT", oLog.getPath(), null);
		Logger.SetLimit(150, 400);
		for (int i = 0; i < 5; i++) oRoot.LogInfo("info line " + i);
		oRoot.LogFatal("fatal past the limit");
		String sText = read(oLog);
		assertTrue(sText.contains("info line 1"));
		assertFalse(sText.contains("info line 2"));
		assertTrue(sText.contains("fatal past the limit"));
		for (int i = 0; i < 10; i++) oRoot.LogFatal("fatal line " + i);
		assertFalse(read(oLog).contains("fatal line 9"));
	}

	@Test
	public void atMostThirtyLogsAreKept() throws Exception {
		File oLog = new File(m_oFolder.getRoot(), "engine.log");
		for (int i = 0; i < 35; i++) {
			// Makes 35 zips whose names step by one and whose modification times step by one
			// second, the first being the oldest.
			File oOld = new File(m_oFolder.getRoot(), "engine_" + (20200101000000L + i) + ".zip");
			oOld.createNewFile();
			oOld.setLastModified(1577836800000L + i * 1000L);
		}
		// a file beside the log that only starts with its name is no archive, however old
		File oConfig = new File(m_oFolder.getRoot(), "engine.properties");
		oConfig.createNewFile();
		// Older than every zip, so pruning by age alone would remove it first.
		oConfig.setLastModified(1577836000000L);
		// An existing log makes the new root logger zip it, giving 36 archives; keeping 30 removes
		// the six oldest, 000000 to 000005, and keeps 000034.
		Files.write(oLog.toPath(), "previous".getBytes());
		new Logger("ROOT", oLog.getPath(), null);
		assertTrue(oConfig.exists());
		String[] sZips = m_oFolder.getRoot().list((oDir, sName) -> sName.endsWith(".zip"));
		assertEquals(30, sZips.length);
		assertFalse(new File(m_oFolder.getRoot(), "engine_20200101000000.zip").exists());
		assertTrue(new File(m_oFolder.getRoot(), "engine_20200101000034.zip").exists());
	}
}
