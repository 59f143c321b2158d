package com.dalriren.cosmos_sync.util;

import static com.dalriren.cosmos_sync.ManageFolderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.*;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.ManageFolder;
import com.dalriren.cosmos_sync.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
public class NFCWriterTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every controller created by start is kept here so stopActivities can pause, stop and destroy
     * it after each test.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void nfcOn() {
        // Runs before each test so the app sees NFC hardware and NfcAdapter calls have an adapter
        // to work with.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void stopActivities() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c;
    }

    /** The device's part: an NDEF tag in the field that keeps what is written to it, or fails the write. */
    Intent tagSeen(boolean writeFails) {
        // ndefWrite records the message, its second argument, and returns -1 for a failing write
        // or 0. Every other call answers true, 0 or null by return type, so the rest of the tag
        // I/O goes through.
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("ndefWrite")) {
                        written.add((NdefMessage) args[1]);
                        return writeFails ? -1 : 0;
                    }
                    return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
                });
        Bundle ndef = new Bundle();
        // A 137-byte capacity and a read-write state make the tag writable as NDEF.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        Tag tag = new Tag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, chip);
        tag.setConnectedTechnology(TagTechnology.NDEF); // what connect() records, which Robolectric's connect() skips
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** The intent Android sends for a tag or Beam message, checked to reach the given screen. */
    Intent discovered(NdefMessage m, Class<?> screen) {
        // Like a real discovery, the intent's data is the first record's URI. Resolving it checks
        // that the manifest filters route the record to the expected screen.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, m.getRecords()[0].toUri())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{m});
        assertEquals(screen.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theFolderWrittenToATagOpensTheFolderScreenOnIt() {
        ActivityController<NFCWriter> writer = start(NFCWriter.class, new Intent());
        NFCWriter w = writer.get();
        // The writer registers itself for foreground dispatch as soon as it is set up.
        assertSame(w, shadowOf(NfcAdapter.getDefaultAdapter(w)).getEnabledActivity());
        text(w, R.id.NFCeditTxt, "Quai Öst");
        w.findViewById(R.id.button).performClick();
        // Writing before any tag is seen only shows the detection error.
        assertEquals(w.getString(R.string.nfc_error_detected), toast());

        writer.newIntent(tagSeen(false));
        assertEquals("etiquette detecte", toast());
        w.findViewById(R.id.button).performClick();
        assertEquals(w.getString(R.string.nfc_ok_writing), toast());
        assertEquals("csft://Quai Öst", written.get(0).getRecords()[0].toUri().toString());
        // A tag whose write fails gives the writing error; its message is still recorded, but only
        // the first one is reused.
        writer.newIntent(tagSeen(true));
        w.findViewById(R.id.button).performClick();
        assertEquals(w.getString(R.string.nfc_error_writing), toast());

        // Opening the folder screen from the written record fills in the folder name.
        ManageFolder folders = start(ManageFolder.class, discovered(written.get(0), ManageFolder.class)).get();
        assertEquals("Quai Öst", text(folders, R.id.autoCompleteFolder));
    }

    @Test
    public void settingsBeamedFromOneAppAreImportedByAnotherOnYes() {
        app.getSharedPreferences("preferencename", 0).edit().putInt("PhotoResolution_size", 2)
                .putLong("PhotoResolution_w_0", 4000).putLong("PhotoResolution_h_0", 3000)
                .putLong("PhotoResolution_w_1", 1600).putLong("PhotoResolution_h_1", 1200).putInt("VideoResolution_size", 1)
                .putLong("VideoResolution_w_0", 1920).putLong("VideoResolution_h_0", 1080).commit();
        prefs.edit().putString("login", "ann&co").putString("server", "https://cloud.test/dav/").putBoolean("gps_on", true)
                .putBoolean("vibration", false).putString("pict_time_shown", "99999").putString("pict_qjpg", "100")
                .putString("pict_res", "1").putString("userList", "Ann;Bob").putString("shortcut_word", "Roof;Gate")
                .putString("video_bitrate", "5000000").commit();
        NFCWriter sender = start(NFCWriter.class, new Intent()).get();
        // The beamed message comes from the push callback registered when the writer is set up.
        NdefMessage beam = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback().createNdefMessage(null);
        // The login's "&" comes out as "_", since "&" separates the fields of the code.
        String code = "ann_co&11001010009002FD&https://cloud.test/dav/&1234&&Ann;Bob&Roof;Gate&5000000&";
        assertEquals("cspt://" + code, beam.getRecords()[0].toUri().toString());

        // Cleared preferences stand for the receiving device.
        prefs.edit().clear().commit();
        start(NFCWriter.class, discovered(beam, NFCWriter.class));
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("ann_co ?"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Re-encoding after the import gives the same code, so every encoded field went through
        // decode and encode again.
        assertEquals(code, SettingsCodec.encodeSettings(app));
        assertEquals("99999", prefs.getString("pict_time_shown", null));
        assertEquals("100", prefs.getString("pict_qjpg", null));
    }

    @Test
    public void aDefaultCodeImportsAndThePhotoSizeIsTheClosestLargest() {
        String defaults = SettingsCodec.encodeSettings(app);
        // With nothing stored, encoding gives the default code.
        assertEquals("default&01101010005600NA&none&1234&&&&3000000&", defaults);
        // Decoding also writes settings that are not plain fields of the code, here "5000" and an
        // empty tmpl360.
        SettingsCodec.decodeSettings(defaults, app);
        assertEquals("5000", prefs.getString("pict_time_shown", null));
        assertEquals("", prefs.getString("tmpl360", null));

        app.getSharedPreferences("preferencename", 0).edit().putInt("PhotoResolution_size", 3)
                .putLong("PhotoResolution_w_0", 4000).putLong("PhotoResolution_h_0", 3000)
                .putLong("PhotoResolution_w_1", 3264).putLong("PhotoResolution_h_1", 2448)
                .putLong("PhotoResolution_w_2", 1600).putLong("PhotoResolution_h_2", 1200).commit();
        // With the three stored sizes 4000x3000, 3264x2448 and 1600x1200, decoding the altered
        // code picks index "1", the 3264x2448 entry.
        SettingsCodec.decodeSettings(defaults.replace("5600NA", "5605NA"), app);
        assertEquals("1", prefs.getString("pict_res", null));
    }
}
