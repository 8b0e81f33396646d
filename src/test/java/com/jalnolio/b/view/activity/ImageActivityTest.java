/*
 * Opens the picture viewer the way a picture list does for the second of three pictures. It checks
 * the start page, the 1-based counter and its total, that paging updates the counter, and that a
 * page is a zoomable PhotoView holding a loaded bitmap 480 pixels wide. It ends by checking that
 * the back button finishes the activity.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void swipesThroughThePicturesFromTheOneTappedAndZooms() {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://api.example/pic/site-1.png",
                "http://api.example/pic/site-2.png", "http://api.example/pic/site-3.png"));
        // As ImageListAdapter opens it for the second picture of a list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("urls", urls).putExtra("position", 1);
        ImageActivity activity = TestSupport.start(ImageActivity.class, intent);
        ViewPager pager = activity.findViewById(R.id.viewer);
        // Position 1 is zero-based, so the counter reads "2" and the total "/3" comes from the
        // size of the url list.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", text(activity, R.id.tvNum));
        assertEquals("/3", text(activity, R.id.tvCount));

        // Paging to index 2 must update the counter to "3" with no further call.
        pager.setCurrentItem(2);
        assertEquals("3", text(activity, R.id.tvNum));

        // Each page is a zoomable picture.
        PhotoView shown = (PhotoView) pager.getChildAt(0);
        waitFor("the picture", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 480);
        // The scale set here must read back within 0.01.
        shown.setScale(2f);
        assertEquals(2f, shown.getScale(), 0.01f);
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
