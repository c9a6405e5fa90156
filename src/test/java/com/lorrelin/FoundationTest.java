/*
 * Checks under Robolectric the groundwork that the guide jobs use. It confirms that the SQLite
 * helper creates the app's tables and that a zipped guide package unpacks into that guide's image
 * folder, while a cut-short package is refused. It also checks that a word pack row parsed from
 * JSON keeps its own id, and that the route computation finds the cheapest chain of markers. Each
 * test builds its own input (temp folders, literal JSON, hand-linked markers), so the tests need
 * no order among themselves.
 */
package com.lorrelin;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.lorrelin.file.FilesUnPack;
import com.lorrelin.map.RouteCompute;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapRouteObject;
import com.lorrelin.sqlite.SQLiteDBHelper;
import com.lorrelin.utility.Compress;
import com.lorrelin.utility.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The storage, package and route rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void databaseIsCreatedWithTheAppsTables() {
        // Asking for the writable database is what makes the helper build its schema the first
        // time, so the table list below reflects what the helper creates.
        SQLiteDatabase db = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every schema object; binding "table" as the type leaves out indexes
        // and views, so only real tables are compared.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String t : new String[]{"user_data", "game_data", "game_stage_data", "user_game_stage_record",
                "temp_game_data", "language_type", "game_type", "update_version"}) {
            // The failure message carries the whole list found, so a renamed table shows up next
            // to the missing name.
            assertTrue(t + " missing from " + tables, tables.contains(t));
        }
    }

    @Test
    public void guidePackageZippedIsUnpackedIntoTheGuideImageFolder() throws Exception {
        File src = Files.createTempDirectory("guide").toFile();
        new File(src, "map").mkdirs();
        try (FileWriter w = new FileWriter(new File(src, "map/level.txt"))) { w.write("tiles"); }
        try (FileWriter w = new FileWriter(new File(src, "stage.json"))) { w.write("{}"); }
        new File(Constant.ZIP_FOLDER_PATH).mkdirs();
        // The archive's name carries the guide number 7, which is the number unzip is given next
        // and the folder name the files are expected under.
        Compress.zipDirectory(src.getAbsolutePath(), Constant.ZIP_FOLDER_PATH + "guide_7.zip");

        // A one-element array lets the lambda record the last progress value; the -1 start tells
        // whether the callback ran at all.
        int[] last = {-1};
        assertTrue(FilesUnPack.unzip(7, progress -> last[0] = progress));

        File out = new File(Constant.IMAGE_FOLDER_PATH + "7/");
        assertEquals("tiles", new String(Files.readAllBytes(new File(out, "map/level.txt").toPath())));
        assertTrue(new File(out, "stage.json").isFile());
        assertTrue("progress reported", last[0] >= 0);

        // a folder that isn't there packs nothing (and fails no caller); a package cut short says it is not whole
        Compress.zipDirectory(new File(src, "missing").getAbsolutePath(), Constant.ZIP_FOLDER_PATH + "guide_8.zip");
        byte[] noise = new byte[20000];
        // A fixed seed gives the same bytes on every run, and random bytes don't compress, so the
        // archive keeps roughly 20000 bytes of data to cut into.
        new java.util.Random(8).nextBytes(noise);
        Files.write(new File(src, "stage.json").toPath(), noise);
        Compress.zipDirectory(src.getAbsolutePath(), Constant.ZIP_FOLDER_PATH + "guide_8.zip");
        byte[] whole = Files.readAllBytes(new File(Constant.ZIP_FOLDER_PATH + "guide_8.zip").toPath());
        // Keeping only the first half drops the end of the archive, where a zip keeps its central
        // directory, so unzip meets an incomplete package.
        Files.write(new File(Constant.ZIP_FOLDER_PATH + "guide_8.zip").toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
        assertFalse(FilesUnPack.unzip(8, progress -> { }));
    }

    @Test
    public void aWordPackRowKeepsItsOwnId() throws Exception {
        android.content.ContentValues row = com.lorrelin.parser.ContentValuesParserPopFile.puzzleWordPackDataParser(new org.json.JSONObject(
                "{\"id\": 5, \"puzzle_id\": 71, \"puzzle_item_id\": 711, \"guide_id\": 107, \"spot_key_id\": 10701,"
                        + " \"spot_id\": 1071, \"input\": \"owls\", \"reply\": \"Just one.\", \"type\": \"0\"}"));
        assertEquals(5, (int) row.getAsInteger("id"));
        assertEquals(711, (int) row.getAsInteger("puzzle_item_id"));
    }

    private static MapMarkerObject marker(int id) {
        // Every field but the id is zero or null; the tests set mRoute themselves afterwards.
        return new MapMarkerObject(id, 0, 0, 0, 0, null, 0, 0, 0);
    }

    @Test
    public void routeTakesTheShortestWayAndAnUnreachedMarkerStandsAlone() {
        MapMarkerObject a = marker(1), b = marker(2), c = marker(3), lone = marker(4);
        // Worked example: a reaches b directly at cost 5 or through c at 1 + 1 = 2, so the
        // expected path is a, c, b with b.minDistance 2.0.
        a.mRoute = new MapRouteObject[]{new MapRouteObject(b, 5), new MapRouteObject(c, 1)};
        c.mRoute = new MapRouteObject[]{new MapRouteObject(b, 1)};
        b.mRoute = new MapRouteObject[0];
        lone.mRoute = new MapRouteObject[0];
        RouteCompute.computeTargetPaths(a);
        List<MapMarkerObject> path = RouteCompute.getShortestPathTo(b);
        assertEquals(3, path.size());
        assertSame(a, path.get(0));
        assertSame(c, path.get(1));
        assertEquals(2.0, b.minDistance, 0.0);
        // The lone marker has no route into it from a, so its path holds only itself: size 1.
        assertEquals(1, RouteCompute.getShortestPathTo(lone).size());
    }
}
