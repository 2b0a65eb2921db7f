/*
 * Starts the app with Playlist.isExpandable shadowed to return false and checks the playlist it
 * builds: the resource id, a resource source, three rows, and no playlist file written.
 */
package com.fq.orgenpesona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The start of an app whose playlist setting is off: the list is built straight from the arrays. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fq.orgenpesona.Playlist", shadows = FixedPlaylistTest.NotExpandable.class)
public class FixedPlaylistTest {
    /**
     * instrumentedPackages lets Robolectric apply this shadow to the app's Playlist class; its
     * static method answers false for any context.
     */
    @Implements(Playlist.class)
    public static class NotExpandable {
        @Implementation
        protected static boolean isExpandable(Context context) {
            return false;
        }
    }

    @Test
    public void aPlaylistThatIsNotExpandableIsBuiltFromTheArraysAndNotSaved() {
        Audio377406 activity = AppHost.launch().get();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals("Audio377406/playlist_0", playlist.id);
        assertEquals(Playlist.PlaylistBuilder.SourceType.RESOURCES, playlist.sourceType);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        // Delivering pending work first means a save queued during start would have run before the
        // file is checked.
        AppHost.deliver();
        assertFalse(new File(activity.getFilesDir(), "Audio377406_playlist.json").exists());
    }
}
