// Stand-in for the nend SDK's NendAdIconLayout, which no registry here serves: an empty layout,
// inflated from overlay_jpn, that takes EqService's calls and shows no ad icon.
package net.nend.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NendAdIconLayout extends LinearLayout {
	public NendAdIconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is ignored, so its onClick is never called here.
	 */
	public void setOnClickListner(NendAdIconLoader.OnClickListner onClickListner) {
	}

	public void pause() {
	}
}
