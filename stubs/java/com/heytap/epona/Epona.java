// Stand-in for the vendor IPC library's com.heytap.epona.Epona (no registry serves it): instead of
// sending a Request to a system-side component, it answers the requests the compat wrappers send
// in-process, through the framework.
package com.heytap.epona;

import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.WallpaperManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class Epona {
    private Epona() {
    }

    /** The application this process runs. */
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }

    public static Call newCall(Request request) {
        return new Call(request);
    }

    public static final class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        public Response execute() {
            String target = request.getComponentName() + "/" + request.getActionName();
            try {
                Bundle result = answer(target, request.getBundle());
                return result != null ? Response.success(result) : Response.failure("no provider for " + target, null);
            } catch (Throwable e) {
                // The system side's failure, including a framework part that fails to load.
                return Response.failure(target + ": " + e, e);
            }
        }
    }

    /** The result bundle of a request, or null when no component answers it. */
    private static Bundle answer(String target, Bundle args) throws Exception {
        Context context = getContext();
        Bundle result = new Bundle();
        switch (target) {
            case "android.app.usage.StorageStatsManager/queryStatsForPackage":
                result.putParcelable("result", context.getSystemService(StorageStatsManager.class).queryStatsForPackage(
                        (UUID) args.getSerializable("UUID"), args.getString("packageName"),
                        (UserHandle) args.getParcelable("userHandle")));
                return result;
            case "com.color.screenshot.ColorScreenshotManager/takeScreenshot":
                // The framework's screenshot covers the whole screen, but this draws only the top
                // window of this process, since WindowManagerGlobal holds only this process's
                // windows.
                saveScreenshot(topWindow());
                return result;
            case "com.color.splitscreen.ColorSplitScreenManager/splitScreenForTopApp":
                View top = topWindow();
                result.putBoolean("result", top != null && ActivityTaskManager.supportsSplitScreenMultiWindow(top.getContext()));
                return result;
            case "android.view.IWindowManager/screenshotWallpaper":
                // This decodes the stored system wallpaper file rather than rendering the
                // wallpaper as it is shown.
                result.putParcelable("result", wallpaper(context));
                return result;
            case "android.view.IWindowManager/setForcedDisplayDensityForUser":
                // The framework call forces the density for the whole display. Here only this
                // process's system and app Resources change, and no user id is read.
                forceDensity(context, args.getInt("displayId"), args.getInt("density"));
                return result;
            default:
                return null;
        }
    }

    /** The window on top of the screen, or null. */
    private static View topWindow() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View view = windows.getRootView(names[i]);
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                return view;
            }
        }
        return null;
    }

    /** Draws the window into a PNG under Pictures/Screenshots, as the system screenshot does. */
    private static void saveScreenshot(View window) throws IOException {
        if (window == null) {
            throw new IllegalStateException("nothing on screen");
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US).format(new Date()) + ".png";
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap wallpaper(Context context) throws IOException {
        try (ParcelFileDescriptor file = WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
            Bitmap bitmap = file == null ? null : BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
            if (bitmap == null) {
                throw new IllegalStateException("no wallpaper");
            }
            return bitmap;
        }
    }

    /** Gives the display the density, as the app's resources see it. */
    private static void forceDensity(Context context, int displayId, int density) {
        if (context.getSystemService(DisplayManager.class).getDisplay(displayId) == null) {
            throw new IllegalArgumentException("no display " + displayId);
        }
        for (Resources resources : new Resources[] {Resources.getSystem(), context.getResources()}) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.densityDpi = density;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
