package com.dalnovik.wifiautoconnect;

public final class BuildConfig {

	public final static boolean DEBUG = true;

}
