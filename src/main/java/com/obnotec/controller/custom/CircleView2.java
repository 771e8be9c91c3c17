/*
 * A view that paints one circle in the colour given at construction, centred and as large as the
 * shorter side allows.
 */
package com.obnotec.controller.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CircleView2 extends View {

	private Paint paint = new Paint();
	private int color;

	public CircleView2(Context context, int color) {
		super(context);
		this.color = color;
	}

	@Override
	public void onDraw(Canvas canvas) {
		paint.reset();
		paint.setColor(this.color);
		paint.setAntiAlias(true);

		canvas.drawColor(0);

		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		// The radius is half the shorter side: 100 by 60 gives centre (50, 30) and radius 30.
		canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY),
				this.paint);

	}
}
