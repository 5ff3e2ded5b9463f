/*
 * Maps file names starting with a slash onto file connections below a root directory set up by the
 * constructor, which normalises the root and makes sure it exists. Every later operation goes
 * through resolve, which opens a connection for the root plus the name, and closes it in a finally
 * block before returning. Writing creates missing parent directories on demand, and deleting a
 * directory removes its contents depth first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A storage rooted at a directory of the device's file system.
 *
 */
public final class FileStorage implements FileSystem {
	public final boolean isRemote() { return false; }

	/**
	 * Free bytes of the volume holding the root; the -1 that FileConnection gives when the file
	 * system is not accessible becomes 0, and getTotalSize does the same for capacity.
	 */
	public final long getAvailableSize() throws IOException {
		FileConnection inner;
		long ret;

		inner = openConnection(rootPath + '/');

		try {
			if ((ret = inner.availableSize()) != -1L) {
				return ret;
			}

			return 0L;
		} finally {
			inner.close();
		}
	}

	public final long getTotalSize() throws IOException {
		FileConnection inner;
		long ret;

		inner = openConnection(rootPath + '/');

		try {
			if ((ret = inner.totalSize()) != -1L) {
				return ret;
			}

			return 0L;
		} finally {
			inner.close();
		}
	}

	/**
	 * Returns the file designated by the specified file name.
	 *
	 * @param filename the file name (e.g. "/toto.txt").
	 * @return A FileConnection designated by the file name.
	 */
	private static FileConnection openConnection(String filename) throws IOException {
		try {
			// A SecurityException raised when access is refused is rethrown as an IOException, so
			// callers deal with a single exception type.
			return (FileConnection) Connector.open("file://" + filename);
		} catch (SecurityException e) {
			throw new IOException("File access denied by user");
		}
	}

	private FileConnection resolve(String filename) throws IOException {
		if (!filename.startsWith("/")) {
			throw new IllegalArgumentException(
							"File name " + filename + " is invalid");
		}
		return openConnection(rootPath + filename);
	}

	/**
	 * Returns whether the file designated by the specified file name
	 * exists or not.
	 *
	 * @param filename the file name.
	 * @return the result of the test.
	 */
	public final boolean exists(String filename) throws IOException {
		FileConnection inner;

		inner = resolve(filename);

		try {
			// A directory at the name counts as absent here.
			return inner.exists() && !inner.isDirectory();
		} finally {
			inner.close();
		}
	}

	public final boolean isDirectory(String filename) throws IOException {
		FileConnection inner;

		inner = resolve(filename);

		try {
			return inner.isDirectory();
		} finally {
			inner.close();
		}
	}

	private void deleteRecursive(FileConnection dir) throws IOException {
		String prefix;
		Enumeration list;
		String sub;
		FileConnection connection;

		prefix = dir.getURL().substring("file://".length());
		list = dir.list("*", true);

		while (list.hasMoreElements()) {
			sub = (String) list.nextElement();
			connection = openConnection(prefix + sub);

			try {
				if (sub.endsWith("/")) {
					deleteRecursive(connection);
				} else {
					connection.delete();
				}
			} finally {
				connection.close();
			}
		}

		dir.delete();
	}

	/**
	 * Returns false when nothing exists at the name; directories are refused and must go through
	 * deleteDirectory.
	 */
	public final boolean delete(String filename) throws IOException {
		FileConnection inner;

		inner = resolve(filename);

		try {
			if (inner.exists()) {
				if (inner.isDirectory()) {
					throw new IOException(
						filename + " is a directory");
				}
				inner.delete();
			} else {
				return false;
			}
		} finally {
			inner.close();
		}

		return true;
	}

	public final boolean deleteDirectory(String filename) throws IOException {
		FileConnection inner;

		inner = resolve(filename);

		try {
			if (inner.exists()) {
				if (!inner.isDirectory()) {
					throw new IOException(
						filename + " is not a directory");
				}

				deleteRecursive(inner);
			} else {
				return false;
			}
		} finally {
			inner.close();
		}

		return true;
	}

