/*
 * Tests WatchData and WatchObject without an activity. It loads the bundled faces through
 * ClockWidgetUtil, fixes the calendar, and builds WatchObjects in code. Objects are drawn onto
 * RecordingCanvas, which keeps the rotation, text, paint and image rectangles rather than judging
 * pixels. The asserts cover formulas, date text, hand angles, text fitting and gravity, image-text
 * layout, and the custom colour and opacity.
 */
package dd.watchdesigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.parse.ParseReset;

import dd.watchdesigner.watchdata.WatchData;
import dd.watchdesigner.watchdata.WatchObject;
import dd.watchdesigner.watchdata.WatchObject.ClockHand;
import dd.watchdesigner.watchdata.WatchObject.Custom;
import dd.watchdesigner.watchdata.WatchObject.Gravity;
import dd.watchdesigner.watchdata.WatchObject.ObjectType;
import dd.watchdesigner.watchdata.WatchObject.TextType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test copies the assets anew. Indexes 0 and 1 are the first two face files by name.
     */
    private final List<File> faces = ClockWidgetUtil.copyAssets(context, ClockWidgetUtil.getCurrentDir(context));
    /**
     * The second face, the one whose only custom option is color.
     */
    private final WatchData data = ClockWidgetUtil.getWidgetData(context, faces.get(1));
    // Tuesday 15 December 2026, 14:30:30.500
    private final Calendar calendar = new GregorianCalendar(2026, Calendar.DECEMBER, 15, 14, 30, 30);

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    public void loadedFacesAnswerTheirCalls() {
        WatchData analog = ClockWidgetUtil.getWidgetData(context, faces.get(0));
        assertTrue(analog.hasOption(WatchData.Option.fastforward));
        assertFalse(data.hasOption(WatchData.Option.fastforward));
        assertEquals(Arrays.asList("dial.png", "hand_hour.png", "hand_min.png", "hand_sec.png"), analog.getAllResourceFileList());
        assertEquals(Collections.emptyList(), analog.getCustomOptionList());
        assertEquals(Collections.singletonList(Custom.color), data.getCustomOptionList());
        assertEquals("#00FFFFFF", analog.getDefaultCustomColor());
        assertEquals("#FFFFFF", data.getDefaultCustomColor());
        assertEquals("# Widget file Info\ntype=clock\nmin_widget_version=1", data.getInfoIni());

        // The watch level comes first, then the phone's, so battery_watch/2 gives 80 / 2 = 40.
        data.setBattery(80, 30);
        assertEquals(40, data.parseFormula("battery_watch/2"), 0);
        assertEquals(30, data.parseFormula("battery_phone"), 0);
        assertEquals(1, data.parseFormula("active"), 0);
        data.setActive(false);
        assertEquals(0, data.parseFormula("active"), 0);
        // An empty formula evaluates to 0 instead of failing.
        assertEquals(0, data.parseFormula(""), 0);
    }

    @Test
    public void textFormatsTheDate() {
        // Covers the teens, which take "th" although they end in 1, 2 or 3, against 1st, 21st and
        // 31st.
        String[] days = {"1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "31st"};
        for (String day : days) {
            // The day is the label minus its two-letter suffix, so "22nd" gives 22.
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day.substring(0, day.length() - 2)));
            assertEquals(day, drawText("[d][th]", Gravity.center).text);
        }
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        // Bracketed parts are formatted from the calendar and [th] adds the day's suffix.
        // uppercase applies to the suffix too, giving 15TH.
        assertEquals("TUE 15TH DEC 2026 14:30", drawText("[EEE d][th] [MMM yyyy] [HH:mm]", null, TextType.uppercase).text);
        assertEquals("tuesday", drawText("[EEEE]", null, TextType.lowercase).text);
    }

    @Test
    public void handsFollowTheTime() {
        calendar.set(Calendar.MILLISECOND, 500);
        // At 14:30:30.5 the smooth hour hand is at 2.5 h × 30° = 75, and the strict one at 2 × 30
        // = 60. The smooth minute hand adds 30.5 s × 0.1° to 30 × 6 = 180, giving 183.05. The
        // strict second hand ignores the 500 ms.
        assertEquals(75, angle(ClockHand.hour, 0, null), 0.01);
        assertEquals(60, angle(ClockHand.hour_strict, 0, null), 0.01);
        assertEquals(183.05, angle(ClockHand.min, 0, null), 0.01);
        assertEquals(180, angle(ClockHand.min_strict, 0, null), 0.01);
        assertEquals(180, angle(ClockHand.sec_strict, 0, null), 0.01);
        assertEquals(132, angle(ClockHand.week, 0, null), 0.01);
        assertEquals(102, angle(ClockHand.week_strict, 0, null), 0.01);
        // clockHandMulti 2 doubles the strict hour angle to 120, while 0 acts as no multiplier.
        assertEquals(120, angle(ClockHand.hour_strict, 2, null), 0.01);
        data.setBattery(10, 0);
        // A rotation formula adds its value in degrees, so battery_watch 10 turns 60 into 70.
        assertEquals(70, angle(ClockHand.hour_strict, 0, "battery_watch"), 0.01);
    }

    @Test
    public void textFitsAndFollowsGravity() {
        // Fit to the box when no size is given: the text fills the box's width or height.
        Rect bounds = drawText("12:34", null).bounds();
        // The fitted text stays inside the 200 × 100 box at (100, 100), with a pixel of slack on
        // each side. It fills the width or the height to within 2 px.
        assertTrue(new Rect(99, 99, 301, 201).contains(bounds));
        assertTrue(bounds.width() >= 198 || bounds.height() >= 98);
        // With no gravity, the text is centred on the box centre (200, 150).
        assertEquals(200, bounds.centerX(), 1);
        assertEquals(150, bounds.centerY(), 1);

        // With gravity and textSize 20, as drawText sets, the ink bounds sit on the box edge that
        // gravity names.
        assertEquals(100, drawText("12:34", Gravity.left).bounds().left);
        assertEquals(300, drawText("12:34", Gravity.right).bounds().right);
        assertEquals(100, drawText("12:34", Gravity.top).bounds().top);
        assertEquals(200, drawText("12:34", Gravity.bottom).bounds().bottom);
        // baseline puts the drawn y, the text's baseline, on the box's bottom edge, 200.
        assertEquals(200, drawText("12:34", Gravity.baseline).y, 0);
    }

    @Test
    public void imageTextDrawsAnImageForEachKnownCharacter() {
        WatchObject object = object(ObjectType.image_text);
        // Only w and p have resources, so the colon draws no image.
        object.text = "w:p";
        object.resources.put("w", "battery_watch.png");
        object.resources.put("p", "battery_phone.png");
        object.position = new Rect(0, 0, 30, 40);

        // Each image shrinks to 15 × 15 and is centred vertically at (40 − 15) / 2 = 12.5,
        // truncated to 12.
        RecordingCanvas canvas = draw(object);
        // Two 40 px images are too wide for 30 px, so both shrink to 15 px, side by side, centred.
        assertEquals(Arrays.asList(new Rect(0, 12, 15, 27), new Rect(15, 12, 30, 27)), canvas.images);
        // The centre pixel of each drawn image is recorded, so this order shows w's image is drawn
        // first.
        assertEquals(Arrays.asList(0xFF00E676, 0xFF2979FF), canvas.colors);

        object.gravity = new Gravity[]{Gravity.top};
        assertEquals(new Rect(0, 0, 15, 15), draw(object).images.get(0));
        object.gravity = new Gravity[]{Gravity.bottom};
        // top places the images at y 0, bottom at 40 − 15 = 25.
        assertEquals(new Rect(0, 25, 15, 40), draw(object).images.get(0));
    }

    @Test
    public void customTagsOverrideTheLook() {
        WatchObject text = object(ObjectType.text);
        text.text = "12";
        text.position = new Rect(0, 0, 100, 50);
        // With no colour and no custom tag, text paints white.
        assertEquals(Color.WHITE, draw(text).paint.getColor());

        text.custom = new Custom[]{Custom.color, Custom.opacity};
        data.customOpacity = 0.5f;
        // Opacity 0.5 gives alpha 0.5 × 255 = 127.5, truncated to 0x7F, here over black.
        assertEquals(0x7F000000, draw(text).paint.getColor());
        text.color = "#00FF00";
        // The object's own colour applies at the custom opacity.
        assertEquals(0x7F00FF00, draw(text).paint.getColor());
        data.customColor = "#FF0000";
        // Once data.customColor is set, Custom.color makes it replace the object's colour, at the
        // same alpha.
        assertEquals(0x7FFF0000, draw(text).paint.getColor());

        WatchObject image = object(ObjectType.image);
        image.resources.put("w", "battery_watch.png");
        image.position = new Rect(0, 0, 40, 40);
        image.custom = new Custom[]{Custom.color};
        // An image takes the custom colour as a LightingColorFilter multiply, so its white pixels
        // turn red.
        assertEquals(0xFFFF0000, ((LightingColorFilter) draw(image).paint.getColorFilter()).getColorMultiply());
    }

    private WatchObject object(ObjectType type) {
        // Every object shares data bound to the fixed calendar, so results don't depend on when
        // the test runs.
        data.setCalendar(calendar);
        WatchObject object = new WatchObject(data);
        object.type = type;
        return object;
    }

    private RecordingCanvas drawText(String text, Gravity gravity, TextType... textType) {
        WatchObject object = object(ObjectType.text);
        object.text = text;
        object.textType = textType;
        object.position = new Rect(100, 100, 300, 200);
        // Without gravity no textSize is set, which makes the text fit the box.
        if (gravity != null) {
            object.gravity = new Gravity[]{gravity};
            object.textSize = 20;
        }
        return draw(object);
    }

    private float angle(ClockHand hand, float multi, String rotation) {
        WatchObject object = object(ObjectType.image);
        object.hand = hand;
        object.clockHandMulti = multi;
        object.rotation = rotation;
        object.position = new Rect(0, 0, 400, 400);
        RecordingCanvas canvas = new RecordingCanvas();
        // Only rotateCanvas runs, and the degrees of its last rotate call are returned.
        object.rotateCanvas(canvas);
        return canvas.degrees;
    }

    private static RecordingCanvas draw(WatchObject object) {
        RecordingCanvas canvas = new RecordingCanvas();
        object.draw(canvas);
        return canvas;
    }

    /** Keeps what WatchObject draws: the rotation, the text with its place and paint, the images. */
    private static class RecordingCanvas extends Canvas {
        float degrees;
        String text;
        float x;
        float y;
        Paint paint;
        final List<Rect> images = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        RecordingCanvas() {
            // A real 400 × 400 bitmap backs the canvas, so calls it does not override still have
            // somewhere to draw.
            super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float degrees) {
            // Keeps only the last rotation, not their sum.
            this.degrees = degrees;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.paint = paint;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            images.add(new Rect(dst));
            // Sampling at (20, 20) needs each image to be at least 21 px on a side.
            colors.add(bitmap.getPixel(20, 20));
            this.paint = paint;
        }

        Rect bounds() {
            Rect bounds = new Rect();
            // getTextBounds measures from the baseline origin. The offset moves the ink box to
            // where drawText placed the text.
            paint.getTextBounds(text, 0, text.length(), bounds);
            bounds.offset(Math.round(x), Math.round(y));
            return bounds;
        }
    }
}
