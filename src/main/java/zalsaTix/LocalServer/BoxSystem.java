/*
 * Process-wide helpers. A shared CPerformance instance handles optional timestamped printing,
 * serialised stack traces and placeholder formatting. DBDebug deletes the files tied to a database
 * name or address.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.bytecodes.LastSwapper;
import zalsaTix.bytecodes.DataFileNames;

import java.io.File;
import java.util.Date;

public final class BoxSystem {

	public static CPerformance performance = new CPerformance();

	public static class CPerformance {
		public boolean PrintEnable = false;

		public void Print(String msg) {
			if (this.PrintEnable) {
				System.out.println(msg + " - " + (new Date()).toString());
			}
		}

		private Object unhandledlocked = new Object();

		public void CallUnhandledException(Object sender, Throwable ex) {
			if (ex == null) {
				return;
			}
			// The lock stops stack traces from concurrent threads from interleaving on output.
			synchronized (unhandledlocked) {
				ex.printStackTrace();
			}
		}

		public String MessageFormat(String frm, Object... args) {
			if (frm == null) {
				return "";
			}
			if (args == null || args.length < 1) {
				return frm;
			}

			// Replaces {0}, {1} and so on in index order: "{0}-{1}" with a and b gives a-b, and
			// null arguments print as null. Text inserted for one index is still open to later
			// replacements.
			for (int i = 0; i < args.length; ++i) {
				frm = frm.replace("{" + i + "}", args[i] + "");
			}
			return frm;
		}

		public Object ChangeType(Object obj, Class<?> target) {
			return null;
		}

	}

	public static final class DBDebug {
		public static boolean DeleteDBFiles(long... addrs) {
			boolean ok = true;
			for (long x : addrs) {
				ok &= DeleteDBFiles(x);
			}
			return ok;
		}

		public static boolean DeleteDBFiles(long addr) {
			return DeleteDBFiles(DatabaseConfig.GetNameByAddrDefault(addr));
		}

		public static boolean DeleteDBFiles(String DBName) {
			boolean ok = true;
			// Each &= runs its deletion even after an earlier one failed, so every file is tried
			// and the result reports whether all succeeded.
			ok &= Delete(DataFileNames.toFileName(DBName));
			ok &= Delete(LastSwapper.toFileName(DBName));
			ok &= Delete(DBName);

			String file = QBuffer.GetBufferName(DBName);

			ok &= Delete(LastSwapper.toFileName(file));
			ok &= Delete(file);

			return ok;
		}

		private static boolean Delete(String DBName) {
			// Plain concatenation, so any separator must already end RootPath; a file that does
			// not exist counts as deleted.
			DBName = BoxFileStreamConfig.RootPath + DBName;
			final File file = new File(DBName);
			if (file.exists()) {
				return file.delete();
			}
			return true;
		}
	}
}
