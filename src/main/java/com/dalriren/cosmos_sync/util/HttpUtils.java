/*
 * Static helpers for talking to a web server. Two POST variants and one GET send URL-encoded
 * name/value pairs with optional Basic authorization and fixed timeouts. Each returns the whole
 * response body as a String, whether the status is success or error. parseXmlValues turns such a
 * body, when it is XML, into ContentValues keyed by element name. Every method passes any
 * Throwable through sneakyThrow, so checked exceptions such as IOException reach the caller
 * unwrapped.
 */
package com.dalriren.cosmos_sync.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpUtils {
	private static String userAgent="Mozilla/5.0";
	/**
	 * Read timeout in milliseconds, shared by all three request methods: a read that stalls for
	 * ten seconds fails.
	 */
	private static int readTimeout=10000;
	/**
	 * Connect timeout in milliseconds, also shared: a connection not set up within fifteen seconds
	 * fails.
	 */
	private static int connectTimeout=15000;
	
	/**
	 * Flattens the XML into element-name to text pairs and ignores nesting. For example,
	 * <a><b>x</b></a> yields only b=x, because text is reset after b is stored and a's END_TAG
	 * then sees empty text.
	 */
	@SuppressWarnings("deprecation")
	public static ContentValues parseXmlValues(String xmlStr){
			ContentValues values = new ContentValues();
		  XmlPullParserFactory pullParserFactory;
		  try {
		    pullParserFactory = XmlPullParserFactory.newInstance();
		    pullParserFactory.setNamespaceAware(false);
		    
		    XmlPullParser parser = pullParserFactory.newPullParser();
		    
		    // The string is turned into UTF-8 bytes and the parser gets a null encoding, so the
		    // parser works out the encoding from the stream itself.
		    InputStream input = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
		    parser.setInput(input, null);
		    
		    int eventType = parser.getEventType();
		    String text = "";
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		      String name = parser.getName();
		      switch (eventType){
		        case XmlPullParser.END_TAG:
		        	// Whitespace-only text is never stored, so the blank text between closing tags
		        	// does not create entries. A repeated element name overwrites the earlier
		        	// value, so the last one wins.
		        	if(!text.trim().isEmpty() && !name.isEmpty()){
			        	values.put(name, text);
		        		text = "";
		        	}
		          break;
		        	case XmlPullParser.TEXT:
		        		text = parser.getText();
		        		break;
		      }
		      eventType = parser.next();
		    }
		  } catch (Throwable th) {
		    // Any failure, such as a malformed document, is rethrown as it is, and no partial map
		    // is returned.
		    throw sneakyThrow(th);
		  }
		  
		return values;
		
	}
	
	/**
	 * POSTs postData as a URL-encoded body over HTTPS and returns the response body. A status
	 * other than 200 returns the error body instead of throwing.
	 */
	public static String postHttps(String strUrl, String authB64, List<NameValuePair> postData) throws java.io.IOException {
	    try {

	        URL url = new URL(strUrl);
	        // The cast needs an https URL. Any other scheme fails here with a ClassCastException,
	        // which reaches the caller unchanged through sneakyThrow.
	        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	        connection.setReadTimeout(readTimeout);
	        connection.setConnectTimeout(connectTimeout);
	        connection.setRequestMethod("POST");
	        if(authB64!=null)
	        	connection.setRequestProperty("Authorization", "Basic "+authB64);
	        connection.setRequestProperty("User-Agent", userAgent);
	        connection.setRequestProperty("OCS-APIRequest","true");
	        // Encodes pairs as name=value joined by &; for example, user=a b with x=1 becomes
	        // user=a+b&x=1.
	        String urlParameters  = URLEncodedUtils.format(postData, "utf-8");
	        // Send post request
	        connection.setDoOutput(true);
	        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	        // writeBytes keeps only the low byte of each char, which is enough here because the
	        // URL-encoded string is plain ASCII.
	        wr.writeBytes(urlParameters);
	        wr.flush();
	        wr.close();

	        BufferedReader in;
	        // Asking for the response code completes the request. Any status but 200 reads the
	        // error stream, so for example a 401 page comes back as a normal return value.
	        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
	        	in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        }
	        else{//erreur
	        	in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
	        }
	        String inputLine;
	        StringBuffer response = new StringBuffer();

	        // readLine drops line terminators, so the body lines are joined with nothing between
	        // them: "a\nb" becomes "ab".
	        while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	        }
	        in.close();

	        return response.toString();

	    } catch(Throwable th) {
	        throw sneakyThrow(th);
	    }
	} 
	
	/**
	 * Returns false when there is no active network, and otherwise whether that network is
	 * connected.
	 */
	public static boolean isNetworkConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
             // There are no active networks.
             return false;
        } else
             return ni.isConnected();
	}
	
	/**
	 * Same flow as postHttps, but on a plain HttpURLConnection, so both http and https URLs work.
	 * It does not send the OCS-APIRequest header.
	 */
	public static String postHttp(String strUrl, String authB64, List<NameValuePair> postData) throws java.io.IOException {
	    try {

	        URL url = new URL(strUrl);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setReadTimeout(readTimeout);
	        connection.setConnectTimeout(connectTimeout);
	        connection.setRequestMethod("POST");
	        if(authB64!=null)
	        	connection.setRequestProperty("Authorization", "Basic "+authB64);
	        connection.setRequestProperty("User-Agent", userAgent);
	        String urlParameters  = URLEncodedUtils.format(postData, "utf-8");
	        // Send post request
	        connection.setDoOutput(true);
	        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	        wr.writeBytes(urlParameters);
	        wr.flush();
	        wr.close();

	        BufferedReader in;
	        if(connection.getResponseCode()== HttpURLConnection.HTTP_OK){
	        	in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        }
	        else{//erreur
	        	in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
	        }
	        String inputLine;
	        StringBuffer response = new StringBuffer();

	        while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	        }
	        in.close();

	        return response.toString();

	    } catch(Throwable th) {
	        throw sneakyThrow(th);
	    }
	}
	
	/**
	 * Sends a GET over HTTPS. When postData is not null it is added as a query string, for example
	 * base?a=1&b=2, and nothing is written to the body.
	 */
	public static String getHttps(String strUrl, String authB64, List<NameValuePair> postData) throws java.io.IOException {
	    try {

	        URL url = new URL(strUrl);
	        if(postData!=null){
	        	url = new URL(strUrl+"?"+URLEncodedUtils.format(postData, "utf-8"));
	        }
	        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	        connection.setReadTimeout(readTimeout);
	        connection.setConnectTimeout(connectTimeout);
	        connection.setRequestMethod("GET");
	        if(authB64!=null)
	        	connection.setRequestProperty("Authorization", "Basic "+authB64);
	        connection.setRequestProperty("User-Agent", userAgent);
	        
	        BufferedReader in;
	        if(connection.getResponseCode()== HttpURLConnection.HTTP_OK){
	        	in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        }
	        else{//erreur, je lis de toutes facon la réponse
	        	in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
	        }
	        String inputLine;
	        StringBuffer response = new StringBuffer();

	        while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	        }
	        in.close();

	        return response.toString();

	    } catch(Throwable th) {
	        throw sneakyThrow(th);
	    }
	}
	
	//relance l'exception d'origine sans l'envelopper, même si elle est vérifiée
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown while the
		// compiler treats it as unchecked. The RuntimeException return type only lets callers
		// write throw sneakyThrow(th); the method never returns.
		throw (T) th;
	}
}
