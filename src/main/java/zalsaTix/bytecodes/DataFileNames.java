package zalsaTix.bytecodes;

public final class DataFileNames {
	/**
	 * The page file of the database with this name.
	 */
	public static String toFileName(String name) {
		// "main" gives "main.dat".
		return name + ".dat";
	}
}
