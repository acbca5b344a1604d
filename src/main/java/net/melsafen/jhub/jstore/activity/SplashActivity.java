/*
 * Base class for the splash screen. It applies the splash theme and layout, probes the GPU through
 * a GL surface, and leaves the layout choice and the start behaviour to subclasses.
 * GpuInfoRenderer stores the GL renderer string in preferences when the surface is created,
 * running on the GL thread.
 */
package net.melsafen.jhub.jstore.activity;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.PreferenceStore;

/**
 * Splash activity
 */
@ScreenName("Splash")
public class SplashActivity extends TaskRootActivity {

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("SplashActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash style is applied before setContentView, so the inflated layout uses it.
        setTheme(R.style.splash);
        ActivityThemeHelper.applyTranslucentStatus(this);
        setContentView(getContentLayoutId());
        try {
            GLSurfaceView glSufaceView = (GLSurfaceView) findViewById(R.id.spsurface);
            glSufaceView.setEGLContextClientVersion(2);
            // Requests eight bits per RGBA channel, a 16-bit depth buffer and no stencil buffer,
            // on an OpenGL ES 2 context.
            glSufaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glSufaceView.setRenderer(new GpuInfoRenderer());
        } catch (Throwable t) {
            logger.error("Unable to detect GPU", t);
        }

        DialogHelper.clearShown();
    }

    // Subclasses supply the layout.
    protected int getContentLayoutId() {
        // throw null raises a NullPointerException, so each subclass must override this.
        throw null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        onSplashStart();
        NotificationHelper.clearSocialPending();
    }

    // Subclasses supply the start behaviour.
    protected void onSplashStart() {
        // throw null raises a NullPointerException, so each subclass must override this before
        // onStart runs.
        throw null;
    }

    protected boolean shouldShowInstallPrompt() {
        // Can return true only on the first run. It then returns false if either the bundled
        // package and version code, or the content type and uuid, are set and their prompt
        // preference is still true (the default), and true otherwise. For example, a first run
        // with no bundled package and no uuid returns true.
        if (PreferenceStore.getBooleanPref(this, "PREFS_FIRST_TIME", true)) {
            return !((JHubApp.bundlePackageName != null && PreferenceStore.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET" + JHubApp.bundlePackageName + JHubApp.bundleVersionCode, true))
                    || (JHubApp.uuid != null && JHubApp.contentType != null && PreferenceStore.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET" + JHubApp.contentType + JHubApp.uuid, true)));
        }
        return false;
    }

    private class GpuInfoRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl,
                                     EGLConfig config) {
            try {
                gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                // The renderer string is saved so it outlives this activity; failures here are
                // logged rather than thrown.
                PreferenceStore.putStringPref(SplashActivity.this,
                        "PREFS_GPU_RENDERER", gl.glGetString(GL10.GL_RENDERER));

                logger.info("GL_RENDERER: " + gl.glGetString(GL10.GL_RENDERER));
                logger.info("GL_VENDOR: " + gl.glGetString(GL10.GL_VENDOR));
            } catch (Throwable t) {
                logger.error("Unable to detect GPU", t);
            }

        }

        @Override
        public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
        }

        @Override
        public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
            // Each frame only clears to the transparent black set in onSurfaceCreated.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
    }

}
