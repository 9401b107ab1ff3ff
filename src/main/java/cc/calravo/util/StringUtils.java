package cc.calravo.util;

/**
 * 转 换 字 符 串 句 柄
 * 
 * 
 */
public class StringUtils {

	/**
	 * 未实现，始终返回 false
	 * 
	 * @return false
	 */
	public static boolean convertWord2Pintin(String str) {

		// Callers get false for every input, including null.
		return false;
	}

}
