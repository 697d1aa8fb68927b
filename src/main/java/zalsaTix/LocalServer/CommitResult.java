/*
 * Fixed set of commit outcomes numbered 1 to 4, each registering its message in a shared array by
 * ordinal. From maps a byte back to its instance. Assert turns any outcome other than OK into an
 * exception or a log line.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.Logger;

public final class CommitResult {
	/**
	 * Declared above the instances so it exists when their constructors write to it; slot 0 stays
	 * empty.
	 */
	private static String[] results = new String[5];

	public byte Ord;

	public CommitResult() {

	}

	protected CommitResult(String msg, int i) {
		this.Ord = (byte) i;
		results[this.Ord] = msg;
	}

	public static CommitResult From(byte i) {
		switch (i) {
		case 1:
			return CommitResult.OK;
		case 2:
			return CommitResult.Conflict;
		case 3:
			return CommitResult.Duplicate;
		case 4:
			return CommitResult.IndexConstraint;
		}
		// Bytes outside 1 to 4 go to Errors.fail().
		return (CommitResult) Errors.fail();
	}

	public static final CommitResult OK = new CommitResult("OK", 1);
	public static final CommitResult Conflict = new CommitResult("Conflict", 2);
	public static final CommitResult Duplicate = new CommitResult("Duplicate", 3);
	public static final CommitResult IndexConstraint = new CommitResult("IndexConstraint", 4);

	public void Assert() throws RuntimeException {
		Assert(true, "");
	}

	public void Assert(boolean enableExpection, String title) throws RuntimeException {
		if (!this.equals(OK)) {
			// Assert() passes an empty title, so the message starts with a space, as in "
			// Conflict".
			String err = title + " " + this.toString();
			if (enableExpection) {
				throw new CommitExpection(err);
			}
			Logger.log(CommitResult.class.getName() + " " + err);
		}
	}

	public static CommitResult ToEBool(boolean bool) {
		return bool ? OK : Conflict;
	}

	@Override
	public String toString() {
		return results[this.Ord];
	}

	@Override
	public boolean equals(Object obj) {
		if (this.Ord == ((CommitResult) obj).Ord) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.Ord;
	}
}
