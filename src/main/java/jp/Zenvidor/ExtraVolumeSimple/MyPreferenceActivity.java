/*
 * Shows the settings screen backed by the PrefrencesFile preferences file, the same file name the
 * receivers read. Tapping the preferenceKey1 entry tries to open the main activity of a separate
 * plugin package. If starting it throws, a dialog offers to open that package's market page or to
 * cancel.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * 設定処理クラス
 */
public class MyPreferenceActivity extends PreferenceActivity {

    //定数群
    private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";  //SharedPreferences保存名

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //共有プリファレンス用宣言
        getPreferenceManager().setSharedPreferencesName(PREFERRENCES_FILE_NAME);
        //共有プリファレンス用XML
        addPreferencesFromResource(R.xml.preferences);

        // The preferences XML must define preferenceKey1 as a PreferenceScreen; otherwise the cast
        // fails, or findPreference returns null and the next call throws.
        final PreferenceScreen pluginPreference = (PreferenceScreen) findPreference("preferenceKey1");
        pluginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference) {
                try{
                    Intent toExtraVolumePlugin = new Intent();
                    toExtraVolumePlugin.setAction("android.intent.action.MAIN");
                    toExtraVolumePlugin.removeCategory(Intent.CATEGORY_DEFAULT);
                    // An explicit component in another package works only if that package is
                    // installed and exposes this activity; otherwise startActivity throws,
                    // typically ActivityNotFoundException, and the catch below runs.
                    toExtraVolumePlugin.setClassName("jp.Zenvidor.ExtraVolumePlugin", "jp.Zenvidor.ExtraVolumePlugin.MainActivity");
                    startActivity(toExtraVolumePlugin);
                }catch (Exception e){
                    AlertDialog.Builder ad = new AlertDialog.Builder(MyPreferenceActivity.this);
                    ad.setTitle(getString(R.string.no_ad));
                    ad.setMessage(getString(R.string.nothing_no_ad_plugin_text));
                    ad.setPositiveButton(getString(R.string.open),new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which) {
                            // Builds a market details URI from the plugin_package_name resource so
                            // a store app can show that package.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.plugin_package_name)));
                            startActivity(intent);
                        }
                    });
                    ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                        /* 何もしない */
                        }
                    });
                    // The Back key dismisses the dialog with no action, the same as Cancel.
                    ad.setCancelable(true);
                    AlertDialog alertDialog = ad.create();
                    alertDialog.show();
                }
                // Returning true marks the click as handled, whether or not the plugin opened.
                return true;
            }
        });

    }

}
