/*
 * Shows either a URL or the HTML text of a local temporary file in a WebView, chosen by the "Path"
 * intent extra. The setup runs in a Runnable posted to the main looper, so it executes after
 * onCreate returns. A path containing ".tmp" is read line by line and loaded as an HTML string;
 * any other path goes to loadUrl.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class webview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		Bundle extras = getIntent().getExtras();
		final String path = extras.getString("Path");

			 Handler mainHandler = new Handler(Looper.getMainLooper());
			 
			 Runnable myRunnable = new Runnable() {
			 
			 @Override
			 public void run() {
				
					final WebView mWebView = (WebView) findViewById(R.id.web_viewer1);
					mWebView.setWebChromeClient(new WebChromeClient());
					mWebView.setWebViewClient(new WebViewClient());
					mWebView.setVerticalScrollBarEnabled(true);
					mWebView.setHorizontalScrollBarEnabled(true);
					mWebView.getSettings().setJavaScriptEnabled(true);
			
					mWebView.getSettings().setAllowContentAccess(true);
					// JavaScript is on, but pages loaded from file URLs may not reach other
					// origins or other file URLs through script.
					mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
					mWebView.getSettings().setAppCacheEnabled(true);
					mWebView.getSettings().setAllowFileAccessFromFileURLs(false);

					// temporary files hold the HTML content itself
					if(path.contains(".tmp")){
						File file = new File(path);  
					
						StringBuilder text = new StringBuilder();
					
						try {
							BufferedReader br = new BufferedReader(new FileReader(file));
							String line;
						
							while ((line = br.readLine()) != null) {
							   text.append(line).append('\n');
							}
							br.close();
						
							// With a null base URL, relative links in the loaded HTML have no base
							// to resolve against.
							mWebView.loadDataWithBaseURL(null, text.toString(), "text/html", "UTF-8", null);
						}
						catch (IOException e) { 
							Log.d("Error" , e.toString());
						}
					}
					else
						mWebView.loadUrl(path);
			    }
			 };
			 mainHandler.post(myRunnable);
	}

}
