/*
 * Draws a five-slot bottom tab bar as a single custom View. init converts dp sizes to pixels,
 * loads the icons and labels, and builds one hit rectangle per slot. onDraw paints a shadow line,
 * the background and the highlight for chosePos, then each icon with its label. On ACTION_DOWN,
 * onTouchEvent finds the slot under the touch, updates chosePos, notifies the OnChangeListener and
 * requests a redraw. onMeasure falls back to the screen width and the tab height.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cc.calravo.R;
import cc.calravo.listener.OnChangeListener;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *底部导航栏
 */
public class VedioTabView extends View{
    /** 下标窗体图片变量 */
    private Bitmap bgBitamp;
    /**背景图片宽度*/
    private int bgWidth;
    /**背景图片高度*/
    private int bgHeight;
    /**<下标item图片变量*/
    private Bitmap[] bitmaps;
    /**<导航item项*/
    private int itemCounts = 5;
    /**底部导航栏高度*/
    private int wholeHeight = 50;
    /**导航栏数组*/
    private String[] iconName = new String[5];
    /**导航栏图标宽度*/
    private int btWidth;
    /**导航栏图标高度*/
    private int btHeight;
    /**导航栏文字画笔*/
    private Paint textPaint = new Paint();
    /**导航栏文字宽度*/
    private int[] textWidth = new int[5];
    /**导航栏文字高度*/
    private int textHeight = 0;
    /**默认栏目高度*/ 
    private int defaultHeight = 46;
    /**下标icon默认高度*/
    private int defBtHeight = 30;
    /**下标icon默认宽度*/
    private int defBtWidth = 30;
    /**选中栏目图片*/
    private Bitmap btPress;
    /**选中栏目移动图片*/
    private Bitmap btMoveMes;
    /**选中栏目移动图片高度*/
    private int btMovHeight;
    /**
     * 背景阴影图片变量
     */
    private Bitmap bgYy;
    /**
     * 背景阴影图片宽度
     */
    private int yyWidth;
    /**
     * 背景阴影图片高度
     */
    private int yyHeight;
    /** 当前手机窗口的宽度 */
    int screenWidth;
    /** 当前手机窗口的高度 */
    int screenHeight;
    /** 窗口上下边距 */
    private int hPadding;
    /** 画笔变量 */
    Paint bgPaint = new Paint();
    /** 默认画笔变量 */
    private Paint iconPaint = new Paint();
    /** 当前手机窗口的密度比率 */
    float scale;
    /** 窗口栏宽度 */
    private int tabWidth;
    /** 窗口栏高度 */
    private int tabHeight;
    /**导航栏项坐标集合*/
    private List<Rect> rects = new ArrayList<Rect>();
    /**<当前选择项的下标,默认为第4项*/
    private int chosePos = 3;
    /**<当前窗体中，各导航项item的顶部*/
    private int itemTop;
    /**
     * Kept so loadIconName can read the label color resource after init.
     */
    private Context context;
    private OnChangeListener onChangeListener;
    
    public VedioTabView(Context context) {
        super(context);
        init(context);
    }

    public VedioTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VedioTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    /**
     * 初始化状态设置
     */
    private void init(Context context) {
        // The order below matters: tabWidth and tabHeight must exist before generateItemRects
        // builds the hit rectangles from them.
        this.context = context;
        // 获取用户窗口的宽度，高度
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // 单位转换像素
        tabHeight = UIUtils.dip2px(context, wholeHeight);
        // Each slot is a fifth of the screen, for example 1080 / 5 = 216px.
        tabWidth = screenWidth / 5;
        // Converts the field in place from dp to pixels, which is why init runs only once, from
        // whichever constructor is used.
        defaultHeight = UIUtils.dip2px(context, defaultHeight);
        // The space above the item area, for example 50dp - 46dp = 4dp.
        itemTop = tabHeight - defaultHeight;
        defBtHeight = UIUtils.dip2px(context, 30);
        defBtWidth = UIUtils.dip2px(context, 30);
        // Height of the strip under the highlight, one pixel less than itemTop so it fits below
        // the 1px shadow line.
        btMovHeight = tabHeight - defaultHeight-1;
        // 抗锯齿设置
        bgPaint.setAntiAlias(true);
        iconPaint.setAntiAlias(true);
        loadBitmap();
        loadIconName();
        generateItemRects();
    }

