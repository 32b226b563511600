package com.valralor.mobitrip.agumentyreality;

/**
 * 3x3 float matrix for the AR and compass rotations. Values are kept row by row; a vector is
 * multiplied as a column (see Vector.prod).
 */
public class Matrix {
	// Package-private so Vector.prod can read them.
	float a1, a2, a3;
	float b1, b2, b3;
	float c1, c2, c3;

	/**
	 * Starts as the identity, so an unset rotation leaves vectors unchanged.
	 */
	public Matrix() {
		toIdentity();
	}

	/**
	 * Values given row by row: a1 a2 a3 is the first row.
	 */
	public void set(float a1, float a2, float a3, float b1, float b2, float b3, float c1, float c2, float c3) {
		// Java evaluates every argument before the call, so prod, invert and transpose read only
		// old values while overwriting the same fields, even when n is this.
		this.a1 = a1;
		this.a2 = a2;
		this.a3 = a3;
		this.b1 = b1;
		this.b2 = b2;
		this.b3 = b3;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
	}

	public void toIdentity() {
		set(1, 0, 0, 0, 1, 0, 0, 0, 1);
	}

	/**
	 * This = this * n, so n is applied to a vector first.
	 */
	public void prod(Matrix n) {
		set(a1 * n.a1 + a2 * n.b1 + a3 * n.c1,
			a1 * n.a2 + a2 * n.b2 + a3 * n.c2,
			a1 * n.a3 + a2 * n.b3 + a3 * n.c3,
			b1 * n.a1 + b2 * n.b1 + b3 * n.c1,
			b1 * n.a2 + b2 * n.b2 + b3 * n.c2,
			b1 * n.a3 + b2 * n.b3 + b3 * n.c3,
			c1 * n.a1 + c2 * n.b1 + c3 * n.c1,
			c1 * n.a2 + c2 * n.b2 + c3 * n.c2,
			c1 * n.a3 + c2 * n.b3 + c3 * n.c3);
	}

	/**
	 * Inverts in place through the adjugate. A singular matrix (for instance all zeros before the
	 * first sensor reading) has no inverse and is left as it is.
	 */
	public void invert() {
		// Cofactor expansion along the first row.
		float det = a1 * (b2 * c3 - b3 * c2) - a2 * (b1 * c3 - b3 * c1) + a3 * (b1 * c2 - b2 * c1);
		// Only an exact zero is refused; a nearly singular matrix is still divided and gives very
		// large values.
		if (det == 0) {
			return;
		}
		set((b2 * c3 - b3 * c2) / det, (a3 * c2 - a2 * c3) / det, (a2 * b3 - a3 * b2) / det,
			(b3 * c1 - b1 * c3) / det, (a1 * c3 - a3 * c1) / det, (a3 * b1 - a1 * b3) / det,
			(b1 * c2 - b2 * c1) / det, (a2 * c1 - a1 * c2) / det, (a1 * b2 - a2 * b1) / det);
	}

	/**
	 * For a pure rotation the transpose equals the inverse and costs no division.
	 */
	public void transpose() {
		set(a1, b1, c1, a2, b2, c2, a3, b3, c3);
	}
}
