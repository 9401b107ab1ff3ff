/*
 * Keeps app settings in a private SharedPreferences file named dalverix_setting, reached through
 * one shared instance that is created lazily. Each save or read opens that file on first use with
 * the Context passed in and keeps the handle in sp for later calls. Saves use commit, so they
 * write synchronously.
 */
package cc.calravo.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingSharedPreference {

	/**
	 * Created on the first call to getSharedPreferenceUtils and returned by every later call.
	 */
	private static SettingSharedPreference instance;
	private SharedPreferences sp;

	private SettingSharedPreference(){

	}

	public static SettingSharedPreference getSharedPreferenceUtils(){
		if (instance ==null){
			instance=new SettingSharedPreference();
		}
		return instance;
	}

	public void saveDate(Context mContext,String key,String date){
		// The Context is used only while sp is still null, so after the first call any Context
		// argument is ignored.
		if(sp == null){
			sp = mContext.getSharedPreferences("dalverix_setting", mContext.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, date);
		editor.commit();
	}
	public void saveDate(Context mContext,String key,boolean date){
		if(sp == null){
			sp = mContext.getSharedPreferences("dalverix_setting", mContext.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, date);
		editor.commit();
	}
	public String getDate(Context mContext,String key,String defaultDate){
		if(sp == null){
			sp = mContext.getSharedPreferences("dalverix_setting", mContext.MODE_PRIVATE);
		}
		// Returns defaultDate when the key has not been saved.
		return sp.getString(key, defaultDate);
	}
	public boolean getDate(Context mContext,String key,boolean defaultDate){
		if(sp == null){
			sp = mContext.getSharedPreferences("dalverix_setting", mContext.MODE_PRIVATE);
		}
		return sp.getBoolean(key, defaultDate);
	}
}
