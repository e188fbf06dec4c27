package com.tallalix.black;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
}
