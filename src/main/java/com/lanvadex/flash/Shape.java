/*
 * Reads one shape definition into lists of fill and line styles and a list of edges; each edge
 * carries the style indices in force when it was read, and curves become CURVE_PIECES straight
 * edges. draw maps the edges to the screen once, then fills each fill style in turn from the edges
 * that have it on either side. Last, it draws every edge that has a line style as a band of the
 * line's width, all through the shared DisplayList.
 */
package com.lanvadex.flash;

import java.util.ArrayList;
import java.util.Map;

/**
 * A shape of DefineShape, DefineShape2 or DefineShape3: its styles and its edges, curves flattened.
 */
final class Shape {
	private static final int CURVE_PIECES = 8;

	/**
	 * Edges refer to these 1-based: style k is at index k - 1. Styles brought by a later style
	 * change are appended after the earlier ones.
	 */
	private ArrayList<RColor> fills = new ArrayList<RColor>();
	private ArrayList<RColor> lines = new ArrayList<RColor>();
	/** x0, y0, x1, y1 in twips, then fill0, fill1 and line, 1-based into fills and lines, 0 for none. */
	private ArrayList<int[]> edges = new ArrayList<int[]>();

	Shape(SwfInput in, int code, Map<Integer, Object> characters) {
		// The bounds are skipped; drawing uses only the edges.
		in.rect();
		readStyles(in, code, characters);
		// Bit widths of the style indices in the records that follow.
		int fillBits = in.ub(4);
		int lineBits = in.ub(4);
		// The pen position and the current styles carry from record to record; the bases stay 0
		// until a record brings new styles.
		int x = 0, y = 0, fill0 = 0, fill1 = 0, line = 0, fillBase = 0, lineBase = 0;
		while (true) {
			// A first bit of 0 starts a style-change record; all 5 of its flags are 0 only in the
			// end record.
			if (in.ub(1) == 0) {
				int flags = in.ub(5);
				if (flags == 0) {
					break;
				}
				if ((flags & 1) != 0) {
					// Move-to coordinates are absolute, each n bits, signed.
					int n = in.ub(5);
					x = in.sb(n);
					y = in.sb(n);
				}
				// -1 marks an index this record doesn't give.
				int given0 = (flags & 2) != 0 ? in.ub(fillBits) : -1;
				int given1 = (flags & 4) != 0 ? in.ub(fillBits) : -1;
				int givenLine = (flags & 8) != 0 ? in.ub(lineBits) : -1;
				// The indices of a record that brings new styles refer to those.
				if ((flags & 16) != 0) {
					fillBase = fills.size();
					lineBase = lines.size();
					readStyles(in, code, characters);
					fillBits = in.ub(4);
					lineBits = in.ub(4);
				}
				fill0 = styleIndex(given0, fillBase, fill0);
				fill1 = styleIndex(given1, fillBase, fill1);
				line = styleIndex(givenLine, lineBase, line);
			}
			else if (in.ub(1) == 1) {
				// Edge delta bit counts are stored minus 2.
				int n = in.ub(4) + 2;
				int dx = 0, dy = 0;
				// A general line gives both deltas; otherwise the next bit picks a vertical line
				// (dy only) or a horizontal one (dx only).
				if (in.ub(1) == 1) {
					dx = in.sb(n);
					dy = in.sb(n);
				}
				else if (in.ub(1) == 1) {
					dy = in.sb(n);
				}
				else {
					dx = in.sb(n);
				}
				// Java evaluates the initializer left to right, so the first pair is the start
				// point and the second, after the additions, is the end point.
				edges.add(new int[] {x, y, x += dx, y += dy, fill0, fill1, line});
			}
			else {
				int n = in.ub(4) + 2;
				// The control point is relative to the current point, and the anchor is relative
				// to the control point.
				int controlX = x + in.sb(n);
				int controlY = y + in.sb(n);
				int anchorX = controlX + in.sb(n);
				int anchorY = controlY + in.sb(n);
				for (int i = 1; i <= CURVE_PIECES; i++) {
					double t = (double)i / CURVE_PIECES;
					double s = 1 - t;
					int nextX = (int)Math.round(s * s * x + 2 * s * t * controlX + t * t * anchorX);
					int nextY = (int)Math.round(s * s * y + 2 * s * t * controlY + t * t * anchorY);
					edges.add(new int[] {x, y, nextX, nextY, fill0, fill1, line});
					x = nextX;
					y = nextY;
				}
			}
		}
	}

	/**
	 * A given index made global, 0 for none; -1, none given, keeps the current one.
	 */
	private static int styleIndex(int index, int base, int current) {
		// For example, index 2 given after a style change that found 3 fills gives 5, the second
		// of the new fills.
		return index < 0 ? current : index == 0 ? 0 : index + base;
	}

