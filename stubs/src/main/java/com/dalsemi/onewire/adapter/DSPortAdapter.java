package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer1F;
import com.dalsemi.onewire.container.OneWireContainer41;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in of the 1-Wire API (no registry serves it, and the adapter is hardware): an adapter on
 * the simulated bus of OneWireAccessProvider. A search sees the devices on the bare bus and those
 * on the coupler line that the coupler's last write switched on.
 */
public class DSPortAdapter {

	public static final int LINE_OFF = -1;

	private String m_sName;
	private String m_sPort;
	private Vector<String> m_vPorts = new Vector<String>();
	private int m_iTargetFamily = -1;
	private Vector<String> m_vFound = new Vector<String>();
	private int m_iFound;
	private Hashtable<String, Integer> m_oCouplerLines = new Hashtable<String, Integer>();
	private ReentrantLock m_oExclusive = new ReentrantLock();

	/**
	 * @param sLine the bus file's line: "adapter", the name, then the port names
	 */
	public DSPortAdapter(String[] sLine) {
		m_sName = sLine[1];
		for (int i = 2; i < sLine.length; i++)
			m_vPorts.addElement(sLine[i]);
	}

	public String getAdapterName() {
		return m_sName;
	}

	public Enumeration<String> getPortNames() {
		return m_vPorts.elements();
	}

	public boolean selectPort(String sPort) throws OneWireException {
		if (!m_vPorts.contains(sPort))
			return false;
		m_sPort = sPort;
		return true;
	}

	/**
	 * Keeps the adapter for this thread until endExclusive; bBlocking waits for another thread's
	 * use to end.
	 */
	public boolean beginExclusive(boolean bBlocking) throws OneWireException {
		if (bBlocking) {
			m_oExclusive.lock();
			return true;
		}
		return m_oExclusive.tryLock();
	}

	public void endExclusive() {
		if (m_oExclusive.isHeldByCurrentThread())
			m_oExclusive.unlock();
	}

	public void targetFamily(int iFamily) {
		m_iTargetFamily = iFamily;
	}

	public void targetAllFamilies() {
		m_iTargetFamily = -1;
	}

	/**
	 * The simulated bus has no alarm search, so every search is over all devices.
	 */
	public void setSearchAllDevices() {
	}

	public boolean findFirstDevice() throws OneWireException {
		m_vFound = search();
		m_iFound = 0;
		return m_vFound.size() > 0;
	}

	public boolean findNextDevice() throws OneWireException {
		m_iFound++;
		return m_iFound < m_vFound.size();
	}

	public String getAddressAsString() {
		return (m_iFound < m_vFound.size()) ? m_vFound.elementAt(m_iFound) : null;
	}

	public Enumeration<OneWireContainer> getAllDeviceContainers() throws OneWireException {
		Vector<OneWireContainer> vContainers = new Vector<OneWireContainer>();
		for (String sAddress : search()) {
			OneWireContainer oContainer;
			switch (OneWireContainer.family(sAddress)) {
				case 0x41: oContainer = new OneWireContainer41(); break;
				case 0x1F: oContainer = new OneWireContainer1F(); break;
				default: oContainer = new OneWireContainer(); break;
			}
			oContainer.setupContainer(this, sAddress);
			vContainers.addElement(oContainer);
		}
		return vContainers.elements();
	}

	/**
	 * The coupler line (0 MAIN, 1 AUX) switched on by the coupler's last write, or LINE_OFF.
	 */
	public int getCouplerLine(String sCoupler) {
		Integer iLine = m_oCouplerLines.get(sCoupler.toUpperCase());
		return (iLine == null) ? LINE_OFF : iLine;
	}

	public void setCouplerLine(String sCoupler, int iLine) {
		m_oCouplerLines.put(sCoupler.toUpperCase(), iLine);
	}

	/**
	 * The addresses a search sees now, in the bus file's order, honouring targetFamily.
	 */
	private Vector<String> search() throws OneWireException {
		Vector<String> vFound = new Vector<String>();
		for (String[] sLine : OneWireAccessProvider.readBus()) {
			if (!sLine[0].equals("device") || sLine.length < 2)
				continue;
			String sAddress = sLine[1].toUpperCase();
			if (m_iTargetFamily >= 0 && OneWireContainer.family(sAddress) != m_iTargetFamily)
				continue;
			if (sLine.length > 2) {
				// on a coupler line: "<coupler>.MAIN" or "<coupler>.AUX"
				String[] sBranch = sLine[2].split("\\.");
				int iLine = sBranch[1].equalsIgnoreCase("MAIN") ? 0 : 1;
				if (getCouplerLine(sBranch[0]) != iLine)
					continue;
			}
			vFound.addElement(sAddress);
		}
		return vFound;
	}
}
