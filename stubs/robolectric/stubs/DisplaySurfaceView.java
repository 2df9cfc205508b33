// Stand-in for the device's display surface behind a SurfaceView under Robolectric, whose own holder has no Surface:
// ExoPlayer's video renderer needs a valid output Surface (its placeholder surface needs EGL).
package stubs;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplaySurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private Holder holder;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return getFakeSurfaceHolder();
    }

    @Override
    public synchronized FakeSurfaceHolder getFakeSurfaceHolder() {
        if (holder == null) {
            holder = new Holder();
        }
        return holder;
    }

    private class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
