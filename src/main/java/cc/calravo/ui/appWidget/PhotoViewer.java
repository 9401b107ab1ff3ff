/*
 * Shows one picture as a full-window overlay added straight to the WindowManager, loading the
 * bitmap from a path under external storage. The image is fitted to the view width and centred
 * through an image matrix. A shared Matrix, a saved copy and a mode field drive touch handling:
 * one finger drags within the picture edges, two fingers pinch-zoom within set limits, a short tap
 * closes the overlay, and releasing re-centres a picture that fits inside the view. doShow must
 * run before any touch, because it sets photoBitmap and the size fields that the gestures read.
 * close clears that state and removes the overlay.
 */
package cc.calravo.ui.appWidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.calravo.R;
import cc.calravo.listener.IDialogView;
import cc.calravo.util.BitmapUtil;

import java.io.File;

public class PhotoViewer extends LinearLayout implements OnTouchListener ,IDialogView{
	/**
	 * Touch mode: DRAG after the first finger goes down, ZOOM after a second finger lands at least
	 * 10 px away, NONE after the last finger lifts.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * Zoom caps the displayed width at the larger of four times the bitmap width and the view
	 * width.
	 */
	private static final float MAX_SCALE = 4.0f;
	private LinearLayout contentView;
	private LinearLayout imageBrowser;
	private ImageView imageViewer;
	private Button btnBack;

	private Bitmap photoBitmap;

	private int bitmapWidth, bitmapHeight;
	private int viewHeight, viewWidth;

