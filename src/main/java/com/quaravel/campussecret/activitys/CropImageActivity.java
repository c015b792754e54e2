/*
 * Decodes the picked picture at a reduced size, shows its centred square, and on confirm writes
 * that square to a JPEG in the cache directory. The decoded bitmap lives from onCreate to
 * onDestroy; crop makes and recycles its own copies.
 */
package com.quaravel.campussecret.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture of the "path" extra cut to its centred square. Confirm writes that square,
 * at most MAX_SIDE pixels a side, as a JPEG file and returns RESULT_OK with its "path"; close
 * returns RESULT_CANCELED.
 */
public class CropImageActivity extends AbstractSecretActivity implements View.OnClickListener {
	private static final int MAX_SIDE = 720;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		// Set first, so leaving by back or by a failed decode returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		View customNav = setActionBarTitle(R.string.crop_image_title);
		TextView submitBtn = (TextView) customNav.findViewById(R.id.submitBtn);
		submitBtn.setText(R.string.confirm);
		submitBtn.setVisibility(View.VISIBLE);
		submitBtn.setOnClickListener(this);

		String path = getIntent().getStringExtra("path");
		bitmap = path == null ? null : decode(path);
		// A missing path or an unreadable file closes the screen after a toast.
		if (bitmap == null) {
			Utils.showToast(this, R.string.crop_image_failed);
			finish();
			return;
		}
		// The view is a square as wide as the screen; centerCrop shows just the part kept.
		ImageView imageView = (ImageView) findViewById(R.id.crop_image);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = getResources().getDisplayMetrics().widthPixels;
		imageView.setLayoutParams(params);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Decodes the picture, halved as long as its shorter side stays at MAX_SIDE or more.
	 */
	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size is read here; no pixels are decoded yet.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int shorter = Math.min(options.outWidth, options.outHeight);
		// A size of zero or less means the file could not be read as a picture.
		if (shorter <= 0) {
			return null;
		}
		int sampleSize = 1;
		// For 3000 by 2000, 2000/2 = 1000 is at least 720 so the size goes to 2; 2000/4 = 500 is
		// less, so the picture decodes at 1500 by 1000.
		while (shorter / (sampleSize * 2) >= MAX_SIDE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submitBtn:
			crop();
			break;
		default:
			break;
		}
	}

	private void crop() {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		// For 1500 by 1000, side is 1000 and the square starts at x 250, y 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
		// A square larger than MAX_SIDE is scaled down to exactly MAX_SIDE a side; a smaller one
		// is kept at its size.
		if (side > MAX_SIDE) {
			Bitmap scaled = Bitmap.createScaledBitmap(square, MAX_SIDE, MAX_SIDE, true);
			// createBitmap can return the source itself when the square is the whole picture, so
			// the shown bitmap is never recycled here.
			if (square != bitmap) {
				square.recycle();
			}
			square = scaled;
		}
		// The time in milliseconds keeps successive crops from sharing a file name.
		File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToast(this, R.string.crop_image_failed);
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs on the failed path too, so the cut square never outlives this call.
			if (square != bitmap) {
				square.recycle();
			}
		}
		Intent data = new Intent();
		data.putExtra("path", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
