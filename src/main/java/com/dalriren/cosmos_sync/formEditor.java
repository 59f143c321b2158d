/*
 * Lists the regular files of the forms folder by name, sorted, and on a tap hands the chosen file
 * to another app through a FileProvider URI. formNames backs the adapter and is indexed by list
 * position, so it is filled and sorted before the adapter is attached and is not changed
 * afterwards.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Form editor opened from moreOptions after the word "form": lists the local forms (the files of
 * StoragePaths.getFormsFolderPath, where open_signForm downloads them) and hands the chosen one to
 * an editing app, or to a viewer when no app edits that type.
 */
public class formEditor extends Activity {

    List<String> formNames = new ArrayList<String>();
    String formsFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formeditor);

        formsFolder = StoragePaths.getFormsFolderPath(this);
        // listFiles gives null when the folder is missing or unreadable; that case and a folder
        // holding only subfolders both end in an empty list and the nothing_to_show title.
        File[] files = new File(formsFolder).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    formNames.add(f.getName());
                }
            }
        }
        Collections.sort(formNames);
        if (formNames.isEmpty()) {
            ((TextView) findViewById(R.id.formEditorTitle)).setText(R.string.nothing_to_show);
        }

        ListView list = (ListView) findViewById(R.id.formEditorList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, formNames));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Joined by plain concatenation, so the folder path must end with a separator.
                openForm(new File(formsFolder + formNames.get(position)));
            }
        });
    }

    /**
     * ACTION_EDIT first, ACTION_VIEW when nothing edits the type, a toast when nothing opens it.
     */
    void openForm(File form) {
        String mimeType = URLConnection.guessContentTypeFromName(form.getName());
        if (mimeType == null) {
            // A missing or unknown extension gets the wildcard type, so the intent can still
            // resolve.
            mimeType = "*/*";
        }
        // The authority must match the provider the manifest declares; getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".cosmossync.provider", form);
        for (String action : Arrays.asList(Intent.ACTION_EDIT, Intent.ACTION_VIEW)) {
            Intent intent = new Intent(action);
            intent.setDataAndType(uri, mimeType);
            // Both actions get read and write grants on the URI, so an editing app can save back
            // into the form file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // try the next action
            }
        }
        Toast.makeText(this, R.string.main_no_app, Toast.LENGTH_SHORT).show();
    }
}
