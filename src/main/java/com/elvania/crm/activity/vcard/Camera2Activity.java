/*
 * Replaces the parent scanner's SurfaceView preview with the TextureView from its own layout.
 * startPreview either attaches the camera at once or waits for the texture's listener, and show
 * binds the texture and starts the preview.
 */
package com.elvania.crm.activity.vcard;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.elvania.saas.crm.R;

import butterknife.BindView;

/**
 * The card scanner of Android 5.0 and above: the same scan as CameraActivity, with the preview
 * drawn on a TextureView.
 */
public class Camera2Activity extends CameraActivity {

    @BindView(R.id.texture_camera_preview)
    TextureView mTextureView;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_camera2;
    }

    @Override
    protected void startPreview(final Camera camera) {
        // A texture that already exists gets no onSurfaceTextureAvailable call, so the preview
        // must start here, as when the activity resumes after a pause.
        if (mTextureView.isAvailable()) {
            show(camera, mTextureView.getSurfaceTexture());
            return;
        }
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                show(camera, surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the surface texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    private void show(Camera camera, SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Exception e) {
            // A failed preview is only logged, and the screen stays open with the shutter button
            // still active.
            logger.error("Camera preview failed: " + e.getMessage());
        }
    }
}
