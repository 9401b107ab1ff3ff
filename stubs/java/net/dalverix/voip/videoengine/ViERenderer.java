/*
 * Stand-in for the video engine's renderer factory (net.dalverix.voip.videoengine.ViERenderer),
 * which ships with the native SIP engine libraries. It hands out plain SurfaceViews: nothing is
 * rendered into them, the SIP stand-in carries no video.
 */
package net.dalverix.voip.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {

	/**
	 * View for the remote party's video. useOpenGLES2 is accepted and ignored.
	 */
	public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
		return new SurfaceView(context);
	}

	/**
	 * View for the local camera preview.
	 */
	public static SurfaceView CreateLocalRenderer(Context context) {
		return new SurfaceView(context);
	}
}
