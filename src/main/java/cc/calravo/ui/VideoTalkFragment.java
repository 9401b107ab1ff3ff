/*
 * Runs a video call screen. Two renderer SurfaceViews from ViERenderer are bound to the SIP engine
 * and placed in the remote and local containers. Buttons swap the camera, mute the microphone or
 * hang up. A Timer samples the engine's lost-fraction statistic every three seconds and posts each
 * sample through mHandler to changeNetworkStatus, which updates the quality bar. The channel
 * starts inside init during onCreateView; onDestroy cancels the timer, then stops the channel and
 * removes both views, and the camera output rotation follows GetSurfaceDegrees whenever the
 * channel starts or the camera is swapped.
 */
package cc.calravo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.service.PhoneService;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.appWidget.CustomButton;
import cc.calravo.util.TimeProcess;
import cc.calravo.util.UIUtils;

import java.util.Timer;
import java.util.TimerTask;

import net.dalverix.voip.videoengine.ViERenderer;

public class VideoTalkFragment extends Fragment {

    private SurfaceView remoteSurfaceView = null;
    private SurfaceView svLocal = null;
    private LinearLayout mLlRemoteSurface = null;
    private LinearLayout mLlLocalSurface = null;
    /**
     * Overwritten in init by UIUtils.checkCameraAndChoiceBetter; true maps to camera index 1 and
     * false to 0 in both StartVideoChannel and SwapCamera.
     */
    private boolean usingFrontCamera = true;

    private CustomButton mSwapCam;
    private CustomButton mHangup;
    private CustomButton mMute;
    /**
     * Screen width in pixels, split into quarters in init: swap and mute get one quarter each and
     * hang-up gets two, e.g. 1080 px gives 270, 540 and 270.
     */
    private int width;

    private Timer networkQualityTimer = null;

    int currentOrientation = -1;

    int currentCameraOrientation = 0;

    /**
     * Last lost-fraction sample, seeded from the engine in init and replaced at the end of every
     * changeNetworkStatus; it decides whether a good reading still shows the bar.
     */
    private int CurrentNetworkState = 0;
    private LinearLayout network_Back = null;
    /**
     * Created in init on the thread running onCreateView, so timer results posted to it update
     * views on that thread.
     */
    public Handler mHandler = null;
    private ImageButton iv_Qulity = null;
    private TextView tv_Qulit = null;

