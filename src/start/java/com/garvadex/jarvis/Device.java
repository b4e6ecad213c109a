/*
 * The phone's parts that Robolectric lacks, for the start example and the tests: the
 * screen-capture grant (MediaProjection, whose frames show a solid screen colour) and the system
 * connecting the accessibility service once the user switches it on. The app's code stays as on
 * a phone.
 */
package com.garvadex.jarvis;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

public final class Device {
    /** What the screen shows, as ARGB. */
    public static volatile int screenColor = 0xFF3366CC;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Device() {}

    /** The system switching the accessibility service on: created and connected. */
    public static ServiceController<JarvisA11yService> connectA11y() {
        // create() runs onCreate only. Robolectric does not bind the service, so
        // onServiceConnected, which is protected, is invoked by reflection.
        ServiceController<JarvisA11yService> c = Robolectric.buildService(JarvisA11yService.class).create();
        ReflectionHelpers.callInstanceMethod(c.get(), "onServiceConnected");
        return c;
    }

    /** The window of app pkg as the accessibility service reads it: its lines and a focused field. */
    public static AccessibilityNodeInfo page(String pkg, String... lines) {
        // The root gets one child per line, in order, and then one editable, focused child with no
        // text.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        for (String l : lines) {
            AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
            n.setPackageName(pkg);
            n.setText(l);
            shadowOf(root).addChild(n);
        }
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setPackageName(pkg);
        field.setEditable(true);
        field.setFocused(true);
        shadowOf(root).addChild(field);
        return root;
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // A cancelled consent or missing data yields no projection. Host.answer sends exactly
            // this pair when grantScreen is false.
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            // Built with a null IMediaProjection. The Projection shadow's empty constructors mean
            // that null is never touched.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    from(Context.class, RuntimeEnvironment.getApplication()), from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        /**
         * Both constructors are emptied so the real ones never use impl or dm.
         */
        @Implementation protected void __constructor__(Context ctx, IMediaProjection impl) {}
        @Implementation protected void __constructor__(Context ctx, IMediaProjection impl, DisplayManager dm) {}
        /**
         * Callbacks are discarded and stop does nothing, so no stop callback ever reaches the app.
         */
        @Implementation protected void registerCallback(MediaProjection.Callback cb, Handler h) {}
        @Implementation protected void stop() {}

        /** Mirrors the screen onto the surface: one frame becomes available to its reader. */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback cb, Handler handler) {
            // Draws one frame of screenColor and posts it, which gives an ImageReader behind the
            // surface one image. No VirtualDisplay object is returned.
            Canvas c = surface.lockCanvas(null);
            c.drawColor(screenColor);
            surface.unlockCanvasAndPost(c);
            return null;
        }
    }

    /** A captured frame's pixels: the screen colour, RGBA. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The SurfaceImage this shadow stands behind, injected by Robolectric; its size gives the
         * buffer dimensions.
         */
        @RealObject private Image real;

        @Implementation
        protected Image.Plane[] getPlanes() throws Exception {
            // Pixels are rebuilt from screenColor at each call, not taken from what
            // createVirtualDisplay drew.
            int w = real.getWidth(), h = real.getHeight(), c = screenColor;
            ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
            // Reorders ARGB into R, G, B, A bytes. For example, 0xFF3366CC becomes 0x33, 0x66,
            // 0xCC, 0xFF; the byte cast keeps only the low 8 bits of each shift.
            for (int i = 0; i < w * h; i++) buf.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            // The puts leave the position at the end, so it is reset to 0 for readers.
            buf.rewind();
            // Both nested classes are hidden, so they are reached by name. The plane has row
            // stride w*4 and pixel stride 4, with no padding; for a width of 1080 the row stride
            // is 4320.
            Class<?> image = Class.forName("android.media.ImageReader$SurfaceImage");
            Object plane = ReflectionHelpers.callConstructor(Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane"),
                    from(image, real), from(int.class, w * 4), from(int.class, 4), from(ByteBuffer.class, buf));
            // A single plane, matching the one-plane RGBA layout written above.
            return new Image.Plane[]{(Image.Plane) plane};
        }
    }
}
