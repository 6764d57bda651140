/*
 * Launcher screen for the extra volume stage. It starts EqService on creation and shows a seek bar
 * of stages 0..20, labelled as -10..+10. The stage and the on/off switch are kept in a private
 * SharedPreferences file. Changes reach the service only as start intents built by serviceIntent,
 * whose action is the app_package string plus a suffix, and the settings button opens
 * MyPreferenceActivity.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * 拡張音量の編集画面(ランチャー)
 * EqServiceを起動し、操作はEqServiceのアクションで伝える
 */
public class AudioEqualizerActivity extends Activity {
	/**
	 * The service and the tests open the same file by this exact spelling, so renaming it loses
	 * the stored settings.
	 */
	private static final String	PREFERRENCES_FILE_NAME	= "PrefrencesFile";
	/**
	 * Seek bar maximum; progress 10 is the neutral midpoint shown as 0, so progress 15 displays 5.
	 */
	private static final int	EXTRA_VOLUME_STAGE		= 20;

	SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_equalizer);
		startService(new Intent(this, EqService.class));
		sp = getSharedPreferences(PREFERRENCES_FILE_NAME, MODE_PRIVATE);

		// 拡張音量のバー(表示は-10..+10)
		final TextView extraText = (TextView) findViewById(R.id.extra_text_view);
		final SeekBar extraSeekBar = (SeekBar) findViewById(R.id.extra_seekbar);
		extraSeekBar.setMax(EXTRA_VOLUME_STAGE);
		extraSeekBar.setProgress(sp.getInt("extra_volume", EXTRA_VOLUME_STAGE / 2));
		extraText.setText(String.valueOf(extraSeekBar.getProgress() - 10));
		// Enabled only while the stored switch is on; the toggle below keeps it in step
		// afterwards.
		extraSeekBar.setEnabled(sp.getBoolean("checkbox_enable", false));
		extraSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				extraText.setText(String.valueOf(progress - 10));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saving and sending wait for the release, so a whole drag sends one intent; the
				// raw progress 0..20 is sent, not the -10..+10 label.
				Editor edit = sp.edit();
				edit.putInt("extra_volume", seekBar.getProgress());
				edit.commit();
				Intent intent = serviceIntent("_SET_EXTRAVOLUME");
				intent.putExtra("extravolume_value", seekBar.getProgress());
				startService(intent);
			}
		});

		// ON/OFF
		final ToggleButton checkboxEnable = (ToggleButton) findViewById(R.id.checkbox_enable);
		checkboxEnable.setChecked(sp.getBoolean("checkbox_enable", false));
		checkboxEnable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startService(serviceIntent("_EXTRA_SWITCH"));
				extraSeekBar.setEnabled(checkboxEnable.isChecked());
			}
		});

		// 設定画面
		Button settings = (Button) findViewById(R.id.settings_button);
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AudioEqualizerActivity.this, MyPreferenceActivity.class));
			}
		});
	}

	private Intent serviceIntent(String actionSuffix) {
		Intent intent = new Intent(this, EqService.class);
		intent.setAction(getString(R.string.app_package) + actionSuffix);
		return intent;
	}
}
