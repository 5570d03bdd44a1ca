/*
 * Reads and edits the flat key=value messages as plain strings. getProperty and setProperty both
 * find a value through valueIndex, which accepts a key only at a pair boundary, and valueEnd,
 * which stops at the next separator. stringToProperties instead splits the body between the braces
 * with split and keeps every pair that has a key.
 */
package com.torbevex.neural.utils;

import java.util.Properties;
import java.util.Vector;

/**
 * Text helpers for the message format "{KEY=VALUE,KEY=VALUE}". A key matches whole: it starts the
 * text or follows "{" or ",", and is followed by "=". A value ends at the next "," or "}".
 */
public class TextUtilities {

	/**
	 * Splits on a literal separator ("." and "|" are plain characters); empty pieces are kept.
	 */
	public static String[] split(String sText, String sSeparator) {
		Vector<String> vPieces = new Vector<String>();
		int iStart = 0;
		int iIndex;
		// An empty separator skips the loop, so the whole text comes back as one piece instead of
		// looping forever; for example "a,,b" on "," gives "a", "", "b".
		while (sSeparator.length() > 0 && (iIndex = sText.indexOf(sSeparator, iStart)) >= 0) {
			vPieces.addElement(sText.substring(iStart, iIndex));
			iStart = iIndex + sSeparator.length();
		}
		// The rest after the last separator is always added, so "a," gives "a" and "", and an
		// empty text gives one empty piece.
		vPieces.addElement(sText.substring(iStart));
		return vPieces.toArray(new String[0]);
	}

	public static int indexOf(StringBuffer sbText, String sText, int iFrom) {
		return sbText.indexOf(sText, iFrom);
	}

	public static String getProperty(String sText, String sKey) {
		return getProperty(sText, sKey, null);
	}

	public static String getProperty(StringBuffer sbText, String sKey, String sDefault) {
		return getProperty(sbText.toString(), sKey, sDefault);
	}

	public static String getProperty(String sText, String sKey, String sDefault) {
		int iStart = valueIndex(sText, sKey);
		// A missing key gives the default, while a present key with nothing after "=" gives "".
		if (iStart < 0) return sDefault;
		return sText.substring(iStart, valueEnd(sText, iStart));
	}

	/**
	 * Replaces the key's value, or adds the pair before the closing "}".
	 */
	public static void setProperty(StringBuffer sbText, String sKey, String sValue) {
		String sText = sbText.toString();
		int iStart = valueIndex(sText, sKey);
		if (iStart >= 0) {
			sbText.replace(iStart, valueEnd(sText, iStart), sValue);
		} else {
			// Example: for "{A=1}" and B, iEnd is 4 and the character before it is '1', so ",B=2"
			// goes in, giving "{A=1,B=2}"; "{}" gets no comma, and text with no brace gets the
			// pair at its end.
			int iEnd = sText.lastIndexOf('}');
			if (iEnd < 0) iEnd = sText.length();
			String sSeparator = (iEnd > 0 && sText.charAt(iEnd - 1) != '{') ? "," : "";
			sbText.insert(iEnd, sSeparator + sKey + "=" + sValue);
		}
	}

	public static Properties stringToProperties(String sText) {
		Properties oProperties = new Properties();
		int iStart = sText.indexOf('{') + 1;
		int iEnd = sText.lastIndexOf('}');
		// With no '{' the body starts at 0, and with no '}' after it the body runs to the end.
		String[] sPairs = split(sText.substring(iStart, (iEnd < iStart) ? sText.length() : iEnd), ",");
		for (int i = 0; i < sPairs.length; i++) {
			int iEqual = sPairs[i].indexOf('=');
			// Pairs with no '=' or an empty key are dropped; the value is everything after the
			// first '=', and a repeated key keeps its last value.
			if (iEqual > 0) oProperties.setProperty(sPairs[i].substring(0, iEqual), sPairs[i].substring(iEqual + 1));
		}
		return oProperties;
	}

	private static int valueIndex(String sText, String sKey) {
		String sPair = sKey + "=";
		for (int iIndex = sText.indexOf(sPair); iIndex >= 0; iIndex = sText.indexOf(sPair, iIndex + 1)) {
			// The boundary check stops a key "A" from matching inside "XA=1"; the search then
			// resumes one character later.
			if (iIndex == 0 || sText.charAt(iIndex - 1) == '{' || sText.charAt(iIndex - 1) == ',')
				return iIndex + sPair.length();
		}
		return -1;
	}

	private static int valueEnd(String sText, int iStart) {
		int iEnd = iStart;
		while (iEnd < sText.length() && sText.charAt(iEnd) != ',' && sText.charAt(iEnd) != '}') iEnd++;
		return iEnd;
	}
}
