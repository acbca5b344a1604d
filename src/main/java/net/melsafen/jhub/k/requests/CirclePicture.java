/*
 * Draws the loaded bitmap clipped to a circle whose diameter is the width set on the drawable,
 * scaling the bitmap uniformly to that width.
 */
package net.melsafen.jhub.k.requests;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;

public class CirclePicture extends LazyPictureDrawable {

	public CirclePicture() {
		super();
	}

	@Override
	public void draw(Canvas canvas) {
		if (isRenderable()) {
			int width = getWidth2();

			// Set the shader
			BitmapShader shader = new BitmapShader(source.getBitmap(),
					Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);

			// Preparing the matrix
			Matrix shaderMatrix = new Matrix();
			// One factor serves both axes and comes from widths alone: a width of 100 and a 200 px
			// wide bitmap give 0.5, and the circle is centred at (50, 50) with radius 46.
			float scale = width / (float) source.getBitmap().getWidth();
			shaderMatrix.postScale(scale, scale);
			shader.setLocalMatrix(shaderMatrix);

			// Drawing
			canvas.drawCircle(width / 2, width / 2,
					((float) width) / 2 - 4.0f, paint);

			notifyListener();
		}
	}
}
