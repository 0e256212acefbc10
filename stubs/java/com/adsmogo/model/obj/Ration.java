// Stand-in for the AdsMogo mediation SDK's Ration (ad service, not rebuilt): one network's key.
package com.adsmogo.model.obj;

public class Ration {
	public String key;
}
