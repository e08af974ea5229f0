/*
 * Reads the accept values of a file input, which may be comma-separated, and records whether
 * images, videos or only media were asked for. Extensions such as .jpg are first mapped to MIME
 * types. type, galleryType and mimeTypes turn those flags into picker MIME filters. The static
 * helpers choose between a vendor gallery and the framework picker using device data.
 */
package local.im.mobile;

import java.util.Locale;

final class MediaPickerPolicy {
    final boolean images;
    final boolean videos;
    final boolean mediaOnly;

    MediaPickerPolicy(String[] accept) {
        boolean sawImages = false;
        boolean sawVideos = false;
        boolean sawUnrelated = false;
        if (accept != null) {
            for (String value : accept) {
                if (value == null) continue;
                for (String item : value.split(",")) {
                    String type = normalize(item);
                    if (type.startsWith("image/")) sawImages = true;
                    else if (type.startsWith("video/")) sawVideos = true;
                    else if (!type.isEmpty()) sawUnrelated = true;
                }
            }
        }
        images = sawImages;
        videos = sawVideos;
        boolean explicitMedia = sawImages || sawVideos;
        mediaOnly = explicitMedia && !sawUnrelated;
    }

    private static String normalize(String value) {
        String type = value.trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case ".jpg":
            case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".webp": return "image/webp";
            case ".avif": return "image/avif";
            case ".mp4":
            case ".m4v": return "video/mp4";
            case ".webm": return "video/webm";
            case ".mov": return "video/quicktime";
            default: return type;
        }
    }

    String type() {
        return images && videos ? "*/*" : (images ? "image/*" : "video/*");
    }

    String galleryType() {
        return images ? "image/*" : "video/*";
    }

    String[] mimeTypes() {
        return images && videos ? new String[] { "image/*", "video/*" } : new String[] { type() };
    }

    static boolean preferVendorGallery(String manufacturer, String brand) {
        String vendor = (manufacturer + " " + brand).toLowerCase(Locale.ROOT);
        return vendor.contains("huawei") || vendor.contains("honor");
    }

    static boolean frameworkPickerAvailable(int sdkInt, int photoPickerExtensionVersion) {
        // The framework picker counts as available on API 33 and later, or on API 30 to 32 with
        // photo picker extension version 2 or higher.
        return sdkInt >= 33 || sdkInt >= 30 && photoPickerExtensionVersion >= 2;
    }
}
