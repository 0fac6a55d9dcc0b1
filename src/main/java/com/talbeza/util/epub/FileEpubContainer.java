/*
 * Serves ePub entries straight from a folder on disk: each entry name is resolved against the root
 * folder, and each lookup checks that the resolved path stays inside that folder.
 */
package com.talbeza.util.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileEpubContainer extends ContainerBook {
	private final File rootFile;

	public FileEpubContainer(String folderPath) throws IOException{
		this.rootFile = new File(folderPath);
	}

	@Override
	public long getEntrySize(String entryName) throws IOException{
		return entryFile(entryName).length();
	}

	@Override
	public InputStream openEntry(String entryName) throws IOException{
		File file = entryFile(entryName);
		return new FileInputStream(file);
	}

	// Returns the file of an entry, which must lie within the root folder
	private File entryFile(String entryName) throws IOException{
		File file = new File(rootFile, entryName);
		String basePath = new File(rootFile, "").getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding the separator stops a sibling folder whose name starts with the root's name, such
		// as "books2" beside "books", from passing the prefix check.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("Entry is outside of the container: " + entryName);
		}
		return file;
	}

	@Override
	public void close(){}
}
