/*
 * Inset arithmetic for edge-to-edge layout. While the keyboard shows, the bottom safe area becomes
 * zero and padding uses the keyboard height. Row width stays between one and readingWidth.
 */
package local.im.mobile;

final class EdgeLayoutPolicy {
    private EdgeLayoutPolicy() {}
    static int safeBottom(int imeBottom, int systemBottom, int gestureBottom) { return imeBottom > 0 ? 0 : Math.max(0, Math.max(systemBottom, gestureBottom)); }
    static int bottomPadding(int safeBottom, int imeBottom) { return Math.max(safeBottom, imeBottom); }
    static int rowWidth(int width, int horizontalInsets, int readingWidth) { return Math.min(readingWidth, Math.max(1, width - horizontalInsets * 2)); }
    static int dockHeight(int baseHeight, int topPadding, int safeBottom) { return baseHeight + topPadding + safeBottom; }
}
