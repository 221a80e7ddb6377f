/*
 * Runs a card scan screen around one Camera object: onResume opens it and hands it to
 * startPreview, onPause stops and releases it, and the button takes a picture that goes to
 * onCardTaken. Subclasses change the layout and preview surface through getLayoutResID and
 * startPreview. Every failure (no camera, a failed shot or an unread card) ends the activity
 * through finishWithError with RESULT_CANCELED.
 */
package com.elvania.crm.activity.vcard;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.saas.crm.R;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Business card scanner: shows the camera preview behind a card frame and takes the picture when
 * the button is pressed. The card is read into a vCard by a recognition engine; that engine can't
 * be had here (stand-in), so a taken picture ends the scan with the "error-message" result the
 * callers show, as a failed recognition does. A recognised card would be returned under
 * "result_vcf" with RESULT_OK.
 */
public class CameraActivity extends CommonNoTopBarActivity implements View.OnClickListener {

    @BindView(R.id.fl_camera_preview)
    FrameLayout flCameraPreview;
    @BindView(R.id.iv_camera_button)
    ImageView ivCameraButton;
    @BindView(R.id.tv_camera_hint)
    TextView tvCameraHint;
    @BindView(R.id.view_camera_dark0)
    View viewDark0;
    @BindView(R.id.view_camera_dark1)
    LinearLayout viewDark1;

    /**
     * Held only between onResume and onPause, and null whenever no camera is open.
     */
    private Camera mCamera;
    /**
     * Set while a picture is being taken, so repeated presses can't start a second takePicture.
     */
    private boolean mTaking;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_camera;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        ivCameraButton.setOnClickListener(this);
        tvCameraHint.setText(R.string.scan_card);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // Keeps a second resume from opening the camera twice.
        if (mCamera != null) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none, so both the exception and null lead to the same error exit.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            logger.error("Camera not available: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            finishWithError(getString(R.string.photo_album_take_pic_error));
            return;
        }
        startPreview(mCamera);
    }

    /**
     * Shows the preview in a SurfaceView put into the preview frame.
     */
    protected void startPreview(final Camera camera) {
        SurfaceView surfaceView = new SurfaceView(this);
        // Old preview views are removed first, because every resume adds a new SurfaceView.
        flCameraPreview.removeAllViews();
        flCameraPreview.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The display can only be set once the surface exists, which is why this waits
                    // for surfaceCreated.
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (Exception e) {
                    logger.error("Camera preview failed: " + e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                // stopPreview can throw on a camera in a bad state, so the exception is caught and
                // release still runs to free the camera.
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                logger.error(e.getMessage());
            }
            mCamera.release();
            mCamera = null;
        }
        // Cleared so that a shot cut short by a pause doesn't lock the button after the next
        // resume.
        mTaking = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_camera_button && mCamera != null && !mTaking) {
            mTaking = true;
            try {
                // Only the JPEG callback is given, and its bytes go to onCardTaken, which
                // subclasses may override.
                mCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        onCardTaken(data);
                    }
                });
            } catch (RuntimeException e) {
                mTaking = false;
                finishWithError(getString(R.string.photo_album_take_pic_error));
            }
        }
    }

    /**
     * The picture of the card is ready. No recognition engine is present, so the scan ends as a
     * recognition failure.
     */
    protected void onCardTaken(byte[] jpeg) {
        finishWithError(getString(R.string.scan_card_unrecognized));
    }

    private void finishWithError(String message) {
        Intent data = new Intent();
        data.putExtra("error-message", message);
        setResult(RESULT_CANCELED, data);
        // With no calling activity the screen was started without a result request, so nobody
        // would read the result and the message is shown as a toast instead.
        if (getCallingActivity() == null) {
            showToast(message);
        }
        finish();
    }
}
