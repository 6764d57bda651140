/*
 * Runs a background Android service that raises or lowers loudness through a global Equalizer and
 * keeps that level in step with calls, camera use, headset plugging and ringer-mode presets.
 * onCreate sets up the equalizer, a broadcast receiver and a phone-state listener. These share one
 * SharedPreferences file that holds the current preset, the extra-volume stage and the volumes
 * saved for each preset. onStartCommand dispatches action strings built from the app package name,
 * sent by the foreground notification's buttons and by other callers; they toggle the boost,
 * switch presets or open a draggable overlay window. A background thread that counts keepCount
 * down closes the overlay, and the touch, seek-bar and ad callbacks keep resetting that count.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.nend.android.NendAdIconLayout;
import net.nend.android.NendAdIconLoader;
import net.nend.android.NendAdIconView;

/**
 * Service that owns the equalizer, the notification and the overlay window, and acts as the touch
 * listener for the overlay's move handle.
 */
public class EqService extends Service implements OnTouchListener {
	private static final String	TAG									= EqService.class.getSimpleName();
	private static final String	PREFERRENCES_FILE_NAME				= "PrefrencesFile";
	private static final String	PLUGIN_PREFERRENCES_FILE_NAME		= "PluginData";
	
	private static final String	AD_PUB_ID							= "ca-app-pub-0000000000000000/0000000000";
	private static final int	NOTIFICATION_ID						= 45668;
	private static final String	EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF_ACTION	= "EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF";
	private static final String	OTHER_PACKAGE						= "jp.Zenvidor.ExtraVolumePlugin";
	
	private static String PRESET_KEY_HEADSET = "headset";
	private static String PRESET_KEY_SILENT = "silent";
	private static String PRESET_KEY_MANNER = "manner";
	private static String PRESET_KEY_SET00 = "set00";
	private static String PRESET_KEY_SET01 = "set01";
	private static String PRESET_KEY_SET02 = "set02";
	
	private String EXTRAVOLUMECONFIGPACKAGE = "jp.Zenvidor.ExtraVolumeConfig";
	private String STATUS_BAR_ON_ACTION,STATUS_BAR_OFF_ACTION;
	private String OVERLAY_ON_ACTION,OVERLAY_OFF_ACTION;
	private String SET_EXTRAVOLUME_ACTION;
	private String SET_PRESET_ACTION;
	private String EXTRA_SWITCH_ACTION;
	private String OPEN_EDIT_ACTION;
	private Equalizer				myEq;
	private BassBoost				mBassBoost;
	private Virtualizer				mVirtualizer;
	/**
	 * Number of extra-volume steps; a stage runs from 0 to 20, stage 10 leaves every band at the
	 * middle of its range, and the UI shows stage minus 10, so -10 to +10.
	 */
	int								EXTRA_VOLUME_STAGE					= 20;
	/**
	 * Stage restored when a call ends; the phone listener fills it before flattening the
	 * equalizer.
	 */
	short							saveStage							= (short) (EXTRA_VOLUME_STAGE / 2);
	private short					maxLevel;
	private short					minLevel;
	/**
	 * Seconds left before the overlay thread closes the window; handlers raise it (99 while
	 * dragging, 1000 while a seek bar is held) to keep the overlay open.
	 */
	int								keepCount;
	int								extraVolume							= EXTRA_VOLUME_STAGE / 2;
	int								mediaVolume;
	int								maxMediaVolume;
	String							receive								= "";
	String							presetKey							= "";
	boolean							incomingCall;
	boolean							calling;
	public static boolean			isRunning;
	boolean							isExtraVolumeConfigPackage;
	boolean							disableAd							= false;
	/**
	 * True while the headset preset is active; it blocks ringer-mode preset switching and tells
	 * onDestroy to restore the preset saved before plugging in.
	 */
	boolean							headsetAutoChanging					= false;
	/**
	 * Cleared when onCreate fails, which turns setEqualizerLevel into a no-op.
	 */
	boolean							ready								= true;
	/**
	 * Starts false so the first ringer-mode broadcast after creation, or after an explicit preset
	 * change, does not switch presets.
	 */
	boolean							presetAutoChangeReady;
	BroadcastReceiver				mybroadcast;
	PhoneStateListener				listener;
	Thread							keepThread;
	
	// 前回のタッチ位置
	private int						oldx, oldy;
	/**
	 * Screen size last measured at the end of a drag, used to clamp the overlay position.
	 */
	private int						windowWidth							= 9999, windowHeight = 9999;
	
