/*
 * Holds a text style (typeface, size, colour and stroke) for drawing text; sizes and stroke
 * offsets are stored unscaled and go through a Scaler on each read. The path-based constructor
 * loads a font from a Java resource and caches the Typeface by path in a static map shared by all
 * instances. A font that loads successfully is therefore extracted only once per process.
 */
package im.getsocial.sdk.UI;

import android.graphics.Typeface;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TextStyle {
	private Typeface typeface;
	private float textSize;
	private int textColor;
	private int strokeColor;
	private float strokeSize;
	private float strokeXOffset;
	private float strokeYOffset;

	/**
	 * Keyed by resource path; only successful loads are stored, so a failed path is tried again by
	 * the next TextStyle.
	 */
	private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
	
	public TextStyle(String fontPath, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
		this.typeface = typefaceCache.get(fontPath);
		if (this.typeface == null) {
			try {
				// Typeface can only be created from a file, so copy the resource to a temporary one
				final InputStream is = TextStyle.class.getResourceAsStream(fontPath);
				// The temporary file is named after the last segment of the resource path.
				File file = File.createTempFile(fontPath.substring(fontPath.lastIndexOf("/")), null);
				final FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[16384];
				int read;
				// Copies the resource in 16 KB chunks until read returns no more bytes.
				while ((read = is.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}

				// The Typeface is created and cached before the temporary file is deleted, so
				// later styles with the same path skip the copy.
				this.typeface = Typeface.createFromFile(file);
				typefaceCache.put(fontPath, this.typeface);
				
				fos.close();
				is.close();

                file.delete();
			} catch (IOException e) {
				// On an I/O failure the error is logged and typeface stays null, while the size,
				// colour and stroke fields are still set.
				Log.e(e, e.getMessage());
			}
		}
		
		this.textSize = textSize;
		this.textColor = textColor;
		
		this.strokeColor = strokeColor;
		this.strokeSize = strokeSize;
		this.strokeXOffset = strokeXOffset;
		this.strokeYOffset = strokeYOffset;
	}

	public TextStyle(Typeface typeface, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
		super();

		this.typeface = typeface;
		this.textSize = textSize;
		this.textColor = textColor;
		
		this.strokeColor = strokeColor;
		this.strokeSize = strokeSize;
		this.strokeXOffset = strokeXOffset;
		this.strokeYOffset = strokeYOffset;
	}
	
	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Size getters that take a Scaler scale the stored value on every call.
	 */
	public float getTextSize(Utilities.Scaler scaler) {
		return scaler.scale(textSize);
	}

	public int getTextColor() {
		return textColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeSize(Utilities.Scaler scaler) {
		return scaler.scale(strokeSize);
	}

	public float getStrokeXOffset(Utilities.Scaler scaler) {
		return scaler.scale(strokeXOffset);
	}

	public float getStrokeYOffset(Utilities.Scaler scaler) {
		return scaler.scale(strokeYOffset);
	}
}
