/*
 * Camera page that finds a barcode or QR code in preview frames. onResume opens the camera and
 * registers for surface and frame callbacks, surfaceCreated starts the preview, and each
 * onPreviewFrame tries a decode. The first decode that succeeds releases the camera, passes the
 * text on and pops this page. onPause always releases the camera, so it is held only while the
 * page is visible.
 */
package it.torvaren.android.hkhealth.ui.scan;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.util.Utility;

/**
 * Lettura di un codice a barre o QR con la fotocamera: il testo letto va in setBarcodeRead e si
 * torna alla pagina che ha aperto la scansione.
 */
public class ScanFragment extends BaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final int iconRes = R.drawable.ic_launcher;
	public static final int titleRes = R.string.scan;
	public static final EPageName pageName = EPageName.SCAN;
	public static final Class<?> linkedFragmentClass = null;

	private Camera camera;
	/**
	 * A single reader is used for every frame. It is reset after each failed attempt, so no state
	 * carries over between frames.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scan, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Open failures, including a camera that is busy or missing, are logged and leave the
			// page without a preview.
			camera = Camera.open();
			camera.setPreviewCallback(this);
			((SurfaceView) findViewById(R.id.SV_scan)).getHolder().addCallback(this);
		} catch (RuntimeException e) {
			Utility.writeLog(Log.ERROR, "Camera: " + e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releasing in onPause frees the camera for other apps; onResume opens it again.
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The frame callback is cleared before stopping, so no frame arrives on a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Setting the field to null makes a second releaseCamera and a later surfaceCreated do
			// nothing.
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// camera is null when opening failed or the page is already paused.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			Utility.writeLog(Log.ERROR, "Preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Decodifica il fotogramma (la luminanza NV21 occupa i primi width*height byte).
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The preview size says how many bytes of the frame form the luminance plane.
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			// The camera is released before leaving, so no further frame is decoded after the
			// result.
			releaseCamera();
			setBarcodeRead(result.getText());
			getFragmentManager().popBackStack();
		} catch (Exception e) {
			// A frame with no readable code throws, and the reset readies the reader for the next
			// frame.
			reader.reset();
		}
	}
}
