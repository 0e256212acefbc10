// Stand-in for the AdsMogo mediation SDK's targeting settings (ad service, not rebuilt): nothing
// is targeted.
package com.adsmogo.util;

import java.util.Set;

public class AdsMogoTargeting {
	public static Gender getGender() {
		return Gender.UNKNOWN;
	}

	public static int getAge() {
		return -1;
	}

	public static String getPostalCode() {
		return null;
	}

	public static Set<String> getKeywordSet() {
		return null;
	}

	public static String getKeywords() {
		return null;
	}
}
