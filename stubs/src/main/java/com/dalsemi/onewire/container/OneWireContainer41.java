package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;

import java.time.Instant;

/**
 * Stand-in of the 1-Wire API (no registry serves it): the DS1922 temperature logger. Its mission
 * is the bus file's "mission" line for its address; with none, channel 0 is disabled.
 */
public class OneWireContainer41 extends OneWireContainer {

	private boolean m_bLoaded = false;
	private boolean m_bChannelEnabled;
	private long m_lStart;
	private long m_lIntervalMs;
	private double[] m_dSamples = new double[0];

	public OneWireContainer41() {
	}

	public String getName() {
		return "DS1922";
	}

	public void loadMissionResults() throws OneWireException {
		m_bChannelEnabled = false;
		m_dSamples = new double[0];
		for (String[] sLine : OneWireAccessProvider.readBus()) {
			if (sLine[0].equals("mission") && sLine.length >= 5 && sLine[1].equalsIgnoreCase(m_sAddress)) {
				m_bChannelEnabled = Boolean.parseBoolean(sLine[2]);
				m_lStart = Instant.parse(sLine[3]).toEpochMilli();
				m_lIntervalMs = Long.parseLong(sLine[4]) * 1000;
				m_dSamples = new double[sLine.length - 5];
				for (int i = 0; i < m_dSamples.length; i++)
					m_dSamples[i] = Double.parseDouble(sLine[i + 5]);
			}
		}
		m_bLoaded = true;
	}

	/**
	 * Only channel 0, the temperature, is simulated.
	 */
	public boolean getMissionChannelEnable(int iChannel) throws OneWireException {
		checkLoaded();
		return iChannel == 0 && m_bChannelEnabled;
	}

	public int getMissionSampleCount(int iChannel) throws OneWireException {
		return getMissionChannelEnable(iChannel) ? m_dSamples.length : 0;
	}

	public double getMissionSample(int iChannel, int iIndex) throws OneWireException {
		checkLoaded();
		return m_dSamples[iIndex];
	}

	/**
	 * Epoch milliseconds: the mission start plus iIndex sample intervals.
	 */
	public long getMissionSampleTimeStamp(int iChannel, int iIndex) throws OneWireException {
		checkLoaded();
		return m_lStart + iIndex * m_lIntervalMs;
	}

	private void checkLoaded() throws OneWireException {
		if (!m_bLoaded)
			throw new OneWireException("Mission results not loaded");
	}
}
