/*
 * Creates a Dropbox API v2 client whose requests carry the client identifier "callrecorder" and
 * the given access token.
 */
package jp.gartenia.android.callrecorder.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Builds the Dropbox client for the access token stored after sign-in.
 */
public class DropboxClientFactory {

	public static DbxClientV2 createClient(String accessToken) {
		DbxRequestConfig config = DbxRequestConfig.newBuilder("callrecorder").build();
		return new DbxClientV2(config, accessToken);
	}

}
