package com.dalsemi.onewire.container;

import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * Stand-in of the 1-Wire API (no registry serves it): a device found on the simulated bus.
 */
public class OneWireContainer {

	protected DSPortAdapter m_oAdapter;
	protected String m_sAddress;

	public OneWireContainer() {
	}

	public void setupContainer(DSPortAdapter oAdapter, String sAddress) {
		m_oAdapter = oAdapter;
		m_sAddress = sAddress.toUpperCase();
	}

	public String getName() {
		return String.format("Family %02X", family(m_sAddress));
	}

	public String getAddressAsString() {
		return m_sAddress;
	}

	/**
	 * The family code, the last two hex digits of the address text.
	 */
	public static int family(String sAddress) {
		return Integer.parseInt(sAddress.substring(14, 16), 16);
	}
}
