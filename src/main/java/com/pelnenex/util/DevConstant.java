/*
 * Selects one of three embedded Base64 strings by the suffix of the running app's package name, so
 * each package variant gets its own value from a single shared method.
 */
package com.pelnenex.util;

import android.content.Context;

public class DevConstant {

	//bn base64EncodedPublicKey
	private static final String BASE_64_ENCODED_PUBLIC_KEY_BN = 
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAku+MuI4JiAP6Tj5934DiF8SiBXI+FsbjijVYYace"
			+ "1sm/efQBWiTIMZ+DhiVnWqVkJ2CGSJ5/lBe09L0FHqJG20bkn2TDEVOGlaWDfIUfj9CaEKo9Yk8Dd9gFeXOt"
			+ "mnCH52QP8huS8ICg4fTZga/JhZirkasS4iI1w37Y0F1vLS9BVING5e1nwhRH/JFQSDYoI9ZIll3ID+XejG58Q"
			+ "71Fs+7lMbl3s2GeERF8/XdRZt1wcDh0vXxXDsJvyFHbKJZdz37XZ+Np9GWx8Ry2FF2nNhOvBqGQYl84W5qXHy"
			+ "EnG6pC8Jo04mh+TXen5hgxByQRGSrThD+vP5VBN33Huaxq1wIDAQAB";
	//hi base64EncodedPublicKey
	private static final String BASE_64_ENCODED_PUBLIC_KEY_HI = 
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApuIf36/yK2F+RJSd9kdIUwhFlPNmR+amviagTZUE"
			+ "vWaUpZ6ofrs9sysM5mnNC0SQUcOTJukkGKa7ukX/EzyjjnyN5uWkKATvT7biQzq/T/yHljH2DHXVuf8rae15B6Q"
			+ "uR9YPrfrwpz+jiCCzEboPXPe3HcFFu/813ZiPahDu1Aa0HE1i3XtXYh6lzF/zNK42nxF2XU3kbu2C4iJSe3Gzjf"
			+ "5EN1+8tRZR5rMfgydUa3nFX+IgvsJXXsDL8c3vPGe4qmAODfZyizgtr30ZxakU+THKu3yBVYQGkoGnBYRlLPO6B"
			+ "oCvtntLLUHIt+NabPm0gSmVE0zvkOe0AJyEy8OMPwIDAQAB";
	//es base64EncodedPublicKey
	private static final String BASE_64_ENCODED_PUBLIC_KEY_ES = 
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjY2BKHVsTjlEmNKO2Y8z0h2PoS5HMDG26sGh19clFfXAfXBs"
			+ "X593SzivmIIBM+/KMn8KcgvMbghTNlDnl4DIpgsyHAXJTknRy1n4vvDmWJ/ERvR27aPEFjJxPhf6d9P4aju3oybo8wt"
			+ "MiYge5v8EFvoORckBpOjczkqts1vLD/OQY8yPap24ZP64EwKHCGcGrKpTEmQ5o5MzVTmZJ+Te3L3P/N0vd00azfiQWXU"
			+ "eEuwk3aSiCJG7F15/5B4aNZyh4nK/iaW2vaO3DsHkikCRtWXcFfF5dqRet20tDMlb7KprKDjXSov+figVTNNI9ve4EoQG"
			+ "wi9Qsezja8VIyFyfCQIDAQAB";


	/**
	 * The suffixes .bn, .hi and .es are checked in that order, and none ends with another, so at
	 * most one branch can match. For example, package "com.pelnenex.hi" returns the HI string,
	 * while "com.pelnenex" matches nothing and returns null, so callers must handle null.
	 */
	public static final String getBase64EncodedPublicKey(Context context) {
		// The context must be non-null, because the package name is read from it on every call and
		// nothing is cached.
		String packageName = context.getPackageName();
		// Null is the fallback and stays the result when no suffix matches.
		String base64EncodedPublicKey = null;
		if (packageName.endsWith(".bn")) {
			base64EncodedPublicKey = BASE_64_ENCODED_PUBLIC_KEY_BN;
		} else if (packageName.endsWith(".hi")) {
			base64EncodedPublicKey = BASE_64_ENCODED_PUBLIC_KEY_HI;
		} else if (packageName.endsWith(".es")) {
			base64EncodedPublicKey = BASE_64_ENCODED_PUBLIC_KEY_ES;
		}
		return base64EncodedPublicKey;
	}
}
