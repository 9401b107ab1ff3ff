/*
 * Shows a dial-pad number drawn by hand, centred in a box whose size is a fixed fraction of the
 * screen. At each draw the font shrinks in 2-pixel steps toward a minimum so the number fits. When
 * even the minimum is too wide, leading characters move from sb into rmSb, so only the tail is
 * drawn. getNumber joins both buffers back together. Every edit method changes the buffers, calls
 * invalidate and then passes the full number to the optional listener.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.util.Debug;
import cc.calravo.util.UIUtils;

public class NumberTextView extends TextView {
	private final String TAG = NumberTextView.class.getSimpleName();
	private SearchContactListener searchContactListener;
	private Paint strPaint;
	private Context context;
	/**
	 * sb is the visible tail of the number and rmSb holds the leading characters shifted out
	 * because they no longer fit; rmSb followed by sb is always the full number.
	 */
	StringBuffer sb;
	StringBuffer rmSb;
	private int width, height;
	/**
	 * defSize and defMinSize start as dp values and init converts them to pixels in place, so init
	 * must run exactly once per instance, as each constructor does.
	 */
	private int defSize = 30;
	private int defMinSize = 15;
	private int size;
	private Paint.FontMetrics fm;
	/**
	 * The drawing box is 230/400 of the screen width and 46/800 of its height; for example a
	 * 1080x1920 screen gives 621 by 110 pixels.
	 */
	private final float SWIDTH = 230.0f;
	private final int SRCWIDTH = 400; 
	private final float SHEIGHT = 46.0f;
	private final int SRCHEIGHT = 800;

	public NumberTextView(Context context) {
		super(context);
		init(context);
	}

	public NumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NumberTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawNumber(canvas);
	}

	private void init(Context context) {
		this.context = context;
		sb = new StringBuffer();
		rmSb = new StringBuffer();
		strPaint = new Paint();
		strPaint.setAntiAlias(true);
		strPaint.setColor(getResources().getColor(R.color.white));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = (int) (dm.widthPixels * (SWIDTH / SRCWIDTH));
		height = (int) (dm.heightPixels * (SHEIGHT / SRCHEIGHT));
		defMinSize = UIUtils.dip2px(context,defMinSize);
		defSize = UIUtils.dip2px(context,defSize);
		size = defSize;
		strPaint.setTextSize(size);
	}

	
	
	/**
	 * 拨号框绘制拨号号码
	 * @param canvas
	 */
	public void drawNumber(Canvas canvas) {
		String number = sb.toString();
		
		if (number.length() > 0) {
			int numberW = rejustTextSize(number);	
			
			fm = strPaint.getFontMetrics();
			int numberH = (int) Math.ceil(fm.descent - fm.ascent);
			
			// Horizontal centring uses the width measured at the final text size.
			int numberL = (width - numberW) / 2;
			// The baseline is placed so the ascent-to-descent box sits in the middle of height;
			// with height 110, ascent -40 and descent 10, numberH is 50 and the baseline is 30 +
			// 50 - 10 = 70.
			int numberTop = (int)((height - numberH) / 2 + numberH - fm.descent);

			canvas.drawText(number, numberL, numberTop, strPaint);
		}
	}

	/**
	 * 动态设置字体的大小
	 * @param number
	 * @return
	 */
	private int rejustTextSize(String number){
		int numberW = (int) strPaint.measureText(number);		
		
		// Shrinks the text 2 pixels per pass, clamped at defMinSize (90, 88, down to 46, then 45).
		// Once at the minimum, each pass moves the first visible character of sb into rmSb, and
		// the loop ends when the remaining visible text is narrower than width or sb is empty.
		while (numberW > width) {
			
			size = Math.max(size - 2, defMinSize);
			strPaint.setTextSize(size);
			numberW = (int) strPaint.measureText(number);
	
			if (size == defMinSize) {
				if (sb.length() > 0) {
					rmSb.append(sb.charAt(0));
					sb = sb.deleteCharAt(0);
					Debug.i(TAG, "  rmSbb=" + rmSb.toString());
					int w = (int)strPaint.measureText(sb.toString());
					if(w < width){
						break;
					}
				} else {
					break;
				}
			} 
		}
		
		// Grows the text 2 pixels per pass, up to defSize, while at least one character's width of
		// space is still free. At defSize it stops if sb is empty or fits. number must be
		// non-empty here, which drawNumber ensures.
		int charW = (int)strPaint.measureText(""+number.charAt(0));
		
		while ( width - numberW >= charW) {
			
			size = Math.min(size + 2, defSize);
			strPaint.setTextSize(size);
			numberW = (int) strPaint.measureText(number);		
			
			if (size == defSize) {
				if (sb.length() > 0) {
					
					int w = (int)strPaint.measureText(sb.toString());

					if(w < width){
						break;
					}
				} else {
					break;
				}
			} 
		}
		// This is the width of the string passed in at the final size, not of the possibly
		// shortened sb.
		return numberW;
	
	}

	/**
	 * 向拨号框添加号码
	 * @param str
	 */
	public void addNumber(String str) {
		// Only the visible part grows here; fitting and any shift into rmSb happen at the next
		// draw.
		sb.append(str);
		invalidate();
		if (searchContactListener != null) {
			searchContactListener.serachContactListener(getNumber(), false);
		}
	}
	
	/**
	 * +号的转换
	 * @param str
	 */
	public void covertNumber(String str){
		// Toggles the last character between '+' and '0'. Any other last character, or an empty
		// buffer, is left as it is, yet the view still redraws and the listener is still told. str
		// is not read.
		int len = sb.length();
		if(len>0){
			char c = sb.charAt(len-1);
			if(c == '+'){
				sb.replace(len-1, len, "0");
			}else if(c=='0'){
				sb.replace(len-1, len, "+");
			}
		}
		invalidate();
		if (searchContactListener != null) {
			searchContactListener.serachContactListener(getNumber(), false);
		}
	}


	/**
	 * 清除拨号框的号码
	 */
	public void clearNumber() {
		int len = sb.length();
		if (len > 0) {
			sb.delete(0, len);
		}
		// rmSb is emptied too, so hidden leading digits cannot come back on the next delete. This
		// is the only call that passes clear as true.
		rmSb.setLength(0);
		invalidate();

		if (searchContactListener != null) {
			searchContactListener.serachContactListener("", true);
		}
	}

	/**
	 * 删除最后一位号码
	 */
	public void backNumber() {

		int rmlen = rmSb.length();
		int sbLen = sb.length();
		
		// With hidden characters, the last visible digit is removed and the last hidden one slides
		// back in front. For example rmSb "12" and sb "3456" become "1" and "2345", so the full
		// number goes from 123456 to 12345.
		if (rmlen > 0) {

			char c = rmSb.charAt(rmlen - 1);
			rmSb = rmSb.deleteCharAt(rmlen - 1);

			if (sbLen > 0) {
				sb.deleteCharAt(sbLen - 1);
				sb.insert(0, c);
				Debug.i(TAG, " sb=" + sb.toString() + " rmsb=" + rmSb.toString());
			}

		} else {
			if (sbLen > 0) {
				sb.deleteCharAt(sbLen - 1);
				Debug.i(TAG, " sb=" + sb.toString() + " rmsb=" + rmSb.toString());
			}
		}
		invalidate();
		
		if (searchContactListener != null) {
			searchContactListener.serachContactListener(getNumber(), false);
		}
	}
	
	/**
	 * 设置拨号框的号
	 * @param num
	 */
	public void setNumber(String num){
		// Works like clearNumber but then appends num, and the listener gets clear as false with
		// the new number.
		int len = sb.length();
		if (len > 0) {
			sb.delete(0, len);
		}
		rmSb.setLength(0);
		sb.append(num);
		invalidate();
		if (searchContactListener != null) {
			searchContactListener.serachContactListener(getNumber(), false);
		}
	}
	
	/**
	 * 获取拨号框的号码
	 * @return
	 */
	public String getNumber(){
		return rmSb.toString() + sb.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureWidth(int widthMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		// EXACTLY takes the parent's size; AT_MOST takes the screen-derived box size capped by the
		// spec; UNSPECIFIED takes the box size alone.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = width;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int heightMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = height;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	public void setOnSearchContactListener(
			SearchContactListener searchContactListener) {
		this.searchContactListener = searchContactListener;
	}

	/**
	 * Receives the full number after every edit; clear is true only when clearNumber emptied the
	 * box.
	 */
	public interface SearchContactListener {
		/**
		 * 查询
		 * 
		 * @param number
		 * @param clear
		 *            ,是否清空输入框
		 */
		void serachContactListener(String number, boolean clear);
	}

}
