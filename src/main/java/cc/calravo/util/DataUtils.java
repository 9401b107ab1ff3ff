/*
 * Fetches text over HTTP GET through HttpUtils.doGET. getPrivatePolicyContent picks a page by the
 * system language, and getWebContent takes any URL. Both return null when the response is empty,
 * and also when a ClientProtocolException or IOException is caught, because the result variable is
 * still null then.
 */
package cc.calravo.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

public class DataUtils {
  private static final String TAG = DataUtils.class.getSimpleName();

  /**
   * 
   * @Descrip fetch the privacy-policy page for the system language
   *
   */
  public static String getPrivatePolicyContent() {
    String responseStr = null;
    String language = Locale.getDefault().getLanguage();
    Debug.i(TAG, "当前手机系统语言：" + language);
    String url = "http://www.messenger.example/privacy-policy/en/";
    // English, Chinese and Japanese each get their own page; any other language keeps the English
    // default set above.
    if ("en".equals(language)) {
      url = "http://www.messenger.example/privacy-policy/en/";
    } else if ("zh".equals(language)) {
      url = "http://www.messenger.example/privacy-policy/cn/";
    } else if ("ja".equals(language)) {
      url = "http://www.messenger.example/privacy-policy/jp/";
    }
    try {
      responseStr = HttpUtils.doGET(url);
      if (TextUtils.isEmpty(responseStr)) {
        System.out.println(responseStr);
        return null;
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return responseStr;
  }
  
  /**
   * 
   * @Descrip get url response data
   *
   */
  public static String getWebContent(String url){
    String content = null;
    try {
      content = HttpUtils.doGET(url);
      System.out.println("json:" + content);
      if (TextUtils.isEmpty(content)) {
        return null;
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return content;
  }

}
