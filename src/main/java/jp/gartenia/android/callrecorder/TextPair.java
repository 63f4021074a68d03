package jp.gartenia.android.callrecorder;

/**
 * Holds a key string and a value string exactly as given. Either may be null.
 */
public class TextPair {
	public String key = null;
	public String value = null;

	public TextPair(String key , String value) {
		this.key = key;
		this.value = value;
	}

	String getKey() {
		return key;
	}

}
