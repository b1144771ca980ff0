/*
 * Encodes text into a QR code with ZXing's QRCodeWriter and paints the bit matrix into an ARGB
 * bitmap, one colour per module state. A logo can then be drawn over the centre. The error
 * correction level comes from the caller, and the logo relies on it to stay readable.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/** Draws QR codes as bitmaps, optionally with a logo in the middle. */
public final class QrCodeEncoder {
	private QrCodeEncoder() {
	}

	/**
	 * The QR code of {@code content}, {@code width} x {@code height}: modules in {@code codeColor}
	 * on {@code backgroundColor}. The logo (the bitmap given, else the image file at
	 * {@code logoPath} when it exists) is drawn in the centre at a fifth of the size.
	 */
	public static Bitmap encode(String content, int width, int height, int backgroundColor, int codeColor, Bitmap logo,
			String logoPath, ErrorCorrectionLevel level) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 lets non-ASCII text, such as Chinese, be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, level);
		// No quiet zone is added, so the code fills the bitmap to its edges.
		hints.put(EncodeHintType.MARGIN, 0);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		// The size is taken from the matrix rather than the arguments, since the writer returns
		// the size it actually built.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixels go in row-major order, y * w + x, which is the layout Bitmap.createBitmap
				// expects.
				pixels[y * w + x] = matrix.get(x, y) ? codeColor : backgroundColor;
			}
		}
		// createBitmap from an int array gives an immutable bitmap, and Canvas needs a mutable
		// one, hence the copy.
		Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
		if (logo == null && logoPath != null && new File(logoPath).exists()) {
			logo = BitmapFactory.decodeFile(logoPath);
		}
		if (logo != null) {
			// A 500 x 500 code gets a 100 px logo square at (200, 200). The logo is scaled to fill
			// it whatever its own aspect.
			int side = Math.min(w, h) / 5;
			int left = (w - side) / 2;
			int top = (h - side) / 2;
			new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
		}
		return bitmap;
	}
}
