/*
 * Keeps camera captures as files in an im-camera cache directory and exposes them as content URIs
 * under the package's .capture authority. allocate prunes day-old captures, creates an empty photo
 * or video file and returns its URI. file maps a URI back to that file after checking its scheme,
 * authority, single path segment and name pattern. openFile and query both go through file, so
 * only existing captures reachable through that check can be used. insert, update and delete
 * always throw.
 */
package local.im.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CaptureProvider extends ContentProvider {
    /**
     * The result of mkdirs is ignored, so a directory that can't be made only shows up later, when
     * a file is created or opened.
     */
    static File directory(Context context) {
        File directory = new File(context.getCacheDir(), "im-camera");
        directory.mkdirs();
        return directory;
    }

    static Uri allocate(Context context, boolean video) throws IOException {
        File directory = directory(context);
        File[] old = directory.listFiles();
        if (old != null) {
            // Drop captures older than a day.
            for (File file : old) {
                // 86,400,000 ms is 24 hours. Only names matching the capture pattern are deleted,
                // so other files in the directory stay.
                if (file.getName().matches("(?:photo-[A-Za-z0-9-]+\\.jpg|video-[A-Za-z0-9-]+\\.mp4)") && System.currentTimeMillis() - file.lastModified() > 86_400_000L) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        // createTempFile puts a generated part between the prefix and suffix. This gives names
        // such as photo-<generated>.jpg that file later accepts.
        File file = File.createTempFile(video ? "video-" : "photo-", video ? ".mp4" : ".jpg", directory);
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".capture").appendPath(file.getName()).build();
    }

    static File file(Context context, Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!"content".equals(uri.getScheme()) || !(context.getPackageName() + ".capture").equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || name == null || !name.matches("(?:photo-[A-Za-z0-9-]+\\.jpg|video-[A-Za-z0-9-]+\\.mp4)")) throw new FileNotFoundException();
        File file = new File(directory(context), name);
        // A name that passes the pattern still fails here if the capture is gone, for example
        // after allocate pruned it.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        // The type comes from the name alone and doesn't check that the file exists.
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        try {
            File file = file(getContext(), uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i += 1) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName().endsWith(".mp4") ? "camera.mp4" : "camera.jpg";
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {}
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