	SharedPreferences				sp;
	SharedPreferences				pluginSp;
	AudioManager					am;
	ArrayList<String>				actions;
	WindowManager					wm;
	LinearLayout					layout;
	WindowManager.LayoutParams		wmlp;
	View							overlayView;
	NotificationManager notificationManager;
	private Notification notification;
	NendAdIconLayout nend;
	SeekBar seekBar1;
	SeekBar seekBar2;
	ToggleButton checkboxEnable;
	AdView adView;
	LinearLayout					layout_ad;
    ImageView iconExtra;
	private int 					orientation;
	
	
	/**
	 * Drags the overlay by the raw pointer delta between events, then on release clamps it on
	 * screen and stores the position per orientation so setupOverlayView can restore it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		// 動作の種類を取得
		switch (event.getAction()) {
			// オブジェクトが押さえられたら、位置の取得
			case MotionEvent.ACTION_DOWN:
				// Nothing moves on DOWN, but the assignments after the switch record this point,
				// so the first MOVE delta is measured from where the finger landed.
				break;
			// 移動したら、オブジェクトの位置を更新
			case MotionEvent.ACTION_MOVE:
				// Holds the overlay open while the finger is moving.
				keepCount = 99;
				// Adds the pointer movement since the previous event to the window offset; for
				// example, a move from x=300 to x=320 shifts wmlp.x by 20.
				int new_windowLeft = wmlp.x + (x - oldx);
				int new_windowTop = wmlp.y + (y - oldy);
				wmlp.x = new_windowLeft;
				wmlp.y = new_windowTop;
				wm.updateViewLayout(layout, wmlp);
				break;
			// 移動が終わったら、レイアウトを変更させる
			case MotionEvent.ACTION_UP:
				// Gives about two seconds after release before the overlay closes.
				keepCount = 2;
				Resources resources = getResources();
				Configuration config = resources.getConfiguration();
				// Orientation selects the stored position key; any other value keeps the last
				// orientation read.
				switch(config.orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						orientation = Configuration.ORIENTATION_PORTRAIT;
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						orientation = Configuration.ORIENTATION_LANDSCAPE;
						break;
				}
				MyLog.v(this, "overlayPoint" , "overlayPointX:" + wmlp.x + " Y:" + wmlp.y);
				// 画面からはみ出す分を制御させる
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				windowWidth = metrics.widthPixels;
				windowHeight = metrics.heightPixels;
				// The bounds treat x and y as offsets from the screen centre: with width 1080 and
				// layout width 480, x is held between -300 and 300, which keeps the whole layout
				// visible.
				if (wmlp.x < (layout.getWidth() - windowWidth) / 2) {
					wmlp.x = (layout.getWidth() - windowWidth) / 2;
				} else if (wmlp.x > (windowWidth - layout.getWidth()) / 2) {
					wmlp.x = ( windowWidth - layout.getWidth()) / 2;					
				}
				if (wmlp.y < (layout.getHeight() - windowHeight) / 2) {
					wmlp.y = (layout.getHeight() - windowHeight) / 2;
				} else if (wmlp.y > (windowHeight - layout.getHeight()) / 2) {
					wmlp.y = (windowHeight - layout.getHeight()) / 2;					
				}
				// Keys end in the orientation constant, so portrait and landscape each keep their
				// own position.
				Editor edit = sp.edit();
				edit.putInt("overlayPointX" + orientation, wmlp.x);
				edit.putInt("overlayPointY" + orientation, wmlp.y);
				edit.commit();
				break;
		}
		// Stored for every event so the next MOVE computes its delta from this point.
		oldx = x;
		oldy = y;
		return true;
	}

	/**
	 * Refuses to run when the ExtraVolumeConfig package has a launcher activity; otherwise it
	 * builds the overlay window parameters, the equalizer, the receiver and the call listener,
	 * applies the saved stage and schedules the keep-alive alarm.
	 */
	@Override
	public void onCreate() {
		// 開始の時付け、自分がExtraVolumeConfigのプラグインであるかないか判断し、それを記録する。もしそうであれば更新をうながす。
		PackageManager packageManager = getPackageManager();
		// Lists launcher activities of every installed app to look for the config package.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> appInfo = packageManager.queryIntentActivities(intent, 0);
		if (appInfo != null) {
			for (final ResolveInfo info : appInfo) {
				if (info.activityInfo.packageName.equals(EXTRAVOLUMECONFIGPACKAGE)) {
					isExtraVolumeConfigPackage = true;
  					Toast.makeText(this, getString(R.string.app_name) + ":\n" + getString(R.string.extravolumeconfig_error), Toast.LENGTH_LONG).show();
  					// isExtraVolumeConfigPackage stays true, so onStartCommand ignores every later
  					// intent while the service is stopping.
  					stopSelf();
  					return;
				}
			}
		}
		try {
			wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			// System-alert window that never takes focus and lets touches outside it pass to other
			// apps; it is reused each time the overlay opens.
			wmlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			MyLog.v(this, "EqService", "start");
			// Audio session 0 attaches the equalizer to the global output mix rather than to one
			// player.
			myEq = new Equalizer(Integer.MAX_VALUE, 0); // 最も高い優先度での起動を試みる
			MyLog.v(this, "myEq.hasControl()", "boolean:" + myEq.hasControl());
			myEq.setEnabled(true);
			actions = new ArrayList<String>();
			// アクションの登録
			actions.add("android.media.VOLUME_CHANGED_ACTION");
			actions.add(Intent.ACTION_CAMERA_BUTTON);
			actions.add("android.media.RINGER_MODE_CHANGED");
			actions.add(Intent.ACTION_HEADSET_PLUG);
	
			mybroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The camera button sets the equalizer flat, and a polling thread restores the
					// level once the camera app leaves the foreground.
					if (intent.getAction().equals(Intent.ACTION_CAMERA_BUTTON)) {
						// カメラボタンが押された時にイコライザの設定を0(表示値)にする
						MyLog.v(context, "ACTION_CAMERA_BUTTON", "ACTION_CAMERA_BUTTON");
						if (sp.getBoolean("checkbox_cambutton_management", false)) {
							setEqualizerLevel(EXTRA_VOLUME_STAGE / 2);
							startCheckCameraApp(context);
						}
					} else if (intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
						// Ringer changes are ignored during a call, when the feature is off, and
						// on the first delivery after presetAutoChangeReady was cleared.
						if (!calling && sp.getBoolean("checkbox_volume_management", false) && presetAutoChangeReady) {
							// プリセットとのオート判定
							if (!headsetAutoChanging) {
								int mode = am.getRingerMode();
								switch (mode) {
									case AudioManager.RINGER_MODE_SILENT:
										presetKey = PRESET_KEY_SILENT;
										break;
									case AudioManager.RINGER_MODE_VIBRATE:
										presetKey = PRESET_KEY_MANNER;
										break;
									case AudioManager.RINGER_MODE_NORMAL:
										// Normal mode returns to the last preset the user picked
										// that was not silent or manner, falling back to set00.
										presetKey = sp.getString("last_preset_key", PRESET_KEY_SET00);
										break;
								}
								// The preset key is stored before changePresetMode runs, so the
								// equalizer and the stream volumes follow the preset named here.
								sp.edit().putString("preset_key", presetKey).commit();
								changePresetMode(presetKey);
								if (sp.getBoolean("checkbox_enable", false) || sp.getBoolean("checkbox_notification", false)) {
									notifyNotificationTurnOn(sp.getBoolean("checkbox_enable", false), sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
								}								
							}
						}
						// Set after every ringer broadcast, including skipped ones, so only the
						// one broadcast that follows a clear is ignored.
						presetAutoChangeReady = true;
					} else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
						// VOLUME変更を大まかなキャッチをした時
						int type = (Integer) (intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_TYPE"));
						// The stream type and new level are stored under
						// preset_<presetKey>_<type>, for example preset_set00_3 for media volume,
						// which is the key loadVolumesPreset reads back.
						int newLevel = (Integer) (intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE"));
						int preLevel = (Integer) (intent.getExtras().get("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE"));
						// 音量変更を記録する
						saveVolumesParam(presetKey, type, newLevel);
						MyLog.v(context, "volumeChanged", "type:" + type + "  new:" + newLevel + "  pre" + preLevel);
						// 音量がゼロになったら、Overlayを呼ぶ
						if (newLevel == 0 && preLevel != newLevel && sp.getBoolean("checkbox_call_by_volumeoff", false)) {
							// Starts this service with OVERLAY_ON_ACTION, so dropping to zero
							// volume shows the overlay when that option is on.
							Intent call_intent = new Intent();
							call_intent.setClassName(getString(R.string.app_package), getString(R.string.app_package) + ".EqService");
							call_intent.setAction(OVERLAY_ON_ACTION);
							PendingIntent pending_on_intent = PendingIntent.getService(context, 0, call_intent, 0);
							try {
								pending_on_intent.send();
							} catch (CanceledException e) {
								e.printStackTrace();
							}
						}
						// メディア音量のシークバーを動かす
						if (overlayView != null && type == AudioManager.STREAM_MUSIC) {
							// Moves the media bar to the new level; setProgress is not fromUser,
							// so the bar's listener does not set the volume again.
							try {
								seekBar2.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
								keepCount = 2;
							} catch (Exception e) {
							}
						}
					} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
						// Headsetが挿入された時の自動変更
						if (calling) {
							
						} else {
							// A state extra above 0 means plugged in. Plugging in saves the
							// current preset and switches to the headset preset, and unplugging
							// restores the saved one.
							if (sp.getBoolean("checkbox_headset_management", false)) {
								boolean headsetPlugged = false;
								if (intent.getIntExtra("state", 0) > 0) {
									headsetPlugged = true;
								}
								if (headsetPlugged) {
									// Set before changePresetMode, whose switch to normal ringer
									// mode fires a ringer broadcast that this flag makes the
									// receiver ignore.
									headsetAutoChanging = true;
									sp.edit().putString("last_headset_preset_key", presetKey).commit();
									presetKey = PRESET_KEY_HEADSET;
									sp.edit().putString("preset_key", presetKey).commit();
									changePresetMode(presetKey);
								} else {
									headsetAutoChanging = false;
									presetKey = sp.getString("last_headset_preset_key", PRESET_KEY_SET00);
									sp.edit().putString("preset_key", presetKey).commit();
									changePresetMode(presetKey);
								}
								if (sp.getBoolean("checkbox_enable", false) || sp.getBoolean("checkbox_notification", false)) {
									notifyNotificationTurnOn(sp.getBoolean("checkbox_enable", false), sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
								}
							}
						}
					}
				}
			};
			// One filter per action; the camera-button filter gets the highest priority.
			for (int i = 0; i < actions.size(); i++) {
				IntentFilter iFilter = new IntentFilter(actions.get(i));
				if (actions.get(i).equals(Intent.ACTION_CAMERA_BUTTON)) {
					iFilter.setPriority(Integer.MAX_VALUE);
				}				
				// No action in the list above matches PACKAGE_REPLACED or PACKAGE_ADDED, so no
				// filter here gets the package scheme.
				boolean actionAdded = (actions.get(i).equals(Intent.ACTION_PACKAGE_REPLACED));
				actionAdded |= (actions.get(i).equals(Intent.ACTION_PACKAGE_ADDED));
				if (actionAdded) {
					iFilter.addDataScheme("package");
				}
				registerReceiver(mybroadcast, iFilter);
			}
			
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Actions are prefixed with the app package from resources, and the same strings are
			// used for the notification's pending intents.
			STATUS_BAR_ON_ACTION = getString(R.string.app_package) + "_STATUS_BAR_ON";
			STATUS_BAR_OFF_ACTION = getString(R.string.app_package) + "_STATUS_BAR_OFF";
			OVERLAY_ON_ACTION = getString(R.string.app_package) + "_OVERLAY_ON";
			OVERLAY_OFF_ACTION = getString(R.string.app_package) + "_OVERLAY_OFF";
			SET_EXTRAVOLUME_ACTION = getString(R.string.app_package) + "_SET_EXTRAVOLUME";
			SET_PRESET_ACTION = getString(R.string.app_package) + "_SET_PRESET";
			EXTRA_SWITCH_ACTION = getString(R.string.app_package) + "_EXTRA_SWITCH";
			OPEN_EDIT_ACTION = getString(R.string.app_package) + "_OPEN_EDIT";
			super.onCreate();
			am = (AudioManager) getSystemService(AUDIO_SERVICE); // オーディオマネージャーの取得
			sp = getSharedPreferences(PREFERRENCES_FILE_NAME, MODE_PRIVATE); // イコライザの設定値
			// Restores the preset and stage saved in preferences, writing the stage back so the
			// key exists for later reads.
			presetKey = sp.getString("preset_key", PRESET_KEY_SET00);
			extraVolume = sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2);
			Editor edit = sp.edit();
			edit.putInt("extra_volume", extraVolume);
			edit.commit();
			// Seeds saveStage with the stored stage in case a call ends before any call saved one.
			saveStage = (short) sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2); // 元のSTAGE値を保存
			keepCount = 0;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Flattens the equalizer during calls when checkbox_stop_calling is on and restores it
			// on idle. For example, at stage 15 RINGING saves 15 and sets 10, OFFHOOK keeps that
			// saved 15 because incomingCall is set, and IDLE sets 15 again.
			listener = new PhoneStateListener() {

	
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					// 着信を待機している間
						case TelephonyManager.CALL_STATE_RINGING:
							if (sp.getBoolean("checkbox_enable", false)) {
								if (sp.getBoolean("checkbox_stop_calling", true)) {
									incomingCall = true;
									saveStage = getEqualizerLevel();
									setEqualizerLevel(EXTRA_VOLUME_STAGE / 2);
								}
							}
							break;

						// 通話中
						case TelephonyManager.CALL_STATE_OFFHOOK:
							if (sp.getBoolean("checkbox_enable", false)) {
								if (sp.getBoolean("checkbox_stop_calling", true)) {
									// For an outgoing call there was no RINGING, so the stage is
									// saved here; after an incoming call saveStage already holds
									// the pre-call level and reading now would give the flat 10.
									if (!incomingCall) saveStage = getEqualizerLevel();
									setEqualizerLevel(EXTRA_VOLUME_STAGE / 2);
									calling = true;
								}
							}
							break;

						// 何もしていない時
						case TelephonyManager.CALL_STATE_IDLE:
							if (sp.getBoolean("checkbox_enable", false)) {								
								if (sp.getBoolean("checkbox_stop_calling", true)) {
									setEqualizerLevel(saveStage);
									incomingCall = false;
									calling = false;
								}
							}
							break;
					}
				}
			};
			// Applies the saved stage at startup only when the boost is on.
			if (sp.getBoolean("checkbox_enable", false)) setEqualizerLevel(saveStage);			
			if (sp.getBoolean("checkbox_enable", false) || sp.getBoolean("checkbox_notification", false)) {
				notifyNotificationTurnOn(sp.getBoolean("checkbox_enable", false), sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
			}
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			// Every exception above lands in the catch, which sets ready to false; onCreate still
			// returns normally.
			setKeepServiceAlarm();
		} catch (Exception e) {
			MyLog.v(this, "error", e.toString());
			Toast.makeText(this, getString(R.string.eq_error), Toast.LENGTH_LONG).show();
			ready = false;
		}
	}	
	
	/**
	 * Stores one volume of a preset under preset_<key>_<type>; the type -1 stands for the
	 * extra-volume stage.
	 */
	private void saveVolumesParam(String preset_key, int volume_type, int volume) {
		Editor editor = sp.edit();
		editor.putInt("preset_" + preset_key + "_" + volume_type, volume);
		editor.commit();
	}
	/**
	 * Stores whether the boost is on for a preset, under preset_<key> with no suffix.
	 */
	private void saveEnableParam(String preset_key, boolean b) {
		Editor editor = sp.edit();
		editor.putBoolean("preset_" + preset_key, b);
		editor.commit();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents with no action, or an action that matches no branch, only keep the service
		// sticky.
		if (!isExtraVolumeConfigPackage) {
			String intentString = null;
			if (intent != null) intentString = intent.getAction();
			if (intentString != null) {
				if (intentString.equals(STATUS_BAR_ON_ACTION)) {
					notifyNotificationTurnOn(sp.getBoolean("checkbox_enable", false), sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
				} else if (intentString.equals(STATUS_BAR_OFF_ACTION)) {
					// The notification is removed only when both the boost and the notification
					// option are off; otherwise it is redrawn.
					if (!sp.getBoolean("checkbox_enable", false) && !sp.getBoolean("checkbox_notification", false)) {
						notifyNotificationTurnOff();
					} else {
						notifyNotificationTurnOn(sp.getBoolean("checkbox_enable", false), sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
					}
				} else if (intentString.equals(OVERLAY_ON_ACTION)) {
					callOverlayWindow();
				} else if (intentString.equals(OVERLAY_OFF_ACTION)) {
					// Closes the overlay at once; the countdown thread then finds overlayView null
					// and does nothing.
					if (overlayView != null) {
						wm.removeView(layout);
						overlayView = null;
					}
				} else if (intentString.equals(SET_EXTRAVOLUME_ACTION)) {
					// Applies the stage sent by the caller and updates the notification text,
					// without storing the stage in preferences.
					extraVolume = intent.getExtras().getInt("extravolume_value");
					setEqualizerLevel(extraVolume);
					if (sp.getBoolean("checkbox_enable", false) || sp.getBoolean("checkbox_notification", false)) {
						notifyNotificationTurnOn(sp.getBoolean("checkbox_enable", false), extraVolume - 10);
					}
				} else if (intentString.equals(SET_PRESET_ACTION)) {
					// changePresetMode sets the ringer mode, and clearing this flag makes the
					// receiver skip the ringer broadcast that follows instead of switching presets
					// again.
					presetAutoChangeReady = false;
					String newPresetKey = intent.getStringExtra("preset_key");
					changePresetMode(newPresetKey);
					presetKey = newPresetKey;
					// Read after changePresetMode, which reads the same key, so the notification
					// matches the state just applied.
					boolean enable = sp.getBoolean("preset_" + presetKey, false);
					sp.edit().putString("preset_key", presetKey).commit();
					// Silent and manner are left out of last_preset_key so returning to normal
					// ringer mode restores a regular preset.
					if (!newPresetKey.equals(PRESET_KEY_SILENT) && !newPresetKey.equals(PRESET_KEY_MANNER)) {
						sp.edit().putString("last_preset_key", presetKey).commit();
					}
					// プリセットごとのON/OFF判定
					if (enable || sp.getBoolean("checkbox_notification", false)) {
						notifyNotificationTurnOn(enable, sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
					}
					MyLog.v(this, "SET_PRESET_ACTION", "presetKey = " + presetKey);
				} else if (intentString.equals(EXTRA_SWITCH_ACTION)) {
					// With the overlay open, toggling its button lets the button's listener store
					// and apply the change; without the overlay the same steps are done here.
					if (overlayView != null) {
						checkboxEnable.setChecked(!checkboxEnable.isChecked());
					} else {						
						boolean extra = !sp.getBoolean("checkbox_enable", false);
						sp.edit().putBoolean("checkbox_enable", extra).commit();
						if (extra) {
							setEqualizerLevel(sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2));
							notifyNotificationTurnOn(extra, sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
						} else {
							setEqualizerLevel(EXTRA_VOLUME_STAGE / 2);
							if (sp.getBoolean("checkbox_notification", false)) {
								notifyNotificationTurnOn(extra, sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2) - 10);
							} else {
								notifyNotificationTurnOff();								
							} 
						}
					}
					// Collapses the status-bar panel after a notification button is tapped.
					closeNotifications();
					MyLog.v(this, "EXTRA_SWITCH_ACTION", "intentString = " + intentString);
				} else if (intentString.equals(OPEN_EDIT_ACTION)) {
					// Opens the overlay or the full equalizer activity, depending on the user's
					// overlay option.
					if (sp.getBoolean("checkbox_overlay", false)) {
						callOverlayWindow();
					} else {
						Intent intentEq = new Intent();
						intentEq.setClass(getApplicationContext(), AudioEqualizerActivity.class);
						intentEq.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intentEq);
					}
					closeNotifications();
				}
			}
		}
		// Asks the system to restart the service after it is killed.
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Sets the countdown to five seconds, which also extends an overlay that is already open. Only
	 * when no overlay exists does it build one, add it to the window manager and start the thread
	 * that removes it once keepCount runs out.
	 */
	private void callOverlayWindow() {
		keepCount = 5;
		if (overlayView == null) {
			setupOverlayView();
			wm.addView(layout, wmlp);
			// A countdown left from an overlay closed early would close this one too.
			if (keepThread != null) keepThread.interrupt();
			// Each loop pass sleeps one second and decrements keepCount, so the window closes
			// about keepCount seconds after the last reset; an interrupt ends the thread without
			// closing the window.
			keepThread = new Thread(new Runnable() {
				public void run() {
					try {
						while(keepCount-- > 0) Thread.sleep(1000);
						// The overlay may already be closed by the close button or an ad tap, so
						// it is checked again before removal.
						if (overlayView != null) {
							stopAds();
							
							wm.removeView(layout);
							overlayView = null;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			keepThread.start();
		}
	}

	/**
	 * Maps silent and manner to their ringer modes, maps every other key including headset to
	 * normal, then loads that preset's stage and stream volumes.
	 */
	private void changePresetMode(String newPresetType) {
		if (newPresetType.equals(PRESET_KEY_SILENT)) {
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else if (newPresetType.equals(PRESET_KEY_MANNER)) {
			am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} else am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		loadVolumesPreset(newPresetType);
	}

	/**
	 * Applies a preset: the stored stage (default 10) and enable flag drive the equalizer and the
	 * overlay controls, then each stream volume is restored.
	 */
	private void loadVolumesPreset(String presetType) {
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		extraVolume = sp.getInt("preset_" + presetType + "_-1", EXTRA_VOLUME_STAGE/2);
		boolean enable = sp.getBoolean("preset_" + presetType, false);

		if (overlayView != null) {
			// OVERLAYが開いていたら設定を反映させる。
			seekBar1.setProgress(extraVolume);
			checkboxEnable.setChecked(enable);
		}
		// A disabled preset leaves the equalizer flat at stage 10 but still keeps its stored
		// stage.
		if (enable) setEqualizerLevel(extraVolume);
		else setEqualizerLevel(EXTRA_VOLUME_STAGE / 2);
		// The global extra_volume and checkbox_enable are overwritten so the rest of the service
		// follows this preset. Each stream volume below defaults to the current volume, so a
		// stream the preset never saved stays as it is.
		Editor edit = sp.edit();
		edit.putInt("extra_volume", extraVolume);
		edit.putBoolean("checkbox_enable", enable);
		edit.commit();
		// 音量も設定する
		mySetStreamVolume(presetType, AudioManager.STREAM_VOICE_CALL, sp.getInt("preset_" + presetType + "_0", am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)));
		mySetStreamVolume(presetType, AudioManager.STREAM_RING, sp.getInt("preset_" + presetType + "_2", am.getStreamVolume(AudioManager.STREAM_RING)));
		mySetStreamVolume(presetType, AudioManager.STREAM_NOTIFICATION, sp.getInt("preset_" + presetType + "_5", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)));
		mySetStreamVolume(presetType, AudioManager.STREAM_MUSIC, sp.getInt("preset_" + presetType + "_3", am.getStreamVolume(AudioManager.STREAM_MUSIC)));
		mySetStreamVolume(presetType, AudioManager.STREAM_ALARM, sp.getInt("preset_" + presetType + "_4", am.getStreamVolume(AudioManager.STREAM_ALARM)));
	}

	/**
	 * Sets a stream unless it is already at 0 and the preset is silent or manner, so those presets
	 * leave muted streams muted.
	 */
	private void mySetStreamVolume(String presetType, int type, int value) {
		// 現在の音量が0で、プリセットがSILENTまたはMANNERなら音量設定しない。
		if (am.getStreamVolume(type) != 0) {
			// A stream that is not muted always takes the stored value, including 0.
			am.setStreamVolume(type, value, 0);
		} else if (presetType.equals(PRESET_KEY_MANNER) || presetType.equals(PRESET_KEY_SILENT)) {
		} else {
			// A muted stream in a regular preset with stored value 0 is set to 1 and then lowered
			// by one step through adjustStreamVolume.
			if (value == 0) {
				am.setStreamVolume(type, 1, 0);
				am.adjustStreamVolume(type, AudioManager.ADJUST_LOWER, 0);				
			} else am.setStreamVolume(type, value, 0);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
        return true;
	}

	/**
	 * Releases the equalizer and unregisters the receiver and the call listener; each is guarded
	 * because onCreate may have returned before creating it.
	 */
	@Override
	public void onDestroy() {
		if (myEq != null) myEq.release();
		myEq = null;
		isRunning = false;
		if (mybroadcast != null) unregisterReceiver(mybroadcast);
		if (listener != null) ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		if (sp != null && headsetAutoChanging) {
			// While the headset preset is active, the stored preset goes back to the one saved
			// before the plug-in. PRESET_KEY_SET00 is the default.
			presetKey = sp.getString("last_headset_preset_key", PRESET_KEY_SET00);
			sp.edit().putString("preset_key", presetKey).commit();
		}
	}
	@Override
	public void onRebind(Intent intent) {
	}

	/**
	 * Type -1 sets the extra-volume stage; any other type is an AudioManager stream type set
	 * directly. Nothing happens when the equalizer was never created.
	 */
	public void setNewVolume(int type, int level) {
		if (myEq != null) {
			switch(type) {
				case -1: // イコライザー
					setEqualizerLevel(level);
					break;
				default: // それ以外
					am.setStreamVolume(type, level, 0);
				break;
			}
		}
	}
	
	/**
	 * Spreads a stage from 0 to 20 over every band. With a range of -1500 to 1500 and stage 15,
	 * middle bands get -1500 + 3000*15/20 = 750, while the lowest and highest bands use stage+2,
	 * giving 1050.
	 */
	public void setEqualizerLevel(int stage) {
		if (myEq != null && ready) {
			maxLevel = myEq.getBandLevelRange()[1]; // 最大値の取得
			minLevel = myEq.getBandLevelRange()[0]; // 最小値の取得
			short bands = myEq.getNumberOfBands(); // バンドの段階を取得
			for (short i = 0; i < bands; i++) {
				short stageLevel;
				// Only the edge bands can pass the range, because the +2 offset or the inverted
				// formula can exceed it; for example stage 20 gives 1800, which is clamped to
				// 1500.
				if (i == 0 || i == bands-1) {
					if (i == 0) { // 一番低いバンド
						if (sp.getBoolean("checkbox_special_tuning", false)) {
							// Special tuning inverts the lowest band: stage 15 gives (20-15+2)=7,
							// so -1500 + 3000*7/20 = -450, cutting bass as the rest rises.
							stageLevel = (short) (minLevel + (maxLevel - minLevel) * (EXTRA_VOLUME_STAGE - stage + EXTRA_VOLUME_STAGE/10) / EXTRA_VOLUME_STAGE);
						} else {
							stageLevel = (short) (minLevel + (maxLevel - minLevel) * (EXTRA_VOLUME_STAGE/10 + stage) / EXTRA_VOLUME_STAGE);							
						}
					} else { // 一番高いバンド
						stageLevel = (short) (minLevel + (maxLevel - minLevel) * (EXTRA_VOLUME_STAGE/10 + stage) / EXTRA_VOLUME_STAGE);
					}
					// 一番大きい値か一番小さい値を超えてはいけない
					if (stageLevel > maxLevel) stageLevel = maxLevel;
					else if (stageLevel < minLevel) stageLevel = minLevel;
				} else {
					// Middle bands map the stage linearly with no clamp, since a stage from 0 to
					// 20 stays inside the range.
					stageLevel = (short) (minLevel + (maxLevel - minLevel) * stage / EXTRA_VOLUME_STAGE);
				}

				// A band the effect refuses to set is skipped so the remaining bands are still
				// written.
				try {
					myEq.setBandLevel(i, stageLevel);
				} catch (UnsupportedOperationException e) {}
			}
		}
	}

	/**
	 * Reads the stage back from the middle band only, as level*20/(max-min)+10. For example, 750
	 * in a range of -1500 to 1500 gives 750*20/3000+10 = 15; this inverts setEqualizerLevel only
	 * when the range is centred on zero.
	 */
	public short getEqualizerLevel() {
		short extraVolumeLevel;
		if (myEq != null) {
			maxLevel = myEq.getBandLevelRange()[1]; // 最大値の取得
			minLevel = myEq.getBandLevelRange()[0]; // 最小値の取得
			short bands = myEq.getNumberOfBands(); // バンドの段階を取得
			// Integer division truncates toward zero, so a level that lies between two stages
			// rounds toward stage 10.
			extraVolumeLevel = (short) ((myEq.getBandLevel((short) (bands / 2)) * EXTRA_VOLUME_STAGE / (maxLevel - minLevel)) + EXTRA_VOLUME_STAGE / 2);			
		} else {
			extraVolumeLevel = (short) (EXTRA_VOLUME_STAGE / 2);
		}
		return extraVolumeLevel;
	}
	
	/**
	 * Builds the foreground notification: a custom view whose switch text sends
	 * EXTRA_SWITCH_ACTION and whose open text sends OPEN_EDIT_ACTION, with a green or gray icon
	 * and the shown stage or a disabled label.
	 */
	public void notifyNotificationTurnOn(boolean enable, int extraStage) {
		Intent extraSwitchIntent = new Intent();
		Intent openIntent = new Intent();
		extraSwitchIntent.setClassName(getString(R.string.app_package), getString(R.string.app_package) + ".EqService");
		extraSwitchIntent.setAction(EXTRA_SWITCH_ACTION);
		// Both pending intents use request code 0, but their actions differ, so the system keeps
		// them as separate intents.
		PendingIntent extraSwitchPendingIntent = PendingIntent.getService(this, 0, extraSwitchIntent, 0);
		openIntent.setClassName(getString(R.string.app_package), getString(R.string.app_package) + ".EqService");
		openIntent.setAction(OPEN_EDIT_ACTION);
		PendingIntent openPendingIntent = PendingIntent.getService(this, 0, openIntent, 0);

		// SDKバージョンが11以上なら
		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_layout);
		try {
			int icon;
			if (enable) icon = R.drawable.icon_green;
			else icon = R.drawable.icon_gray;
			// Tests for Notification.Builder; without that class, the catch builds a plain
			// notification that only opens the editor.
			Class.forName("android.app.Notification$Builder");
			notification = new Notification.Builder(this).setContent(rv).setSmallIcon(icon).getNotification();
			notification.contentView.setOnClickPendingIntent(R.id.switchText, extraSwitchPendingIntent);
			notification.contentView.setOnClickPendingIntent(R.id.openText, openPendingIntent);
			notification.contentView.setImageViewResource(R.id.notification_icon, icon);
			String statusStr = getString(R.string.extra) + " : ";
			if (enable) {
				statusStr += extraStage;
			} else statusStr += getString(R.string.disable);
			notification.contentView.setTextViewText(R.id.status_text, statusStr);
		} catch (ClassNotFoundException e) {
			notification = new Notification(R.drawable.icon_gray, null, System.currentTimeMillis());
			notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), getString(R.string.notification_text), openPendingIntent);
		}
		// Posting as foreground both shows the notification and keeps the service in the
		// foreground; calling it again replaces the notification under the same id.
		startForeground(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Collapses the status-bar panel through the hidden StatusBarManager by reflection, calling
	 * collapsePanels on newer releases and collapse on older ones.
	 */
	private void closeNotifications() {
		try {
			Object statusBarService = getBaseContext().getSystemService("statusbar");
			Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
			Method collapse = null;
			// Below Ice Cream Sandwich no method is chosen, collapse stays null, and the invoke
			// throws into the empty catch.
			if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
				collapse = statusBarManager.getMethod("collapsePanels");
			} else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				collapse = statusBarManager.getMethod("collapse");
			}
			collapse.invoke(statusBarService);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Leaves the foreground state and removes the notification.
	 */
	public void notifyNotificationTurnOff() {
		stopForeground(true);
	}
	
	/**
	 * Builds the overlay content at the position stored for the current orientation. It picks an
	 * ad-free, Japanese or English layout, then wires the move handle, close button, extra-volume
	 * and media seek bars, and the enable toggle.
	 */
	public void setupOverlayView(){
		DisplayMetrics metrics = new DisplayMetrics();
		Display disp = wm.getDefaultDisplay();
		disp.getMetrics(metrics);
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		switch(config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				orientation = Configuration.ORIENTATION_PORTRAIT;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation = Configuration.ORIENTATION_LANDSCAPE;
				break;
		}
		// Positions default to 0,0, the centre offset, before the user has dragged the overlay in
		// this orientation.
		wmlp.x = sp.getInt("overlayPointX" + orientation, 0);
		wmlp.y = sp.getInt("overlayPointY" + orientation, 0);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// 広告削除のプラグインを探す
		try {
			// Reads the ad-removal flag from the plugin package's shared preferences; without the
			// plugin, disableAd keeps its previous value.
			Context pluginContext = createPackageContext(OTHER_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
			pluginSp = pluginContext.getSharedPreferences(PLUGIN_PREFERRENCES_FILE_NAME,  Context.MODE_MULTI_PROCESS);
			disableAd = pluginSp.getBoolean("extra_volume_ad_disable", false);
		} catch (NameNotFoundException e) {
		}
		if (disableAd) {
			// 広告削除のプラグインがあるのなら広告無しのoverlayをつくる
			overlayView = layoutInflater.inflate(R.layout.overlay_no_ad, null);
			layout.addView(overlayView);
		} else if (Locale.getDefault().getISO3Language().equals("jpn")) {
			// The Japanese layout carries icon ads, and tapping an icon closes the overlay.
			overlayView = layoutInflater.inflate(R.layout.overlay_jpn, null);
			nend = (NendAdIconLayout) overlayView.findViewById(R.id.overlay_nend);
			nend.setOnClickListner(new NendAdIconLoader.OnClickListner() {
				@Override
				public void onClick(NendAdIconView iconView) {
					// 広告アイコンがタップされたら、overlayを閉じる
					if (overlayView != null){
						stopAds();
						wm.removeView(layout);
						overlayView = null;
					}
				}
			});
			layout.addView(overlayView);
		} else {
			// Other locales get a banner below the controls. A loaded ad resets the countdown to
			// four seconds, and an opened ad to one second.
			overlayView = layoutInflater.inflate(R.layout.overlay_en, null);
			adView = new AdView(this);
			adView.setAdUnitId(AD_PUB_ID);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
					keepCount = 1;
				}

				@Override
				public void onAdLoaded() {
					keepCount = 4;
				}
			});
			
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			layout.addView(overlayView);
			layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// These views are looked up in whichever layout was inflated, so each of the three layouts
		// must provide these ids.
		ImageView move = (ImageView) overlayView.findViewById(R.id.overlay_move);
		move.setImageResource(R.drawable.icon_move);
		move.setScaleType(ImageView.ScaleType.FIT_CENTER);
		move.setOnTouchListener(this);
		Button closeButton = (Button) overlayView.findViewById(R.id.overlay_close);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// overlayを完全に終了
				if (overlayView != null){
					stopAds();
					wm.removeView(layout);
					overlayView = null;
				}
			}
		});
		ImageView logo = (ImageView) overlayView.findViewById(R.id.overlay_logo);
		logo.setImageResource(R.drawable.logo);
    	logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// 拡張音量のバー
		extraVolume = sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2);
		// The extra bar starts at the stored stage, shows stage minus 10, and is disabled while
		// the boost is off.
		TextView stv1 = (TextView) overlayView.findViewById(R.id.overlay_extra_text_view);
		stv1.setText(String.valueOf(extraVolume-10));
		seekBar1 = (SeekBar) overlayView.findViewById(R.id.overlay_extra_seekbar);
		seekBar1 = setSeekBarConfig(seekBar1, EXTRA_VOLUME_STAGE, extraVolume, -1, stv1);
		seekBar1.setEnabled(sp.getBoolean("checkbox_enable", false));
		// メディアボリュームバー
		mediaVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The media bar's maximum is the stream's own maximum, so progress maps one to one onto
		// volume steps.
		maxMediaVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		TextView stv2 = (TextView) overlayView.findViewById(R.id.overlay_media_text_view);
		stv2.setText(mediaVolume + "/" + maxMediaVolume);
		seekBar2 = (SeekBar) overlayView.findViewById(R.id.overlay_media_seekbar);
		seekBar2 = setSeekBarConfig(seekBar2, maxMediaVolume, mediaVolume, AudioManager.STREAM_MUSIC, stv2);
		iconExtra = (ImageView) overlayView.findViewById(R.id.overlay_icon_extra);
		// Tapping the icon flips the toggle, which runs the toggle's listener below.
		iconExtra.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				checkboxEnable.setChecked(!checkboxEnable.isChecked());
			}
		});
		checkboxEnable = (ToggleButton) overlayView.findViewById(R.id.overlay_checkbox_enable);
		checkboxEnable.setChecked(sp.getBoolean("checkbox_enable", false));
		if (checkboxEnable.isChecked()) iconExtra.setImageResource(R.drawable.extra);
		else iconExtra.setImageResource(R.drawable.extra_off);
		// Stores the enable flag both globally and for the current preset, applies the bar's stage
		// or the flat stage 10, and updates the icon, text colour, notification and bar state.
		checkboxEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any toggle gives the overlay two more seconds.
				keepCount = 2;
				Editor edit = sp.edit();
				edit.putBoolean("checkbox_enable", checkboxEnable.isChecked());
				edit.commit();
				saveEnableParam(presetKey, checkboxEnable.isChecked());
				if (checkboxEnable.isChecked()) {
					setEqualizerLevel(seekBar1.getProgress());
					checkboxEnable.setTextColor(Color.WHITE);
					iconExtra.setImageResource(R.drawable.extra);
					notifyNotificationTurnOn(checkboxEnable.isChecked(), seekBar1.getProgress() - 10);
				} else {
					setEqualizerLevel(EXTRA_VOLUME_STAGE / 2);
					checkboxEnable.setTextColor(Color.GRAY);
					iconExtra.setImageResource(R.drawable.extra_off);
					if (!sp.getBoolean("checkbox_notification", false)) {
						notifyNotificationTurnOff();
					} else {
						notifyNotificationTurnOn(checkboxEnable.isChecked(), seekBar1.getProgress() - 10);
					}
				}				
				seekBar1.setEnabled(checkboxEnable.isChecked());
			}
		});

	}

	/**
	 * Sets the range and start value and installs a listener. The type decides the label (stage
	 * minus 10 for -1, otherwise value/max) and which setting setNewVolume changes; only user
	 * drags apply values, so setProgress calls from code do not feed back.
	 */
	public SeekBar setSeekBarConfig(SeekBar s, int max, int value, final int type, final TextView tv) {
		s.setMax(max);
		s.setProgress(value);
		s.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// extraバーか音量バー？
				if (type == -1) tv.setText(String.valueOf(progress - 10));
				else tv.setText(progress + "/" + seekBar.getMax());
				if (fromUser) {
					setNewVolume(type, progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Keeps the overlay open for as long as the bar is held.
				keepCount = 1000;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				keepCount = 2;
				// Only the extra bar is stored here; media volume is saved by the volume broadcast
				// that setStreamVolume triggers.
				if (type == -1) {
					Editor edit = sp.edit();
					edit.putInt("extra_volume", seekBar.getProgress());
					edit.commit();
					saveVolumesParam(presetKey, type, seekBar.getProgress());
				}
				// The notification always shows the extra bar's value, even after a media-bar
				// drag.
				if (checkboxEnable.isChecked() || sp.getBoolean("checkbox_notification", false)) {
					notifyNotificationTurnOn(checkboxEnable.isChecked(), seekBar1.getProgress() - 10);
				}
			}
		});
		return s;
	}
	
	/**
	 * Applies a preset's stored stage and stream volumes through setNewVolume, without changing
	 * the ringer mode or the enable flag; missing streams default to their current volume.
	 */
	public void setVolumesToPreset(String preset_key) {
		extraVolume = sp.getInt("preset_" + preset_key + "_-1", EXTRA_VOLUME_STAGE/2);
		Editor edit = sp.edit();
		edit.putInt("extra_volume", extraVolume);
		edit.commit();
		setNewVolume(-1, extraVolume);
		setNewVolume(AudioManager.STREAM_VOICE_CALL, sp.getInt("preset_" + preset_key + "_0", am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)));
		setNewVolume(AudioManager.STREAM_RING, sp.getInt("preset_" + preset_key + "_2", am.getStreamVolume(AudioManager.STREAM_RING)));
		setNewVolume(AudioManager.STREAM_NOTIFICATION, sp.getInt("preset_" + preset_key + "_5", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)));
		setNewVolume(AudioManager.STREAM_MUSIC, sp.getInt("preset_" + preset_key + "_3", am.getStreamVolume(AudioManager.STREAM_MUSIC)));
		setNewVolume(AudioManager.STREAM_ALARM, sp.getInt("preset_" + preset_key + "_4", am.getStreamVolume(AudioManager.STREAM_ALARM)));
	}
	
	/**
	 * Schedules a single wake-up broadcast with the keep-service action 15 minutes ahead, with
	 * seconds zeroed: a call at minute m, second 42 fires at minute m+15, second 0.
	 */
	public void setKeepServiceAlarm(){
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 15);
		cal.set(Calendar.SECOND, 0);
		Intent keepServiceIntent = new Intent();
		keepServiceIntent.putExtra("eventnum0", 0);
		keepServiceIntent.setAction(EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF_ACTION);
		// Request code 0 with the same action matches any earlier pending intent, so the alarm set
		// here replaces the earlier one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, keepServiceIntent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}
	
	/**
	 * Polls the foreground task every five seconds; when its package name contains neither
	 * "camera" nor "Camera", it restores the stored stage, or the flat stage 10 if the boost is
	 * off.
	 */
	private void startCheckCameraApp(Context c) {
		// カメラアプリの終了を監視するスレッドを起動する
		final Context context = c;
		Thread checkThread = new Thread(new Runnable() {				
			@SuppressWarnings("deprecation")
			public void run() {
				boolean cameraOn = true;
				while(cameraOn) {
					try {
						Thread.sleep(5000);
						MyLog.v(context, "startCheckCameraApp", "CHECK");
						ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
						// Only the top task is requested, so the check looks at whatever app is in
						// front.
						List<ActivityManager.RunningTaskInfo> runList = manager.getRunningTasks(1);
						if(runList != null) {
							for (ActivityManager.RunningTaskInfo run : runList) {
								if (run.topActivity.getPackageName().indexOf("camera") == -1 && run.topActivity.getPackageName().indexOf("Camera") == -1) {
									cameraOn = false;
								}
						   }
						}
					} catch (InterruptedException e) {
						cameraOn = false;
						e.printStackTrace();
					}
				}
				MyLog.v(context, "startCheckCameraApp", "END " + sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2));
				// Reads preferences at the end rather than at the start, so changes made while the
				// camera was in front are applied.
				if (sp.getBoolean("checkbox_enable", false)) {
					setEqualizerLevel(sp.getInt("extra_volume", EXTRA_VOLUME_STAGE/2));
				} else {
					setEqualizerLevel(EXTRA_VOLUME_STAGE / 2);
				}
			}
		});
		checkThread.start();
	}


	/**
	 * Pauses whichever ad type the locale selected in setupOverlayView, and swallows any exception
	 * raised by the ad views.
	 */
	private void stopAds() {
		if (Locale.getDefault().getISO3Language().equals("jpn")) {
			try {
				nend.pause();
			} catch (Exception e) {
				
			}
		} else {
			if (adView != null){
				try {
					adView.pause();
				} catch (Exception e) {
					
				}
			}
		}
	}

}
