package com.dalriren.cosmos_sync.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalriren.cosmos_sync.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the entered text to a detected NFC tag, offers to import settings
 * read from a tag, and pushes the current settings to other devices.
 */

@SuppressLint({ "ParserError", "ParserError" })
public class NFCWriter extends Activity implements NfcAdapter.CreateNdefMessageCallback {

	// Provides application context to write Toast messages, for example
	Context context;
	// Field that entered message to write to tag
	EditText editText;
	NfcAdapter nfcAdapter;
	PendingIntent pendingIntent;
	IntentFilter[] intentFilters;
	boolean foregroundEnabled;
	// Set by readPayload on every scan, including scans that carry no message, and used by the
	// write button. It stays null until a tag has been seen.
	Tag tag;
	String version = "2";

	// Must run while the activity is resumed, which is why onResume calls it; it makes
	// tag-discovered intents come to this activity.
	private void enableForeground() {
    	foregroundEnabled = true;
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
    }  

	private void handleIntent(Intent intent) {

		String payload = readPayload(intent);
		toast.setText("etiquette detecte");
		toast.show();
		
		if (payload.startsWith("cspt")) {
            try {
            	final String tagValue = payload.substring(7);
            	
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.nfc_dialog_tag_title);
                // The question names the first encoded field, the login, so the user sees whose
                // settings would be imported.
                builder.setMessage(this.getText(R.string.nfc_dialog_tag_desc) + SettingsCodec.firstField(tagValue) + " ?");
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                    	// Decoding runs only after the user confirms, and it overwrites the stored
                    	// preferences.
                    	SettingsCodec.decodeSettings(tagValue, NFCWriter.this);
                    }
                });
                builder.setNegativeButton(R.string.no,null);
                builder.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }           
		}
	}

	private void disableForeground() {
    	foregroundEnabled = false;
        nfcAdapter.disableForegroundDispatch(this);
    }
	
	Toast toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set UI from layout XML
		setContentView(R.layout.nfcwrite);
		// Get handle of text field in UI
		editText = (EditText) findViewById(R.id.NFCeditTxt);
		toast = Toast.makeText(NFCWriter.this, "", Toast.LENGTH_LONG);
		// Save context to pass along
		context = this;
		// Listen for and handle button press to write to a tag
		final Button mTagButton = (Button) findViewById(R.id.button);
		mTagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tagMessage = editText.getText().toString();
				// Write message to tag
				try {
					// A tag must have been scanned first, because writing needs the Tag object
					// saved by readPayload.
					if (tag == null) {
						toast.setText(context
								.getString(R.string.nfc_error_detected));
						toast.show();
					} else {
						writeTag(tagMessage, tag);
						toast.setText(context
								.getString(R.string.nfc_ok_writing));
						toast.show();
					}
				} catch (IOException e) {

					toast.setText(context.getString(R.string.nfc_error_writing));
					toast.show();
					e.printStackTrace();
				} catch (FormatException e) {
					toast.setText(context.getString(R.string.nfc_error_writing));
					toast.show();
					e.printStackTrace();

				} catch (Exception e) {
					toast.setText(context.getString(R.string.nfc_error_writing));
					toast.show();
					e.printStackTrace();
				}
			}
		});
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// FLAG_ACTIVITY_SINGLE_TOP makes dispatched tags come back through onNewIntent instead of
		// starting a new copy of this activity.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
		intentFilters = new IntentFilter[] { tagDetected };

		Intent intent = getIntent();
		// When a tag launched this activity, its intent is handled at once; later tags arrive
		// through onNewIntent.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
		    handleIntent(intent);
		}
	
		// Register callback
		nfcAdapter.setNdefPushMessageCallback(this, this);

	}
	
    @Override
    public void onNewIntent(Intent intent) {
    	handleIntent(intent);
    }
	

	@Override
	public void onPause() {
		super.onPause();
		disableForeground();
	}

	@Override
	public void onResume() {
		super.onResume();
		enableForeground();
		
	}

	/**
	 * Implementation for the CreateNdefMessageCallback interface
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		String cardMessage = "cspt://" + SettingsCodec.encodeSettings(this);
		
		NdefRecord r = NdefRecord.createUri(cardMessage);
		return new NdefMessage(new NdefRecord[]{r});
	}

	public static String extractTagData(Intent intent) {
		String data = "";
	    Parcelable[] rawMessagesArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMessagesArray != null) {
		    NdefMessage[] messages = new NdefMessage[rawMessagesArray.length];
		    for (int i = 0; i < rawMessagesArray.length; i++) {
		        messages[i] = (NdefMessage) rawMessagesArray[i];
		    }
		    
			if (messages[0] != null) {
				// Only the first record of the first message is read.
				byte[] payloadBytes = messages[0].getRecords()[0].getPayload();
				// The bytes after the URI prefix byte are UTF-8 text.
				data += new String(payloadBytes, Math.min(1, payloadBytes.length), Math.max(0, payloadBytes.length - 1), StandardCharsets.UTF_8);
			}
		}
		return data.substring("cspt://".length());
	}
	
	private String readPayload(Intent intent) {
	    String payload="";
		
	    // Stored even when no NDEF message is present, so blank tags can still be written.
	    tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		
	    Parcelable[] rawMessagesArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMessagesArray != null) {
		    NdefMessage[] messages = new NdefMessage[rawMessagesArray.length];
		    for (int i = 0; i < rawMessagesArray.length; i++) {
		        messages[i] = (NdefMessage) rawMessagesArray[i];
		    }
		    
			if (messages[0] != null) {
				byte[] payloadBytes = messages[0].getRecords()[0].getPayload();
				// The bytes after the URI prefix byte are UTF-8 text.
				payload += new String(payloadBytes, Math.min(1, payloadBytes.length), Math.max(0, payloadBytes.length - 1), StandardCharsets.UTF_8);
			}
		}
    	
	    return payload;
	}

	private void writeTag(String link, Tag myTag) throws FormatException,
			IOException {
		String myText = "csft://" + link;
		NdefRecord r = NdefRecord.createUri(myText);
		NdefMessage m = new NdefMessage(new NdefRecord[] { r });

		Ndef ndef = Ndef.get(myTag);
		// The capacity check only shows a toast; connect and write follow either way.
		if (ndef.getMaxSize() < m.getByteArrayLength()) {
			toast.setText(context.getString(R.string.nfc_nomemory));
			toast.show();
		}
		ndef.connect();
		ndef.writeNdefMessage(m);
		ndef.close();
	}
}
