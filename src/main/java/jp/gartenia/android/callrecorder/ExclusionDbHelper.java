package jp.gartenia.android.callrecorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Exclusion list kept in jyogai.db. RecordingService reads data2 with the dashes removed.
 */
public class ExclusionDbHelper extends SQLiteOpenHelper {

	public ExclusionDbHelper(Context context) {
		super(context, "jyogai.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table mytable ( _id integer primary key autoincrement, data1 text not null, data2 text not null , data3 integer not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards the whole exclusion list.
		db.execSQL("drop table mytable;");
		onCreate(db);
	}

}
