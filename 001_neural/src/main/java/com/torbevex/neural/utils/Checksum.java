package com.torbevex.neural.utils;

/**
 * CRC-16 (CCITT polynomial 0x1021, MSB first) of the datalink frames. Each step takes the CRC so
 * far; nothing is inverted, so a run of zero bytes from 0 stays 0.
 */
public class Checksum {

	public static int compute(byte byData, int iCrc) {
		iCrc ^= (byData & 0xff) << 8;
		for (int i = 0; i < 8; i++)
			iCrc = ((iCrc & 0x8000) != 0) ? (iCrc << 1) ^ 0x1021 : iCrc << 1;
		return iCrc & 0xffff;
	}
}
