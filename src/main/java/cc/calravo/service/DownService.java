/*
 * Downloads an APK from the URL in the start intent, shows progress in a notification and opens
 * the package installer when it finishes. onCreate builds the notification with its custom view,
 * and onStartCommand posts it and starts a worker thread running downloadFile. The worker writes
 * CalraVo/headImage/CalraVo.apk under the storage root from UIUtils.getSDPath and posts progress,
 * success or failure messages to downLoadHandler. The handler updates the one shared notification
 * and, on success or failure, stops the service.
 */
package cc.calravo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cc.calravo.R;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.util.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownService extends Service {
	RemoteViews view=null;
	Notification notification;
	PendingIntent pIntent;
	NotificationManager notificationMann;
	/**
	 * Every notify and cancel uses this id, so each update replaces the single notification.
	 */
	private final int NOTIFICATION_ID = 120;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		notification=new Notification(R.drawable.ic_launcher, getString(R.string.download), System.currentTimeMillis());
		view=new RemoteViews(getApplication().getPackageName(), R.layout.layout_down_notification);
		//显示进度条progress bar
		view.setProgressBar(R.id.pb, 100, 0, false);
		view.setTextViewText(R.id.textView1, getString(R.string.down_ing)+0+"%");
		notification.contentView=view;
		// 定义下拉通知栏时要启动的Activity
		Intent intent = new Intent(this, CalraVoActivity.class);
		pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.contentIntent=pIntent;
		// 定义通知管理器
		notificationMann = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url=intent.getStringExtra("DOWN_LOAD_URL");
		notificationMann.notify(NOTIFICATION_ID, notification);
		// Each start command starts its own download thread.
		new Thread(new DownLoadRunnable(url)).start();
		// Not sticky: a restart after the process is killed would bring a null intent and no url.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (notificationMann!=null){
			notificationMann.cancel(NOTIFICATION_ID);
		}

	}

	class DownLoadRunnable implements Runnable{
		private String downLoadurl="";
		public DownLoadRunnable(String url){
			this.downLoadurl=url;
		}
		@Override
		public void run() {
			downloadFile(downLoadurl);
		}

	}
	/**
	 * These values go in msg.what, and for DOWNLOADING arg1 holds the percent, from 0 to 100.
	 */
	private final int DOWNLOADING = 2;
	private final int DOWNLOAD_COMPLETE = 1;
	private final int DOWNLOAD_FAIL = 0;

	/**
	 * The handler is built when the service object is created, so handleMessage runs on that
	 * thread and not on the download thread that posts to it.
	 */
	private Handler downLoadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWNLOAD_COMPLETE:
					notification.contentView.setProgressBar(R.id.pb, 100, 100, false);
					notification.contentView.setTextViewText(R.id.tv_content, getString(R.string.down_success));
					notificationMann.notify(NOTIFICATION_ID, notification);
					instanllApk();
					stopSelf();//停掉服务自身
					notificationMann.cancel(NOTIFICATION_ID);
					break;
				case DOWNLOAD_FAIL:
					// 下载失败
					notification.contentView.setProgressBar(R.id.pb, 100, msg.arg1, false);
					notification.contentView.setTextViewText(R.id.tv_content, getString(R.string.down_fial));
					notificationMann.notify(NOTIFICATION_ID, notification);
					stopSelf();
					notificationMann.cancel(NOTIFICATION_ID);
					break;
				case DOWNLOADING:
					// 显示下载进度
					notification.contentView.setProgressBar(R.id.pb, 100, msg.arg1, false);
					notification.contentView.setTextViewText(R.id.tv_content, getString(R.string.down_ing)+msg.arg1+"%");
					notificationMann.notify(NOTIFICATION_ID, notification);
					break;
				default:
					break;

			}
		}
	};


	/**
	 * 安装下载后的apk文件
	 */
	private void instanllApk() {
		// Rebuilds the path that downloadFile wrote to; if there is no storage root, no installer
		// is opened.
		File saveFile=UIUtils.getSDPath();
		if(saveFile!=null){
			saveFile=new File(saveFile,"/CalraVo/headImage/");
			if(!saveFile.exists()){
				saveFile.mkdirs();
			}
			File apkFile = new File(saveFile , "CalraVo.apk");
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // started from a service
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	/**
	 * 下载的方法
	 * @param downloadUrl 要下载的路径
	 */
	public void downloadFile(String downloadUrl){
		// downloaded counts the bytes written, and lastPercent is the last percent that was
		// reported.
		int lastPercent = 0;
		int downloaded = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream output = null;
		try {
			File saveFile=UIUtils.getSDPath();
			if(saveFile!=null){
				saveFile=new File(saveFile,"/CalraVo/headImage/");
				if(!saveFile.exists()){
					saveFile.mkdirs();
				}
			}else{
				// Returns without sending any message, so the notification stays at 0% and the
				// service is not stopped.
				return;
			}
			File apkFile = new File(saveFile, "CalraVo.apk");
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (downloaded > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + downloaded + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// This header value is the divisor for the percent.
			int updateTotalSize = httpConnection.getContentLength();
			// Only a 404 is turned into an exception here; other error codes fail when
			// getInputStream throws an IOException.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			// false truncates any APK left from an earlier run.
			output = new FileOutputStream(apkFile,false);

			byte buffer[] = new byte[1024];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				output.write(buffer, 0, readsize);
				downloaded += readsize;// 累加已下载大小
				// The long literal keeps downloaded*100 from overflowing an int; for example,
				// 11000 of 200000 bytes gives 5.
				int percent = (int) (downloaded * 100l / updateTotalSize) ;
				// A message is sent only once the percent reaches the last reported value plus 5,
				// capped at 100; with lastPercent 35, a value of 39 is skipped and 40 is sent.
				if(percent>=Math.min(lastPercent+5,100)){
					lastPercent=(percent>100)?100:percent;
					downLoadHandler.obtainMessage(DOWNLOADING, lastPercent , 0).sendToTarget();//正在下载
				}
			}
			// This runs once the stream returns -1 at its end, and it leads the handler to open
			// the installer.
			downLoadHandler.obtainMessage(DOWNLOAD_COMPLETE, 0, 0).sendToTarget();//下载成功
		} catch (IOException e) {
			e.printStackTrace();
			downLoadHandler.obtainMessage(DOWNLOAD_FAIL, 0, 0).sendToTarget();// 下载失败
		}catch (Exception e) {
			e.printStackTrace();
			downLoadHandler.obtainMessage(DOWNLOAD_FAIL, 0, 0).sendToTarget();// 下载失败
		}finally {
			// Cleanup runs on every path, including the early return, and each close error is only
			// logged.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(output!=null){
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
