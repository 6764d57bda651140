// Stand-in for the nend SDK's NendAdIconView: the ad icon type handed to OnClickListner; no icon is shown.
package net.nend.android;

public class NendAdIconView {
}
