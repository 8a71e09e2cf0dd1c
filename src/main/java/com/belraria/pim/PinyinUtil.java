/*
 * Abbreviates a string by its pinyin initials. Each character that pinyin4j maps to a reading
 * becomes the first letter of its first lowercase, toneless reading, and every other character is
 * kept as is. The shared format is built once at class load.
 */
package com.belraria.pim;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	private static HanyuPinyinOutputFormat fmt = null;
	
	static {
		// Runs the private constructor only to fill the static format; the instance itself is
		// discarded.
		new PinyinUtil();
	}
	
	private PinyinUtil() {
		fmt = new HanyuPinyinOutputFormat();
        fmt.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        fmt.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        fmt.setVCharType(HanyuPinyinVCharType.WITH_V);		
	}

	public static String getFirstLetters(String s) {
		// Null and empty input both give an empty string.
		if( s == null || s.length() == 0)
			return "";		
		StringBuilder retval = new StringBuilder();
		char[] chars = s.toCharArray();		
		for (char c : chars) {
			String[] result = null;			
			try {
				result = PinyinHelper.toHanyuPinyinStringArray(c, fmt);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// A format error counts as "no reading", so the character is copied unchanged.
				result = new String[0];
			}			
			if( result != null && result.length > 0 ){
				// Characters with several readings use only the first one; "上海sample" gives
				// "shsample".
				retval.append(result[0].charAt(0));
			}else{
				retval.append(c);
			}
		}
		return retval.toString();
	}	

	
	public static void main(String[] args) {
		System.out.println(PinyinUtil.getFirstLetters("上海sample"));
	}
}
