// Stand-in for the support library's FileProvider, which the manifest declares and
// BugReportHelper calls. It shares files of the app's cache folder: the provider's paths xml (its
// one meta-data entry, res/xml/file_paths.xml) names a <cache-path name="N" path="P"/>, and
// <cache>/P/<file> is handed out as content://<authority>/N/<file>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class FileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String[] share = cacheShare(context, authority);
        String folder = new File(context.getCacheDir(), share[1]).getAbsolutePath() + "/";
        String path = file.getAbsolutePath();
        if (!path.startsWith(folder)) {
            throw new IllegalArgumentException(path + " is not in the shared folder " + folder);
        }
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).appendPath(share[0]);
        for (String segment : path.substring(folder.length()).split("/")) {
            uri.appendPath(segment);
        }
        return uri.build();
    }

    /** The name and the folder under the cache of the provider's cache-path entry. */
    private static String[] cacheShare(Context context, String authority) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo provider = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (provider == null || provider.metaData == null || provider.metaData.isEmpty()) {
            throw new IllegalArgumentException("No provider with a paths xml for " + authority);
        }
        String entry = provider.metaData.keySet().iterator().next();
        try (XmlResourceParser xml = provider.loadXmlMetaData(packageManager, entry)) {
            for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlResourceParser.START_TAG && "cache-path".equals(xml.getName())) {
                    String folder = xml.getAttributeValue(null, "path");
                    return new String[]{xml.getAttributeValue(null, "name"), folder != null ? folder : ""};
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable paths xml for " + authority, e);
        }
        throw new IllegalArgumentException("The paths xml for " + authority + " shares no cache folder");
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        String[] share = cacheShare(getContext(), uri.getAuthority());
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(0).equals(share[0]) || segments.contains("..")) {
            throw new FileNotFoundException("Not a shared file: " + uri);
        }
        File file = new File(getContext().getCacheDir(), share[1]);
        for (String segment : segments.subList(1, segments.size())) {
            file = new File(file, segment);
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    /** Shared files are only opened; there is nothing to look up. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Shared files are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Shared files are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Shared files are read only");
    }
}
