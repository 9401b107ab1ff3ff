package cc.calravo.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Converts a string to uppercase, toneless pinyin through pinyin4j, one character at a time, with
 * ü written as v and characters that have no pinyin reading copied unchanged.
 */
public class Pinyin4jUtil {

	private static String TAG = Pinyin4jUtil.class.getSimpleName();

	/**
	 * 获取中文字符串的拼音
	 * 
	 * @param word
	 *            中文
	 * @return
	 */
	public static String toPinYin(String word) {

		Debug.i(TAG, word + "");

		// A null word throws NullPointerException here. An empty word skips the loop and returns
		// "".
		char[] words = word.toCharArray();
		String[] pinyins = new String[word.length()];
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE); // 大写
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE); // 不带声调
		format.setVCharType(HanyuPinyinVCharType.WITH_V); // ü 用 v 表示
		String py = "";

		for (char w : words) {
			try {
				// A character with several readings returns an array, and only the first entry,
				// pinyins[0], is kept.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(w, format);
				// Null means the character has no Hanyu reading, such as 'A' or '1', so it is
				// appended unchanged. For example, "A中" gives "AZHONG".
				if (pinyins == null) {
					py = py + w;
				} else {
					py = py + pinyins[0];
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
				// A format error stops the loop, and the method returns only the part converted so
				// far.
				break;
			}
		}

		Debug.i(TAG, py.trim() + "");

		// Trim removes only leading and trailing whitespace copied from the input; inner spaces
		// stay.
		return py.trim();
	}

}
