import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.Local;

import java.io.File;

/**
 * Opens a file database in the folder given, declares a table and an index, then inserts,
 * reads, queries, updates and deletes, printing what it reads back.
 */
public class Example {
	public static class Book {
		public int id;
		public String title;
		public int year;

		public Book() {
		}

		Book(int id, String title, int year) {
			this.id = id;
			this.title = title;
			this.year = year;
		}
	}

	public static void main(String[] args) {
		// Without an argument the database goes in "example-db" under the working directory.
		String folder = args.length > 0 ? args[0] : "example-db";
		new File(folder).mkdirs();
		DB.root(folder);
		// Start from an empty database each run.
		BoxSystem.DBDebug.DeleteDBFiles(1);

		DB db = new DB(1);
		db.ensureTable(Book.class, "Book", "id");
		db.ensureIndex(Book.class, "Book", true, "title");
		DB.AutoBox box = db.open();

		box.insert("Book", new Book(1, "Dune", 1965), new Book(2, "Emma", 1815), new Book(3, "Ulysses", 1922));
		System.out.println("by key 2:       " + box.selectKey("Book", 2));
		// The ? is bound to 1900, so Emma (1815) is left out and Dune (1965) prints before Ulysses
		// (1922).
		for (Local book : box.select("from Book where year > ? order by year desc", 1900)) {
			System.out.println("after 1900:     " + book);
		}
		// The record with key 3 is replaced whole; its year becomes 1920.
		box.update("Book", 3, new Book(3, "Ulysses", 1920));
		System.out.println("updated 3:      " + box.selectKey("Book", 3));
		box.delete("Book", 1);
		System.out.println("deleted 1:      " + box.selectKey("Book", 1));
		// Three books were inserted and one deleted, so two remain.
		System.out.println("books left:     " + box.selectCount("from Book"));
		db.close();
		System.out.println("files in " + folder + ": " + String.join(", ", new File(folder).list()));
	}
}
