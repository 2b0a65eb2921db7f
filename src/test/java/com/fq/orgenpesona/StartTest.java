/*
 * Launches the main activity through AppHost and checks the start screen: the toolbar title, the
 * three list rows in order, both time labels at 0:00 and the no-track title. Each row is printed
 * to standard output as it is checked, and the decor view is then drawn into a bitmap and written
 * out as a PNG.
 */
package com.fq.orgenpesona;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as its launcher does, prints the toolbar title and the list rows and
 * saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startListsTheShippedTracksUnderTheTitle() throws Exception {
        Audio377406 activity = AppHost.launch().get();
        View screen = activity.getWindow().getDecorView();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        assertEquals(activity.getString(R.string.Audio377406_activity_title), toolbar.getTitle().toString());

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio377406_track_titles);
        // getChildCount counts only rows the RecyclerView has laid out, so all three rows must be
        // attached after launch.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = rowText(list.getChildAt(i));
            System.out.println("Row " + (i + 1) + ": " + row);
            // Rows are compared index for index with the titles array, so the displayed order must
            // match the resource order.
            assertEquals(titles[i], row);
        }
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Follows the first child of each ViewGroup down until it reaches a TextView. A chain that
     * ends in an empty group or in a view that is neither a TextView nor a ViewGroup fails with an
     * exception.
     */
    private static String rowText(View row) {
        return row instanceof TextView ? ((TextView) row).getText().toString()
                : rowText(((android.view.ViewGroup) row).getChildAt(0));
    }
}
