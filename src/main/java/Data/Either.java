/*
 * Holds one of two values: a Left failure of type A or a Right result of type B.
 */
package Data;

/**
 * Either a failure (Left) or a value (Right).
 */
public abstract class Either<A, B> {

	public static <A, B> Either<A, B> Left(A value) {
		return new Left<A, B>(value);
	}

	public static <A, B> Either<A, B> Right(B value) {
		return new Right<A, B>(value);
	}

	/**
	 * Either itself declares no accessor, so callers use instanceof and a cast to reach getLeft.
	 */
	public static class Left<A, B> extends Either<A, B> {
		private final A left;

		public Left(A left) {
			this.left = left;
		}

		public A getLeft() {
			return left;
		}
	}

	public static class Right<A, B> extends Either<A, B> {
		private final B right;

		public Right(B right) {
			this.right = right;
		}

		public B getRight() {
			return right;
		}
	}
}
