/*
 * Robolectric tests of the photo gallery, the single-photo screen and the help screen. The gallery
 * test checks a two-column grid with one child per photo from `Photo.getSpacePhotos()`. It waits
 * for Glide to swap the placeholder drawable for the photo, then taps the second item and opens
 * the photo screen with the intent it started. The help test looks for each of four contact
 * strings anywhere in the help screen's view tree.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.ixdadex.busapp.models.Photo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryAndHelpTest extends AppTestSupport {

    /** Waits for Glide to put the photo in place of the placeholder. */
    private static void waitForPhoto(final ImageView image) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The shadow keeps the resource id a drawable was made from, so any id other than
                // the placeholder's means Glide has set the loaded image.
                return shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.placeholder;
            }
        });
    }

    @Test
    public void galleryShowsThePhotosAndOpensTheTappedOne() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.imagesRecyclerView);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // This expects every photo to have a laid-out child in the grid, since `getChildCount`
        // counts only views that are attached.
        assertEquals(Photo.getSpacePhotos().length, grid.getChildCount());
        ImageView first = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_photo);
        assertEquals(R.drawable.placeholder, shadowOf(first.getDrawable()).getCreatedFromResId());
        waitForPhoto(first);

        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        // Index 1 matches the tapped child, and the parcelable extra is compared by URL rather
        // than as an object.
        assertEquals(Photo.getSpacePhotos()[1].getUrl(),
                ((Photo) intent.getParcelableExtra(PhotoActivity.EXTRA_SPACE_PHOTO)).getUrl());
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        waitForPhoto((ImageView) photo.findViewById(R.id.photo_image_view));
    }

    @Test
    public void helpShowsTheOperatorsContact() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        for (int text : new int[]{R.string.label_operator_name, R.string.help_phone, R.string.help_email,
                R.string.help_address}) {
            // `showsText` is given the resolved string, so the check follows the current locale's
            // resources.
            assertTrue(showsText(help.getWindow().getDecorView(), help.getString(text)));
        }
    }
}
