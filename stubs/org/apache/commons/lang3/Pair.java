// Stand-in for the early commons-lang3 snapshot class org.apache.commons.lang3.Pair, which no released
// version holds: an immutable pair with public final left and right.
package org.apache.commons.lang3;

public class Pair<L, R> {
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
