public class Pair<F, S> implements Comparable<Pair<F, S>> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	// ordered by the second element only: dates in MessagesDict, names in ScavengerFileFilter
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(Pair<F, S> o) {
		if (second == null || o.second == null)
			return second == null ? (o.second == null ? 0 : -1) : 1;
		return ((Comparable) second).compareTo(o.second);
	}

	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
