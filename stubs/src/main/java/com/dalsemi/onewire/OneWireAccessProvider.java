package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in of the 1-Wire API (no registry serves it, and the adapter is hardware). The adapters
 * and devices live in a simulated bus described by the text file named by the system property
 * "onewire.bus"; the file is read again at each search, so editing it while a program runs puts
 * a device on the bus or takes it off. Lines (# starts a comment):
 * <pre>
 * adapter &lt;name&gt; &lt;port&gt; [&lt;port&gt; ...]
 * device &lt;address&gt; [&lt;coupler address&gt;.MAIN | &lt;coupler address&gt;.AUX]
 * mission &lt;DS1922 address&gt; &lt;channel 0 enabled&gt; &lt;start, ISO instant&gt; &lt;interval s&gt; &lt;temperature&gt; ...
 * </pre>
 */
public class OneWireAccessProvider {

	public static final String BUS_PROPERTY = "onewire.bus";

	/**
	 * One adapter for each "adapter" line of the bus file; none when there is no bus file.
	 */
	public static Enumeration<DSPortAdapter> enumerateAllAdapters() {
		Vector<DSPortAdapter> vAdapters = new Vector<DSPortAdapter>();
		try {
			for (String[] sLine : readBus()) {
				if (sLine[0].equals("adapter") && sLine.length > 1)
					vAdapters.addElement(new DSPortAdapter(sLine));
			}
		} catch (OneWireException e) {
		}
		return vAdapters.elements();
	}

	/**
	 * The adapter named sAdapterName with sPort selected.
	 */
	public static DSPortAdapter getAdapter(String sAdapterName, String sPort) throws OneWireException {
		Enumeration<DSPortAdapter> eAdapters = enumerateAllAdapters();
		while (eAdapters.hasMoreElements()) {
			DSPortAdapter oAdapter = eAdapters.nextElement();
			if (oAdapter.getAdapterName().equals(sAdapterName) && oAdapter.selectPort(sPort))
				return oAdapter;
		}
		throw new OneWireException("Adapter " + sAdapterName + " on port " + sPort + " not found");
	}

	/**
	 * The bus file's lines, each split on blanks, comments and blank lines left out.
	 */
	public static Vector<String[]> readBus() throws OneWireException {
		String sFile = System.getProperty(BUS_PROPERTY);
		if (sFile == null)
			throw new OneWireException("No bus file: set the system property " + BUS_PROPERTY);
		Vector<String[]> vLines = new Vector<String[]>();
		try (BufferedReader oReader = new BufferedReader(new FileReader(sFile))) {
			String sLine;
			while ((sLine = oReader.readLine()) != null) {
				sLine = sLine.trim();
				if (sLine.length() > 0 && !sLine.startsWith("#"))
					vLines.addElement(sLine.split("\\s+"));
			}
		} catch (Exception e) {
			throw new OneWireException("Bus file " + sFile + " unreadable: " + e.getMessage());
		}
		return vLines;
	}
}
