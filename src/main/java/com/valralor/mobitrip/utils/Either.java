package com.valralor.mobitrip.utils;

/**
 * Holds one of two results: the left value on success or the right value (usually a Throwable) on
 * failure. Setting one side clears the other; a new instance holds neither.
 */
public class Either<L, R> {
	private L left;
	private R right;
	/**
	 * Flags are needed because a side may be set to null, and a null value alone cannot tell which
	 * side was set.
	 */
	private boolean isLeft;
	private boolean isRight;

	/**
	 * The class arguments only fix the type parameters; they are not read.
	 */
	public static <L, R> Either<L, R> getEither(Class<L> leftClass, Class<R> rightClass) {
		return new Either<L, R>();
	}

	/**
	 * Same as setLeft, returning this instance so it can be passed on in one expression.
	 */
	public Either<L, R> setOnLeft(L left) {
		setLeft(left);
		return this;
	}

	public void setLeft(L left) {
		this.left = left;
		this.right = null;
		isLeft = true;
		isRight = false;
	}

	public void setRight(R right) {
		this.right = right;
		this.left = null;
		isRight = true;
		isLeft = false;
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}

	public boolean isLeft() {
		return isLeft;
	}

	public boolean isRight() {
		return isRight;
	}
}
