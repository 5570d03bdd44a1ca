package com.dalsemi.onewire.utils;

/**
 * Stand-in of the 1-Wire API (no registry serves it). A 1-Wire address is 8 bytes: the family
 * code, 6 serial bytes and a CRC-8 of the first 7. As text it is 16 hex digits with the family
 * code last and the CRC first, as "430000004A92D641".
 */
public class Address {

	/**
	 * True when the text is 16 hex digits whose CRC-8 (polynomial x^8+x^5+x^4+1) checks.
	 */
	public static boolean isValid(String sAddress) {
		if (sAddress == null || !sAddress.matches("[0-9A-Fa-f]{16}"))
			return false;
		int iCrc = 0;
		// the text starts with the last byte, so the bytes are read from the end
		for (int i = 14; i >= 0; i -= 2) {
			int iByte = Integer.parseInt(sAddress.substring(i, i + 2), 16);
			for (int iBit = 0; iBit < 8; iBit++) {
				boolean bMix = ((iCrc ^ iByte) & 1) != 0;
				iCrc >>= 1;
				if (bMix)
					iCrc ^= 0x8C;
				iByte >>= 1;
			}
		}
		return iCrc == 0;
	}
}
