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
}
