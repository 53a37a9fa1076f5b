package com.dalnovik.wifiautoconnect;

import java.util.regex.Matcher;

public class Utilities {
	public static int getSize(Matcher m) {
		int result = 0;
		
		while (m.find())
			result++;
		
		m.reset();
		
		return result;
	}

	/**
	 * WifiInfo.getSSID() gives the SSID inside double quotes since Android 4.2; the scan results
	 * and the tables hold it bare. "\"Cafe\"" gives "Cafe"; null stays null.
	 */
	public static String removeQuotes(String SSID) {
		return (SSID == null) ? null : SSID.replaceFirst("^\"(.*)\"$", "$1");
	}
}
