package host;

import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;

/**
 * STAND-IN, not part of the app: Android's screen-capture consent screen and its projection
 * service, which Robolectric does not have. It hands back what that screen returns when the user
 * agrees, so that the app's real MediaProjectionManager.getMediaProjection gives a projection.
 * The virtual display, the recorder's settings and the file all come from the app's own code.
 */
public final class ScreenCaptureConsent {

    /** MEDIA_PROJECTION_REQUIRES_CALLBACK: a device enables it only for apps targeting 34 and up. */
    private static final long REQUIRES_CALLBACK = 269849258L;

    private ScreenCaptureConsent() {
    }

    /**
     * The consent screen's data Intent on RESULT_OK: a projection token under
     * MediaProjectionManager.EXTRA_MEDIA_PROJECTION. Turns the callback change off as a device
     * does for this app's targetSdk 28, which Robolectric does not apply by itself.
     */
    public static Intent agree() {
        if (Compatibility.isChangeEnabled(REQUIRES_CALLBACK)) {
            Compatibility.setOverrides(new Compatibility.ChangeConfig(
                    new HashSet<>(), new HashSet<>(Collections.singleton(REQUIRES_CALLBACK))));
        }
        Binder token = new Binder();
        token.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }
}
