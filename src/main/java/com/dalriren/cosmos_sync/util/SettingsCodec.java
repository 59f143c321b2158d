/*
 * Packs the app's preferences into one &-separated text and unpacks it again, used to move
 * settings between devices over NFC. encodeSettings produces nine fields: login, a packed digit
 * field, server, password, default folder, user list, shortcut word, video bitrate and the 360
 * template. decodeSettings splits on the same separator and writes each field back to the default
 * preferences. Free-text fields have & replaced by _ before packing, so the field count stays
 * fixed. The photo resolution travels as a rounded megapixel count, which selectPhotoResolution
 * maps to the closest resolution stored on the receiving device.
 */
package com.dalriren.cosmos_sync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalriren.cosmos_sync.pref.Preference;

public class SettingsCodec {

	public static String encodeSettings(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Boolean settingGps = prefs.getBoolean("gps_on", false);
		Boolean settingVolume = prefs.getBoolean("volume", true);
		Boolean settingVibration = prefs.getBoolean("vibration", true);
		Boolean settingHideNav = prefs.getBoolean("hide_nav", false);
		Boolean settingPictEnable = prefs.getBoolean("PhotoApp",
				true);
		Boolean settingPictHDR = prefs.getBoolean("activate_hdr", false);
		Boolean settingVideoEnable = prefs
				.getBoolean("VideoApp", true);
		Boolean settingFileAutoCopy = prefs.getBoolean("autoCopy", false);
		Boolean settingFileKeepFile = prefs.getBoolean("keepFile", false);
		Boolean settingFileHideMain = prefs.getBoolean("hideMain", false);
		// Display time shrinks to one digit of seconds. The default 5000 gives 5, and 99999 gives
		// 99, which is stored as 9 so that decodeSettings can map it back.
		Integer timesec = Integer.parseInt(prefs.getString("pict_time_shown", "5000")) / 1000;
		if (timesec == 99) timesec = 9;
		// JPEG quality shrinks to one digit in tens. 60 gives 6, and 100 gives 10, which is packed
		// as 0 to stay one character.
		Integer qJpg = Integer.parseInt(prefs.getString("pict_qjpg", "60")) / 10;
		if (qJpg == 10) qJpg = 0;
		Integer iSelectedPhotoResolution = Integer.parseInt(prefs.getString("pict_res", "0"));
		SharedPreferences prefer = context.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		Integer pWidth = (int) prefer.getLong("PhotoResolution_w_" + iSelectedPhotoResolution, 0);
		Integer pHeight = (int) prefer.getLong("PhotoResolution_h_" + iSelectedPhotoResolution, 0);			
		// Megapixels are rounded half up and padded to two digits. For example, 3264 x 2448 is
		// 7.99 MP, which gives 08.
		float fMegaPixel = pWidth*pHeight/1000000f;
		Integer intMegaPixel = (int)fMegaPixel;
		float fMPRound = fMegaPixel-intMegaPixel;
		if (fMPRound >= 0.5) intMegaPixel++;
		String strMegaPixel = String.format("%02d", intMegaPixel);
		Integer iSelectedVideoResolution = Integer.parseInt(prefs.getString("video_res", "0"));
		pWidth = (int) prefer.getLong("VideoResolution_w_" + iSelectedVideoResolution, 0);
		pHeight = (int) prefer.getLong("VideoResolution_h_" + iSelectedVideoResolution, 0);			
		String strVideoResolution = Preference.getResolutionName(pWidth, pHeight);
		if (strVideoResolution == "Full HD") strVideoResolution = "FD";
		// Only the first two characters of the resolution name are kept, so the digit field keeps
		// a fixed layout.
		strVideoResolution = strVideoResolution.substring(0, 2);

		// Secure character &
		String strLogin = prefs.getString("login", "default");
		strLogin = strLogin.replace("&", "_");
		// Secure character &
		String strServer = prefs.getString("server", "none");
		strServer = strServer.replace("&", "_");
		// Secure character &
		String strParamPass = prefs.getString("param_pass", "1234");
		strParamPass = strParamPass.replace("&", "_");
		// Secure character &
		String strDefaultFolder = prefs.getString("defaultFolder", "");
		strDefaultFolder = strDefaultFolder.replace("&", "_");
		// Secure character &
		String strUserList = prefs.getString("userList", "");
		strUserList = strUserList.replace("&", "_");
		// Secure character &
		String strShortcutWord = prefs.getString("shortcut_word", "");
		strShortcutWord = strShortcutWord.replace("&", "_");
		// Secure character &
		String strVideoBitrate = prefs.getString("video_bitrate", "3000000");
		strVideoBitrate = strVideoBitrate.replace("&", "_");
		// Secure character &
		String strTemplate360 = prefs.getString("tmpl360", "");
		strTemplate360 = strTemplate360.replace("&", "_");

		// Field 1 is positional: ten flag characters, then the time digit, the quality digit, two
		// megapixel digits and two resolution characters. decodeSettings reads them by index.
		String strParams = strLogin + "&"
				+ (settingGps ? '1' : '0')
				+ (settingVolume ? '1' : '0')
				+ (settingVibration ? '1' : '0')
				+ (settingHideNav ? '1' : '0')
				+ (settingPictEnable ? '1' : '0')
				+ (settingPictHDR ? '1' : '0')
				+ (settingVideoEnable ? '1' : '0')
				+ (settingFileAutoCopy ? '1' : '0')
				+ (settingFileKeepFile ? '1' : '0')
				+ (settingFileHideMain ? '1' : '0')
				+ timesec + qJpg + strMegaPixel + strVideoResolution
				+ "&" + strServer + "&" + strParamPass + "&"
				+ strDefaultFolder + "&" + strUserList + "&"
				+ strShortcutWord + "&" + strVideoBitrate + "&"
				+ strTemplate360;
        
		return strParams;
	}

