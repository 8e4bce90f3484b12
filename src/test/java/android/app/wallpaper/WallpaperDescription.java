// Stand-in for android.app.wallpaper.WallpaperDescription (Android 16), which the served android-all 15
// jar lacks. Robolectric 4.18.1's ShadowWallpaperManager names it in its method signatures, so without
// it WallpaperManager cannot load under Robolectric and "set as wallpaper" fails. Nothing calls it on sdk 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
