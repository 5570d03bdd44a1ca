package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * Stand-in of the 1-Wire API (no registry serves it): the DS2409 coupler, which switches one of
 * its lines, MAIN (channel 0) or AUX (channel 1), onto the bus at a time. Its state is one byte
 * whose bit 0 closes the MAIN latch and bit 1 the AUX latch.
 */
public class OneWireContainer1F extends OneWireContainer {

	public OneWireContainer1F() {
	}

	/**
	 * The simulated bus needs no speed check.
	 */
	public void setSpeedCheck(boolean bSpeedCheck) {
	}

	public byte[] readDevice() throws OneWireException {
		int iLine = m_oAdapter.getCouplerLine(m_sAddress);
		return new byte[] { (byte) ((iLine == DSPortAdapter.LINE_OFF) ? 0 : (1 << iLine)) };
	}

	public void setLatchState(int iChannel, boolean bLatchState, boolean bDoSmart, byte[] byState) {
		if (bLatchState)
			byState[0] |= (1 << iChannel);
		else
			byState[0] &= ~(1 << iChannel);
	}

	/**
	 * Closing one line's latch opens the other: a line closed by this write wins, else the line
	 * left closed stays on.
	 */
	public void writeDevice(byte[] byState) throws OneWireException {
		int iClosed = byState[0] & 3;
		int iNewlyClosed = iClosed & ~readDevice()[0];
		if (iNewlyClosed != 0)
			iClosed = iNewlyClosed;
		m_oAdapter.setCouplerLine(m_sAddress, ((iClosed & 2) != 0) ? 1 : ((iClosed & 1) != 0) ? 0 : DSPortAdapter.LINE_OFF);
	}
}
