package com.zentatec.main.ui.advicedrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.MathEx;

/**
 * Canvas that provides a number of primitive drawing procedures (quadrangle, pentagon,
 * polygon, arcs, round triangle) drawn relative to a shared origin.
 */
public class DrawingContext extends Canvas {

	protected int currentColor;
	private Paint paint = new Paint();

	/**
	 * Translate to the shared origin before drawing
	 */
	protected boolean isAbsolute = true;

	/**
	 * Point buffers reused by fillRoundTriangle to save time on allocation.
	 */
	protected int pointsSubX[] = new int[4];
	protected int pointsSubY[] = new int[4];
	protected int pointsTopX[] = new int[4];
	protected int pointsTopY[] = new int[4];

	/** Current origin position for painting */
	protected static int originX;
	/**
	 * Static, so the origin is shared by every DrawingContext, and setGraphics on any instance
	 * moves it for all.
	 */
	protected static int originY;

	public DrawingContext() {
	}

	public DrawingContext(Bitmap bmp) {
		super(bmp);
	}

	/**
	 * Passing false makes ResetGraphics skip the origin translation, so coordinates are used as
	 * given.
	 */
	public DrawingContext(boolean absolute) {
		this();
		isAbsolute = absolute;
	}

	// region Support function for affine and other functions
	private void fillQuadrangle(int x0, int y0, // 1
	                            int x1, int y1, // 2
	                            int x2, int y2, // 3
	                            int x3, int y3) // 4
	{
		/** Draw triangle formed by points 1,2,3 */

		setColor(currentColor);
		// Filled as two triangles, (0,1,2) and (2,0,3), sharing the 0–2 diagonal. The points must
		// go round the outline in order, or the halves overlap and leave gaps.
		Path p = new Path();
		p.moveTo(x0, y0);
		p.lineTo(x1, y1);
		p.lineTo(x2, y2);
		drawPath(p, paint);

		/** Draw triangle formed by points 3,1,4 */
		p = new Path();
		p.moveTo(x2, y2);
		p.lineTo(x0, y0);
		p.lineTo(x3, y3);
		drawPath(p, paint);

	}

	// endregion

	/** Translates to the shared origin when drawing on absolute coordinates */
	protected void ResetGraphics() {
		ResetGraphics(0, 0);
	}

	/**
	 * Translates only when isAbsolute is true. The matrix is reset first, so repeated calls keep
	 * the canvas at the origin rather than adding up.
	 */
	protected void ResetGraphics(int originTranslatedX, int originTranslatedY) {
		// update translation
		if (isAbsolute) {
			setMatrix(null);
			translate(originX, originY);
		}
	}

