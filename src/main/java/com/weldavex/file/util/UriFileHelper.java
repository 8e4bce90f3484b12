/*
 * Performs file operations on Android Uris that use either the file scheme or the Storage Access
 * Framework content scheme. Each public method first classifies the Uri: file Uris map straight to
 * java.io.File, while content Uris go through DocumentsContract or DocumentFile. Queries such as
 * length, time and existence first try getFileForUri, which maps a document id to a folder under
 * /storage using a lazily filled volume map, and fall back to DocumentFile. Tree operations need
 * Lollipop or later and find children and parents by treating the document id as a slash-separated
 * path. Uris of neither kind give false, 0, -1 or null from the query methods.
 */
package com.weldavex.file.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UriFileHelper {

	/**
	 * Tries the direct File mapping first and only then asks DocumentFile, so a Uri of neither
	 * kind reports length 0.
	 */
	public static long getLength(Context context, Uri uri) {
		File file = getFileForUri(context, uri);
		if (file != null)
			return file.length();
		DocumentFile documentFile = getDocumentFile(context, uri);
		return documentFile != null ? documentFile.length() : 0;
	}	

	public static long getLastModified(Context context, Uri uri) {
		File file = getFileForUri(context, uri);
		if (file != null)
			return file.lastModified();
		DocumentFile documentFile = getDocumentFile(context, uri);
		return documentFile != null ? documentFile.lastModified() : 0;
	}

	/**
	 * Only Uris that map to a File can have their time changed; a SAF Uri with no /storage match
	 * returns false.
	 */
	public static boolean setLastModified(Context context, Uri uri, long millis) {
		File file = getFileForUri(context, uri);
		if (file != null)
			return file.setLastModified(millis);
		return false;
	}

	public static boolean exists(Context context, Uri uri) {
		File file = getFileForUri(context, uri);
		if (file != null)
			return file.exists();
		DocumentFile documentFile = getDocumentFile(context, uri);
		return documentFile != null && documentFile.exists();
	}
	
	/**
	 * For a content Uri the directory is created as a child of the Uri's parent, named after the
	 * last component of its document id; success means the provider returned a Uri for it.
	 */
	public static boolean makeDirectory(Context context, Uri uri)
			throws FileNotFoundException {
		boolean success = false;
		if (isFileUri(uri)) {
			success = toFile(uri).mkdir();
		} else {
			Uri parentUri = getParentUri(context, uri);
			String name = getName2(context, uri);
			if (isFileUri(parentUri)) {
				success = new File(toFile(parentUri), name).mkdir();
			} else if (isSafUri(context, parentUri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				success = DocumentsContract.createDocument(context.getContentResolver(), toDocumentUri(parentUri), DocumentsContract.Document.MIME_TYPE_DIR, name) != null;
			}
		}
		return success;
	}

	/**
	 * File Uris use File.mkdirs; SAF Uris go through ensureDirectory, which creates one missing
	 * level at a time.
	 */
	public static boolean makeDirectories(Context context, Uri uri)
			throws FileNotFoundException {
		if (isFileUri(uri)) {
			return toFile(uri).mkdirs();
		} else {
			return ensureDirectory(context, uri, false);
		}
	}
	
	// Returns mustExist when the directory is already there, otherwise creates it and its missing parents.
	private static boolean ensureDirectory(Context context, Uri uri, boolean mustExist)
			throws FileNotFoundException {
		// The recursion climbs parents until one exists, which returns true because inner calls
		// pass mustExist true, then creates each level on the way back down. Example: with a
		// existing, ensuring a/b/c makes b and then c; the outer call passes false, so a target
		// that already exists reports false.
		boolean success = mustExist;
		if (!exists(context, uri)) {
			Uri parentUri = getParentUri(context, uri);
			success = parentUri != null
					&& ensureDirectory(context, parentUri, true)
					&& makeDirectory(context, uri);
		}
		return success;
	}	
	
	/**
	 * Content Uris are split into parent and name and created through createChildFile; an
	 * IOException on the file path is printed and reported as false.
	 */
	public static boolean createFile(Context context, Uri uri) {
		boolean success = false;
		if (isFileUri(uri)) {
			try {
				File file = toFile(uri);
				success = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Uri parentUri = getParentUri(context, uri);
			success = createChildFile(context, parentUri, getName2(context, uri));
		}
		return success;
	}
	
	/**
	 * For SAF the child id is the parent document id and the name joined by the file separator, so
	 * "vol:dir" and "a.txt" give "vol:dir/a.txt" inside the parent's tree; other schemes or older
	 * releases give null.
	 */
	public static Uri buildChildUri(Context context, Uri parentUri, String name) {
		if (isFileUri(parentUri)) {
			return Uri.fromFile(new File(toFile(parentUri), name));
		} else if (isSafUri(context, parentUri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String documentId = getDocumentId(context, parentUri);
			String path = new File(documentId, name).getPath();
			return DocumentsContract.buildDocumentUriUsingTree(parentUri, path);
		}
		return null;
	}

	/**
	 * Both schemes go through DocumentFile; an unrecognised Uri returns false.
	 */
	public static boolean delete(Context context, Uri uri) {
		DocumentFile documentFile = getDocumentFile(context, uri);
		return documentFile != null && documentFile.delete();
	}
	
	public static boolean rename(Context context, Uri uri, String displayName)
			throws FileNotFoundException {
		boolean success = false;
		if (isFileUri(uri)) {
			File source = toFile(uri);
			// The target keeps the source's directory, so only the last path component changes.
			File target = new File(source.getParentFile(), displayName);
			success = source.renameTo(target);
		} else if (isSafUri(context, uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			success = DocumentsContract.renameDocument(context.getContentResolver(), toDocumentUri(uri), displayName) != null;
		}
		return success;
	}

	private static boolean isFileUri(Uri uri) {
		return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
	}
	
	private static boolean isContentUri(Uri uri) {
		return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
	}
	
	/**
	 * A SAF Uri needs the content scheme and either a recognised document Uri or a path whose
	 * first segment is "tree".
	 */
	private static boolean isSafUri(Context context, Uri uri) {
		return isContentUri(uri) && (isDocumentUri(context, uri) || isTreeUri(uri));
	}
	
	private static boolean isDocumentUri(Context context, Uri uri) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri);
	}
	
	/**
	 * Also true for document Uris inside a tree, whose path begins tree/<id>/document/<id>.
	 */
	private static boolean isTreeUri(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		return pathSegments.size() >= 2 && "tree".equals(pathSegments.get(0));
	}
	
	public static Uri getParentUri(Context context, Uri documentUri) {
		Uri uri = null;
		if (isFileUri(documentUri)) {
			uri = Uri.fromFile(toFile(documentUri).getParentFile());
		} else if (isSafUri(context, documentUri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The document id is handled as a path, so its parent is the id up to the last
			// separator, e.g. "vol:dir/a.txt" becomes "vol:dir", kept in the same tree.
			File documentFile = new File(getDocumentId(context, documentUri));
			String parentPath = documentFile.getParent();
			uri = DocumentsContract.buildDocumentUriUsingTree(documentUri, parentPath);
		}
		return uri;
	}
	
	private static boolean createChildFile(Context context, Uri parentUri, String displayName) {
		boolean success = false;
		if (isFileUri(parentUri)) {
			try {
				File file = new File(toFile(parentUri), displayName);
				success = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (isSafUri(context, parentUri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				// An empty MIME type is passed; any exception from the provider is printed and
				// reported as false.
				success = DocumentsContract.createDocument(context.getContentResolver(), toDocumentUri(parentUri), "", displayName) != null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * For SAF Uris the name is the last separator-delimited part of the document id.
	 */
	public static String getName2(Context context, Uri uri) {
		if (isFileUri(uri)) {
			return toFile(uri).getName();
		} else if (isSafUri(context, uri)) {
			return new File(getDocumentId(context, uri)).getName();
		}
		return null;
	}
	
	/**
	 * The string is reparsed as a java.net.URI so percent-escapes are decoded; if it fails to
	 * parse, the raw path is used.
	 */
	public static File toFile(Uri uri) {
		try {
			return new File(new URI(uri.toString()));
		} catch (URISyntaxException e) {
			return new File(uri.getPath());
		}
	}
	
	/**
	 * Returns -1 unless the Uri maps to a File; otherwise it reports the free space on that file's
	 * file system.
	 */
	public static long getAvailableSpace(Context context, Uri uri) {
		long availableSpace = -1;
		File file = getFileForUri(context, uri);
		if (file != null) {
			StatFs statFs = new StatFs(file.getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				availableSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
			} else {
				// The cast comes before the multiply so the product is computed in long: 1,000,000
				// blocks of 4096 bytes is 4,096,000,000, past the int range.
				availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
			}
		}
		return availableSpace;
	}	
	
	/**
	 * A bare tree Uri (exactly tree/<id>) becomes the document Uri of the tree's root, since
	 * createDocument and renameDocument take a document Uri; other Uris pass through unchanged.
	 */
	private static Uri toDocumentUri(Uri uri) {
		if (isContentUri(uri)) {
			List<String> pathSegments = uri.getPathSegments();
			if (pathSegments.size() == 2 && "tree".equals(pathSegments.get(0)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				uri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
			}
		}
		return uri;
	}
	
	private static DocumentFile getDocumentFile(Context context, Uri uri) {
		if (isFileUri(uri)) {
			return DocumentFile.fromFile(toFile(uri));
		} else if (isContentUri(uri)) {
			// Document Uris are tested before tree Uris because a document inside a tree also
			// starts with a "tree" segment.
			if (isDocumentUri(context, uri)) {
				return DocumentFile.fromSingleUri(context, uri);
			} else if (isTreeUri(uri)) {
				return DocumentFile.fromTreeUri(context, uri);
			}
		}
		return null;
	}	
	
	private static String getDocumentId(Context context, Uri uri) {
		if (isContentUri(uri)) {
			if (isDocumentUri(context, uri)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					return DocumentsContract.getDocumentId(uri);
				}
			} else if (isTreeUri(uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// A bare tree Uri carries only the tree's id, which names the tree's root
				// document.
				return DocumentsContract.getTreeDocumentId(uri);
			}
		}
		return null;
	}
	
	/**
	 * Maps each child directory name of /storage to its File; null means not yet built.
	 */
	private static Map<String, File> storageVolumes = null;
	
	private static File getFileForUri(Context context, Uri uri) {
		File file = null;
		if (isFileUri(uri)) {
			file = toFile(uri);
		} else if (storageVolumes == null || !storageVolumes.isEmpty()) {
			if (isSafUri(context, uri)) {
				String documentId = getDocumentId(context, uri);
				if (documentId != null) {
					String volume = null;
					String relativePath = null;
					// The id is split at colons: "vol:dir/a.txt" gives volume "vol" and path
					// "dir/a.txt", resolving to /storage/vol/dir/a.txt; an id with no colon maps
					// to the volume's root.
					String[] parts = documentId.split(":");
					if (parts.length >= 2) {
						volume = parts[0];
						relativePath = parts[1];
					} else if (parts.length == 1) {
						volume = parts[0];
						relativePath = File.separator;
					}
					if (storageVolumes == null) {
						storageVolumes = new HashMap<>();
						synchronized (storageVolumes) {
							File[] volumes = new File("/storage").listFiles();
							if (volumes != null) {
								for (File child : volumes) {
									storageVolumes.put(child.getName(), child);
								}
							}
						}
					}
					File storageVolume = storageVolumes.get(volume);
					if (storageVolume != null) {
						file = new File(storageVolume, relativePath);
					} else {
						// An unknown volume empties the map, and the check above then skips this
						// mapping on all later calls.
						storageVolumes.clear();
					}
				}
			}
		}
		return file;
	}
}
