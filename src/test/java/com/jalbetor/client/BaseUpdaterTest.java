/*
 * Exercises BaseUpdater.sync against the stub host. A changed local copy is replaced and the
 * chosen base is recorded in prefs. A failed download leaves both the old file and prefs
 * untouched. Poster names that reach outside the host's posters folder are never written. sync
 * turns the callbacks into a blocking call, and local seeds a stale file at the path where the
 * updated base is later checked.
 */
package com.jalbetor.client;

import static com.jalbetor.client.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseUpdaterTest {

    /**
     * Shared with other tests. The token is stored first because sync takes no token argument;
     * progress is ignored, and whichever of onError or onComplete fires first settles the result,
     * with a 20 s limit so a hung sync fails.
     */
    static String sync(String token, int hostId, String baseName, int connectId) throws Exception {
        AuthStorage.saveToken(app(), token);
        CompletableFuture<String> result = new CompletableFuture<>();
        new BaseUpdater(app(), hostId, baseName, connectId).sync(new BaseUpdater.SyncCallback() {
            @Override
            public void onProgress(String step, long current, long total, String fileName) {
            }

            @Override
            public void onError(String message) {
                result.complete(message);
            }

            @Override
            public void onComplete() {
                result.complete("ok");
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private static File local(int hostId, String name) throws Exception {
        File file = new File(app().getFilesDir(), "bases/" + hostId + "/" + name);
        file.getParentFile().mkdirs();
        // The content differs from the served base, so a sync has to replace it.
        Files.write(file.toPath(), "старая копия".getBytes("UTF-8"));
        return file;
    }

    @Test
    public void changedLocalCopyIsReplacedAndPrefsSaved() throws Exception {
        String token = newAccount();
        int connectId = ConnectionsTest.connect(token, "HOST-101", "1111");
        File base = local(101, "films.db");

        // One file:films.db event means the base was downloaded exactly once, and the replaced
        // file must now open as a SQLite database with 5 movies.
        assertEquals("ok", sync(token, 101, "films.db", connectId));
        assertEquals(1, events(token, "file:films.db"));
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                base.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(5, android.database.DatabaseUtils.queryNumEntries(db, "movies"));
        }
        SharedPreferences prefs = app().getSharedPreferences("prefs", 0);
        assertEquals(connectId, prefs.getInt("connect_id", -1));
        assertEquals(101, prefs.getInt("host_device_id", -1));
        // base_dir is the folder of the local copy, bases/101, and posters points at posters/101
        // under the files directory.
        assertEquals(base.getParent(), prefs.getString("base_dir", null));
        assertEquals("films.db", prefs.getString("base_name", null));
        assertEquals(new File(app().getFilesDir(), "posters/101").getAbsolutePath(), prefs.getString("posters", null));
    }

    @Test
    public void failedDownloadKeepsOldBase() throws Exception {
        String token = signIn("anna@example.com", "anna12345");
        File base = local(103, "films.db");
        byte[] before = Files.readAllBytes(base.toPath());

        // Host 103 with connection 2 is expected to answer 404; the old bytes stay and
        // host_device_id keeps its -1 default, so a failed sync writes no prefs.
        String error = sync(token, 103, "films.db", 2);
        assertEquals("Ошибка скачивания базы: HTTP 404", error);
        assertArrayEquals(before, Files.readAllBytes(base.toPath()));
        assertEquals(-1, app().getSharedPreferences("prefs", 0).getInt("host_device_id", -1));
    }

    @Test
    public void posterNamesOutsidePostersFolderAreSkipped() throws Exception {
        String token = newAccount();
        int connectId = ConnectionsTest.connect(token, "HOST-102", "2222");

        assertEquals("ok", sync(token, 102, "cartoons.db", connectId));
        // up.png inside posters/102 is written, while the name that climbs out with ../ is neither
        // written nor requested.
        assertTrue(new File(app().getFilesDir(), "posters/102/up.png").exists());
        assertFalse(new File(app().getFilesDir(), "posters/wall-e.png").exists());
        assertEquals(0, events(token, "file:../wall-e.png"));
    }
}