    /**
     * 初始化图片位图
     */
    private void loadBitmap() {
        bitmaps = new Bitmap[5];
        bitmaps[0] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_mes);
        bitmaps[1] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_talk);
        bitmaps[2] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_con);
        bitmaps[3] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_tab_key);
        bitmaps[4] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_more);
        // The Keypad icon's size becomes the source rectangle for every icon drawn in drawItem.
        btWidth = bitmaps[3].getWidth();
        btHeight = bitmaps[3].getHeight();
        bgBitamp = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.bg_top_bar);
        bgWidth = bgBitamp.getWidth();
        bgHeight = bgBitamp.getHeight();
        btPress = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.tab_press);
        btMoveMes =  BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_move);
        bgYy=BitmapFactory.decodeResource(this.getResources(),
                R.drawable.bg_yinying);
        yyHeight=bgYy.getHeight();
        yyWidth=bgYy.getWidth();
    }
    
    /**
     * 加载导航栏数组，5个选项
     */
    private void loadIconName() {
        iconName[0]="Messages";
        iconName[1]="Recents";
        iconName[2]="Contacts";
        iconName[3]="Keypad";
        iconName[4]="More";
        // Widths are measured with the paint's default text size; setting the color afterwards
        // does not change them.
        textWidth[0] = (int) textPaint.measureText(iconName[0]);
        textWidth[1] = (int) textPaint.measureText(iconName[1]);
        textWidth[2] = (int) textPaint.measureText(iconName[2]);
        textWidth[3] = (int) textPaint.measureText(iconName[3]);
        textWidth[4] = (int) textPaint.measureText(iconName[4]);
        textPaint.setColor(context.getResources().getColor(R.color.white));
        textPaint.setAntiAlias(true);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height, rounded up.
        textHeight= (int) Math.ceil(fm.descent - fm.ascent); 
    }

    /**
     *窗口绘制
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawBackGround(canvas);
        drawItem(canvas);
    }

    /**背景和阴影部分绘制*/
    private void drawBackGround(Canvas canvas) {
        // Stretches the shadow image into a one-pixel line across the top edge.
        Rect yScr = new Rect(0, 0, yyWidth, yyHeight);
        Rect yDst = new Rect(0, 0, screenWidth,1);
        canvas.drawBitmap(bgYy, yScr, yDst, bgPaint);
        Rect dst = new Rect(0, 0, screenWidth, tabHeight);
        Rect scr = new Rect(0, 0, bgWidth, bgHeight);
        canvas.drawBitmap(bgBitamp, scr, dst, bgPaint);
        // The highlight is drawn after the background and before drawItem, so the icons and labels
        // sit on top of it.
        drawPress(canvas, chosePos);
   }

    /**项绘制，Icon和其文字*/
    private void  drawItem(Canvas canvas){
        for (int i = 0; i < itemCounts; i++) {
            Rect src = new Rect(0, 0, btWidth, btHeight);
            // Centers the icon-plus-label stack vertically in the item area; for 138px, a 90px
            // icon and a 40px label, (138 - 90 - 40) / 2 = 4.
            int btTop=(defaultHeight-defBtHeight-textHeight)/2;
            // Centers the 30dp icon in slot i; with 216px slots and a 90px icon, left = 63 + 216 *
            // i.
            int btLeft = (tabWidth - defBtWidth) / 2 + tabWidth * i;
            Rect dst = new Rect(btLeft, itemTop+btTop, defBtWidth + btLeft,
                    defBtHeight + btTop+itemTop);
            canvas.drawBitmap(bitmaps[i], src, dst, iconPaint);
            int textLeft = (tabWidth - textWidth[i]) / 2 + tabWidth * i;
            // drawText takes a baseline, so the label's baseline sits one text height below the
            // icon's bottom.
            int textTop = defBtHeight + btTop+textHeight;
            canvas.drawText(iconName[i], textLeft, itemTop + textTop, textPaint);
        }
    }

    /**
     * 生成Item矩形每条矩形的大小一致
     * 
     * @return 矩形集合
     */
    private List<Rect> generateItemRects() {
        int top = hPadding;
        for (int i = 0; i < itemCounts; i++) {
            // Each hit rectangle spans a whole slot from top down to tabHeight.
            Rect rect = new Rect(tabWidth * i, top, tabWidth * (i + 1),
                    tabHeight);
            rects.add(rect);
        }
        return rects;
    }

    /**
     * 绘制被选择未选择状态
     * 
     * @param canvas
     *            画布
     * @param pressPos
     *            下标
     */
    private void drawPress(Canvas canvas, int pressPos) {
        if (pressPos != -1) {
            if(btPress!=null){
                Rect src = new Rect(0, 0, btPress.getWidth(), btPress.getHeight());
                int left = tabWidth * pressPos;
                int top = 0;
                Rect dst = new Rect(left, top, tabWidth + left, tabHeight);
                canvas.drawBitmap(btPress, src, dst, bgPaint);
           
                Rect mSrc = new Rect(0, 0, btPress.getWidth(), btPress.getHeight());
                // The strip runs from y = 1 to btMovHeight + 1, directly under the shadow line in
                // the highlighted slot.
                Rect mDst = new Rect(left, 1, tabWidth + left,btMovHeight+1);
                canvas.drawBitmap(btMoveMes, mSrc, mDst, bgPaint);
            }
        }
    }

    /**
     * 监听触摸事件
     * 
     * @param event
     *            MotionEvent
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN changes the selection; other actions just go to the superclass.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            int x = (int) event.getX();
            int y = (int) event.getY();
            for (int i = 0; i < itemCounts; i++) {
                Rect rect = rects.get(i);
                // Rect.contains excludes the right edge, so a touch on a shared border selects the
                // slot to its right.
                if (rect.contains(x, y)) {
                    chosePos = i;
                    if (onChangeListener != null) {
                        onChangeListener.changeTab(i);
                    }
                    // Requests a redraw so onDraw moves the highlight to the new chosePos.
                    postInvalidate();
                    break;
                }
            }

        }
        return super.onTouchEvent(event);
    }
    
    public void setOnChangeListener(final OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    
    /**
     * 测量View的宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The result of the superclass call is overwritten by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY uses the given size, AT_MOST caps the screen width at it, and UNSPECIFIED gives the
     * screen width; for example, wrap_content in a 720px parent on a 1080px screen gives 720.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = screenWidth;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Uses the same rules as measureWidth but falls back to tabHeight, so wrap_content yields the
     * 50dp bar height unless the parent allows less.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = tabHeight;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
