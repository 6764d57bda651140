/*
 * Runs scheduled presets. Each alarm carries a schedule number in its timerRun extra, and
 * onReceive reads that schedule's keys, suffixed with the number, from PrefrencesFile. It asks
 * EqService to apply the stored preset key unless today is a holiday the schedule skips, then
 * calls setTimer to book the next alarm for the same number. In scheduleDayOfWeekType, bits 0 to 6
 * select Sunday to Saturday, bit 7 adds holidays as run days, and bit 8 skips runs on holidays.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class TimerReceiver extends BroadcastReceiver {
	/**
	 * 登録されたタイマーに従いプリセット機能を呼び出すクラス
	 */


	SharedPreferences sp;

	private static final String TAG = "ReceivedActivity";    //ログ用

	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";//設定名定数

	private String SET_PRESET_ACTION;
// ------------------------- ライフサイクルメソッド -------------------

	/**
	 * onReceiveハンドラ
	 * 受け取ったアラームの種類を検索
	 * サービス呼び出しと次のアラーム登録呼び出し
	 */

	@Override
	public void onReceive(Context context, Intent intent) {

		SET_PRESET_ACTION = context.getString(R.string.app_package) + "_SET_PRESET";

		//api11以上はマルチプロセス、それ未満はプライベート
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sp = context.getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_MULTI_PROCESS);
		} else {
			sp = context.getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE);
		}

		String receive = intent.getStringExtra("timerRun");

		Calendar now = Calendar.getInstance();

		int dayOfWeekInt = sp.getInt("scheduleDayOfWeekType" + receive, 0);
		boolean skipForHoliday = false;
		if((dayOfWeekInt >> 8 & 1) == 1){
			Calendar holidayCal = Calendar.getInstance();
			for(int i = 0; i < sp.getInt("holidayMaxNum",0); i++){
				if(!sp.getBoolean("holidayDeleted" + i,false) && sp.getBoolean("holidayEnable" + i,false)){
					long holidayTime = sp.getLong("holidayTime" + i,-1);
					if(holidayTime >= 0){
						holidayCal.setTimeInMillis(holidayTime);
						// Only year, month and day are compared, so the holiday's stored time of
						// day does not matter.
						if(holidayCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
						 && holidayCal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
						 && holidayCal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){
							skipForHoliday = true;
							break;
						}
						if(sp.getBoolean("makeupHoliday" + i,false)){
							// A Sunday holiday marked makeup also counts on the following Monday.
							if(holidayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
								holidayCal.add(Calendar.DAY_OF_MONTH,1);
								if(holidayCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
										&& holidayCal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
										&& holidayCal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){
									skipForHoliday = true;
									break;
								}

							}

						}
					}
				}
			}
		}
		// A skipped day still falls through to setTimer below, so the schedule keeps repeating.
		if(!skipForHoliday){
			String loadPresetKey = sp.getString("schedulePresetKey" + receive, "");

			Intent serviceSetExtraPresetIntent = new Intent(context, EqService.class);
			serviceSetExtraPresetIntent.setAction(SET_PRESET_ACTION);
			serviceSetExtraPresetIntent.putExtra("preset_key", loadPresetKey);
			context.startService(serviceSetExtraPresetIntent);
		}
		//アラーム繰り返し設定
		setTimer(context,receive);
	}


