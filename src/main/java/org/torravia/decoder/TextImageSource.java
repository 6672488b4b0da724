/*
 * Draws the text as a single-frame bitmap, with each line filled in the text colour inside a
 * rounded outline. getScaledHeight picks a font size for the requested height and leaves the
 * shared paint and lineHeight set up. measureTextBox then reads that paint to get the width and
 * textOffsetX. getBitmapFrames and getAspectRatio both call them in that order, and animation
 * requests return the same bitmap.
 */
package org.torravia.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import timber.log.Timber;

public class TextImageSource implements ImageSource {

	/**
	 * Gap kept above the first line, below the last and before textOffsetX.
	 */
	private static int padding = 5;
	private String text = "";
	private int textColor = Color.WHITE;
	private Paint paint = new Paint();
	int textOffsetX = 0;
	/**
	 * Distance between baselines, written by getScaledHeight and read by getBitmapFrames.
	 */
	float lineHeight = 0;

	public TextImageSource(String text, int textColor) {
		this.text = text;
		this.textColor = textColor;
	}

	public TextImageSource() {
	}

	@Override
	public AnimationFrames getAnimationFrames(int resampleHeight) {
		return getBitmapFrames(resampleHeight);
	}

	private int measureTextBox() {
		float width = 0;
		// deal with lines
		String[] lines = getText().split("\n");
		// split drops trailing empty strings, so a final newline adds no line, and empty text
		// counts as one empty line.
		for (String s : lines) {
			float w = paint.measureText(s);
			if (w > width) {
				width = w;
			}
		}
		textOffsetX = (int) (padding + paint.measureText("I"));

		// add stroke, padding, offsetX, and a quarter of an 'i' width to
		// prevent the word from touching the frame
		width = width + textOffsetX * 2 + paint.getStrokeWidth() * 2 + 1 * paint.measureText("i") / 4;
		return Math.round(width);

	}

	@Override
	public AnimationFrames getBitmapFrames(int resampleHeight) {
		int width = 0;
		int height = getScaledHeight(resampleHeight);// also changes paint
		width = measureTextBox();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// writes the text
		String[] lines = getText().split("\n");
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		// ascent is negative, so the first baseline sits one ascent plus the padding below the
		// top.
		float textY = -paint.ascent() + padding;
		for (String line : lines) {
			c.drawText(line, textOffsetX, textY, paint);
			textY += lineHeight;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		// The outline is inset by the stroke width so the stroke stays inside the bitmap.
		RectF r = new RectF(paint.getStrokeWidth(), paint.getStrokeWidth(), width - paint.getStrokeWidth(), height -
				paint.getStrokeWidth());
		float rad = Math.min(3.0f * paint.getStrokeWidth(), 10f);
		c.drawRoundRect(r, rad, rad, paint);
		return AnimationFrames.of(bitmap);
	}

	@Override
	public int getScaledHeight(int reqHeight) {
		// always return the height that is needed for the given text
		resetPaint();
		int textSize = 2;
		paint.setTextSize(textSize);

		String[] lines = getText().split("\n");

		int lineSize = 0;
		// increase size until the reqHeight is reached
		while (textSize < 200 && (lineSize < reqHeight)) {
			textSize++;
			paint.setTextSize(textSize);
			lineHeight = (-paint.ascent() + paint.descent());
			lineSize = Math.round(lineHeight * lines.length + padding * 2);
		}

		// The loop stops at the first size whose lines reach reqHeight, so stepping back one keeps
		// the text under it. If the 200 cap ends the loop, the size becomes 199 whatever the
		// height. With reqHeight 0 or less the loop never runs and the size is 1.
		textSize--;
		paint.setTextSize(textSize);
		lineHeight = (-paint.ascent() + paint.descent());
		// determine char width, then set this as paint width.
		float paintWidth = paint.measureText("i") / 4;
		paint.setStrokeWidth(paintWidth);
		// The stroke width is added twice, so the returned height can differ from reqHeight.
		lineSize = Math.round(lineHeight * lines.length + padding * 2 + paint.getStrokeWidth() + paintWidth);

		Timber.d("getBitmap: reqheight " + reqHeight + "  paint width " + paintWidth + " font size:" + textSize);

		return lineSize;
	}

	public int getTextColor() {
		return textColor;
	}

	public String getText() {
		return text;
	}

	@Override
	public float getAspectRatio() {
		// the height must be computed first, since it sets up the paint
		float height = getScaledHeight(100);
		return measureTextBox() / height;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public void setText(String text) {
		this.text = text;
	}

	private void resetPaint() {
		// reset clears the text size and stroke width left by the previous measurement, so each
		// search starts from the same paint.
		paint.reset();
		paint.setColor(getTextColor());
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL);
	}

}
