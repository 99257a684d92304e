/*
 * Describes one watch face: its size, custom font, color and opacity, title, options and
 * WatchObject list. Runtime state sits in transient fields that serialization leaves out. A caller
 * sets the widget path and context, then before each render pushes battery levels, active state
 * and a calendar. parseFormula evaluates expressions with exp4j against battery_phone,
 * battery_watch and active. getFont and getImage load files lazily into a shared cache keyed by
 * file name.
 */
package dd.watchdesigner.watchdata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class WatchData {

    private int version = 1;
    public int width;
    public int height;
    public String customFont;
    public String customColor;
    public float customOpacity = 1;
    private String type = "clock";

    public String title;
    public Option[] option;
    private ArrayList<WatchObject> objects = new ArrayList<>();

    /**
     * Reads the default from a fresh instance, so it always returns the initial value 1, never a
     * loaded face's value.
     */
    public static int getVersion() {
        return new WatchData().version;
    }

    /**
     * With the defaults this yields "# Widget file Info", "type=clock" and "min_widget_version=1"
     * on separate lines.
     */
    public String getInfoIni() {
        return "# Widget file Info"
               + "\ntype="
               + type
               + "\nmin_widget_version="
               + version;
    }

    //this is the global battery for all other formula
    public transient int globalBatteryWatch;
    public transient int globalBatteryPhone;
    /**
     * Stored as 1 or 0 so formulas can read it as a number. It starts at 1, so faces look active
     * until setActive(false).
     */
    private transient int globalActive = 1;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<WatchObject> getObjectList() {
        return objects;
    }

    public void add(WatchObject w) {
        objects.add(w);
    }

    transient String widgetPath;

    public void setWidgetPath(String widgetPath) {
        this.widgetPath = widgetPath;
    }

    public String getWidgetPath() {
        return widgetPath;
    }

    private transient Context context;

    /**
     * Must be set before getFont, which reads fonts from this context's assets.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    private transient HashMap<String, Object> resources = new HashMap<>();

    public Typeface getFont(String s) {
        Typeface typeface = (Typeface) resources.get(s);
        if (typeface == null) {
            try {
                // Looks in the app assets under font/ first, then in the widget directory. A
                // failed load caches null, so the next call tries again.
                typeface = Typeface.createFromAsset(context.getAssets(), "font/" + s);
            } catch (Exception e) {
                try {
                    typeface = Typeface.createFromFile(getWidgetPath() + "/" + s);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            resources.put(s, typeface);
        }
        return typeface;
    }

    public Bitmap getImage(String s) {
        Bitmap image = (Bitmap) resources.get(s);
        if (image == null) {
            // decodeFile returns null for a missing or unreadable file, and the null entry makes
            // later calls retry.
            image = BitmapFactory.decodeFile(getWidgetPath() + "/" + s);
            resources.put(s, image);
        }
        return image;
    }

    public ArrayList<String> getAllResourceFileList() {
        ArrayList<String> list = new ArrayList<>();
        for (WatchObject object : objects) {
            // Names from all objects are collected in order, and duplicates are kept.
            for (String s : object.resources.values()) {
                list.add(s);
            }
        }
        return list;
    }

    public transient String[] tempWidgetSize;
    public transient String tempBackground;
    public transient String tempGuideColor;
    public transient Calendar tempCalendar;

    public Calendar getCalendar() {
        // Without a set calendar, the face shows the current time.
        return tempCalendar != null ? tempCalendar : Calendar.getInstance();
    }

    public String getTitle() {
        return title;
    }

    public String getDefaultCustomColor() {
        // The first object that offers the color option and has a non-empty color wins. Otherwise
        // the result is fully transparent white in ARGB, #00FFFFFF.
        for (WatchObject w : getObjectList()) {
            if (w.custom != null) {
                for (int i = 0; i < w.custom.length; i++) {
                    if (w.custom[i].equals(WatchObject.Custom.color)) {
                        if (!TextUtils.isEmpty(w.color)) {
                            return w.color;
                        }
                    }
                }
            }
        }
        return "#00FFFFFF";
    }

    /**
     * get the list of available custom option of all the object
     */
    public ArrayList<WatchObject.Custom> getCustomOptionList() {
        // Keeps the order in which options first appear and drops repeats.
        ArrayList<WatchObject.Custom> custom = new ArrayList<>();
        for (WatchObject w : getObjectList()) {
            if (w.custom != null) {
                for (int i = 0; i < w.custom.length; i++) {
                    if (!custom.contains(w.custom[i])) {
                        custom.add(w.custom[i]);
                    }
                }
            }
        }
        return custom;
    }

    public double parseFormula(String formula) {
        // Null or empty formulas give 0. Otherwise the expression is rebuilt on every call, so
        // with battery_watch 80, "battery_watch / 100" gives 0.8.
        if (TextUtils.isEmpty(formula)) {
            return 0;
        } else {
            Expression e = new ExpressionBuilder(formula)
                    .variables("battery_phone", "battery_watch", "active")
                    .build()
                    .setVariable("battery_phone", globalBatteryPhone)
                    .setVariable("active", globalActive)
                    .setVariable("battery_watch", globalBatteryWatch);
            return e.evaluate();
        }
    }

    public void setBattery(int batteryWatch, int batteryPhone) {
        globalBatteryWatch = batteryWatch;
        globalBatteryPhone = batteryPhone;
    }

    public void setActive(boolean active) {
        this.globalActive = active ? 1 : 0;
    }

    public void setCalendar(Calendar cal) {
        // Stores the caller's object rather than a copy, so later changes to it show on the next
        // render.
        this.tempCalendar = cal;
    }

    public boolean hasOption(Option opt) {
        // A face with no option array has no options.
        if (option != null)
            for (Option each : option) {
                if (each.equals(opt)) {
                    return true;
                }
            }
        return false;
    }

    public enum Option {
        fastforward
    }
}
