/*
 * Tests photo picking from CommunityWriteActivity through PhotoDirActivity's folder list and
 * PhotoActivity's grid, with the images served by FakeMediaStore. Before each test, images writes
 * real PNG files into two folders on external storage, records each path under an id in
 * FakeMediaStore, and registers that provider for the MediaStore authority. Robolectric does not
 * run the activities a test starts, so each hop is built by hand from the intent captured from the
 * previous one, and results are handed back with receiveResult. Other tests cover folder grouping
 * and an unavailable store, the cap on checked photos, and PhotoTask drawing only the latest photo
 * into a reused view.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The folder and grid pickers over the device's images, back into the write screen. */
@RunWith(AppTestRunner.class)
public class PhotoPickerTest {
    private String camera, trip;

    /**
     * Writes a 400 by 300 PNG into the folder, adds its id and path as a FakeMediaStore row, and
     * returns the folder's path, which tests compare against list rows.
     */
    private static String image(String folder, String name, long id) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        FakeMediaStore.images.add(new Object[] {id, file.getPath()});
        return dir.getPath();
    }

    @Before
    public void images() throws Exception {
        // FakeMediaStore keeps its rows and flag in static fields, so they are reset here so that
        // one test's images or unavailable flag do not reach the next.
        FakeMediaStore.images.clear();
        FakeMediaStore.unavailable = false;
        camera = image("DCIM/Camera", "a.png", 1L);
        image("DCIM/Camera", "b.png", 2L);
        image("DCIM/Camera", "c.png", 3L);
        trip = image("Pictures/Trip", "d.png", 4L);
        image("Pictures/Trip", "e.png", 5L);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Builds a fresh row view from the adapter and clicks its check box; the returned box shows
     * whether the click was accepted.
     */
    static CheckBox check(GridView grid, int position) {
        CheckBox box = grid.getAdapter().getView(position, null, grid).findViewById(R.id.img_check);
        box.performClick();
        return box;
    }

    @Test
    public void folderThenGridReturnsCheckedPhotosIntoTheSlots() {
        CommunityWriteActivity write = Robolectric.buildActivity(CommunityWriteActivity.class, new Intent().putExtra("BoardDiv", 10)).setup().get();
        ShadowActivity.IntentForResult pickDir = CommunityWriteActivityTest.choose(write, R.id.img_photo1, 2);
        PhotoDirActivity dirs = Robolectric.buildActivity(PhotoDirActivity.class, pickDir.intent).setup().get();
        ListView list = dirs.findViewById(android.R.id.list);
        // Folders load asynchronously; the wait ends once both folders are listed, Camera with
        // three images and Trip with two.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ItemList first = (ItemList) list.getAdapter().getItem(0);
        assertEquals("Camera", first.getListText1());
        // A row's texts are the folder's name, its image count as text, and its full path.
        assertEquals("3", first.getListText2());
        assertEquals(trip, ((ItemList) list.getAdapter().getItem(1)).getListText3());

        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult pickPhotos = shadowOf(dirs).getNextStartedActivityForResult();
        // The grid activity receives the chosen folder's path as the PhotoPath extra.
        assertEquals(camera, pickPhotos.intent.getStringExtra("PhotoPath"));
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, pickPhotos.intent).setup().get();
        GridView grid = photos.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        check(grid, 0);
        check(grid, 2);
        photos.findViewById(R.id.btn_ok).performClick();
        Intent result = shadowOf(photos).getResultIntent();
        // Two checked cells give two paths under Photos.
        assertEquals(2, result.getStringArrayListExtra("Photos").size());

        // Handing the grid's result to the folder screen makes it finish. Its own result intent
        // then goes on to the write screen, which fills the first two photo slots.
        shadowOf(dirs).receiveResult(pickPhotos.intent, Activity.RESULT_OK, result);
        assertTrue(dirs.isFinishing());
        shadowOf(write).receiveResult(pickDir.intent, Activity.RESULT_OK, shadowOf(dirs).getResultIntent());
        for (int slot : new int[] {R.id.img_photo1, R.id.img_photo2})
            assertTrue(((ImageView) write.findViewById(slot)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Opens the folder list with a MaxPhoto of 3 and waits until the footer is hidden and the row
     * count matches, so the zero-row case also waits for loading to end.
     */
    static ListView folders(int rows) {
        PhotoDirActivity dirs = Robolectric.buildActivity(PhotoDirActivity.class, new Intent().putExtra("MaxPhoto", 3)).setup().get();
        ListView list = dirs.findViewById(android.R.id.list);
        Await.until(() -> dirs.findViewById(R.id.footer).getVisibility() != View.VISIBLE && list.getCount() == rows);
        return list;
    }

    @Test
    public void aFolderSortedAroundItsSubfolderIsListedOnceAndNoStorageListsNone() throws Exception {
        // By path, DCIM/Camera/B/x.png falls between A.png and a.png, so Camera's files are split
        // by its subfolder's. The list must still show Camera once, then the subfolder, then Trip.
        image("DCIM/Camera", "A.png", 6L);
        String sub = image("DCIM/Camera/B", "x.png", 7L);
        ListView list = folders(3);
        assertEquals(List.of(camera, sub, trip), List.of(((ItemList) list.getItemAtPosition(0)).getListText3(),
                ((ItemList) list.getItemAtPosition(1)).getListText3(), ((ItemList) list.getItemAtPosition(2)).getListText3()));
        // With the store unavailable, the folder list must end up empty.
        FakeMediaStore.unavailable = true;
        folders(0);
    }

    @Test
    public void aReusedThumbnailShowsOnlyItsLatestPhoto() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        String a = camera + "/a.png", b = camera + "/b.png";
        // Clearing the static cache keeps bitmaps from earlier tests out of this check.
        PhotoTask.mImageCache.clear();
        // Both tasks target one view, like a recycled grid cell. The later task, built with true,
        // is awaited without a run call; the earlier one is started by run only after that, so its
        // stale result arrives last.
        PhotoTask earlier = new PhotoTask(a, view, false);
        PhotoTask later = new PhotoTask(b, view, true);
        Await.until(() -> later.getStatus() == AsyncTask.Status.FINISHED);
        earlier.run();
        Await.until(() -> earlier.getStatus() == AsyncTask.Status.FINISHED);
        // The view must still show the later photo's cached bitmap, meaning the stale result did
        // not overwrite it.
        assertSame(PhotoTask.mImageCache.get(b), ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void gridCapsChecksAtMaxPhoto() {
        CommunityWriteActivity write = Robolectric.buildActivity(CommunityWriteActivity.class, new Intent().putExtra("BoardDiv", 10)).setup().get();
        Intent pick = CommunityWriteActivityTest.choose(write, R.id.img_photo1, 3).intent;
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, pick).setup().get();
        GridView grid = photos.findViewById(R.id.gridview);
        // The grid lists all five seeded images here.
        assertEquals(5, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++)
            check(grid, i);
        // Once three are checked, a click on the fourth leaves its box unchecked, and the counter
        // reads 3 / 3.
        assertFalse(check(grid, 3).isChecked());
        assertEquals("3 / 3", ((TextView) photos.findViewById(R.id.text_count)).getText().toString());
        photos.findViewById(R.id.btn_ok).performClick();
        ArrayList<String> paths = shadowOf(photos).getResultIntent().getStringArrayListExtra("Photos");
        assertEquals(3, paths.size());
    }
}