	RectF rect;
	/**
	 * Each gesture starts from savedMatrix, so move and scale apply a total change since the
	 * finger went down rather than adding up per event.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	/**
	 * isMove and isMorePoint decide whether a release counts as a tap; they are cleared only on
	 * the final ACTION_UP.
	 */
	private boolean isMove = false;
	private boolean isMorePoint = false;
	private PointF prev = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * picPos is the picture centre, used as the zoom pivot when the fingers are not both on the
	 * picture.
	 */
	private PointF picPos = new PointF();
	/**
	 * Finger spread when the pinch began, the divisor for the zoom ratio.
	 */
	private float distance = 1.0f;
	private boolean notClick = false;
	protected LayoutInflater mInflater;
	protected WindowManager mWindowManager;
	// Shows a bitmap delivered in msg.obj and fits it to the view
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap bt = (Bitmap) msg.obj;
			imageViewer.setImageBitmap(bt);
			getPicParam(imageViewer.getDrawable());
			initImageView();
		}
	};
	private Context context;
	/**
	 * A move of 20 px or more from the down point on either axis, or a press of 500 ms or longer,
	 * stops a release from counting as a tap.
	 */
	private final static int EFFECTIVERANGE = 20;
	private final static long LIMITTIME = 500; 
	private long PRESSTIME;

	public PhotoViewer(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PhotoViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Inflates the layout as this view's only child; the back button closes the overlay only while
	 * it is shown.
	 */
	public void init(){
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mWindowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		contentView = (LinearLayout) mInflater.inflate(
				R.layout.photoviewer, null);
		imageBrowser = (LinearLayout) contentView.findViewById(R.id.image_browse);
		imageViewer = (ImageView) contentView.findViewById(R.id.imageViewer);
		btnBack = (Button) contentView.findViewById(R.id.back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isShow()){
					close();
				}
			}
		});
		addView(contentView);
	}
	
	public void doShow(String path) {
		
		android.graphics.Rect frame = new android.graphics.Rect();
		((Activity) context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// The overlay covers the activity's visible display frame, starting at its top; context
		// must be an Activity for the cast above.
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
				frame.right - frame.left, frame.bottom - frame.top,
				WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		wlp.gravity = Gravity.TOP;
		wlp.y = frame.top; 
		wlp.dimAmount = 0.5f;
		try {
			
			mWindowManager.addView(this, wlp);
			// close() drops imageViewer, so a viewer shown again takes it from its layout anew.
			imageViewer = (ImageView) contentView.findViewById(R.id.imageViewer);
			imageViewer.setOnTouchListener(this);

			initPhotoViewParameter(frame);
			File sdFile = Environment.getExternalStorageDirectory();
			// The path is resolved against the external storage root. Any exception, such as a
			// missing or unreadable picture, is printed and closes the viewer.
			final File file = new File(sdFile, "/CalraVo/headImage/");
			if (file != null && !file.exists()) {
				file.mkdirs();
			}
			File imgFile =new File(sdFile,path);
			Bitmap bt = BitmapUtil.getInstance().getBitmapFromPath(imgFile.getPath());
			imageViewer.setImageBitmap(bt);
			getPicParam(imageViewer.getDrawable());
			initImageView();

		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	public void initPhotoViewParameter(android.graphics.Rect frame) {
		// viewHeight is the frame height less 63 pixels; all fitting, centring and edge clamping
		// use viewWidth and viewHeight.
		viewHeight = frame.height() - 63;
		viewWidth = frame.width();
		android.view.ViewGroup.LayoutParams paramters = imageBrowser
				.getLayoutParams();
		paramters.width = viewWidth;
		paramters.height = viewHeight;
		imageBrowser.setGravity(Gravity.CENTER);
	}

	public void initImageView() {
		fixZoom();
		imageViewer.setImageMatrix(matrix);
	}

	private void getPicParam(Drawable imageDrawable) {
		// The drawable must be a BitmapDrawable, otherwise the cast throws ClassCastException.
		BitmapDrawable bd = (BitmapDrawable) imageDrawable;
		photoBitmap = bd.getBitmap();
		bitmapWidth = photoBitmap.getWidth();
		bitmapHeight = photoBitmap.getHeight();
	}

	public void setImagePic(Drawable imagePic) {
		imageViewer.setImageDrawable(imagePic);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Back key-down while shown closes the overlay and consumes the event; every other key
		// goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK && isShow()) {
			close();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	public boolean isShow(){
		return this.isShown();
	}

	public void dismiss() {
		if(isShown()){
			if (mWindowManager == null){
				mWindowManager = (WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE);
			}
			// Removal only happens while isShown reports the view visible and attached, so a
			// second dismiss does nothing.
			mWindowManager.removeView(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			PRESSTIME = System.currentTimeMillis();
			savedMatrix.set(matrix);
			prev.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			isMorePoint = true;
			distance = calculateDistance(event);
			// Pinch starts only when the fingers are more than 10 px apart; otherwise mode stays
			// DRAG.
			if (calculateDistance(event) > 10) {
				savedMatrix.set(matrix);
				// Pivot is the midpoint of the fingers when both touch the picture, otherwise the
				// picture centre that checkFliger stored.
				boolean fliger = checkFliger(event);
				if (fliger) {
					calculateMidDistance(midPoint, event);
				} else {
					midPoint.x = picPos.x;
					midPoint.y = picPos.y;
				}
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			long clickTime = System.currentTimeMillis() - PRESSTIME;
			// A tap is one pointer, no second finger during the gesture, no move and under 500 ms;
			// it closes the overlay. Any other release re-centres a picture that fits.
			if ((event.getPointerCount() < 2) && !isMorePoint && !isMove && (clickTime < LIMITTIME)) {
				close();
			} else {
				autoMoveToCenter();
			}
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				resetFlag();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if ((Math.abs(event.getX() - prev.x) >= EFFECTIVERANGE)
					|| (Math.abs(event.getY() - prev.y) >= EFFECTIVERANGE)) {
				isMove = true;
			}
			if (mode == DRAG) {
				doMovePic(event);
			} else if (mode == ZOOM) {
				doScalePic(event);
			}
			break;
		default:
			break;
		}
		// After close, imageViewer is null, which this check allows for.
		if (imageViewer != null){
			imageViewer.setImageMatrix(matrix);
		}
		return true;
	}

	public void doMovePic(MotionEvent event) {
		matrix.set(savedMatrix);
		checkMove(event.getX() - prev.x, event.getY() - prev.y);
	}

	public void doScalePic(MotionEvent event) {
		float moveDistance = calculateDistance(event);
		Log.i("aaaaaaaaaaaaaa","moveDistance="+moveDistance);
		if (moveDistance > 10) {
			matrix.set(savedMatrix);
			// Zoom ratio is current spread over starting spread, e.g. 300 over 200 gives 1.5.
			float tScale = moveDistance / distance;
			rect = new RectF(0, 0, bitmapWidth, bitmapHeight);
			Matrix m = new Matrix();
			m.set(matrix);
			m.mapRect(rect);
			float newWidth = rect.width() * tScale;
			// Example with bitmap 540 and view 1080: limit is 2160, so a displayed width of 1080
			// asked to triple is cut to 2160/1080 = 2. A bitmap narrower than the view never
			// shrinks below its own width; a wider one never shrinks below the view width.
			float limitWidth = Math.max(bitmapWidth * MAX_SCALE, viewWidth);			
			if (newWidth >= limitWidth) {
				tScale = limitWidth / rect.width();
			} else if (bitmapWidth <= viewWidth
					&& newWidth <= bitmapWidth) {
				tScale = bitmapWidth / rect.width();
			} else if (bitmapWidth >= viewWidth
					&& newWidth <= viewWidth) {
				tScale = viewWidth / rect.width();
			}
			Log.i("aaaaaaaaaaaaaa","tScale="+tScale);
			matrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
		}
	}

	public void resetFlag() {
		isMove = false;
		isMorePoint = false;
		mode = NONE;
	}

	public void autoMoveToCenter() {
		rect = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		Matrix m = new Matrix();
		m.set(matrix);
		m.mapRect(rect);
		float deltaX = 0, deltaY = 0;
		// Only a picture that fits inside the view on both axes moves: a bitmap at least as wide
		// as the view aligns left and centres vertically, a narrower one centres on both axes.
		// Otherwise both deltas stay 0.
		if ((int) rect.width() <= viewWidth
				&& (int) rect.height() <= viewHeight) {
			if (bitmapWidth >= viewWidth) {
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
				deltaX = 0 - rect.left;
			} else if (bitmapWidth < viewWidth) {
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			}
		}
		matrix.postTranslate(deltaX, deltaY);
	}

	public boolean checkFliger(MotionEvent event) {
		rect = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		Matrix m = new Matrix();
		m.set(matrix);
		m.mapRect(rect);
		// With two or more pointers, true means the first two both lie inside the displayed
		// picture; otherwise the picture centre is saved in picPos.
		if (event.getPointerCount() >= 2) {
			if (rect.contains(event.getX(0), event.getY(0))
					&& rect.contains(event.getX(1), event.getY(1))) {
				return true;
			} else {
				picPos.x = rect.left + rect.width() / 2;
				picPos.y = rect.top + rect.height() / 2;
			}
		} else {
			if (rect.contains(event.getX(), event.getY())) {
				return true;
			}
		}
		return false;
	}

	private void fixZoom() {
		// Scale fits width; for example view 1080 and bitmap 540x800 give scale 2 and a scaled
		// height of 1600. postScale builds on the current matrix, which close resets, so each show
		// starts fresh.
		float scale = (float) viewWidth / bitmapWidth;
		matrix.postScale(scale, scale);
		int len = (int) (bitmapHeight * scale);
		if(len < viewHeight ){
			center(len);
		}else{
			center(len);
		}
	}

	private void center(int scaledHeight) {
		Matrix m = new Matrix();
		m.set(matrix);
		rect = new RectF(0, 0, bitmapWidth, bitmapHeight);
		m.mapRect(rect);
		float deltaX = 0, deltaY = 0;
		// Content taller than the view gets half its overflow moved upward by integer division;
		// e.g. scaledHeight 1600, viewHeight 1000 gives -300.
		if ((scaledHeight == 0 || scaledHeight > viewHeight) ) {
			deltaY = 0-(scaledHeight-viewHeight)/2;
		} else {
			// For content that fits, e.g. viewHeight 1000, scaledHeight 600 and top 0, deltaY is
			// 200; deltaX always aligns the left edge to 0.
			deltaY = (viewHeight - scaledHeight) / 2 - rect.top;
		}
		deltaX = 0 - rect.left;
		matrix.postTranslate(deltaX, deltaY);
	}

	private float calculateDistance(MotionEvent event) {
		// Fewer than two pointers gives 0, so the 10 px pinch thresholds skip such events.
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		Log.i("aaaaaaaaaaaaaa","event.getX(0)="+event.getX(0)+"  event.getX(1)="+event.getX(1));
		return FloatMath.sqrt(x * x + y * y);
	}

	private void calculateMidDistance(PointF point, MotionEvent event) {

		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public void checkMove(float deX, float deY) {
		rect = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		Matrix m = new Matrix();
		m.set(matrix);
		m.mapRect(rect);
		// Each edge may move only until it meets the view border. For example left at -100 and deX
		// 150 are cut to 100. A picture narrower than the view cannot move sideways, since its
		// left is at least 0 and its right at most viewWidth.
		if (deX >= 0) {
			if (rect.left >= 0) {
				deX = 0;
			}
			if (rect.left < 0 && rect.left + deX > 0) {
				deX = 0 - rect.left;
			}
		} else {
			if (rect.right <= viewWidth) {
				deX = 0;
			}
			if (rect.right > viewWidth && rect.right + deX < viewWidth) {
				deX = viewWidth - rect.right;
			}
		}
		if (deY >= 0) {
			if (rect.top >= 0) {
				deY = 0;
			}
			if (rect.top < 0 && rect.top + deY > 0) {
				deY = 0 - rect.top;
			}
		} else {
			if (rect.bottom <= viewHeight) {
				deY = 0;
			}
			if (rect.bottom > viewHeight && rect.bottom + deY < viewHeight) {
				deY = viewHeight - rect.bottom;
			}
		}
		matrix.postTranslate(deX, deY);
	}

	/**
	 * 关闭窗口时，清理资源
	 */
	@Override
	public void close() {

		// Resetting matrix lets the next doShow fit from identity; imageViewer is nulled, so
		// doShow looks it up again.
		photoBitmap = null;
		if (imageViewer != null){
			imageViewer.setOnClickListener(null);
		}
		imageViewer = null;
		matrix.reset();
		picPos.x = 0;
		picPos.y = 0;
		dismiss();
	}

	@Override
	public void show(String path) {
		// IDialogView entry point; it does the same as doShow.
		doShow(path);
	}
	
}
