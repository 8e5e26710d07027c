public interface Reloadable {
	void reload();
}