	private void readStyles(SwfInput in, int code, Map<Integer, Object> characters) {
		for (int n = styleCount(in, code); n > 0; n--) {
			RColor fill = new RColor();
			// A type that is neither 0 nor 0x40 or above is a gradient; 0x40 and above is a
			// bitmap.
			fill.JZ3 = in.u8();
			if (fill.JZ3 == 0) {
				fill.JZ8 = color(in, code);
			}
			else if (fill.JZ3 < 0x40) {
				fill.fillMatrix = in.matrix();
				// Only the low 4 bits give the number of gradient stops.
				int count = in.u8() & 15;
				fill.gradientRatios = new int[count];
				fill.gradientColors = new int[count];
				for (int i = 0; i < count; i++) {
					fill.gradientRatios[i] = in.u8();
					fill.gradientColors[i] = color(in, code);
				}
			}
			else {
				// The bitmap must be defined earlier; an unknown id gives null, and RColor.prepare
				// then skips the fill.
				fill.bitmap = (Bitmap)characters.get(in.u16());
				fill.fillMatrix = in.matrix();
			}
			fills.add(fill);
		}
		for (int n = styleCount(in, code); n > 0; n--) {
			RColor line = new RColor();
			line.lineWidth = in.u16();
			line.JZ8 = color(in, code);
			lines.add(line);
		}
	}

	private static int styleCount(SwfInput in, int code) {
		int count = in.u8();
		// A count of 0xff means a 16-bit count follows, except in code 2, where 255 is the count
		// itself.
		return count == 0xff && code != 2 ? in.u16() : count;
	}

	/**
	 * RGB, or in DefineShape3 RGBA with the alpha read and ignored.
	 */
	private static int color(SwfInput in, int code) {
		int color = in.rgb();
		if (code == 32) {
			in.u8();
		}
		return color;
	}

	/**
	 * Fills each fill style's outline even-odd, then draws each edge of a line style as a band of
	 * its width.
	 */
	void draw(DisplayList displayList, Matrix toScreen, ColorTransform transform, boolean smooth) {
		int count = edges.size();
		// The endpoints are copied once, so every style uses the same transformed coordinates.
		double points[] = new double[count * 4];
		for (int i = 0; i < count; i++) {
			for (int k = 0; k < 4; k++) {
				points[i * 4 + k] = edges.get(i)[k];
			}
		}
		// Transforms count * 2 points in place, as x, y pairs.
		toScreen.transform(points, 0, points, 0, count * 2);
		// Room for every edge twice, since an edge can have the same style on both sides.
		double polygon[] = new double[count * 8];
		for (int style = 1; style <= fills.size(); style++) {
			int n = 0;
			for (int i = 0; i < count; i++) {
				for (int side = 4; side < 6; side++) {
					// Sides 4 and 5 are fill0 and fill1.
					if (edges.get(i)[side] == style) {
						System.arraycopy(points, i * 4, polygon, n, 4);
						n += 4;
					}
				}
			}
			RColor fill = fills.get(style - 1);
			// When prepare returns false, as for a missing bitmap or a singular fill matrix, the
			// style is left undrawn.
			if (n > 0 && fill.prepare(displayList, toScreen, transform, smooth)) {
				displayList.fillPolygon(polygon, n, fill);
			}
		}
		// The square root of the determinant is the mean linear scale: 20 pixels for 400 twips
		// gives 0.05, so a 40-twip line is 2 pixels wide; no line is drawn narrower than 1 pixel.
		double scale = Math.sqrt(Math.abs(toScreen.getDeterminant()));
		for (int i = 0; i < count; i++) {
			int style = edges.get(i)[6];
			double x0 = points[i * 4], y0 = points[i * 4 + 1], x1 = points[i * 4 + 2], y1 = points[i * 4 + 3];
			double length = Math.hypot(x1 - x0, y1 - y0);
			// Zero-length edges are skipped, which also keeps half below from dividing by zero.
			if (style == 0 || length == 0) {
				continue;
			}
			RColor line = lines.get(style - 1);
			line.prepare(displayList, toScreen, transform, smooth);
			double half = Math.max(1, line.lineWidth * scale) / 2 / length;
			// half is the half width over the length, so (nx, ny) is perpendicular to the edge and
			// half the width long.
			double nx = (y0 - y1) * half, ny = (x1 - x0) * half;
			// Four edges of four values each: the two long sides and the two ends of the band.
			double band[] = {x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny,
				x1 - nx, y1 - ny, x0 - nx, y0 - ny, x0 - nx, y0 - ny, x0 + nx, y0 + ny};
			displayList.fillPolygon(band, band.length, line);
		}
	}
}
