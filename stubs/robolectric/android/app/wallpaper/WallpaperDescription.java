// Stand-in for an Android SDK 36 class. Robolectric 4.18.1's shadow of WallpaperManager names it in
// a method signature, so on SDK 35, which lacks it, WallpaperManager could not be loaded at all.
package android.app.wallpaper;

public final class WallpaperDescription {
}
