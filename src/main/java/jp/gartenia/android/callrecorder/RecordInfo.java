package jp.gartenia.android.callrecorder;

/**
 * Holds a name, a path and a flag exactly as given. The fields are public and mutable.
 */
public class RecordInfo {

	public String name = null;
	public String path = null;
	public boolean flag = false;

	public RecordInfo(String name,String path , boolean flag) {
		this.name = name;
		this.path = path;
		this.flag = flag;
	}

	String getName() {
		return name;
	}

}
