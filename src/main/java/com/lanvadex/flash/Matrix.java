package com.lanvadex.flash;

import java.awt.Point;
import java.awt.geom.AffineTransform;

/**
 * A SWF matrix: x' = a*x + c*y + tx, y' = b*x + d*y + ty.
 */
final class Matrix extends AffineTransform {
	Matrix(double a, double b, double c, double d, double tx, double ty) {
		super(a, b, c, d, tx, ty);
	}

	Matrix(AffineTransform transform) {
		super(transform);
	}

	/**
	 * Maps a 16.16 fixed-point point; src and dst may be the same point.
	 */
	void JZ384(Point src, Point dst) {
		double x = src.x / 65536.0;
		double y = src.y / 65536.0;
		dst.x = (int)Math.round((getScaleX() * x + getShearX() * y + getTranslateX()) * 65536);
		dst.y = (int)Math.round((getShearY() * x + getScaleY() * y + getTranslateY()) * 65536);
	}
}
