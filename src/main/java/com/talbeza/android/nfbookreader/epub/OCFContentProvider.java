package com.talbeza.android.nfbookreader.epub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.talbeza.android.nfbookreader.Config;
import com.talbeza.util.epub.EpubContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the entries of the open books to the renderers as content URIs:
 * content://&lt;authority&gt;/&lt;book id&gt;/&lt;entry path&gt;.
 */
public final class OCFContentProvider extends ContentProvider {
  private static final Map<String, EpubContainer> containers = new ConcurrentHashMap<>();

  /**
   * Registers the book and gives the resolver of its entries' URIs.
   */
  public static UriResolver createUriResolver(EpubContainer container) {
    String id = UUID.randomUUID().toString();
    containers.put(id, container);
    return new UriResolver(id);
  }

  /**
   * Unregisters the resolver's book and gives it, or null when it is no longer registered.
   */
  public static EpubContainer containerOf(UriResolver resolver) {
    return containers.remove(resolver.id);
  }

  /**
   * Maps an entry path to its content URI and back.
   */
  public static final class UriResolver {
    final String id;
    private final URI base;

    UriResolver(String id) {
      this.id = id;
      this.base = URI.create("content://" + Config.contentProviderAuthority + "/" + id + "/");
    }

    /** The content URI of a path in the book; null for a URI outside it. */
    public URI resolveUri(URI path) {
      URI resolved = base.resolve(path);
      return resolved.toString().startsWith(base.toString()) ? resolved : null;
    }

    /** The path in the book of one of its content URIs; null for a URI outside it. */
    public URI toPath(URI uri) {
      URI relative = base.relativize(uri);
      return relative.isAbsolute() || relative.equals(uri) ? null : relative;
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = uri.getPath();
    int slash = path == null ? -1 : path.indexOf('/', 1);
    EpubContainer container = slash < 0 ? null : containers.get(path.substring(1, slash));
    if (container == null) {
      throw new FileNotFoundException(uri.toString());
    }
    try {
      // The entry is handed over as a file of its own (entries may be decrypted while read).
      File file = File.createTempFile("ocf", null, getContext().getCacheDir());
      try {
        try (InputStream in = container.openEntry(path.substring(slash + 1));
             OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } finally {
        file.delete();
      }
    } catch (IOException e) {
      throw new FileNotFoundException(uri + ": " + e);
    }
  }

  @Override
  public String getType(Uri uri) {
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
