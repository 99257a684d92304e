/*
 * Unpacks the bundled watch faces and renders one. copyAssets copies the asset folder "faces" into
 * the app's files and returns the JSON face files in name order. getWidgetData reads one of them
 * with Gson into a WatchData, binding it to the context and to the folder the file lies in, and
 * giving each object its parent. getWidgetBitmap then draws that data's objects onto a new bitmap
 * of the face's size. The tests load a face through getWidgetData before drawing it.
 */
package dd.watchdesigner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.gson.Gson;

import dd.watchdesigner.watchdata.WatchData;
import dd.watchdesigner.watchdata.WatchObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Watch faces are the Gson JSON files of WatchData in the assets folder "faces", beside the images
 * and fonts they name.
 */
public class ClockWidgetUtil {
    private static final String FACES = "faces";

    public static File getCurrentDir(Context context) {
        // Uses the same name as the asset folder, so the copies sit in a "faces" folder under
        // getFilesDir.
        return new File(context.getFilesDir(), FACES);
    }

    /**
     * Copies every file of the assets' faces into dir and returns the face files in name order, so
     * that "pos" 0 is face 1.
     */
    public static ArrayList<File> copyAssets(Context context, File dir) {
        ArrayList<File> faces = new ArrayList<>();
        dir.mkdirs();
        try {
            String[] names = context.getAssets().list(FACES);
            // The asset list comes in no set order. Sorting by name fixes the order of the
            // returned faces, which callers pick by index.
            Arrays.sort(names);
            byte[] buffer = new byte[8192];
            for (String name : names) {
                File file = new File(dir, name);
                // FileOutputStream truncates an existing file, so each call overwrites earlier
                // copies with the asset's bytes.
                try (InputStream in = context.getAssets().open(FACES + "/" + name);
                     OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // read gives -1 at the end of the stream, which ends the loop.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                // Images and fonts are copied too, but only the .json files are returned.
                if (name.endsWith(".json")) {
                    faces.add(file);
                }
            }
        } catch (IOException e) {
            // An IOException stops the copy. The faces collected so far, possibly none, are still
            // returned.
            e.printStackTrace();
        }
        return faces;
    }

    public static WatchData getWidgetData(Context context, File file) {
        WatchData data;
        try (Reader reader = new FileReader(file)) {
            data = new Gson().fromJson(reader, WatchData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        data.setContext(context);
        // The JSON's folder is also where its images and fonts were copied beside it.
        data.setWidgetPath(file.getParent());
        // Gson runs no WatchObject constructor, so each object gets its parent and paint here.
        for (WatchObject object : data.getObjectList()) {
            object.setWatchData(data);
        }
        return data;
    }

    public static Bitmap getWidgetBitmap(Context context, WatchData data) {
        Bitmap bitmap = Bitmap.createBitmap(data.getWidth(), data.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Objects are drawn in list order, so later ones paint over earlier ones.
        for (WatchObject object : data.getObjectList()) {
            object.draw(canvas);
        }
        return bitmap;
    }
}
