/*
 * Checks small parts of the app shell under Robolectric. The store link should start a market URI
 * when some activity can view that scheme, and the web URL otherwise. The main screen's last list
 * entry should open that link. AspectRatioImageView should size itself from its drawable's ratio.
 * Glide should start with the ARGB_8888 decode format. Fake viewer activities are registered
 * through the shadow package manager so that the implicit intents can resolve.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeLinkOpensTheMarketAppOrFallsBackToTheWeb() {
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // started URI shows which choice resolved.
        shadowOf(app).checkActivities(true);
        // Only an http viewer exists at this point, so the market URI cannot resolve and the web
        // URL is expected.
        addViewer("browser", "http");
        new Market247106().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.gallavo.naruto.ringtones.offline",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Once a market viewer is registered, the same call is expected to start the market URI
        // instead.
        addViewer("store", "market");
        new Market247106().runIntent(app);
        assertEquals("market://details?id=com.gallavo.naruto.ringtones.offline",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainScreenListsTheStoreEntryLastAndOpensIt() {
        // The market viewer is registered before the screen is built, so the click below is
        // expected to start the market URI.
        addViewer("store", "market");
        ListView entries = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.entries);
        int last = entries.getCount() - 1;
        assertEquals(app.getString(R.string.rate_app), entries.getItemAtPosition(last));
        // The click passes no view and uses the position as the id.
        entries.performItemClick(null, last, last);
        assertEquals("market://details?id=com.gallavo.naruto.ringtones.offline",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Registers an activity in the given package whose filter accepts ACTION_VIEW for the scheme.
     * CATEGORY_DEFAULT is added because implicit activity intents only match filters that include
     * it.
     */
    private void addViewer(String packageName, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        // With adjust set to "width", the width is taken from the exact spec and the height
        // follows the drawable: 300 * 100 / 200 = 150, which is within the AT_MOST bound of 1000.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void glideStartsWithTheConfiguredDecodeFormat() throws Exception {
        Glide glide = Glide.get(app);
        // The private field decodeFormat is read by reflection, so this test breaks if Glide
        // renames that field.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
