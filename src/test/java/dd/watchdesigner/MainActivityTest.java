/*
 * Checks MainActivity's phone screen under Robolectric: the title, a preview pager sized from the
 * screen width with one lit dot, the five-row option list and the links its rows open, and that
 * WatchService is started. JUnit makes a new instance per test, so the fields build a fresh
 * activity each time. tearDown clears Parse so the next activity's Application can initialize it
 * again.
 */
package dd.watchdesigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseReset;

import dd.watchdesigner.christmas.R;
import dd.watchdesigner.service.WatchService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ListView list = activity.findViewById(R.id.list);
    private final ViewPager pager = activity.findViewById(R.id.pager);

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    public void opensWithTitlePreviewsDotsOptionsAndService() {
        assertEquals(Cons.TITLE, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width, pager.getLayoutParams().width);
        // The height keeps a 1080:870 ratio with integer division. A 720 px wide screen gives 720
        // × 870 / 1080 = 580.
        assertEquals(width * 870 / 1080, pager.getLayoutParams().height);
        assertEquals(Cons.PREVIEW_COUNT, pager.getAdapter().getCount());
        assertDots(0);

        // Five rows: row 0, plus the four link rows that tapOpensTheOptionLink clicks at positions
        // 1 to 4.
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(4, null, list);
        assertEquals(R.drawable.icon_rate, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Rate this watchface", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Thanks a lot! We will work hard to make more beautiful watchfaces.",
                ((TextView) row.findViewById(R.id.description)).getText().toString());

        // getNextStartedService returns the oldest start not yet taken, so WatchService must be
        // the first service MainActivity starts.
        assertEquals(WatchService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void swipeMovesTheDot() {
        // Changing the page from code, not by touch, must also move the lit dot.
        pager.setCurrentItem(1);
        assertDots(1);
    }

    @Test
    public void tapOpensTheOptionLink() {
        String[] links = {"market://search?q=pub:examplestudio", "vnd.youtube:HO6qTxrsOk0",
                "mailto:contact@studio.example?subject=[WatchFace:" + Cons.TITLE + "]",
                "market://details?id=" + activity.getPackageName()};
        // Positions 1 to 4 map to links[0] to links[3]. Each click must start exactly one
        // ACTION_VIEW activity with that data.
        for (int position = 1; position <= links.length; position++) {
            list.performItemClick(null, position, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[position - 1], intent.getDataString());
        }
        // Row 0 opens nothing, so no started activity is queued.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Dots past PREVIEW_COUNT exist in the layout but must be GONE. Of the rest, only index on
     * shows paging_on.
     */
    private void assertDots(int on) {
        LinearLayout indicator = activity.findViewById(R.id.pager_indicator);
        for (int i = 0; i < indicator.getChildCount(); i++) {
            ImageView dot = (ImageView) indicator.getChildAt(i);
            if (i < Cons.PREVIEW_COUNT) {
                assertEquals(i == on ? R.drawable.paging_on : R.drawable.paging_off, shadowOf(dot.getDrawable()).getCreatedFromResId());
            } else {
                assertEquals(View.GONE, dot.getVisibility());
            }
        }
    }
}
