/*
 * Draws the loaded bitmap stretched to the set width and height inside a rectangle with corners
 * rounded by 6 dp, using a shader on the shared paint.
 */
package net.melsafen.jhub.k.requests;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;

import net.melsafen.jhub.util.ViewUtils;

public class RoundedPicture extends LazyPictureDrawable {

	public RoundedPicture() {
		super();
	}

	@Override
	public void draw(Canvas canvas) {
		if (isRenderable()) {
			int width = getWidth2();
			int height = getHeight2();

			// Set the shader
			BitmapShader shader = new BitmapShader(source.getBitmap(),
					Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);

			// Preparing the matrix
			Matrix shaderMatrix = new Matrix();
			// The axes scale separately: a 300 x 150 target over a 600 x 100 bitmap gives 0.5
			// across and 1.5 down.
			float the = width / (float) source.getBitmap().getWidth();
			shaderMatrix.postScale(the, height / (float) source.getBitmap().getHeight());

			shader.setLocalMatrix(shaderMatrix);

			// Drawing
			canvas.drawRoundRect(
					new RectF(0, 0, width, height), 
					ViewUtils.dpToPx(6),
					ViewUtils.dpToPx(6),
					paint);

			notifyListener();
		}
	}
}
