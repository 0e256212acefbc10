/*
 * Keeps the nickname and a first-run flag in the default SharedPreferences, cached in a static
 * field that initPrefs fills once from any Context. Saving or loading the nickname clears the
 * flag, so isFirstRun is true only until either is called.
 */
package org.melnovio.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Prefs {
	private static SharedPreferences prefs;
	public static void saveNickname(Context cxt, String nick){
		markFirstFinished(cxt);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("nicks", nick);
		ed.commit();
	}
	
	public static String loadNickname(Context cxt){
		markFirstFinished(cxt);
		// null when no nickname was ever saved.
		return prefs.getString("nicks", null);
	}
	
	public static boolean isFirstRun(Context cxt) {
		initPrefs(cxt);
		return prefs.getBoolean("firstFinish", true);
	}
	
	public static void markFirstFinished(Context cxt){
		initPrefs(cxt);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("firstFinish", false);
		ed.commit();
	}	
	
    private static void initPrefs(Context cxt){
    	if(prefs == null)
    		prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
    }
}
