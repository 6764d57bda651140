/*
 * On any broadcast it receives, starts EqService and schedules a wake-up alarm that sends an
 * EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF broadcast fifteen minutes later. If that broadcast reaches
 * this receiver again, the service is restarted periodically.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class ResetReceiver extends BroadcastReceiver {
	/**
	 * 強制サービス継続用クラス
	 * このクラス(ResetReceiver)でEqServiceを起動し直す
	 */
	SharedPreferences sp;
	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";//設定名定数


	private static final String EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF_ACTION = "EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF";//強制起動用キーワード

// ------------------------- ライフサイクルメソッド -------------------

	/**
	 * onReceiveハンドラ
	 * 設定読み込み
	 * EqService呼び出し
	 * 15分後に強制起動用アラームをセット
	 */

	@Override
	public void onReceive(Context context, Intent intent) {
		// SharedPreferencesから変数の値を取得

		sp = context.getSharedPreferences(PREFERRENCES_FILE_NAME,Context.MODE_PRIVATE);

		Intent intent_run = new Intent(context.getApplicationContext(),EqService.class); // サービス用クラス
		context.startService(intent_run);

		setKeepServiceAlarm(context);//アラームセット

		MyLog.v(context,"BootReceiver","boot");
	}


//------------------ 使用(or呼び出し)メソッド -----------------------

	/**
	 * アラーム予約メソッド
	 * 継続のため15分後にアラームを設定します
	 */
	public void setKeepServiceAlarm(Context c){
		Calendar cal = Calendar.getInstance();
		// Seconds are zeroed after adding 15 minutes, so a receive at 10:07:42 schedules the alarm
		// for 10:22:00.
		cal.add(Calendar.MINUTE,15);//15分後
		cal.set(Calendar.SECOND, 0);

		Intent keepServiceIntent = new Intent();
		keepServiceIntent.putExtra("eventnum0", 0);
		keepServiceIntent.setAction(EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF_ACTION);
		// Request code 0 and a fixed action give a matching PendingIntent each time, so each new
		// alarm replaces the previous one instead of stacking; the eventnum0 extra plays no part
		// in that match.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c,0,keepServiceIntent,0);

		AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pendingIntent);

	}

}
