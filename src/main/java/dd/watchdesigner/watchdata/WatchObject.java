/*
 * Describes one element of a watch face (text, image, or text drawn as a row of images) and
 * renders it onto a Canvas. The public fields hold the element's layout and style, and the
 * transient parent WatchData supplies the calendar, formula evaluation, fonts, images and user
 * customisations. draw saves the canvas, rotates it via rotateCanvas for clock hands and the
 * rotation formula, then either lays out bitmaps in drawImageText or fits and positions text
 * through getTextSizeForWidth and getTextPosition, and finally restores the canvas. The single
 * Paint field is shared by all these steps, and its settings persist between calls until some
 * branch changes them.
 */
package dd.watchdesigner.watchdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class WatchObject {

    public int version = 1;
    public String name;
    public ObjectType type;
    public String text;
    /**
     * For image_text, keys are text tokens and values are image file names; a value ending in .ttf
     * or .otf is treated as a font file.
     */
    public HashMap<String, String> resources = new HashMap<>();
    public ClockHand hand;
    /**
     * Bounding box in canvas pixels used for fitting, alignment and the default rotation pivot.
     */
    public Rect position;
    /**
     * Formula string evaluated by WatchData.parseFormula and added to the clock-hand angle in
     * degrees.
     */
    public String rotation;
    /**
     * Rotation pivot; when null, rotateCanvas fills it with the position's centre and keeps that
     * value afterwards.
     */
    public int[] center;
    public Gravity[] gravity;
    public String font;
    public int textSize;
    public String color;
    /**
     * Formula giving opacity as a percentage, for example 50 yields alpha 127 in drawImageText.
     */
    public String opacity;
    public Custom[] custom;
    public TextType[] textType;
    /**
     * Zero means no multiplier; otherwise the computed hand angle is multiplied by it and
     * truncated to an int.
     */
    public float clockHandMulti;

    /**
     * Transient, so serialization skips it; setWatchData must be called to restore it and the
     * paint.
     */
    public transient WatchData watchData;
    public transient Paint paint;

    public WatchObject(WatchData parent) {
        setWatchData(parent);
    }

    public void setWatchData(WatchData parent) {
        watchData = parent;

        // A fresh Paint is created on every call, so reattaching to a parent discards any colour
        // filter, alpha or typeface set earlier.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    public enum ObjectType {
        text,
        image_text,
        image
    }

    public enum Gravity {
        center,
        center_vertical,
        center_horizontal,
        right,
        left,
        top,
        bottom,
        baseline
    }

    public enum Custom {
        opacity,
        color,
        font
    }

    public enum ClockHand {
        hour,
        min,
        week,
        hour_strict,
        min_strict,
        week_strict,
        sec_strict
    }

    public enum TextType {
        bold,
        uppercase,
        lowercase
    }

    public Rect getRect() {
        return position;
    }

    /**
     * Derives a type from resources alone and is independent of the type field that draw switches
     * on. Exactly one font file means text; any other non-empty map means image, or image_text
     * when text is non-empty; an empty map means text.
     */
    public ObjectType getType() {
        if (resources.size() > 0) {
            if (resources.size() == 1 && (((String) resources.values().toArray()[0]).endsWith(".ttf") || ((String) resources.values().toArray()[0]).endsWith(".otf"))) {
                return ObjectType.text;
            } else {
                if (TextUtils.isEmpty(text)) {
                    return ObjectType.image;
                } else {
                    return ObjectType.image_text;
                }
            }
        } else {
            return ObjectType.text;
        }
    }

    public void rotateCanvas(Canvas canvas) {
        float angle = 0.0f;

        if (hand != null) {
            Calendar calendar = watchData.getCalendar();

            switch (hand) {
                case hour:
                    // Uses the 24-hour value, so afternoon angles exceed 360. Example: 14:30 gives
                    // 435, which the modulo below brings to 75.
                    float hours = calendar.get(Calendar.HOUR_OF_DAY) + (calendar.get(Calendar.MINUTE) / 60f);
                    angle = (int) (360 * hours / 12);
                    break;

                case hour_strict:
                    float calHours = calendar.get(Calendar.HOUR_OF_DAY);
                    angle = (int) (360 * calHours / 12);
                    break;

                case min:
                    // Milliseconds into the current hour, at most 3,599,999, so multiplying by 360
                    // stays within int range.
                    int millisecond = calendar.get(Calendar.MINUTE) * (60 * 1000) + calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);

                    // Example: 15 min 30 s gives 930000 ms, then 930000 * 360 / 60 / 1000 / 60 =
                    // 93 degrees.
                    angle = millisecond * 360 / 60f / 1000f / 60f;
                    break;

                case min_strict:
                    angle = (int) (360 * calendar.get(Calendar.MINUTE) / 60f);
                    break;

                case sec_strict:
                    // Each second is worth 6 degrees, so 45 s gives 270.
                    angle = calendar.get(Calendar.SECOND) * 6;
                    break;

                case week:
                    int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    int minutesInDay = (calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60);
                    // Adds up to 51 degrees across the day, in proportion to minutes elapsed.
                    // Example: Monday 12:00 gives day 1, 720 minutes, correction 25, and angle 51
                    // + 25 = 76.
                    int correction = (int) (51 * (minutesInDay / 1440f));
                    angle = (int) (360 * day / 7.0f) + correction;
                    break;

                case week_strict:
                    // DAY_OF_WEEK is 1 for Sunday, so Sunday maps to 0 and Saturday to 308.
                    angle = (int) (360 * (calendar.get(Calendar.DAY_OF_WEEK) - 1) / 7.0f);
                    break;
            }
        }

        if (center == null) {
            center = new int[]{getRect().centerX(), getRect().centerY()};
        }
        if (clockHandMulti != 0.0f) {
            angle = (int) (clockHandMulti * angle);
        }
        // Java % keeps the sign, so a negative rotation formula gives a negative offset.
        // Canvas.rotate accepts that. The multiplier above is applied before this wrap.
        float offset = ((float) watchData.parseFormula(rotation) + angle) % 360.0f;

        canvas.rotate(offset, center[0], center[1]);
    }

    public void draw(Canvas canvas) {
        // Paired with the restore at the end, so the rotation applied here never leaks into later
        // drawing on the same canvas.
        canvas.save();

        rotateCanvas(canvas);

        String drawText = getFormattedText(text);

        switch (type) {
            case image:
            case image_text:
                if (custom != null) {
                    for (Custom tag : custom) {
                        if (tag.equals(Custom.color)) {
                            if (!TextUtils.isEmpty(watchData.customColor)) {
                                // Multiplies each pixel's RGB by the custom colour and adds 1,
                                // which tints the bitmap.
                                ColorFilter colorFilter = new LightingColorFilter(Color.parseColor(watchData.customColor), 1);
                                paint.setColorFilter(colorFilter);
                            } else {
                                paint.setColorFilter(null);
                            }
                        } else if (tag.equals(Custom.opacity)) {
                            // customOpacity is treated as a 0 to 1 fraction, for example 0.5 gives
                            // alpha 127.
                            paint.setAlpha((int) (255 * watchData.customOpacity));
                        }
                    }
                }
                drawImageText(canvas, drawText);
                break;

            case text:
                // Base colour is chosen first, and a Custom.color tag below may override it, with
                // black used when neither colour is set.
                if (!TextUtils.isEmpty(color)) {
                    paint.setColor(Color.parseColor(color));
                } else {
                    paint.setColor(Color.WHITE);
                }
                if (custom != null) {
                    for (Custom tag : custom) {
                        if (tag.equals(Custom.color)) {
                            if (!TextUtils.isEmpty(watchData.customColor)) {
                                paint.setColor(Color.parseColor(watchData.customColor));
                            } else if (!TextUtils.isEmpty(color)) {
                                paint.setColor(Color.parseColor(color));
                            } else {
                                paint.setColor(Color.BLACK);
                            }
                        } else if (tag.equals(Custom.font)) {
                            if (!TextUtils.isEmpty(watchData.customFont)) {

                                paint.setTypeface(watchData.getFont(watchData.customFont));
                            } else {
                                String defFont = getDefaultFontName();
                                if (!TextUtils.isEmpty(defFont)) {
                                    paint.setTypeface(watchData.getFont(defFont));
                                } else {
                                    paint.setTypeface(null);
                                }
                            }
                        } else if (tag.equals(Custom.opacity)) {
                            paint.setAlpha((int) (255 * watchData.customOpacity));
                        }
                    }
                }

                // Runs after the custom loop, so a typeface set by Custom.font takes precedence
                // over the resource font.
                if (paint.getTypeface() == null) {
                    String defFont = getDefaultFontName();
                    if (!TextUtils.isEmpty(defFont)) {
                        paint.setTypeface(watchData.getFont(defFont));
                    } else {
                        paint.setTypeface(null);
                    }
                }

                if (textType != null) {
                    // Bold is cleared only when textType exists, otherwise fake bold left by an
                    // earlier draw stays on the paint.
                    paint.setFakeBoldText(false);

                    for (TextType tag : textType) {
                        switch (tag) {
                            case bold:
                                paint.setFakeBoldText(true);
                                break;
                        }
                    }
                }

                // Zero means auto-fit, so the size is computed to fill the position box.
                if (textSize == 0) {
                    paint.setTextSize(getTextSizeForWidth(drawText, position.width(), position.height()));
                } else {
                    paint.setTextSize(textSize);
                }
                float[] textXY = getTextPosition(canvas, drawText);

                canvas.drawText(drawText, textXY[0], textXY[1], paint);
                break;
        }

        canvas.restore();
    }

    private String getDefaultFontName() {
        String fileName = null;

        // HashMap iteration order is unspecified, so with several font files the chosen one is not
        // fixed; returns null when none exists.
        for (String res : resources.values()) {
            if ((res.endsWith(".ttf") || res.endsWith(".otf"))) {
                fileName = res;
                break;
            }
        }

        return fileName;
    }

    private void drawImageText(Canvas canvas, String drawText) {
        ArrayList<Pair<Rect, Bitmap>> objectList = new ArrayList<>();
        boolean vCenter = false;
        boolean hCenter = false;

        if (type == ObjectType.image) {
            // An image object uses its first resource value, in map iteration order, as the bitmap
            // file.
            Bitmap bitmap = watchData.getImage((String) resources.values().toArray()[0]);
            if (bitmap != null) {
                Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                objectList.add(new Pair<>(r, bitmap));
            }
        } else {
            // map each leading resource key of the text to its image; unknown characters are skipped
            while (drawText.length() > 0) {
                boolean replaced = false;

                for (String search : resources.keySet()) {
                    if (drawText.startsWith(search)) {
                        drawText = drawText.substring(search.length(), drawText.length());
                        Bitmap bitmap = watchData.getImage(resources.get(search));
                        if (bitmap != null) {
                            // Each Rect starts at the origin at bitmap size, is scaled below, then
                            // offset into place.
                            Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            objectList.add(new Pair<>(r, bitmap));
                        }
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    drawText = drawText.substring(1, drawText.length());
                }
            }
        }
        // scale so the tallest image fits the object height
        float multi = 0;

        for (Pair<Rect, Bitmap> pair : objectList) {
            float dif = (float) pair.second.getHeight() / getRect().height();
            if (multi < dif) {
                multi = dif;
            }
        }
        for (Pair<Rect, Bitmap> pair : objectList) {
            // Dividing by multi makes the tallest image exactly the object height. Example: 100 px
            // tall images in a 50 px box give multi 2, halving every rect.
            pair.first.right = (int) (pair.first.right / multi);
            pair.first.bottom = (int) (pair.first.bottom / multi);
        }

        // resize if width is bigger than objectRect
        int totalSize = 0;

        for (Pair<Rect, Bitmap> pair : objectList) {
            totalSize += pair.first.width();
        }
        if (totalSize > getRect().width()) {
            // Shrinks all rects by the same ratio to fit the width. Example: 300 px total in a 200
            // px box gives multi 1.5.
            multi = (float) totalSize / getRect().width();

            for (Pair<Rect, Bitmap> pair : objectList) {
                pair.first.right = (int) (pair.first.right / multi);
                pair.first.bottom = (int) (pair.first.bottom / multi);
            }

            totalSize = 0;

            for (Pair<Rect, Bitmap> pair : objectList) {
                totalSize += pair.first.width();
            }
        }
        int startX = getRect().left;
        int startY = getRect().top;
        int width = 0;

        // Images are laid left to right; width accumulates so each rect follows the previous one,
        // while startY is recomputed per image so shorter images align by their own height.
        for (Pair<Rect, Bitmap> pair : objectList) {
            Rect r = pair.first;

            if (this.gravity != null) {
                // Entries are applied in order, so a later gravity overrides an earlier one on the
                // same axis; an axis whose flag stays false is centred below.
                for (int i = 0; i < this.gravity.length; i++) {
                    switch (this.gravity[i]) {
                        case center:
                            startY = getRect().top + (getRect().height() - r.height()) / 2;
                            startX = getRect().left + (getRect().width() - totalSize) / 2;

                            vCenter = true;
                            hCenter = true;
                            break;
                        case center_horizontal:
                            startX = getRect().left + (getRect().width() - totalSize) / 2;
                            hCenter = true;
                            break;
                        case center_vertical:
                            startY = getRect().top + (getRect().height() - r.height()) / 2;
                            vCenter = false;
                            break;
                        case right:
                            startX = getRect().right - totalSize;
                            hCenter = true;
                            break;
                        case left:
                            startX = getRect().left;
                            hCenter = true;
                            break;
                        case top:
                            startY = getRect().top;
                            vCenter = true;
                            break;
                        case bottom:
                            startY = getRect().bottom - r.height();
                            vCenter = true;
                            break;
                    }
                }
            }
            if (!vCenter) {
                startY = getRect().top + (getRect().height() - r.height()) / 2;
            }
            if (!hCenter) {
                startX = getRect().left + (getRect().width() - totalSize) / 2;
            }

            // offset moves the origin-based rect into the object box, shifted right by the widths
            // already placed.
            r.offset(startX + width, startY);
            width += r.width();
        }

        if (!TextUtils.isEmpty(opacity)) {
            paint.setAlpha((int) (255.0 * watchData.parseFormula(opacity) / 100));
        }

        for (Pair<Rect, Bitmap> pair : objectList) {
            Rect r = pair.first;
            Bitmap bitmap = pair.second;
            // The source rect is the whole bitmap, so the bitmap is stretched into the scaled
            // destination rect.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), r, paint);
        }
    }

    // replaces each [pattern] with the current date in that SimpleDateFormat pattern; [th] becomes the ordinal suffix
    private String getFormattedText(String drawText) {
        if (drawText != null) {
            // Non-greedy match, so "[HH]:[mm]" yields the two groups HH and mm rather than one
            // spanning group.
            Pattern pattern = Pattern.compile("\\[(.+?)\\]");
            // The matcher keeps scanning the original string, so the replacements below do not
            // disturb which brackets are found.
            Matcher matcher = pattern.matcher(drawText);
            while (matcher.find()) {
                String value = matcher.group(1);

                if (value.equals("th")) {
                    int day = watchData.getCalendar().get(Calendar.DAY_OF_MONTH);
                    // 11, 12 and 13 take "th"
                    int lastDigit = (day >= 11 && day <= 13) ? 0 : day % 10;

                    switch (lastDigit) {
                        case 1:
                            // Example: the 21st gives lastDigit 1 and "st"; day 12 is forced to 0
                            // and gets "th".
                            drawText = drawText.replace("[th]", "st");
                            continue;
                        case 2:
                            drawText = drawText.replace("[th]", "nd");
                        case 3:
                            drawText = drawText.replace("[th]", "rd");
                            continue;
                        default:
                            drawText = drawText.replace("[th]", "th");
                            continue;
                    }
                } else {
                    SimpleDateFormat format = new SimpleDateFormat(value, Locale.US);
                    // replace substitutes every occurrence of the same bracket at once; Locale.US
                    // fixes month and weekday names. Example: at 14:05, "[HH]:[mm]" becomes
                    // "14:05".
                    drawText = drawText.replace("[" + value + "]", format.format(watchData.getCalendar().getTime()));
                }
            }
            if (textType != null) {
                // Applied in array order, so when both case tags are present the last one decides
                // the result.
                for (TextType tag : textType) {
                    switch (tag) {
                        case lowercase:
                            drawText = drawText.toLowerCase();
                            break;
                        case uppercase:
                            drawText = drawText.toUpperCase();
                            break;
                    }
                }
            }
        }
        return drawText;
    }

    float getTextSizeForWidth(String text, float desiredWidth, float desiredHeight) {
        // Measures at a reference size of 48 and scales linearly, assuming text bounds grow in
        // proportion to size.
        paint.setTextSize(48);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        float scaledForWidth = 48 * desiredWidth / bounds.width();
        float scaledForHeight = 48 * desiredHeight / bounds.height();

        // Taking the smaller scale keeps the text inside both dimensions. Example: bounds 240x40
        // at size 48 in a 120x40 box give 24 for width and 48 for height, so 24.
        return Math.min(scaledForWidth, scaledForHeight);
    }

    float[] getTextPosition(Canvas canvas, String text) {
        Rect r = new Rect();
        // Bounds are relative to the drawing origin on the baseline, so r.top is usually negative
        // and r.left may be non-zero; subtracting them turns box-relative placement into drawText
        // coordinates.
        paint.getTextBounds(text, 0, text.length(), r);

        float textX = position.left;
        float textY = position.top;
        boolean vCenter = false;
        boolean hCenter = false;

        if (this.gravity != null) {
            for (int i = 0; i < this.gravity.length; i++) {
                switch (this.gravity[i]) {
                    case center:
                        textX = (position.left + (position.width() - r.width()) / 2) - r.left;
                        // Example: centerY 100 with bounds top -35 and height 45 gives a baseline
                        // of 100 + 35 - 22 = 113, centring the glyph box. r.height() / 2 is
                        // integer division.
                        textY = position.centerY() - r.top - r.height() / 2;
                        vCenter = true;
                        hCenter = true;
                        break;
                    case center_horizontal:
                        textX = (position.left + (position.width() - r.width()) / 2) - r.left;
                        hCenter = true;

                        break;
                    case center_vertical:
                        textY = position.centerY() - r.top - r.height() / 2;
                        vCenter = true;
                        break;
                    case right:
                        textX = (position.left + (position.width() - r.width())) - r.left;
                        hCenter = true;
                        break;
                    case left:
                        textX = position.left - r.left;
                        hCenter = true;
                        break;
                    case top:
                        // Subtracting the negative r.top pushes the baseline down so the tallest
                        // glyph touches position.top.
                        textY = position.top - r.top;
                        vCenter = true;
                        break;
                    case bottom:
                        textY = position.bottom - r.height() - r.top;
                        vCenter = true;
                        break;
                    case baseline:
                        // Uses the box bottom directly as the baseline, so descenders extend below
                        // the box.
                        textY = getRect().bottom;
                        vCenter = true;
                        break;
                }
            }
        }
        // Like drawImageText, any axis not set by a gravity entry defaults to centring.
        if (!vCenter) {
            textY = position.centerY() - r.top - r.height() / 2;
        }
        if (!hCenter) {
            textX = (position.left + (position.width() - r.width()) / 2) - r.left;
        }
        return new float[]{textX, textY};
    }
}