//------------------ 使用(or呼び出し)メソッド -----------------------

	/**
	 * アラーム予約メソッド
	 * スケジュール機能のデータから次に動かすアラームを繰り返し設定
	 */
	public void setTimer(Context c,String num){
		Calendar now = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		// Reads the field sp, which onReceive assigns first; calling setTimer on an instance
		// before onReceive has run would throw NullPointerException.
		int dayOfWeekInt = sp.getInt("scheduleDayOfWeekType" + num, 0);
		// The candidate is today at the stored start hour and minute with seconds zeroed; if that
		// is already past, it moves to tomorrow.
		calendar.set(Calendar.HOUR_OF_DAY,sp.getInt("scheduleStartHour" + num, 0));
		calendar.set(Calendar.MINUTE,sp.getInt("scheduleStartMinute" + num, 0));
		calendar.set(Calendar.SECOND, 0);
		if(calendar.getTimeInMillis() < now.getTimeInMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH,1);
		}
		boolean noDayOfWeek = true;
		// Advances day by day until the bit at DAY_OF_WEEK minus one is set. With 62 (Monday to
		// Friday) and a Saturday candidate, bit 6 is clear, then Sunday's bit 0 is clear, so the
		// alarm lands on Monday. If no day bit is set, seven days are added and noDayOfWeek stays
		// true.
		for(int n = 0;n < 7;n++){
			if((dayOfWeekInt >> ((calendar.get(Calendar.DAY_OF_WEEK) - 1)) & 1) == 1){
				noDayOfWeek = false;
				break;
			} else {
				calendar.add(Calendar.DAY_OF_MONTH,1);
			}
		}
		if((dayOfWeekInt >> 7 & 1) == 1){
			if(noDayOfWeek){
				// When holidays are enabled but no weekday is chosen, the candidate is pushed
				// three years out, so the earliest upcoming holiday below replaces it.
				calendar.add(Calendar.YEAR,3);
			}
			Calendar holidayCal = Calendar.getInstance();
			for(int i = 0; i < sp.getInt("holidayMaxNum",0); i++){
				if(!sp.getBoolean("holidayDeleted" + i,false) && sp.getBoolean("holidayEnable" + i,false)){
					long holidayTime = sp.getLong("holidayTime" + i,-1);
					if(holidayTime >= 0){
						holidayCal.setTimeInMillis(holidayTime);
						holidayCal.set(Calendar.HOUR_OF_DAY, sp.getInt("scheduleStartHour" + num,0));
						holidayCal.set(Calendar.MINUTE, sp.getInt("scheduleStartMinute" + num,0));
						// A holiday moves the candidate's date only when it falls after now and
						// before the current candidate, and the start time is kept. After the
						// loop, the earliest such holiday or the weekday date remains.
						if(now.getTimeInMillis() < holidayCal.getTimeInMillis() && holidayCal.getTimeInMillis() < calendar.getTimeInMillis()){
							calendar.set(Calendar.YEAR,holidayCal.get(Calendar.YEAR));
							calendar.set(Calendar.MONTH,holidayCal.get(Calendar.MONTH));
							calendar.set(Calendar.DAY_OF_MONTH,holidayCal.get(Calendar.DAY_OF_MONTH));
						}
						if(sp.getBoolean("makeupHoliday" + i,false)){
							// A makeup holiday on a Sunday also offers the following Monday as a
							// candidate.
							if(holidayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
								holidayCal.add(Calendar.DAY_OF_MONTH,1);
								if(now.getTimeInMillis() < holidayCal.getTimeInMillis() && holidayCal.getTimeInMillis() < calendar.getTimeInMillis()){
									calendar.set(Calendar.YEAR,holidayCal.get(Calendar.YEAR));
									calendar.set(Calendar.MONTH,holidayCal.get(Calendar.MONTH));
									calendar.set(Calendar.DAY_OF_MONTH,holidayCal.get(Calendar.DAY_OF_MONTH));
								}
							}
						}
					}
				}
			}

		}

		Intent intent = new Intent(c,TimerReceiver.class);//再度呼び出すクラス内部で設定・新規作成
		intent.putExtra("timerRun", num);
		// The type "alarm" plus the number makes each schedule's intent distinct under
		// Intent.filterEquals, which ignores extras. Schedules therefore keep separate alarms, and
		// rebooking one replaces only its own.
		intent.setType("alarm" + num);
		PendingIntent sender = PendingIntent.getBroadcast(c, 0, intent, 0);//再度設定


		//アラーム呼び出し・次回呼び出し用
		AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), sender);//上記の内容で設定

	}

}
