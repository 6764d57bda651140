/*
 * Left-pads number strings with zeros and formats millisecond times as local HH:mm:ss.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import java.util.Calendar;

public class NumberToNDigit {
	static String ndigit;

	/**
	 * @param num NDIGITに変換したい数字
	 * @param digit 桁数
	 * num:9　digit:2なら 09　のようになる
	 */
	public static String toNDigitStr(String num,int digit){
		ndigit = num;

		// Pads only up to digit: "9" with 2 gives "09", while "123" with 2 stays "123".
		for(int i = ndigit.length();i < digit;i++){
			ndigit = "0" + ndigit;
		}
		return ndigit;

	}


	/**
	 * @param millitime Long型のミリ秒時刻
	 * @return HH:mm:ss
	 */
	public static String millitimeTo2DigitStr(long millitime){
		// Uses the default time zone, so the result is local 24-hour time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millitime);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		return toNDigitStr("" + hour, 2) + ":" + toNDigitStr("" + minute, 2) + ":" + toNDigitStr("" + second, 2);

	}
}
