/*
 * Background task that streams one local file to Dropbox: the constructor keeps the client and
 * file, and doInBackground runs the upload off the main thread, returning the new file's metadata
 * or null on any failure.
 */
package jp.gartenia.android.callrecorder.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one recording to the account's root under its file name. A failed upload is only
 * printed, like the rest of the recording's end.
 */
public class UploadTask extends AsyncTask<Object, Void, FileMetadata> {

	private final DbxClientV2 client;
	private final File file;

	public UploadTask(DbxClientV2 client, File file, Context context) {
		this.client = client;
		this.file = file;
	}

	@Override
	protected FileMetadata doInBackground(Object... params) {
		try (InputStream in = new FileInputStream(file)) {
			// OVERWRITE replaces any same-named file at the root instead of failing.
			return client.files().uploadBuilder("/" + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