    private boolean mute = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_screen, null);
        init(view);
        return view;
    }

    /**
     * The engine channel stops before the views are detached; the container checks skip removal
     * when init never assigned them.
     */
    public void stopVideoChannel() {
        PhoneService.getSipEngine().StopVideoChannel();
        if (mLlLocalSurface != null) {
            mLlLocalSurface.removeView(svLocal);
            Log.d("*SipEngine*", "removeView svLocal");
        }
        if (mLlRemoteSurface != null) {
            mLlRemoteSurface.removeView(remoteSurfaceView);
            Log.d("*SipEngine*", "removeView remoteSurfaceView");
        }

    }

    public void startVideoChannel() {
        // The window ids are set before StartVideoChannel receives the same surfaces, and the
        // rotation is applied only once the channel has started.
        PhoneService.getSipEngine().SetVideoWindowId(remoteSurfaceView, svLocal);
        PhoneService.getSipEngine().StartVideoChannel(usingFrontCamera ? 1 : 0, remoteSurfaceView, svLocal);
        PhoneService.getSipEngine().SetCameraOutputRotation(GetSurfaceDegrees());

        // These additions are undone by the removals in stopVideoChannel.
        if (mLlRemoteSurface != null) {
            mLlRemoteSurface.addView(remoteSurfaceView);
            Log.d("*SipEngine*", "Create addView svLocal");
        }
        if (mLlLocalSurface != null) {
            mLlLocalSurface.addView(svLocal);
            Log.d("*SipEngine*", "Create addView svLocal");
        }
    }

    private void init(View view) {
        mHandler = new Handler();
        LinearLayout.LayoutParams swapCamLayoutParams;
        LinearLayout.LayoutParams muteLayoutParams;
        LinearLayout.LayoutParams hangupLayoutParams;
        width = this.getResources().getDisplayMetrics().widthPixels;
        int perWidth = width / 4;

        mLlRemoteSurface = (LinearLayout) view.findViewById(R.id.llRemoteView);
        mLlLocalSurface = (LinearLayout) view.findViewById(R.id.llLocalView);
        usingFrontCamera = UIUtils.checkCameraAndChoiceBetter();

        mSwapCam = (CustomButton) view.findViewById(R.id.swap_cam);
        mSwapCam.setImageWAH();
        mSwapCam.setClickListener(new CustomButton.ClickListener() {
            @Override
            public void onclick() {
                // The flag is flipped before the call, so SwapCamera gets the new camera, using
                // the same mapping as StartVideoChannel: false sends 0, true sends 1.
                usingFrontCamera = !usingFrontCamera;
                PhoneService.getSipEngine().SwapCamera(!usingFrontCamera ? 0 : 1, svLocal);
                PhoneService.getSipEngine().SetCameraOutputRotation(GetSurfaceDegrees());
            }
        });

        mHangup = (CustomButton) view.findViewById(R.id.hangup);
        mHangup.setImageWAH();
        mHangup.setClickListener(new CustomButton.ClickListener() {
            @Override
            public void onclick() {
                // After reCallCount is reset, the call ends and the call timer stops; finishing
                // the activity leads to onDestroy, which stops the video channel.
                CalraVoActivity.reCallCount = 0;

                PhoneService.getSipEngine().Hangup();
                TimeProcess.getInstance().stopTimer();
                getActivity().finish();
            }
        });
        mMute = (CustomButton) view.findViewById(R.id.mute);
        mMute.setImageWAH();
        mMute.setClickListener(new CustomButton.ClickListener() {
            @Override
            public void onclick() {
                // The flag and the button state change together, and MuteMic gets the new value,
                // e.g. the first tap sends true.
                mute = !mute;
                if (mute) {
                    mMute.setPressState();
                } else {
                    mMute.setNormalState();
                }
                PhoneService.getSipEngine().MuteMic(mute);
            }
        });

        // Renderers are created only when absent, so a view recreated for the same fragment
        // instance keeps the surfaces it already holds.
        if (svLocal == null) {
            svLocal = ViERenderer.CreateLocalRenderer(getActivity());
            Log.d("*SipEngine*", "Create svLocal");
        }
        if (remoteSurfaceView == null) {
            remoteSurfaceView = ViERenderer.CreateRenderer(getActivity(), true);
            Log.d("*SipEngine*", "Create remoteSurfaceView");
        }
        // The channel starts before the button widths and quality-bar fields are set; the timer,
        // whose ticks need those fields, is scheduled only after them.
        startVideoChannel();

        swapCamLayoutParams = (LinearLayout.LayoutParams) mSwapCam.getLayoutParams();
        swapCamLayoutParams.width = perWidth;

        hangupLayoutParams = (LinearLayout.LayoutParams) mHangup.getLayoutParams();
        hangupLayoutParams.width = perWidth * 2;

        muteLayoutParams = (LinearLayout.LayoutParams) mMute.getLayoutParams();
        muteLayoutParams.width = perWidth;
        iv_Qulity = (ImageButton) view.findViewById(R.id.iv_netquality);
        tv_Qulit = (TextView) view.findViewById(R.id.tv_netquality);
        network_Back = (LinearLayout) view.findViewById(R.id.networkQualityBar);

        // 获取当前网络质量每隔3秒
        networkQualityTimer = new Timer();
        // Seeding with a real sample gives the first tick a previous value to compare against.
        CurrentNetworkState = PhoneService.getSipEngine().GetCallStatisticsfractionLost();
        TimerTask lTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, which does only the engine query; the view update is
                // posted to mHandler.
                final int NewNetStatus = PhoneService.getSipEngine().GetCallStatisticsfractionLost();

                mHandler.post(new Runnable() {
                    public void run() {
                        changeNetworkStatus(NewNetStatus);
                    }
                });
            }
        };
        // With delay 0 and period 3000 ms, the first tick runs at once and then repeats every
        // three seconds at a fixed rate until onDestroy cancels the timer.
        networkQualityTimer.scheduleAtFixedRate(lTask, 0, 3000);

    }

    /**
     * Maps a sample to three levels: up to 10 is smooth, 11 to 20 normal, above 20 bad. A smooth
     * reading hides the bar only if the previous sample was also smooth, e.g. 25 then 8 shows
     * smooth with the bar visible, and a following 5 hides it. Each branch sets visibility after
     * setNetQuality, overriding the INVISIBLE it applies.
     */
    public void changeNetworkStatus(int Status) {
        if (Status <= 10) {
            if (CurrentNetworkState <= 10) {
                setNetQuality(0);
                network_Back.setVisibility(View.INVISIBLE);
            } else {
                setNetQuality(0);
                network_Back.setVisibility(View.VISIBLE);

            }
        } else if (Status <= 20 && Status > 10) {
            setNetQuality(1);
            network_Back.setVisibility(View.VISIBLE);

        } else {
            setNetQuality(2);
            network_Back.setVisibility(View.VISIBLE);

        }
        CurrentNetworkState = Status;

    }

    /**
     * Sets the icon and text for levels 0, 1 and 2; any other level only hides the bar.
     */
    public void setNetQuality(int level) {
        network_Back.setVisibility(View.INVISIBLE);
        switch (level) {
            case 0:
                iv_Qulity.setBackgroundResource(R.drawable.network_smooth);
                tv_Qulit.setText(R.string.call_network_quality_smooth);
                break;
            case 1:
                iv_Qulity.setBackgroundResource(R.drawable.network_normal);
                tv_Qulit.setText(R.string.call_network_quality_normal);
                break;
            case 2:
                iv_Qulity.setBackgroundResource(R.drawable.network_bad);
                tv_Qulit.setText(R.string.call_network_quality_bad);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling first stops further ticks from querying the engine and posting updates once
        // the channel is stopped below.
        if (networkQualityTimer != null) {
            networkQualityTimer.cancel();
        }
        stopVideoChannel();
    }

    /**
     * Turns Display.getRotation's Surface constant into 0, 90, 180 or 270 degrees for
     * SetCameraOutputRotation; an unrecognised value stays 0.
     */
    public int GetSurfaceDegrees() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        int degrees = 0;
        int displatyRotation = display.getRotation();
        switch (displatyRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Log.d("*SipEngine*", "Current Surface degrees  " + degrees);
        return degrees;
    }

    public int GetCameraOrientation(int cOrientation) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int result;
        int degrees = 0;
        int displatyRotation = display.getRotation();
        switch (displatyRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Log.d("*SipEngine*", "Current Surface degrees  " + degrees + " Cameare degress " + cOrientation);

        // Above 180 the display rotation is added, otherwise subtracted: camera 270 on display 90
        // gives 0, camera 90 on display 90 gives 0, and camera 90 on display 270 gives (90 - 270 +
        // 360) % 360 = 180.
        if (cOrientation > 180) {
            result = (cOrientation + degrees) % 360;
        } else {
            result = (cOrientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Passes the given degrees straight to the engine, with no display-rotation lookup as
     * GetSurfaceDegrees does.
     */
    public void SetCameraRotation(int degress) {
        PhoneService.getSipEngine().SetCameraOutputRotation(degress);
    }

    public void setVideoRenderViewOrientation(int orientation) {
        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.llLocalView);
    }
}