	/**
	 * Returns the login, which is the text before the first &.
	 */
	public static String firstField(String code) {
		String[] words = code.split("&");

		return words[0];
	}

	public static void decodeSettings(String code, Context context) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] words = code.split("&", -1); // -1 keeps empty trailing fields (tmpl360 is often empty)
		
		prefs.edit().putString("login", words[0]).commit();

		prefs.edit().putBoolean("gps_on", words[1].charAt(0) == '1').commit();
		prefs.edit().putBoolean("volume", words[1].charAt(1) == '1').commit();
		prefs.edit().putBoolean("vibration", words[1].charAt(2) == '1').commit();
		prefs.edit().putBoolean("hide_nav", words[1].charAt(3) == '1').commit();
		prefs.edit().putBoolean("PhotoApp", words[1].charAt(4) == '1').commit();
		prefs.edit().putBoolean("activate_hdr", words[1].charAt(5) == '1').commit();
		prefs.edit().putBoolean("VideoApp", words[1].charAt(6) == '1').commit();
		prefs.edit().putBoolean("autoCopy", words[1].charAt(7) == '1').commit();
		prefs.edit().putBoolean("keepFile", words[1].charAt(8) == '1').commit();
		prefs.edit().putBoolean("hideMain", words[1].charAt(9) == '1').commit();
		// Digit 9 restores 99999; any other digit d restores d times 1000, so 5 gives 5000.
		if (words[1].charAt(10) == '9')
			prefs.edit().putString("pict_time_shown", "99999").commit(); 
		else
			prefs.edit().putString("pict_time_shown", Integer.toString(Character.getNumericValue(words[1].charAt(10)) * 1000)).commit();
		// Digit 0 restores quality 100; any other digit d gives d times 10, so 6 gives 60.
		if (words[1].charAt(11) == '0') 
			prefs.edit().putString("pict_qjpg", "100").commit();
		else
			prefs.edit().putString("pict_qjpg", Integer.toString(Character.getNumericValue(words[1].charAt(11)) * 10)).commit();
		String megapixel = words[1].substring(12, 14);
		// Only the megapixel count travels, so the receiving device picks its own resolution index
		// from its stored list.
		selectPhotoResolution(megapixel, context);

		prefs.edit().putString("server", words[2]).commit();
		prefs.edit().putString("param_pass", words[3]).commit();
		prefs.edit().putString("defaultFolder", words[4]).commit();
		prefs.edit().putString("userList", words[5]).commit();
		prefs.edit().putString("shortcut_word", words[6]).commit();
		prefs.edit().putString("video_bitrate", words[7]).commit();
		prefs.edit().putString("tmpl360", words[8]).commit();
	}

	public static void selectPhotoResolution(String megapixel, Context context) {
		SharedPreferences prefer = context.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int iCountOfPhotoResolution = prefer.getInt("PhotoResolution_size", 0);			
		int int_MegaPixel[] = new int[iCountOfPhotoResolution];
		Boolean done = false;
		int wantedMegaPixel = Integer.parseInt(megapixel);
		float bestMatch = 0.0f;
		int tolerance = 0;
		// Without any known resolution the search below would never end
		if (iCountOfPhotoResolution == 0) return;
		// Each pass accepts resolutions whose rounded megapixels lie exactly tolerance away from
		// the wanted value, and the tolerance widens by one per pass until some resolution
		// matches. Among matches in a pass, a later one replaces pict_res if its unrounded
		// megapixels are at least the best so far. With a wanted value of 8 and stored sizes
		// rounding to 5 and 11, passes 0 to 2 find nothing, and pass 3 accepts both, leaving the
		// 11 MP one selected.
		do {
			for (int i = 0; i < iCountOfPhotoResolution; i++) {			// Cherche le paramètre de qualité photo (MP)
				int pWidth = (int) prefer.getLong("PhotoResolution_w_" + i, 0);
				int pHeight = (int) prefer.getLong("PhotoResolution_h_" + i, 0);
				float fMegaPixel = pWidth*pHeight/1000000f;
				int_MegaPixel[i] = (int)fMegaPixel;
				float fMPRound = fMegaPixel-int_MegaPixel[i];
				if (fMPRound >= 0.5) int_MegaPixel[i]++;
				if ((int_MegaPixel[i] == wantedMegaPixel + tolerance || int_MegaPixel[i] == wantedMegaPixel - tolerance) && bestMatch <= fMegaPixel) {
					done = true;
					prefs.edit().putString("pict_res", Integer.toString(i)).commit();
					bestMatch = fMegaPixel;
				}
			}
			tolerance++;
		} while(done == false);
	}

}
