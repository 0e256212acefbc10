// Stand-in for the AdsMogo mediation SDK's Gender (ad service, not rebuilt).
package com.adsmogo.util;

public enum Gender { UNKNOWN, MALE, FEMALE }