	/**
	 * Euclidean distance. For example, (0,0) to (3,4) gives 5.
	 */
	public double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(
				((MathEx.pow(x2 - x1, 2))) + ((MathEx.pow(y2 - y1, 2))));
	}

	public void fillArc(int x, int y, int width, int height,
	                    int startAngle, int sweepAngle) {
		ResetGraphics();

		// Both arcs use useCenter = true, so each is a filled wedge. The second rectangle is inset
		// one pixel per side: x = 10 and width = 20 give outer 10..30 and inner 11..29.
		RectF outer = new RectF(x, y, x + width, y + height);
		RectF inner = new RectF(x + 1, y + 1, x + 1 + width - 2, y + 1 + height - 2);

		drawArc(outer, startAngle, sweepAngle, true, paint);
		drawArc(inner, startAngle, sweepAngle, true, paint);


	}

	protected void fillPentagon(int x[], int y[]) {
		// Only points 0, 1, 3 and 4 are drawn, as a quadrangle, and point 2 is not used. Arrays of
		// any other length draw nothing.
		if (x.length == 5 && y.length == 5)
			fillQuadrangle(x[0], y[0], x[1], y[1], x[3], y[3], x[4], y[4]);
	}

	/**
	 * Only the first numberOfEntries points are used. A count larger than the arrays throws.
	 */
	public void fillPolygon(TPolygon polygon, int numberOfEntries) {
		fillPolygon(polygon.iPointsX, polygon.iPointsY, numberOfEntries);
	}

	protected void fillPolygon(int x[], int y[], int numberOfPoints) {
		// A zero or negative count draws nothing.
		if (numberOfPoints > 0) {
			ResetGraphics();

			int px[], py[];

			// Arrays of exactly the requested length are used as they are. Longer ones are copied
			// down to their first numberOfPoints entries.
			if (x.length == numberOfPoints && y.length == numberOfPoints) {
				px = x;
				py = y;
			} else {
				px = new int[numberOfPoints];
				System.arraycopy(x, 0, px, 0, numberOfPoints);
				py = new int[numberOfPoints];
				System.arraycopy(y, 0, py, 0, numberOfPoints);
			}
			// Four and five points go through the quadrangle helpers. Every other count is logged
			// and drawn as a closed path.
			switch (numberOfPoints) {
				case 4:
					fillQuadrangle(px, py);
					break;
				case 5:
					fillPentagon(px, py);
					break;
				default:
					SysLogFile.getInstance().saveLogs("Number of points " + numberOfPoints);
					Path customPath = new Path();
					for (int i = 0; i < px.length; i++) {
						if (i == 0)
							customPath.moveTo(px[i], py[i]);
						else
							customPath.lineTo(px[i], py[i]);
					}
					customPath.close();
					drawPath(customPath, paint);
			}
		}
	}

	protected void fillQuadrangle(int x[], int y[]) {
		if (x.length == 4 && y.length == 4)
			fillQuadrangle(x[0], y[0], x[1], y[1], x[2], y[2], x[3], y[3]);
	}

	/**
	 * Uses the current color and isAbsolute
	 */
	public void fillRoundTriangle(int x, int y, int angle, double diameter) {
		// Points lie at distance diameter from (x, y), 10 either side of the three corner
		// directions angle, angle + 120 and angle - 120. Y is subtracted because screen y grows
		// downward.
		ResetGraphics();

		double sinTtemp = MathEx.sin(angle + 120 + 10);
		double cosTemp = MathEx.cos(angle + 120 + 10);

		pointsSubX[0] = (int) MathEx.round(x + sinTtemp * diameter);
		pointsSubY[0] = (int) MathEx.round(y - cosTemp * diameter);

		sinTtemp = MathEx.sin(angle + 120 - 10);
		cosTemp = MathEx.cos(angle + 120 - 10);
		// Shared corner: this point is on both bands, so the two quadrangles meet here.
		pointsTopX[0] = pointsSubX[1] = (int) MathEx
				.round(x + sinTtemp * diameter);
		pointsTopY[0] = pointsSubY[1] = (int) MathEx
				.round(y - cosTemp * diameter);

		// Compute the diameter of the circle touching the triangle borders
		double d = distance(pointsSubX[0], pointsSubY[0],
				pointsSubX[1], pointsSubY[1]);
		// For example, two points 20 apart give d = 10 × 1.1547 ≈ 11.55.
		d = d / 2 * 1.1547005383792515; /** Define estimate diameter for the inner and outer bulge */

		// The cast binds before the shift: d = 11.55 gives 11 << 1 = 22, the side of the square
		// bounding each bulge.
		int bulgeSqr = (int) d << 1;

		sinTtemp = MathEx.sin(angle - 120);
		cosTemp = MathEx.cos(angle - 120);
		// Full circle of size bulgeSqr whose centre lies d away from the corner point.
		fillArc((int) (pointsSubX[1] + sinTtemp * d)
				- (int) d, (int) (pointsSubY[1] - cosTemp * d) - (int) d,
				bulgeSqr,
				bulgeSqr, 0, 360);
		/** Bottom left bulged end */

		ResetGraphics();

		sinTtemp = MathEx.sin(angle + 10);
		cosTemp = MathEx.cos(angle + 10);
		pointsTopX[3] = (int) MathEx.round(x + sinTtemp * diameter);
		pointsTopY[3] = (int) MathEx.round(y - cosTemp * diameter);

		sinTtemp = MathEx.sin(angle - 10);
		cosTemp = MathEx.cos(angle - 10);
		pointsTopX[2] = (int) MathEx.round(x + sinTtemp * diameter);
		pointsTopY[2] = (int) MathEx.round(y - cosTemp * diameter);

		sinTtemp = MathEx.sin(angle - 120);
		cosTemp = MathEx.cos(angle - 120);
		fillArc((int) (pointsTopX[3] + sinTtemp * d)
						- (int) d,
				(int) (pointsTopY[3] - cosTemp * d) - (int) d,
				bulgeSqr, bulgeSqr, 0, 360);
		/** Top bulged end. */

		ResetGraphics();

		sinTtemp = MathEx.sin(angle - 120 + 10);
		cosTemp = MathEx.cos(angle - 120 + 10);

		// Shared corner again, joining the two bands.
		pointsTopX[1] = pointsSubX[2] = (int) MathEx
				.round(x + sinTtemp * diameter);
		pointsTopY[1] = pointsSubY[2] = (int) MathEx
				.round(y - cosTemp * diameter);

		sinTtemp = MathEx.sin(angle - 120 - 10);
		cosTemp = MathEx.cos(angle - 120 - 10);
		pointsSubX[3] = (int) MathEx.round(x + sinTtemp * diameter);
		pointsSubY[3] = (int) MathEx.round(y - cosTemp * diameter);

		sinTtemp = MathEx.sin(angle + 120);
		cosTemp = MathEx.cos(angle + 120);
		fillArc((int) (pointsSubX[2] + sinTtemp * d)
						- (int) d,
				(int) (pointsSubY[2] - cosTemp * d) - (int) d,
				bulgeSqr,
				bulgeSqr, 0, 360);
		/** Bottom right bulged end. */

		// draw the rectangles surrounding triangle

		ResetGraphics();
		// The buffers are instance fields rewritten on every call, so all eight slots must be set
		// before these two fills.
		fillQuadrangle(pointsSubX, pointsSubY);
		fillQuadrangle(pointsTopX, pointsTopY);
	}

	/**
	 * Function that fills a figure which looks like a split arc roundabout (arc that has a width).
	 * The figure is built from a pair of triangles for every degree of the sweep.
	 *
	 * @param x0          x coordinate of the arc center
	 * @param y0          y coordinate of the arc center
	 * @param innerRadius radius of the inner edge
	 * @param outerRadius radius of the outer edge
	 * @param startAngle  angle at which the arc starts
	 * @param sweepAngle  Angle between start point of arc, and current point.
	 */
	public void fillWideArc(int x0, int y0, int innerRadius, int outerRadius, int startAngle, int sweepAngle) {
		ResetGraphics();

		// Converts startAngle to the drawing reference. For example, 30 gives 90 - 30 = 60, and
		// -120 gives -90 - (-120 + 180) = -150.
		int alpha = startAngle < -90 ? -90 - (startAngle + 180) : 90 - startAngle; // start angle as reference
		int angle; // angle to currentPoint as reference

		int inRoundEndPosX = 0, inRoundEndPosY = 0, outRoundEndPosX = 0, outRoundEndPosY = 0; // position of the middle point of the wide roundabout's ends
		int prevInRoundEndPosX = 0, prevInRoundEndPosY = 0, prevOutRoundEndPosX = 0, prevOutRoundEndPosY = 0;

		// The sign of sweepAngle is dropped. The stepping direction comes only from the sign of
		// startAngle: +1 per step when startAngle >= 0, else -1.
		sweepAngle = Math.abs(sweepAngle); // in order for the code below to work w/ no problems

		// Runs sweepAngle + 1 times. The first pass draws only the start edge as a line, and each
		// later pass fills two triangles between the previous and current spokes. A sweep of 0
		// draws just a line.
		for (int i = 0; i <= sweepAngle; i++) {
			if (i > 0)
				alpha += startAngle >= 0 ? 1 : -1;
			angle = alpha;

			double sinAngle = MathEx.sin(angle);
			double cosAngle = MathEx.cos(angle);

			int innerRoundEndShiftX = (int) MathEx.round(cosAngle * innerRadius);
			int innerRoundEndShiftY = (int) MathEx.round(sinAngle * innerRadius);
			int outerRoundEndShiftX = (int) MathEx.round(cosAngle * outerRadius);
			int outerRoundEndShiftY = (int) MathEx.round(sinAngle * outerRadius);

			inRoundEndPosX = x0 + innerRoundEndShiftX;
			// Y is subtracted because screen y grows downward.
			inRoundEndPosY = y0 - innerRoundEndShiftY;
			outRoundEndPosX = x0 + outerRoundEndShiftX;
			outRoundEndPosY = y0 - outerRoundEndShiftY;

			if (i == 0) {
				drawLine(inRoundEndPosX, inRoundEndPosY,
						outRoundEndPosX, outRoundEndPosY, paint);
			} else {
				Path p = new Path();
				p.moveTo(inRoundEndPosX, inRoundEndPosY);
				p.lineTo(outRoundEndPosX, outRoundEndPosY);
				p.lineTo(prevOutRoundEndPosX, prevOutRoundEndPosY);
				drawPath(p, paint);

				Path p1 = new Path();
				p1.moveTo(inRoundEndPosX, inRoundEndPosY);
				p1.lineTo(prevOutRoundEndPosX, prevOutRoundEndPosY);
				p1.lineTo(prevInRoundEndPosX, prevInRoundEndPosY);
				drawPath(p1, paint);
			}

			prevInRoundEndPosX = inRoundEndPosX;
			prevInRoundEndPosY = inRoundEndPosY;
			prevOutRoundEndPosX = outRoundEndPosX;
			prevOutRoundEndPosY = outRoundEndPosY;
		}
	}

	/**
	 * Sets the current drawing color.
	 */
	public void setColor(int color) {
		// All fills share this one Paint, so the color applies to every later drawing call.
		this.currentColor = color;
		paint.setColor(currentColor);
	}

	/**
	 * Sets the shared origin used when drawing on absolute coordinates
	 *
	 * @param x origin x coordinate
	 * @param y origin y coordinate
	 */
	public void setGraphics(int x, int y) {
		// Static fields, so this affects every instance.
		originX = x;
		originY = y;
	}

}