	/**
	 * Hidden entries are included and directory names keep their trailing slash; a missing
	 * directory adds nothing and raises no error.
	 */
	public final void list(String filename, KeyCollection list)
						throws IOException {
		FileConnection inner;
		Enumeration files;

		inner = resolve(filename);

		try {
			if (!inner.exists()) return;
			if (!inner.isDirectory()) {
				throw new IOException(
					filename + " is not a directory");
			}

			files = inner.list("*", true);

			while (files.hasMoreElements()) {
				list.addKey(files.nextElement());
			}
		} finally {
			inner.close();
		}
	}

	/**
	 * Creates each missing directory above the connection, outermost first. Recursion stops at a
	 * parent that exists, and fails when the URL is nothing but its own parent path, as no parent
	 * is left to climb to.
	 */
	private void createParents(FileConnection file) throws IOException {
		FileConnection parent;

		if (file.getURL().equals("file://" + file.getPath())) {
			throw new IOException(
				file.getURL().substring(8) +
				" is not a valid root"
			);
		}

		// getPath leaves out the last name, so this opens the parent directory.
		parent = openConnection(file.getPath());

		try {
			if (!parent.exists()) {
				createParents(parent);
				parent.mkdir();
			} else if (!parent.isDirectory()) {
				throw new IOException(
						"Cannot create directory " +
						parent.getURL().substring(7 + rootPath.length()) +
						" (file already exists)"
				);
			}
		} finally {
			parent.close();
		}
	}

	public final InputStream openInput(String filename) throws IOException {
		FileConnection inner;

		inner = resolve(filename);

		try {
			if (!inner.exists() || inner.isDirectory()) throw new MissingFileException(filename);
			return inner.openInputStream();
		} finally {
			inner.close();
		}
	}

	public final OutputStream openOutput(String filename, boolean append) throws IOException {
		FileConnection inner;

		inner = resolve(filename);

		try {
			// create throws an IOException when the file already exists or its directory is
			// missing, so the catch tells these cases apart.
			try {
				inner.create();
				return inner.openOutputStream();
			} catch (IOException ioe) {
				if (inner.isDirectory()) {
					throw new IOException(
						filename + " is a directory"
					);
				} else if (!inner.exists()) {
					createParents(inner);
					inner.create();

					return inner.openOutputStream();
				} else if (append) {
					// An existing file opened to append is written on from its end.
					return inner.openOutputStream(inner.fileSize());
				} else {
					// Overwriting empties an existing file before writing from its start.
					inner.truncate(0L);

					return inner.openOutputStream();
				}
			}
		} finally {
			inner.close();
		}
	}

	public final String translatePath(String filename) throws IOException {

		return null;
	}

	public final void flush() {
	}

	/**
	 * Adds a leading slash and drops one trailing slash, so "store/data/" becomes "/store/data",
	 * the form that resolve appends names to.
	 */
	public FileStorage(String path) throws IOException {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		if (!ensureDirectory(path)) {
			throw new IOException(path + " is not accessible");
		}

		this.rootPath = path;
	}

	/**
	 * Ensures that the path exists, creating it if necessary.
	 *
	 * @param path the directory path.
	 * @return If the file exists and is a directory AND it is readable and
	 * writable <code>true</code>, <code>false</code> otherwise.
	 */
	private boolean ensureDirectory(String path) throws IOException {
		FileConnection dir;

		dir = openConnection(path + '/');

		try {
			// An existing path is accepted only as a readable and writable directory; a directory
			// created here is returned as usable.
			if (dir.exists()) {
				return dir.isDirectory() &&
					dir.canRead() && dir.canWrite();
			}
			createParents(dir);
			dir.mkdir();
		} finally {
			dir.close();
		}

		return true;
	}

	private FileStorage() { }

	/** The path to the root directory of the storage. */
	private String rootPath;
}
