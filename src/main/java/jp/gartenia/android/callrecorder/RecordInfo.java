package jp.gartenia.android.callrecorder;

import android.graphics.Bitmap;

/**
 * Holds a name, a path and a flag exactly as given. The fields are public and mutable.
 * A recording row of the list uses the 12-value form.
 */
public class RecordInfo {

	public String name = null;
	public String path = null;
	public boolean flag = false;
	public String date = null;
	public String key = null;
	public String callTime = null;
	public String number = null;
	public int direction = 0;
	public Bitmap photo = null;
	public String headerId = null;
	public String duration = null;
	public String size = null;
	public int protectedFlag = 0;

	public RecordInfo(String name,String path , boolean flag) {
		this.name = name;
		this.path = path;
		this.flag = flag;
	}

	public RecordInfo(String date, String key, String callTime, String number, String name, int direction, String path, Bitmap photo, String headerId, String duration, String size, int protectedFlag) {
		this(name, path, false);
		this.date = date;
		this.key = key;
		this.callTime = callTime;
		this.number = number;
		this.direction = direction;
		this.photo = photo;
		this.headerId = headerId;
		this.duration = duration;
		this.size = size;
		this.protectedFlag = protectedFlag;
	}

	String getName() {
		return name;
	}

}
