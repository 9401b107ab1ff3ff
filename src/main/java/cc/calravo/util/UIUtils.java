/*
 * Static helpers shared by the app's screens and services. isActivityRunning learns whether a
 * screen is in front from lifecycle callbacks that trackActivities registers; those callbacks fill
 * an identity set guarded by its own lock. Every notification is posted under one of three fixed
 * ids, so a new call, message or push notice replaces the previous one of its kind. All sounds are
 * built by createPlayer, which returns a prepared MediaPlayer or null; playOnce releases its
 * player on completion, and the looping ring players are left to their callers.
 */
package cc.calravo.util;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import cc.calravo.R;
import cc.calravo.bean.PushMessage;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.ui.activity.CallActivity;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.activity.VideoScreenActivity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers shared by the screens and services: sizes, dates, sounds, vibration, notifications,
 * storage and whether the app is in front.
 */
public class UIUtils {

	private static final String TAG = "UIUtils";

	/** Id of push notifications; the splash screens cancel it. */
	public static final int PUSH_NOTIFICATION_ID = 11;
	/** Id of the incoming-call notification shown while the app is not in front. */
	public static final int CALL_NOTIFICATION_ID = 12;
	/** Id of the new-message notification shown while the app is not in front. */
	public static final int MSG_NOTIFICATION_ID = 13;

	/** Date and time of messages; fixed width, so the text sorts like the time. */
	private static final String MESSAGE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** Date put into picture messages; it must not contain ':'. */
	private static final String MEDIA_DATE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Parses the date half that devideData and divideTime cut from a message or report date;
	 * dateToWeek relies on this format.
	 */
	private static final String DAY_FORMAT = "yyyy-MM-dd";

	/**
	 * Vibrator patterns alternate off and on times in milliseconds, starting with a delay: here no
	 * delay, then 1 s on and 1 s off. With repeat index 0 the pattern loops until cancel().
	 */
	private static final long[] CALL_VIBRATE_PATTERN = { 0, 1000, 1000 };
	/**
	 * No delay, 200 ms on, 100 ms off, 200 ms on: two short pulses.
	 */
	private static final long[] MSG_VIBRATE_PATTERN = { 0, 200, 100, 200 };

	// ------------------------------------------------------------------ app in front

	/** Activities that are being created or are started (visible), by identity. */
	private static final Set<Activity> shownActivities = Collections
			.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
	/**
	 * Compared by reference, so repeated calls for the same Application register the callbacks
	 * only once.
	 */
	private static Application trackedApplication;

	/**
	 * Starts following the activities of the app so that {@link #isActivityRunning(Context)} can
	 * tell whether the app is in front. BaseActivity calls this at the start of onCreate, before
	 * super.onCreate, so the screen being created is counted too. Later calls for the same
	 * application do nothing.
	 */
	public static synchronized void trackActivities(Application application) {
		if (application == null || trackedApplication == application) {
			return;
		}
		trackedApplication = application;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			// Counting from creation covers the time before onStart, so a screen that is still
			// being built already counts as in front.
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				setShown(activity, true);
			}

			@Override
			public void onActivityStarted(Activity activity) {
				setShown(activity, true);
			}

