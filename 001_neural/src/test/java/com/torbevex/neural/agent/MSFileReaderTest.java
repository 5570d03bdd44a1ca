/*
 * Checks MSFileReader, which reads dated rows from the files of the folder named by its
 * configuration key into m_oMessageQueue. Each row is queued as its epoch milliseconds, ';' and
 * the row. Only .LGC files are read, in either case and in name order. A restart resumes after the
 * last row queued, and rows with no date or empty rows are skipped but still counted. A stored
 * position whose file is gone restarts at the next file from its first row.
 */
package com.torbevex.neural.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torbevex.neural.EngineFixture;

import java.io.File;
import java.io.FileWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;

public class MSFileReaderTest extends EngineFixture {

	private MSFileReader m_oReader;

	/**
	 * The queued form of a line: its 24-hour local time in milliseconds, then the line.
	 */
	private static String queued(String sLine) {
		// The first 19 characters hold the day, month, year, then a ';', then a 24-hour time; they
		// are read in the system time zone, as the reader is expected to read them.
		LocalDateTime oTime = LocalDateTime.parse(sLine.substring(0, 19), DateTimeFormatter.ofPattern("dd/MM/uuuu;HH:mm:ss"));
		return oTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + ";" + sLine;
	}

	private MSFileReader startReader(File oSource) throws Exception {
		startConnected("MS_FOLDER=" + oSource.getPath() + "\n", null);
		// The key also names the reader's position file, "MS_FOLDER.prop" in the queues folder, as
		// the third test shows.
		m_oReader = new MSFileReader(m_oApplication, m_oApplication.m_oLogger, "MS_FOLDER");
		return m_oReader;
	}

	@After
	public void stopReader() {
		// JUnit 4 runs this before the fixture's @After, so the reader stops before the
		// application is shut down.
		if (m_oReader != null) m_oReader.shutdown();
	}

	@Test
	public void linesAreQueuedInFileOrderAndARestartResumes() throws Exception {
		File oSource = m_oFolder.newFolder("lgc");
		write(new File(oSource, "20261201.LGC"), "01/12/2026;08:00:00;START\n01/12/2026;12:30:00;STOP\n");
		write(new File(oSource, "20261202.lgc"), "02/12/2026;10:15:00;START\n");
		write(new File(oSource, "notes.txt"), "17/12/2026;10:00:00;IGNORED\n");
		// This test does not use startReader, so m_oReader stays null and the test shuts its own
		// readers down.
		startConnected("MS_FOLDER=" + oSource.getPath() + "\n", null);

		MSFileReader oReader = new MSFileReader(m_oApplication, m_oApplication.m_oLogger, "MS_FOLDER");
		oReader.init();
		assertEquals(queued("01/12/2026;08:00:00;START"), oReader.m_oMessageQueue.deQueue(10000));
		assertEquals(queued("01/12/2026;12:30:00;STOP"), oReader.m_oMessageQueue.deQueue(10000));
		// The longer wait allows for the move to the next file.
		assertEquals(queued("02/12/2026;10:15:00;START"), oReader.m_oMessageQueue.deQueue(15000));
		oReader.shutdown();

		// Opened in append mode so the rows already queued stay in the file; the new reader must
		// queue only the added row.
		try (FileWriter oOut = new FileWriter(new File(oSource, "20261202.lgc"), true)) {
			oOut.write("02/12/2026;11:45:00;STOP\n");
		}
		oReader = new MSFileReader(m_oApplication, m_oApplication.m_oLogger, "MS_FOLDER");
		oReader.init();
		assertEquals(queued("02/12/2026;11:45:00;STOP"), oReader.m_oMessageQueue.deQueue(10000));
		// Nothing more within a second: no earlier row is queued again and notes.txt is never
		// read.
		assertNull(oReader.m_oMessageQueue.deQueue(1000));
		oReader.shutdown();
	}

	@Test
	public void aLineWithoutDateOrEmptyCountsAsARowSoAReopenQueuesNoLineTwice() throws Exception {
		File oSource = m_oFolder.newFolder("lgc");
		// Four rows: one without a date, one dated, one empty and one dated; only the two dated
		// rows may be queued.
		write(new File(oSource, "20261201.LGC"), "garbage\n01/12/2026;08:00:00;L2\n\n01/12/2026;08:05:00;L3\n");
		startReader(oSource).init();
		assertEquals(queued("01/12/2026;08:00:00;L2"), m_oReader.m_oMessageQueue.deQueue(15000));
		assertEquals(queued("01/12/2026;08:05:00;L3"), m_oReader.m_oMessageQueue.deQueue(10000));
		// the newest file is reopened 5 s after its end, and all four rows are skipped
		assertNull(m_oReader.m_oMessageQueue.deQueue(8000));
	}

	@Test
	public void everyOtherFileOpenedIsReadFromItsFirstRow() throws Exception {
		File oSource = m_oFolder.newFolder("lgc");
		write(new File(oSource, "20261201.LGC"), "01/12/2026;08:00:00;A1\n01/12/2026;08:01:00;A2\n");
		write(new File(oSource, "20261202.LGC"), "");
		write(new File(oSource, "20261203.LGC"), "03/12/2026;08:00:00;C\n");
		startReader(oSource);
		// the stored file was deleted while the reader was stopped
		write(new File(m_oQueues, "MS_FOLDER.prop"), "FILE=" + oSource.getPath() + File.separator + "20261130.LGC\nROW=1\n");
		m_oReader.init();
		assertEquals(queued("01/12/2026;08:00:00;A1"), m_oReader.m_oMessageQueue.deQueue(10000));
		assertEquals(queued("01/12/2026;08:01:00;A2"), m_oReader.m_oMessageQueue.deQueue(10000));
		// past the empty file
		assertEquals(queued("03/12/2026;08:00:00;C"), m_oReader.m_oMessageQueue.deQueue(20000));
	}
}
