// Stand-in for the nend SDK's NendAdIconLoader: only its click listener type, which EqService implements.
package net.nend.android;

public class NendAdIconLoader {
	public interface OnClickListner {
		void onClick(NendAdIconView iconView);
	}
}