			// Resume and pause are not tracked: a started but paused screen, such as one behind a
			// dialog, still counts as in front until onStop.
			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				setShown(activity, false);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			// Destroy also removes the activity, because one finished inside onCreate is destroyed
			// without ever being stopped; removing an entry that is not there does nothing.
			@Override
			public void onActivityDestroyed(Activity activity) {
				setShown(activity, false);
			}
		});
	}

	private static void setShown(Activity activity, boolean shown) {
		// IdentityHashMap is not synchronized, so every read and write locks the set itself;
		// identity keys keep two activities with equal equals() results apart.
		synchronized (shownActivities) {
			if (shown) {
				shownActivities.add(activity);
			} else {
				shownActivities.remove(activity);
			}
		}
	}

	/**
	 * Whether one of the app's screens is in front (being created or visible). When it is not,
	 * incoming calls and messages are announced by a notification.
	 */
	public static boolean isActivityRunning(Context context) {
		// Registers tracking if that has not happened yet. Screens created before registration are
		// missing from the set, so the answer can be false while one of them is visible.
		if (context != null && context.getApplicationContext() instanceof Application) {
			trackActivities((Application) context.getApplicationContext());
		}
		synchronized (shownActivities) {
			return !shownActivities.isEmpty();
		}
	}

	// ------------------------------------------------------------------ sizes and text

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
		// 0.5 is 5.0, so the result is 5 rather than the truncated 4.
		return (int) (dpValue * scale + 0.5f);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Cleans search text for a LIKE pattern: trims it and removes '%' and '_' (LIKE wildcards) and
	 * the search-section separator. "" stays "".
	 */
	public static String convertSql(String text) {
		if (text == null) {
			return "";
		}
		// Wildcards are removed rather than escaped, and trimming comes last. Example: " 5%_1 "
		// becomes "51".
		return text.replace("%", "").replace("_", "")
				.replace(Constants.SEARCH_SPLID, "").trim();
	}

	/**
	 * Call length in whole seconds as "mm:ss", for example "75" gives "01:15". Text that is not a
	 * number is returned unchanged.
	 */
	public static String changeSecond2Min(String seconds) {
		if (seconds == null) {
			return "";
		}
		int total;
		try {
			total = Integer.parseInt(seconds.trim());
		} catch (NumberFormatException e) {
			return seconds;
		}
		// Negative lengths clamp to zero, so "-5" shows "00:00".
		if (total < 0) {
			total = 0;
		}
		// Minutes are not capped at 59: 3661 gives "61:01". Locale.US keeps ASCII digits whatever
		// the device language.
		return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
	}

	/**
	 * Text for a SIP failure status of a call.
	 */
	public static String showCallReqStatus(int sipStatus, Context context) {
		int resId;
		// Codes that SIP gives the same meaning share one text: 401 and 407 both ask for
		// credentials, 486 and 600 mean busy, and 488 and 606 mean the offered media is not
		// acceptable.
		switch (sipStatus) {
		case 400:
			resId = R.string.util_sip_400;
			break;
		case 401:
		case 407:
			resId = R.string.util_sip_401;
			break;
		case 403:
			resId = R.string.util_sip_403;
			break;
		case 404:
			resId = R.string.util_sip_404;
			break;
		case 408:
			resId = R.string.util_sip_408;
			break;
		case 410:
			resId = R.string.util_sip_410;
			break;
		case 477:
			resId = R.string.util_sip_477;
			break;
		case 480:
			resId = R.string.util_sip_480;
			break;
		case 484:
			resId = R.string.util_sip_484;
			break;
		case 486:
		case 600:
			resId = R.string.util_sip_486;
			break;
		case 487:
			resId = R.string.util_sip_487;
			break;
		case 488:
		case 606:
			resId = R.string.util_sip_488;
			break;
		case 603:
			resId = R.string.util_sip_603;
			break;
		default:
			// Any other 5xx code gets one server-error text. A code outside every case, such as
			// 302, is passed into util_sip_other as a format argument.
			if (sipStatus >= 500 && sipStatus < 600) {
				resId = R.string.util_sip_5xx;
			} else {
				return context.getString(R.string.util_sip_other, sipStatus);
			}
			break;
		}
		return context.getString(resId);
	}

	// ------------------------------------------------------------------ dates

	/** Date and time stored with each message, e.g. "2024-05-01 09:30:12". */
	public static String formatCurrentData() {
		// Builds a new SimpleDateFormat on each call because instances must not be shared across
		// threads; Locale.US keeps ASCII digits, so the text sorts and parses back on any device.
		return new SimpleDateFormat(MESSAGE_DATE_FORMAT, Locale.US).format(new Date());
	}

	/** Date sent with a picture message, e.g. "20240501093012" (no ':'). */
	public static String formatData() {
		return new SimpleDateFormat(MEDIA_DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Splits a call report's "yyyy-MM-dd HH:mm:ss" into [date, time]. Text without a space is all
	 * date and gets an empty time.
	 */
	public static String[] devideData(String dateTime) {
		String date = "";
		String time = "";
		if (dateTime != null) {
			String text = dateTime.trim();
			// Only the first space splits, and the time part is trimmed: "2024-05-01  09:30" gives
			// ["2024-05-01", "09:30"]. Null gives two empty strings.
			int space = text.indexOf(' ');
			if (space < 0) {
				date = text;
			} else {
				date = text.substring(0, space);
				time = text.substring(space + 1).trim();
			}
		}
		return new String[] { date, time };
	}

	/**
	 * Splits a message date from formatCurrentData into [date, time to the minute], e.g.
	 * "2024-05-01 09:30:12" gives ["2024-05-01", "09:30"].
	 */
	public static String[] divideTime(String date) {
		String[] parts = devideData(date);
		String time = parts[1];
		// Seconds are cut only from the HH:mm:ss shape, with colons at positions 2 and 5;
		// "9:30:12" and "09:30" come back unchanged.
		if (time.length() > 5 && time.charAt(2) == ':' && time.charAt(5) == ':') {
			parts[1] = time.substring(0, 5);
		}
		return parts;
	}

	/**
	 * Day label of a "yyyy-MM-dd" date: "0" for today (the caller then shows the time),
	 * "Yesterday", the weekday name within the last week, otherwise the date itself.
	 */
	public static String dateToWeek(Context context, String date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT, Locale.US);
		// Strict parsing rejects "2024-02-30", which is then returned as given instead of rolling
		// over into March.
		format.setLenient(false);
		Date day;
		try {
			day = format.parse(date.trim());
		} catch (ParseException e) {
			return date;
		}
		Calendar today = startOfDay(new Date());
		Calendar then = startOfDay(day);
		// Both ends are local midnights, so the gap is a whole number of days except across a
		// daylight-saving change, when a day lasts 23 or 25 hours. Rounding absorbs this: 23 h is
		// 0.96 days and rounds to 1.
		long days = Math.round((today.getTimeInMillis() - then.getTimeInMillis())
				/ (24.0 * 60 * 60 * 1000));
		// A future date gives a negative count and, like a date 7 or more days back, falls through
		// to the date text.
		if (days == 0) {
			return "0";
		} else if (days == 1) {
			return context.getString(R.string.util_yesterday);
		} else if (days > 1 && days < 7) {
			return new SimpleDateFormat("EEEE", Locale.getDefault()).format(day);
		}
		return date;
	}

	private static Calendar startOfDay(Date date) {
		// Calendar.getInstance and the parser both use the default time zone, so both midnights
		// are local.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/** The current time of day in the user's time format, e.g. "09:30". */
	public static String getHourAndMin(Context context) {
		// Follows the user's 12/24-hour setting, so the text may also read "9:30 AM".
		return android.text.format.DateFormat.getTimeFormat(context).format(new Date());
	}

	// ------------------------------------------------------------------ device

	/** versionName of the installed app, "" when it cannot be read. */
	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The external storage root, or null when no storage is mounted. */
	public static File getSDPath() {
		// A read-only mount reports a different state and also gives null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}

	/** True when the device has a front camera, which video calls then use. */
	public static boolean checkCameraAndChoiceBetter() {
		// One CameraInfo is refilled for each index. The loop stops at the first front camera, and
		// a device with no camera gives false at once.
		int count = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/** Dials number through the phone app. */
	public static void call(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		// Starting an activity from a context that is not an activity needs NEW_TASK, since there
		// is no existing task to start into.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Starts vibrating for an incoming call, repeating until cancel() when repeat is true.
	 */
	public static Vibrator Vibrate(Context context, boolean repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// Repeat index 0 loops the pattern from its start until cancel(), and -1 plays it
			// once. The returned Vibrator, null when the service is missing, is the caller's
			// handle for stopping it.
			vibrator.vibrate(CALL_VIBRATE_PATTERN, repeat ? 0 : -1);
		}
		return vibrator;
	}

	/** Short double vibration for a new message, repeating when repeat is true. */
	public static void msgVibrate(Context context, boolean repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(MSG_VIBRATE_PATTERN, repeat ? 0 : -1);
		}
	}

	// ------------------------------------------------------------------ sounds

	/**
	 * Incoming-call ringtone, looping on the ring stream, prepared but not started. Null when it
	 * cannot be played.
	 */
	public static MediaPlayer phoneSound(Context context) {
		// Only prepared, so the caller decides when ringing starts and must stop and release the
		// player.
		return createPlayer(context, R.raw.ringtone_long, AudioManager.STREAM_RING, true);
	}

	/**
	 * Ring-back tone of an outgoing call, looping on the voice-call stream and already started.
	 * Null when it cannot be played.
	 */
	public static MediaPlayer phoneWaitSound(Context context) {
		// The caller owns stopping and releasing this player: because it loops it never completes,
		// so no listener releases it.
		MediaPlayer player = createPlayer(context, R.raw.util_ringback,
				AudioManager.STREAM_VOICE_CALL, true);
		if (player != null) {
			player.start();
		}
		return player;
	}

	/** Plays the on-hold notice once on the voice-call stream. */
	public static void playHoldSound(Context context) {
		playOnce(context, R.raw.util_hold, AudioManager.STREAM_VOICE_CALL);
	}

	/** Plays the new-message sound once. */
	public static void shortMsgSound(Context context) {
		playOnce(context, R.raw.message, AudioManager.STREAM_NOTIFICATION);
	}

	private static void playOnce(Context context, int resId, int streamType) {
		MediaPlayer player = createPlayer(context, resId, streamType, false);
		if (player == null) {
			return;
		}
		// Releasing on completion frees the native player without the caller keeping a reference;
		// this works only because these players do not loop.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	private static MediaPlayer createPlayer(Context context, int resId, int streamType,
			boolean looping) {
		AssetFileDescriptor afd = null;
		MediaPlayer player = null;
		try {
			// openRawResourceFd works only for resources stored uncompressed in the APK. A failure
			// here, whether null or an exception, ends in a null result.
			afd = context.getResources().openRawResourceFd(resId);
			if (afd == null) {
				return null;
			}
			player = new MediaPlayer();
			// The offset and length are needed because the descriptor covers the whole APK, and
			// the resource lies somewhere inside it.
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The stream type has to be set before prepare for it to take effect.
			player.setAudioStreamType(streamType);
			player.setLooping(looping);
			player.prepare();
			return player;
		} catch (Exception e) {
			Debug.e(TAG, "cannot play sound " + resId + ": " + e);
			if (player != null) {
				// Releases a half-built player so its native resources are freed whichever step
				// failed.
				player.release();
			}
			return null;
		} finally {
			// The descriptor is closed on every path, success included; setDataSource keeps its
			// own duplicate, so the player can still play.
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ------------------------------------------------------------------ notifications

	/**
	 * Announces an incoming call while the app is not in front. Tapping it opens the screen of the
	 * ringing call (state 11 audio, 35 video), as PhoneService does for a call with no screen to
	 * hear it. ring and vibrate choose the ringtone and the vibration of the notification.
	 */
	public static void showNotificationWhenCall(Context context, String peer, boolean ring,
			boolean vibrate, boolean isVideo) {
		Intent intent = new Intent(context, isVideo ? VideoScreenActivity.class : CallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// REORDER_TO_FRONT brings an existing instance of the call screen forward instead of
		// stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("PHONESTATE", isVideo ? 35 : 11);
		intent.putExtra("PHONNUMBER", peer);
		// FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code
		// and intent, so a tap always opens the latest peer.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, CALL_NOTIFICATION_ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String name = peerName(context, peer);
		String text = context.getString(isVideo ? R.string.off_vedio : R.string.off_call);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(name + ": " + text)
				.setContentTitle(name)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		if (ring) {
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/"
					+ R.raw.ringtone_long));
		}
		if (vibrate) {
			builder.setVibrate(CALL_VIBRATE_PATTERN);
		}
		postNotification(context, CALL_NOTIFICATION_ID, builder.getNotification());
	}

	/**
	 * Announces a new message while the app is not in front, under the friend's name when the
	 * friend table knows peer, else under the number. Tapping it opens the message page. Sound and
	 * vibration are left to the caller.
	 */
	public static void showNotificationWhenMsg(Context context, String peer, String message) {
		Intent intent = new Intent(context, CalraVoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// CLEAR_TOP closes any screens above an existing CalraVoActivity, so the message page ends
		// up on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_OFFLINE_MSG");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, MSG_NOTIFICATION_ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String name = peerName(context, peer);
		String text = message;
		// matches requires the whole message to fit the picture pattern; such a message is shown
		// as a fixed picture text instead of its raw content.
		if (message != null && message.matches(Constants.PICTURE_MESSAGE)) {
			text = context.getString(R.string.util_msg_picture);
		}
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(name + ": " + text)
				.setContentTitle(name)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		postNotification(context, MSG_NOTIFICATION_ID, builder.getNotification());
	}

	/**
	 * Shows a push message (id 11) with title and the push body; tapping it starts intent.
	 */
	public static void showPushNotification(Context context, Intent intent,
			PushMessage pushMsg, String title) {
		PendingIntent pendingIntent = PendingIntent.getActivity(context, PUSH_NOTIFICATION_ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A push without aps, or with an empty body, shows only the title.
		String body = pushMsg != null && pushMsg.aps != null ? pushMsg.aps.body : null;
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(title)
				.setContentTitle(title)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		if (!TextUtils.isEmpty(body)) {
			builder.setContentText(body);
		}
		postNotification(context, PUSH_NOTIFICATION_ID, builder.getNotification());
	}

	private static String peerName(Context context, String peer) {
		String name = DalveRixDataBase.getDalveRixDataBase().queryFriendNameByNumber(
				context.getContentResolver(), peer);
		// The friend table is queried for every notification; an empty or missing name falls back
		// to the number as it was passed.
		return TextUtils.isEmpty(name) ? peer : name;
	}

	private static void postNotification(Context context, int id, Notification notification) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify(id, notification);
		}
	}

	// ------------------------------------------------------------------ pictures

	/**
	 * Avatar key of a number: a path under the external storage root, used as view tag, as the
	 * BitmapUtil key and as the name the avatar is saved under. Characters other than digits,
	 * letters and '+' are dropped from the number. Null gives null.
	 */
	public static String convertImgUrl(String number) {
		if (number == null) {
			return null;
		}
		// Example: "+1 (555) 010" becomes IMAGE_DIR + "head_+1555010.jpg", so differently
		// formatted copies of one number share one key.
		return BitmapUtil.IMAGE_DIR + "head_" + number.replaceAll("[^0-9A-Za-z+]", "") + ".jpg";
	}
}
