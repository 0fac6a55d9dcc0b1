package com.talbeza.util.epub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Entries are addressed by name. The container extends Closeable, and streams from openEntry are
 * closed separately by the caller.
 */
public interface EpubContainer extends Closeable {
	/**
	 * Returns the book described by an entry of this ePub container.
	 * @param entryName name of the entry.
	 */
	public abstract Book getEntry(String entryName);

	/**
	 * Get the size of an entry in this ePub container.
	 * @param entryName name of the entry
	 */
	public abstract long getEntrySize(String entryName) throws IOException;

	/**
	 * Opens an entry in this ePub container to read.
	 * @param entryName name of the entry to open.
	 * @return input stream of the entry data.
	 * @throws IOException when the entry could not be opened.
	 * @note The caller needs to close the returned stream.
	 */
	public abstract InputStream openEntry(String entryName) throws IOException;

	/**
	 * Returns the navigation of this ePub container.
	 */
	public abstract Book getNavigation();
}
