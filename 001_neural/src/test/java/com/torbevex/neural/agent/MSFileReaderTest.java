package com.torbevex.neural.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torbevex.neural.EngineFixture;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class MSFileReaderTest extends EngineFixture {

	private static String queued(String sLine) throws Exception {
		return new SimpleDateFormat("dd/MM/yyyy;hh:mm:ss").parse(sLine).getTime() + ";" + sLine;
	}

	@Test
	public void linesAreQueuedInFileOrderAndARestartResumes() throws Exception {
		File oSource = m_oFolder.newFolder("lgc");
		write(new File(oSource, "20261201.LGC"), "01/12/2026;08:00:00;START\n01/12/2026;09:30:00;STOP\n");
		write(new File(oSource, "20261202.lgc"), "02/12/2026;10:15:00;START\n");
		write(new File(oSource, "notes.txt"), "17/12/2026;10:00:00;IGNORED\n");
		startConnected("MS_FOLDER=" + oSource.getPath() + "\n", null);

		MSFileReader oReader = new MSFileReader(m_oApplication, m_oApplication.m_oLogger, "MS_FOLDER");
		oReader.init();
		assertEquals(queued("01/12/2026;08:00:00;START"), oReader.m_oMessageQueue.deQueue(10000));
		assertEquals(queued("01/12/2026;09:30:00;STOP"), oReader.m_oMessageQueue.deQueue(10000));
		assertEquals(queued("02/12/2026;10:15:00;START"), oReader.m_oMessageQueue.deQueue(15000));
		oReader.shutdown();

		try (FileWriter oOut = new FileWriter(new File(oSource, "20261202.lgc"), true)) {
			oOut.write("02/12/2026;11:45:00;STOP\n");
		}
		oReader = new MSFileReader(m_oApplication, m_oApplication.m_oLogger, "MS_FOLDER");
		oReader.init();
		assertEquals(queued("02/12/2026;11:45:00;STOP"), oReader.m_oMessageQueue.deQueue(10000));
		assertNull(oReader.m_oMessageQueue.deQueue(1000));
		oReader.shutdown();
	}
}
