/*
 * Measures elapsed call time with a one-second tick through one lazily created shared instance.
 * startTime schedules a Timer task that calls calculateTimeAndGet each second. The task pushes the
 * resulting "mm:ss" text to the registered Handler, as a message with what 12, and to the
 * listener. stopTimer cancels the timer and resets the count. It notifies the listener before
 * detaching both the Handler and the listener.
 */
package cc.calravo.util;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TimeProcess {

	private static TimeProcess instance;
	private Timer timer;

	// 每秒进行一次时间请求
	private final long PERRIOD = 1000;

	private final int UPDATETIME = 12;

	/**
	 * These hold the elapsed minutes and seconds; only stopTimer resets them.
	 */
	private int min = 0, second = 0;
	private String showSecond = "", showMin = "";

	Handler handler;// 通知界面显示使用
	private OnNotifactionListener onNotifactionListener;// 通知外部计时变化和停止

	private TimeProcess() {

	}

	public static TimeProcess getInstance() {

		if (instance == null) {
			instance = new TimeProcess();
		}

		return instance;
	}

	/**
	 * 返回重新计算好的时间
	 * 
	 * @return
	 */
	public String calculateTimeAndGet() {

		// The count increments before formatting, so the first tick reports "00:01". From 00:59,
		// second reaches 60, wraps to 0 and min becomes 1, giving "01:00".
		second++;
		if (second == 60) {
			second = 0;
			min++;
		}

		if (second < 10) {
			showSecond = "0" + second;
		} else {
			showSecond = second + "";
		}

		// Minutes are not capped, so 100 minutes shows as "100:00".
		if (min < 10) {
			showMin = "0" + min;
		} else {
			showMin = min + "";
		}

		return showMin + ":" + showSecond;
	}

	/**
	 * 停止计时 相应参数设置为初始状态
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}

		// Clearing the field lets the next startTime build a fresh Timer, because a cancelled
		// Timer cannot schedule again.
		timer = null;
		min = 0;
		second = 0;
		handler = null;
		// The listener hears about the stop before it is detached.
		if (onNotifactionListener != null) {
			onNotifactionListener.notificationTimeStop();
			onNotifactionListener = null;
		}

		this.isTiming = false;
	}

	/**
	 * 是否已经计算时间 在接通的时候开始计时
	 */
	private boolean isTiming = false;

	public boolean isTiming() {

		return isTiming;
	}

	/**
	 * 开始计时
	 */
	public void startTime() {

		this.isTiming = true;

		// A second startTime while already running keeps the existing timer, so ticks do not
		// double.
		if (timer == null) {
			timer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {

					String time = calculateTimeAndGet();
					// stopTimer may clear both fields on another thread at any moment.
					Handler handler = TimeProcess.this.handler;
					OnNotifactionListener onNotifactionListener = TimeProcess.this.onNotifactionListener;

					/**
					 * 更新计时显示
					 */
					if (handler != null) {

						Message msg = new Message();
						// UPDATETIME (12) is the what code the receiving handler switches on.
						msg.what = UPDATETIME;
						msg.obj = time;
						handler.sendMessage(msg);
					}

					if (onNotifactionListener != null) {

						onNotifactionListener.notificationTimeChange(time);
					}
				}
			};

			// A delay of 0 fires the first tick at once, then every 1000 ms on the Timer's own
			// thread. The listener is called on that thread, while the Handler delivers on its own
			// looper.
			timer.schedule(task, 0, PERRIOD);
		}
	}

	/**
	 * 设置 handler 用于更新计时
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 设置 listener 用于信息传输
	 * 
	 * @param onNotifactionListener
	 */
	public void setListener(OnNotifactionListener onNotifactionListener) {
		this.onNotifactionListener = onNotifactionListener;
	}

	/**
	 * 通知时间变化情况
	 */
	public interface OnNotifactionListener {

		public void notificationTimeChange(String time);

		public void notificationTimeStop();
	}

}
