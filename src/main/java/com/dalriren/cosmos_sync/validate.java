/*
 * Decides whether the app may run by checking a license against a web service and keeping the
 * outcome in the default SharedPreferences. isLicensed accepts a success recorded in the last ten
 * days (licenseWasValid plus date_valid). Otherwise it calls checkLicense. That method skips the
 * network when license, login and day all match today's last success; if not, it posts license,
 * installation id and login, parses the reply and shows Toasts or an error dialog. check runs
 * isLicensed on an Activity's UI thread, because those Toasts and dialogs need one. sendAppStats
 * and sendUseLog post device and usage data and report the result as a boolean.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalriren.cosmos_sync.util.HttpUtils;
import com.dalriren.cosmos_sync.util.InstallationId;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public class validate extends Activity {
	String message=null;
	
	
	
	/**
	 * Number of days between the 2
	 * @param firstDate
	 * @param secondDate
	 * @return
	 */
    public static int daysBetween(Date firstDate, Date secondDate) {
        // The millisecond difference is divided by 86,400,000 and truncated toward zero, so 10
        // days and 23 hours gives 10. A secondDate earlier than firstDate gives zero or a negative
        // count.
        return (int)( (secondDate.getTime() - firstDate.getTime()) / (1000 * 60 * 60 * 24));
    }
	
	
	/**
     * Checks the license with the webservice (at most once a day)
     * @param mContext Application Context
     * @return true or false
     */
	public static boolean checkLicense(Context mContext){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String deviceId = InstallationId.getInstallationId(mContext); 
        boolean mayLaunch=false;
        
        String mLicense = prefs.getString("license", "0");
        String mUser = prefs.getString("login", "**default**");
    	// The day-only format means the cached path below holds for one calendar day, in the
    	// device's default time zone.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
     	Date date = new Date();
     	String currDate=dateFormat.format(date); 
     	// The three _valid keys hold the license, login and day of the last accepted check. All
     	// three must equal the current values, so changing the license or login preference forces
     	// a new server call.
     	String mCurrLicense=prefs.getString("license_valid", "0");
     	String mCurrUser=prefs.getString("login_valid", "**default**");
     	String mCurrDate=prefs.getString("date_valid", "**default**");
        
        boolean currCheck=false;
        if(mCurrLicense.contentEquals(mLicense) && mCurrUser.contentEquals(mUser) && mCurrDate.contentEquals(currDate)){
        	currCheck=true;
        }

        if(currCheck==true){ //Already validated that today
        	mayLaunch=true;
        }else{
        	
        	// Making a Toast needs a Looper on the calling thread; this is why check moves the
        	// call to the UI thread.
        	Toast.makeText(mContext, mContext.getString(R.string.validate_checkLic), Toast.LENGTH_LONG).show();

        	String message=null;
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	
        	
        	try{
        		// permitAll lifts StrictMode limits on this thread so the blocking HTTPS post does
        		// not raise a policy violation, including on the main thread when reached through
        		// check. Nothing restores the previous policy afterwards.
        		StrictMode.setThreadPolicy(policy);
        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        		nameValuePairs.add(new BasicNameValuePair("id_licence", mLicense));
        		nameValuePairs.add(new BasicNameValuePair("uuid", deviceId));
        		nameValuePairs.add(new BasicNameValuePair("utilisateur", mUser));
        		
        		String response = HttpUtils.postHttps("https://api.license-server.example/verifie_licence.php", null, nameValuePairs);
        		
        		//response contains true when the license is accepted
        		if(response.contains("true") ){
        			// Three accepted forms are read here: exactly "true", a reply containing "+"
        			// followed by a day count, or a reply containing "-0". Any other reply that
        			// contains "true" leads to the expired message.
        			if(response.contains("+") || response.contains("-0") || response.equals("true") ){
                    	sendAppStats(mContext);
                    	
                    	// Each key is written with its own commit. licenseWasValid true is what
                    	// lets isLicensed skip the server for up to ten days.
                    	prefs.edit().putString("license_valid", mLicense).commit(); //save last success validation
                    	prefs.edit().putString("login_valid", mUser).commit(); //save last success validation
                    	prefs.edit().putString("date_valid", currDate).commit(); //save last success validation
                    	prefs.edit().putBoolean("licenseWasValid", true).commit(); //save as true in preference 
                		int nbDays=0;
                		if(!response.contains("-0") && !response.equals("true")){
                    		// Example: "true;+5" becomes "5", so nbDays is 6. Any other text left
                    		// after the prefix makes valueOf throw NumberFormatException, which
                    		// the IllegalArgumentException handler below turns into the
                    		// server-error message.
                    		String nbDaysStr=response.replace("true;+", "");
                    		nbDays=Integer.valueOf(nbDaysStr)+1;
                    	}
                		// Traces: "true;+3" gives 4 and the expires-in Toast; "true;-0" leaves
                		// nbDays at 0 and also shows the expires-in Toast; "true;+20" gives 21 and
                		// the valid Toast; plain "true" always gives the valid Toast.
                		if(nbDays < 10 && !response.equals("true")){
                        	Toast.makeText(mContext, mContext.getString(R.string.validate_errorLicExpireIn)+nbDays+mContext.getString(R.string.validate_errorLicdays), Toast.LENGTH_LONG).show();
                		}else{
                        	Toast.makeText(mContext, mContext.getString(R.string.validate_errorLicValid), Toast.LENGTH_LONG).show();
                		}
                    	
                		mayLaunch=true;
                    }else{
                    	message=mContext.getString(R.string.validate_errorLicExpired);
                    }
        				
				}else{
					//response starts with an error code
					int errorCode=Integer.parseInt(response.split(";")[0].toString());
					// Example: a reply "6;..." yields 6 and the wrong-user message. Code 4 and any
					// unlisted code fall to default, with the code appended in parentheses. A
					// non-numeric first field throws NumberFormatException, handled below as a
					// server error.
					switch (errorCode){
					case 1:
                    	message=mContext.getString(R.string.validate_errorMissSomething);
						break;
					case 2:
                    	message=mContext.getString(R.string.validate_errorLicFormat);
						break;
					case 3:
                    	message=mContext.getString(R.string.validate_errorUserFormat);
						break;
					case 5:
                    	message=mContext.getString(R.string.validate_errorLicNotValid);
						break;
					case 6:
                    	message=mContext.getString(R.string.validate_errorWrongUser);
						break;
					case 7:
                    	message=mContext.getString(R.string.validate_errorWrongDevice);
						break;
					default:
						message=mContext.getString(R.string.validate_errorInternal)+"("+errorCode+")";
					}
				}
        	} catch (IOException e) {
        		// error sending to webservice
        		//Check network
        		if(isNetworkAvailable(mContext)){
                	message=mContext.getString(R.string.validate_errorServer);
        		}else{
                	message=mContext.getString(R.string.validate_errorConnection);
        		}
        		
        	} catch (IllegalArgumentException e) {
        		// other error
            	message=mContext.getString(R.string.validate_errorServer);
        	} catch (Exception e) {
        		// other error
            	message=mContext.getString(R.string.validate_errorConnection);
        	}

        	
        	if(message!=null){//error handling (show prompt)
            	// Setting licenseWasValid to false stops isLicensed from using its ten-day window
            	// on the next call.
            	prefs.edit().putBoolean("licenseWasValid", false).commit(); //save as false in preference (will force check next run)
        		
	    		// AlertDialog.Builder needs a Context that can host a window, such as an Activity,
	    		// for show() to succeed.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    		builder.setTitle(mContext.getString(R.string.validate_errorTitle));
		
	    		builder.setMessage(message);
	
	    		builder.setPositiveButton(mContext.getText(R.string.ok), null);
	    		builder.show();        		
        	}
        }
		
		// True only on the same-day cached path or an accepted server reply; every error path
		// leaves it false.
		return mayLaunch;
	}
	
	/**
     * Sends the usage log to the webservice
     * @param mContext Application Context
     * @param nbFiles Number of selected files
     * @param nbKo Size in KB of the selected files
     * @return true or false
     */
	public static boolean sendUseLog(Context mContext, long nbFiles, long nbKo){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // The license is upper-cased here only; checkLicense and sendAppStats send it exactly as
        // stored.
        String currentLicense = prefs.getString("license", "0").toUpperCase();
    	// Timestamp to the second in the device's default time zone.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     	Date date = new Date();
     	String currDate=dateFormat.format(date); 
        
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		String bErrorToast=null;

        try{
        	StrictMode.setThreadPolicy(policy);
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        	nameValuePairs.add(new BasicNameValuePair("id_licence", currentLicense));
        	nameValuePairs.add(new BasicNameValuePair("use_date", currDate));
        	nameValuePairs.add(new BasicNameValuePair("nb_files", Long.valueOf(nbFiles).toString()));
        	nameValuePairs.add(new BasicNameValuePair("data_kb", Long.valueOf(nbKo).toString()));
        	
        	BasicResponseHandler responseHandler = new BasicResponseHandler();
        	String response = HttpUtils.postHttps("https://api.license-server.example/insert_use_log.php", null, nameValuePairs);
    		
    		Log.d("Data sent save_data:",response);
    		
               Log.e ("use Log", "statResp:"+response );
            	// True only when the reply contains "success". Every exception path only logs and
            	// returns false, and no UI is touched, so this can run from any thread that
            	// permits network access.
            	return response.contains("success");
        } catch (IOException e) {
        	// error sending to webservice
        	//Check network
			if(isNetworkAvailable(mContext)){
				bErrorToast=mContext.getString(R.string.validate_errorServer);
			}else{
				bErrorToast=mContext.getString(R.string.validate_errorConnection);
			}
        } catch (IllegalArgumentException e) {
        	// other error
        	bErrorToast=mContext.getString(R.string.validate_errorServer);
        } catch (Exception e) {
        	// other error
        	bErrorToast=mContext.getString(R.string.validate_errorConnection);
        }

        Log.e ("use Log", "error:"+bErrorToast );
        return false;
		
	}
	
	/**
	 * Global function to know if current application is licensed
	 * @param context
	 * @return true or false
	 */
	public static boolean isLicensed(Context context){
		boolean hasLicense=false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		
		try{
			Boolean currValidation = prefs.getBoolean("licenseWasValid", false);
	    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	     	Date currdate = new Date();
	     	String currDate=dateFormat.format(currdate);
	     	String mCurrDate=prefs.getString("date_valid", "2010-01-01");
	     	
	     	Date date1=new Date();
	     	Date date2 = dateFormat.parse(mCurrDate);
			// date_valid parses to midnight of that day. A success saved ten days and some hours
			// ago still counts as 10 and is accepted; at 11 days checkLicense runs. An unparseable
			// date throws ParseException and reaches the catch below, which also calls
			// checkLicense.
			if(currValidation == true && daysBetween(date2, date1) <= 10){ //Checked at most 10 days ago
			
				hasLicense=true;
			}else{
				//We check with checkLicense to renew check
				hasLicense=checkLicense(context);
			}
		}catch (Exception ex){
			hasLicense=checkLicense(context);
		}

		
		return hasLicense;
	}
	
	/**
	 * isLicensed for a worker thread: runs it on the UI thread of activity (its Toasts and dialog need a Looper)
	 * @return true when the application may go online
	 */
	public static boolean check(final Activity context, Activity activity){
		// On the main thread isLicensed runs directly. Otherwise the work is posted to activity's
		// UI thread, and this worker thread blocks until it finishes, including any network post.
		if(android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
			return isLicensed(context);
		final boolean[] result = {false};
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = isLicensed(context);
				} finally {
					// countDown sits in finally so the waiting thread is released even if
					// isLicensed throws; result[0] then stays false.
					done.countDown();
				}
			}
		});
		try {
			// The latch makes the UI thread's write to result[0] visible here. If the wait is
			// interrupted, false is returned at once, while the posted Runnable may still run
			// later.
			done.await();
		} catch (InterruptedException e) {
			return false;
		}
		return result[0];
	}
	
	
    /**
     * Sends the app statistics to the webservice when the app or OS version changed
     * @param mContext Application Context
     * @return true or false
     */
	public static boolean sendAppStats(Context mContext){
		// sendYes starts true, so when neither version changed the method returns true without any
		// network call.
		boolean sendYes=true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String uuid = InstallationId.getInstallationId(mContext); 
        
        String currentLicense = prefs.getString("license", "0");
        String currentAppVersion = "";
        
        
    	try {
    		currentAppVersion =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
    	} catch (Exception ex) {
    	}
    	String currentOsVersion = prefs.getString("stat_osVersion", "1");
    	
    	
    	
    	// Stats are sent only when the stored app version or OS release differs from the current
    	// one. Both stored values are written only after a "0" reply, so a failed or rejected send
    	// is retried on the next call. checkLicense calls this on every accepted server check.
    	if(!prefs.getString("stat_appVersion", "1").equals(currentAppVersion) || !currentOsVersion.equals(android.os.Build.VERSION.RELEASE) ){
    		sendYes=false;
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    		String bErrorToast=null;

            try{
            	StrictMode.setThreadPolicy(policy);
            	
    	    	String marketType="";
    	    	try {
    	    		marketType = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
    	    		currentAppVersion =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
    	    	} catch (Exception ex) {
    	    	}
    	    	// getInstallerPackageName returns null when no installer is recorded; this is
    	    	// reported as "direct".
    	    	if(marketType==null){
    	    		marketType="direct";
    	    	}
            	
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
            	nameValuePairs.add(new BasicNameValuePair("id_licence", currentLicense));
            	nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
            	nameValuePairs.add(new BasicNameValuePair("app_id", "YOUR_APP_ID"));
            	nameValuePairs.add(new BasicNameValuePair("app_version", currentAppVersion));
            	nameValuePairs.add(new BasicNameValuePair("app_market", marketType));
            	nameValuePairs.add(new BasicNameValuePair("os", "ANDROID"));
            	nameValuePairs.add(new BasicNameValuePair("os_version", android.os.Build.VERSION.RELEASE));
            	nameValuePairs.add(new BasicNameValuePair("marque", android.os.Build.MANUFACTURER));
            	nameValuePairs.add(new BasicNameValuePair("modele", android.os.Build.MODEL));
            	nameValuePairs.add(new BasicNameValuePair("processeur", "N/A"));
            	nameValuePairs.add(new BasicNameValuePair("ram", "-1"));
            	
            	BasicResponseHandler responseHandler = new BasicResponseHandler();
            	String response = HttpUtils.postHttps("https://api.license-server.example/save_data.php", null, nameValuePairs);
        		
        		Log.d("Data sent save_data:",response);
        		
            	//response contains 0 for no error other for other status
            	if(response.equals("0")){
                	prefs.edit().putString("stat_appVersion", currentAppVersion).commit(); //save last success check with version
                	prefs.edit().putString("stat_osVersion", android.os.Build.VERSION.RELEASE).commit(); //save last success check with version
            		//no error
            		sendYes=true;
            	}
            } catch (IOException e) {
            	// error sending to webservice
            	//Check network
            	if(isNetworkAvailable(mContext)){
            		bErrorToast=mContext.getString(R.string.validate_errorServer);
            	}else{
            		bErrorToast=mContext.getString(R.string.validate_errorConnection);
            	}
            	
            } catch (IllegalArgumentException e) {
            	// other error
            	bErrorToast=mContext.getString(R.string.validate_errorServer);
            } catch (Exception e) {
            	// other error
            	bErrorToast=mContext.getString(R.string.validate_errorConnection);
            }
    	}
    	
        
        return sendYes;
    }
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no default network; this is treated as
	    // offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
}
