package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** Writing and modifying a post with photos from the camera and the album. */
@RunWith(AppTestRunner.class)
public class CommunityWriteActivityTest {
    static CommunityWriteActivity open(Intent intent) {
        Common.setIsLogin(org.robolectric.RuntimeEnvironment.getApplication(), true);
        Common.setWhoIdx(org.robolectric.RuntimeEnvironment.getApplication(), "1");
        return Robolectric.buildActivity(CommunityWriteActivity.class, intent).setup().get();
    }

    /** Taps a photo slot and picks a source; returns what the screen starts. */
    static ShadowActivity.IntentForResult choose(CommunityWriteActivity write, int slot, int source) {
        write.findViewById(slot).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
        return shadowOf(write).getNextStartedActivityForResult();
    }

    /** The crop screen's answer: a 320 px square, or none at all as some crop apps give. */
    static void crop(CommunityWriteActivity write, boolean square) {
        ShadowActivity.IntentForResult crop = shadowOf(write).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Intent data = new Intent();
        if (square)
            data.putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        shadowOf(write).receiveResult(crop.intent, Activity.RESULT_OK, data);
    }

    static void confirm(CommunityWriteActivity write) {
        write.findViewById(R.id.btn_signup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(write::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
    }

    @Test
    public void writesWithCameraAndAlbumPhotosThenModifies() throws Exception {
        CommunityWriteActivity write = open(new Intent().putExtra("BoardDiv", 11));
        write.findViewById(R.id.btn_signup).performClick();
        assertEquals(write.getString(R.string.community_title_notchecked), ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.signup_title)).setText("새 글");
        write.findViewById(R.id.btn_signup).performClick();
        assertEquals(write.getString(R.string.community_content_notchecked), ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.signup_content)).setText("사진 두 장");

        ShadowActivity.IntentForResult camera = choose(write, R.id.img_photo1, 0);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.galmemex.jci.dalseojc.provider", output.getAuthority());
        try (OutputStream os = write.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadowOf(write).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(write, false);
        ShadowActivity.IntentForResult album = choose(write, R.id.img_photo2, 1);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(write).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        crop(write, true);
        for (int slot : new int[] {R.id.img_photo1, R.id.img_photo2})
            assertEquals(80, ((BitmapDrawable) ((ImageView) write.findViewById(slot)).getDrawable()).getBitmap().getWidth());

        confirm(write);
        AppServer.Post post = AppServer.running.posts.get(AppServer.running.posts.size() - 1);
        assertEquals("새 글", post.title);
        assertEquals("11", post.board);
        assertEquals(2, post.photos.size());
        List<String> before = List.copyOf(post.photos);

        Intent modify = new Intent().putExtra("IsModify", true).putExtra("ItemIdx", post.idx).putExtra("BoardDiv", 11);
        CommunityWriteActivity edit = open(modify);
        EditText content = edit.findViewById(R.id.signup_content);
        ImageView[] slots = {edit.findViewById(R.id.img_photo1), edit.findViewById(R.id.img_photo2)};
        Await.until(() -> slots[0].getDrawable() != null && slots[1].getDrawable() != null);
        assertEquals("사진 두 장", content.getText().toString());
        content.setText("고친 내용");
        confirm(edit);
        assertEquals("고친 내용", post.content);
        assertEquals(2, post.photos.size());
        assertNotEquals(before, post.photos);
    }
}
