/*
 * Robolectric tests of the file screens: the account's eDisc browser (uploads from the phone's
 * storage, open, download, delete, folders, copy and move), a photo that has no file path, and a
 * phone file sent as a chat link. openEDisc creates an account, logs in and opens the eDisc from
 * Settings, then returns the account's private folder on the server so tests can plant files there
 * and check results. item finds an entry in whichever file list is on top. Opened and downloaded
 * files are checked byte for byte, by fetching the URL the app hands to the viewer.
 */
package com.dalnono.prontoapp.android.view.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.host.ProntoHost;
import com.dalnono.prontoapp.android.svc.Files.FileInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A package-private field, so each test instance gets a new host.
     */
    ProntoHost host = new ProntoHost();

    @After
    public void close() {
        host.close();
    }

    // logs in as a new account and opens its eDisc from Settings -> Files
    private File openEDisc(String user) throws Exception {
        ProntoHost.server().addAccount(user, "pw", "MobilePronto", user);
        host.login(user, "pw");
        host.tab("settings");
        host.click(R.id.files);
        host.click(R.id.fc_edisc);
        // The eDisc is the private folder inside the account's server folder; mkdirs ensures it
        // exists before tests write into it.
        File eDisc = new File(ProntoHost.server().getAccount(user).folder, "private");
        eDisc.mkdirs();
        return eDisc;
    }

    // the position of the named entry in the list on top, -1 when it is not listed
    private int item(String name) {
        ListView list = (ListView) host.find(R.id.files_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object entry = list.getItemAtPosition(i);
            // The phone list holds File objects and the eDisc list holds FileInfo entries, so the
            // name is read according to the type.
            if (name.equals(entry instanceof File ? ((File) entry).getName() : ((FileInfo) entry).getFileName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void uploadListDownloadDelete() throws Exception {
        File local = Environment.getExternalStorageDirectory();
        new File(local, "down").mkdirs();
        new File(local, "pics").mkdirs();
        byte[] bytes = new byte[3000];
        // 3000 random bytes from a fixed seed, so the content is the same on every run.
        new Random(7).nextBytes(bytes);
        Files.write(new File(local, "pics/up.bin").toPath(), bytes);
        File eDisc = openEDisc("uploader");

        // a file picked in a sub-folder of the phone's
        host.menu(R.id.upload_to_folder);
        host.click(R.id.fc_phone);
        // clickItem's last argument is false when opening or picking an entry, and true when
        // choosing a destination folder, as in the download, copy and move steps.
        host.clickItem(R.id.files_list, item("pics"), false);
        host.clickItem(R.id.files_list, item("up.bin"), false);
        host.waitFor("the upload listed", () -> item("up.bin") >= 0);
        // The 3000 bytes are listed as 3 KB.
        assertTrue(host.describe(), host.describe().contains("up.bin | 3 KB"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(eDisc, "up.bin").toPath()));

        host.clickItem(R.id.files_list, item("up.bin"), false);
        host.dialogItem("Open");
        // Open gives the viewer a URL that serves the uploaded bytes unchanged.
        assertArrayEquals(bytes, fetch(host.getShown().get(0)));

        host.clickItem(R.id.files_list, item("up.bin"), false);
        host.dialogItem("Download");
        // The folder down is picked as the download target.
        host.clickItem(R.id.files_list, item("down"), true);
        File copy = new File(local, "down/up.bin");
        // Waits for the copy to reach its full length and for the eDisc browser to be back on top.
        host.waitFor("the download", () -> copy.length() == bytes.length && host.top() instanceof EdiscBrowserActivity);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        host.clickItem(R.id.files_list, item("up.bin"), false);
        host.dialogItem("Delete");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the file gone", () -> item("up.bin") < 0);
        assertFalse(new File(eDisc, "up.bin").exists());
    }

    @Test
    public void folderCreateCopyMoveDelete() throws Exception {
        File eDisc = openEDisc("organizer");
        Files.write(new File(eDisc, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(eDisc, "b.txt").toPath(), "B".getBytes());
        // Files written straight into the server folder show only after Refresh.
        host.menu(R.id.file_list_refresh);
        host.waitFor("the files", () -> item("b.txt") >= 0);
        // with no folder to copy into, the folder picker closes
        host.clickItem(R.id.files_list, item("a.txt"), false);
        host.dialogItem("Copy");
        // Advances once so the empty folder picker closes and the eDisc browser returns.
        host.advance(1);
        host.top(EdiscBrowserActivity.class);
        // Both files are still listed, and nothing was copied.
        assertEquals(2, ((ListView) host.find(R.id.files_list)).getCount());

        host.menu(R.id.new_folder);
        host.dialogInput("docs");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // A new folder is listed first, at position 0, ahead of the files.
        host.waitFor("the new folder", () -> item("docs") == 0);
        host.menu(R.id.new_folder);
        host.dialogInput("old");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the folder old", () -> item("old") >= 0);
        // c.txt is written only on the server; it shows once old is opened and listed.
        Files.write(new File(eDisc, "old/c.txt").toPath(), "C".getBytes());

        host.clickItem(R.id.files_list, item("a.txt"), false);
        host.dialogItem("Copy");
        host.clickItem(R.id.files_list, item("docs"), true);
        // done, with the selection cleared, before the next is made
        host.waitFor("the copy", () -> new File(eDisc, "docs/a.txt").exists() && item("a.txt") >= 0
                && "Done".equals(ShadowToast.getTextOfLatestToast()));

        // a move from two folders, b.txt here and c.txt in old, made from old: both folders and docs list anew
        host.clickItem(R.id.files_list, item("b.txt"), false);
        // b.txt stays selected while the browser goes into old, so one move can carry files from
        // two folders.
        host.dialogItem("Select");
        host.clickItem(R.id.files_list, item("old"), false);
        host.waitFor("old listed", () -> item("c.txt") >= 0);
        host.clickItem(R.id.files_list, item("c.txt"), false);
        host.dialogItem("Select");
        host.menu(R.id.move_to_folder);
        // The move is started from inside old and sends both selected files to docs.
        host.clickItem(R.id.files_list, item("docs"), true);
        host.waitFor("the move out of old", () -> item("c.txt") < 0);
        host.click(R.id.back_button);
        // Back in the top folder, b.txt is gone as well.
        host.waitFor("the move", () -> item("b.txt") < 0);
        assertEquals("B", new String(Files.readAllBytes(new File(eDisc, "docs/b.txt").toPath())));
        assertEquals("C", new String(Files.readAllBytes(new File(eDisc, "docs/c.txt").toPath())));

        // a folder seen before (its listing cached) and one never seen, with a folder inside
        new File(eDisc, "docs/sub").mkdirs();
        new File(eDisc, "docs/z/inner").mkdirs();
        Files.write(new File(eDisc, "docs/z/inner/c.txt").toPath(), "C".getBytes());
        host.clickItem(R.id.files_list, item("docs"), false);
        // listed since the move: what came since shows on Refresh
        host.menu(R.id.file_list_refresh);
        host.waitFor("the folder listed", () -> item("z") >= 0);
        // sub is opened and left again before docs is deleted.
        host.clickItem(R.id.files_list, item("sub"), false);
        host.click(R.id.back_button);
        // Deleting docs removes its sub-folders and the nested file too, while a.txt in the top
        // folder is kept.
        host.menu(R.id.delete_folder);
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the folder gone", () -> !new File(eDisc, "docs").exists() && item("docs") < 0);
        assertTrue(new File(eDisc, "a.txt").exists());
    }

    @Test
    public void topFolderDeleteKeepsTheAppRunning() throws Exception {
        File eDisc = openEDisc("wiper");
        Files.write(new File(eDisc, "old.txt").toPath(), "old".getBytes());
        host.menu(R.id.file_list_refresh);
        host.waitFor("the file", () -> item("old.txt") >= 0);
        host.menu(R.id.delete_folder);
        // The confirmation names the folder, here the eDisc's top folder, private.
        assertEquals("Delete this folder?: private", host.dialogText());
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the file gone", () -> !new File(eDisc, "old.txt").exists());
        // After the top folder is deleted, the file categories screen is on top and the app keeps
        // running.
        host.top(FileCategoriesActivity.class);
        host.click(R.id.fc_edisc);
        host.top(EdiscBrowserActivity.class);
        // The eDisc can be opened again and shows its list.
        assertTrue(host.find(R.id.files_list).isShown());
    }

    @Test
    public void folderNameThatExistsIsRefused() throws Exception {
        File eDisc = openEDisc("doubler");
        new File(eDisc, "docs").mkdir();
        host.menu(R.id.new_folder);
        host.dialogInput("docs");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The server refuses a name that already exists, and an Error dialog appears; the existing
        // docs folder is still listed first.
        host.waitFor("the error", () -> "Error".equals(host.dialogTitle()));
        assertEquals(0, item("docs"));
    }

    /** A photo app's provider, not the media store: its photos have a name and no file path. */
    public static class PhotoApp extends ContentProvider {
        /**
         * The test that uses this provider registers it under the authority photos.example.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row holding only a display name, beach.jpg, with no data
            // path column.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"beach.jpg"});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoWithoutAFilePathIsNotUploaded() throws Exception {
        // The provider must be set up before its URI is handed back to the app.
        Robolectric.setupContentProvider(PhotoApp.class, "photos.example");
        openEDisc("snapper");
        host.menu(R.id.upload_to_folder);
        host.click(R.id.fc_photos);
        // Answers the photo pick, recorded as the first intent shown, with a content URI from this
        // provider.
        shadowOf(host.top()).receiveResult(Intent.parseUri(host.getShown().get(0), 0), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos.example/1")));
        host.settle();
        host.top(EdiscBrowserActivity.class);
        // No error dialog appears and the eDisc browser stays on top.
        assertNull(host.dialogText());
    }

    @Test
    public void phoneFileSentFromChatAsLink() throws Exception {
        File local = Environment.getExternalStorageDirectory();
        local.mkdirs();
        Files.write(new File(local, "photo.jpg").toPath(), "JPEG".getBytes());
        ProntoHost.server().addAccount("sharer", "pw", "MobilePronto", "sharer");
        host.login("sharer", "pw");
        // The dial chat button asks for an address, then opens a chat with it.
        host.tab("call");
        host.click(R.id.dialChatButton);
        host.dialogInput("bob@pronto.example");
        host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.menu(R.id.chatMenuSendFile);
        host.click(R.id.fc_phone);
        host.clickItem(R.id.files_list, item("photo.jpg"), false);
        host.waitFor("the link in the chat", () -> host.describe().contains("sharer | photo.jpg"));
        // Tapping the first message opens the link, whose URL serves the file's bytes.
        host.clickItem(R.id.chatMessageList, 0, false);
        assertEquals("JPEG", new String(fetch(host.getShown().get(0))));
    }

    // what the system's viewer gets from the URL
    private static byte[] fetch(String intentUri) throws Exception {
        // The part of the intent URI before #Intent is the URL itself, which is opened and read to
        // the end.
        try (InputStream in = new URL(intentUri.split("#Intent")[0]).openStream()) {
            return in.readAllBytes();
        }
    }
}
