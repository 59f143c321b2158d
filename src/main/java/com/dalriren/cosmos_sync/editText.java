/*
 * Opens one text file for editing: onCreate works out notePath from the "Path" extra, loadNote
 * fills the NoteBook view when that file exists, and the save button's saveNote writes the text
 * back and closes the screen. notePath must be set before loadNote or saveNote runs.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.draw.NoteBook;
import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Text-note editor. A "Path" of "0" means a new timestamped note in the user folder, a .txt path is
 * edited in place, and any other path gets its companion note: the same name with ".txt".
 */
public class editText extends Activity {

	NoteBook noteView;
	String notePath;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edittext);

		noteView = (NoteBook) findViewById(R.id.noteText);
		TextView text = (TextView) findViewById(R.id.folder_textNote);
		// The "Path" extra is required, as in AudioRec.
		String sourcePath = getIntent().getExtras().getString("Path");
		if (sourcePath.equals("0")) {
			notePath = StoragePaths.buildTimestampedPath(this, ".txt", "text");
			text.setText(StoragePaths.getFolderPath(this));
		} else {
			// Case-insensitive, so note.TXT is edited in place under its own name.
			if (sourcePath.toLowerCase().endsWith(".txt")) {
				notePath = sourcePath;
			} else if (sourcePath.lastIndexOf(".") > sourcePath.lastIndexOf("/")) {
				// Reached when the last dot follows the last slash: /a/b.jpg gives /a/b.txt.
				notePath = sourcePath.substring(0, sourcePath.lastIndexOf(".")) + ".txt";
			} else {
				// The file name has no extension even if a folder has a dot: /a.b/c gives
				// /a.b/c.txt.
				notePath = sourcePath + ".txt";
			}
			// Spaces in the file name are shown as "/".
			text.setText(getString(R.string.file)
					+ new File(sourcePath).getName().replace(" ", "/"));
		}
		loadNote();

		ImageButton saveButton = (ImageButton) findViewById(R.id.btnSaveNote);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveNote();
			}
		});
	}

	/**
	 * Shows the note's current text when the file already exists.
	 */
	private void loadNote() {
		File file = new File(notePath);
		if (!file.exists())
			return;
		StringBuilder content = new StringBuilder();
		try {
			// UTF-8, as saveNote writes, so a saved note reads back unchanged.
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				content.append(buffer, 0, n);
			}
			reader.close();
			// The view is filled only after the whole file is read, so a read error leaves it as
			// the layout made it.
			noteView.setText(content.toString());
		} catch (IOException e) {
			Log.v("ERROR", e.toString());
			Toast.makeText(this, getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the text as UTF-8 to notePath and closes the editor.
	 */
	public void saveNote() {
		try {
			// FileOutputStream creates the file or truncates it; a missing parent folder fails
			// here and goes to the toast.
			Writer writer = new OutputStreamWriter(new FileOutputStream(notePath), "UTF-8");
			writer.write(noteView.getText().toString());
			writer.close();
			Toast.makeText(this, getString(R.string.file_saved) + new File(notePath).getName(),
					Toast.LENGTH_SHORT).show();
			// finish runs only after a full write, so on an error the screen stays open and the
			// text is kept.
			finish();
		} catch (IOException e) {
			Log.v("ERROR", e.toString());
			Toast.makeText(this, getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
