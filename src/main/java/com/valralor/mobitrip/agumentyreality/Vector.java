package com.valralor.mobitrip.agumentyreality;

/**
 * 3D vector in the AR world frame: x points east, y up and z south (minus north), in metres.
 * After prod with the rotation matrix it is in the device frame, where the camera looks along
 * minus z.
 */
public class Vector {
	private float x;
	private float y;
	private float z;

	/**
	 * Starts as the zero vector.
	 */
	public Vector() {
		this(0, 0, 0);
	}

	public Vector(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector v) {
		set(v.x, v.y, v.z);
	}

	public void add(Vector v) {
		set(x + v.x, y + v.y, z + v.z);
	}

	/**
	 * This = m * this, the vector taken as a column.
	 */
	public void prod(Matrix m) {
		set(m.a1 * x + m.a2 * y + m.a3 * z,
			m.b1 * x + m.b2 * y + m.b3 * z,
			m.c1 * x + m.c2 * y + m.c3 * z);
	}

	/**
	 * Copies x, y, z into the first three elements of array.
	 */
	public void get(float[] array) {
		// array needs at least three elements, else an ArrayIndexOutOfBoundsException is thrown.
		array[0] = x;
		array[1] = y;
		array[2] = z;
	}
}
