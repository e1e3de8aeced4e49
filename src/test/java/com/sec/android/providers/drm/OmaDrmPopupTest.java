package com.sec.android.providers.drm;

import static com.sec.android.providers.drm.DrmPhone.app;
import static com.sec.android.providers.drm.DrmPhone.popup;
import static com.sec.android.providers.drm.DrmPhone.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DrmTestRunner.class)
public class OmaDrmPopupTest {

    private static String file(String name, byte[] content) throws IOException {
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file.getPath();
    }

    @Test
    public void launchOpensTheDcfFileWithTheContentTypeReadFromIt() throws IOException {
        // version 1, content type of 9 bytes, content URI of 3 bytes
        String path = file("song.dcf", "\u0001\u0009\u0003audio/mp3cid".getBytes("US-ASCII"));
        OmaDrmPopup popup = popup(path, 0);
        assertEquals(app().getString(R.string.installdrm_rights_popup_message_begin) + "\n" + path + " ?",
                shadowOf(popup.dlg).getMessage().toString());

        press(popup, "launch");

        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(new File(path)), started.getData());
        assertEquals("audio/mp3", started.getType());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void launchOnAFileThatIsNotADcfStartsNothing() throws IOException {
        OmaDrmPopup popup = popup(file("notes.txt", "plain text".getBytes("US-ASCII")), 0);
        press(popup, "launch");

        assertNull(shadowOf(popup).getNextStartedActivity());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void notYetValidRightsShowTheirMessageAndOkCloses() {
        OmaDrmPopup popup = popup("/sdcard/song.dcf", 10);
        assertEquals(app().getString(R.string.installdrm_future_rights_popup_message_begin) + "\n/sdcard/song.dcf",
                shadowOf(popup.dlg).getMessage().toString());

        press(popup, "ok");
        assertTrue(popup.isFinishing());
    }

    @Test
    public void cancelBackAndAnyOtherResultClose() {
        OmaDrmPopup cancelled = popup("/sdcard/song.dcf", 0);
        press(cancelled, "cancel");
        assertTrue(cancelled.isFinishing());

        OmaDrmPopup backed = popup("/sdcard/song.dcf", 0);
        press(backed, "back");
        assertTrue(backed.isFinishing());

        assertTrue(popup("/sdcard/song.dcf", 3).isFinishing());
    }

    @Test
    public void anEmptyFilePathLeavesTheMessageOut() {
        assertEquals("", shadowOf(popup(" ", 0).dlg).getMessage().toString());
    }
}
