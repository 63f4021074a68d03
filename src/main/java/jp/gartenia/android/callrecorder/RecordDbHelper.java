package jp.gartenia.android.callrecorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema for call records. RecordingService uses data3 as the delete key, data7 as the file path
 * and data12 == 0 as the deletable mark.
 */
public class RecordDbHelper extends SQLiteOpenHelper {

	public RecordDbHelper(Context context) {
		super(context, "callrecorder.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table mytable ( _id integer primary key autoincrement, data1 text not null, data2 text not null , data3 integer not null , data4 text not null , data5 text not null , data6 integer not null , data7 text not null , data8 text not null , data9 text not null , data10 text not null , data11 integer not null , data12 integer not null );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every record, but the audio files on disk are left in place.
		db.execSQL("drop table mytable;");
		onCreate(db);
	}

}
