/*
 * Writes a verbose log entry with the given tag only when the debag string resource reads exactly
 * "true".
 */
package jp.Zenvidor.ExtraVolumeSimple;

import android.content.Context;
import android.util.Log;

public class MyLog {
	/**
	 * ログ表示切替クラス
	 */
	MyLog(){
	}

	public static void v(Context context,String tag,String text){
		if (context.getString(R.string.debag).equals("true")){
			Log.v(tag, text);
		}
	}

}
