/*
 * Scans QR codes from camera preview frames and returns the decoded text to the caller as the
 * "scanCode" extra with RESULT_OK. The camera opens only once three conditions hold together: no
 * camera is held, the preview surface exists, and camera permission is granted. For that reason
 * openCamera is called from onResume, surfaceCreated and the permission callback, and whichever of
 * them runs last actually opens it. Every preview frame goes to onPreviewFrame. The first frame
 * that decodes releases the camera and finishes the activity. releaseCamera runs on pause, destroy
 * and surface loss, so the camera is freed whenever the activity leaves the foreground.
 */
package com.zalrivex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrivex.o2o.community.yh.custom.R;

/**
 * 扫描二维码，结果以 scanCode 返回
 * 
 */
public class ActivityForScan extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final int RequestCode_CAMERA = 7;//权限请求值
	private SurfaceHolder holder;
	private boolean hasSurface;
	private Camera camera;
	private Camera.Size previewSize;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		setContentView(R.layout.activity_for_scan);
		// The caller must pass a "headerColor" extra that Color.parseColor accepts, such as
		// "#RRGGBB". A missing or malformed value makes onCreate throw.
		findViewById(R.id.llHeader).setBackgroundColor(Color.parseColor(getIntent().getStringExtra("headerColor")));
		((TextView) findViewById(R.id.txtHtmlTitle)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.imageBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		// This only asks for permission. Opening waits for onRequestPermissionsResult, because
		// openCamera checks the permission itself and returns early until it is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, RequestCode_CAMERA);
		}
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

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == RequestCode_CAMERA) {
			// An empty grantResults, which happens when the request is cancelled, counts as a
			// denial and closes the scanner.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				finish();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * 预览界面已建好且有相机权限时打开相机
	 */
	private void openCamera() {
		// The camera != null test makes repeated calls harmless. onResume and surfaceCreated can
		// both run while the camera is already open, and opening it a second time would fail.
		if (camera != null || !hasSurface || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			camera = Camera.open();
			// The preview size is read once and reused for every frame. It assumes the default
			// NV21 preview format, whose first width*height bytes are the luminance plane that
			// PlanarYUVLuminanceSource reads.
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("zalrivex", "打开相机失败", e);
			// Clearing partial state on failure leaves camera null, so a later onResume or
			// surfaceCreated can try again.
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is detached before stopping, so no frame arrives at onPreviewFrame
			// after the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The whole frame is scanned with no crop window, and the final false means the image is
		// not mirrored horizontally.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("scanCode", result.getText());
			setResult(RESULT_OK, intent);
			// The camera is released before finish so no further frames are decoded while the
			// activity is closing.
			releaseCamera();
			finish();
		} catch (ReaderException e) {
			//本帧没有二维码，等下一帧
		} finally {
			// The reader is reset after every attempt, whether it succeeded or failed, so state
			// from one frame never carries into the next.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing hasSurface stops openCamera from reopening the camera until a new surface is
		// created.
		hasSurface = false;
		releaseCamera();
	}
}
