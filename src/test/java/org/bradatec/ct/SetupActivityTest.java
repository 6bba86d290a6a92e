/*
 * Drives SetupActivity under Robolectric, both as the launcher starts it and through its static
 * checks, using files written to the app's external files folder or cache folder. Helpers build
 * little-endian test files: CTAS packs with a 12-byte header ("CTAS", a zero int, the entry count)
 * followed by 16-byte entries carrying an id, and 20-byte CTWD files carrying a version. The
 * launch, pick and button helpers are package-visible, and Launcher reuses them.
 */
package org.bradatec.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs, through SetupActivity as the launcher starts it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * These are byte positions inside each 16-byte entry; the first entry starts at byte 12, so
     * its offset field is at 20 and its size field is at 24.
     */
    private static final int OFFSET = 8, SIZE = 12; // within an entry

    // ---- the jobs ----

    @Test public void launchWithUsablePackGoesStraightToTheGame() throws Exception {
        // The pack holds two entries (T_ASSET_TABLE and 64), and it is written before the launch
        // so that the check during creation finds it.
        write(SetupActivity.ASSETS, pack(SetupActivity.T_ASSET_TABLE, 64));
        SetupActivity setup = launch();
        assertTrue(setup.isFinishing());
        assertEquals(GameActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // The launcher's label and icon come from the linked resources.
        assertEquals("Bradatec", setup.getApplicationInfo().loadLabel(setup.getPackageManager()));
        assertEquals(R.drawable.ic_launcher, setup.getApplicationInfo().icon);
    }

    @Test public void launchWithoutDataShowsTheSetupScreen() {
        SetupActivity setup = launch();
        assertFalse(setup.isFinishing());
        // Joins the text of every TextView, depth first, title included.
        String screen = String.join("\n", texts(setup.getWindow().getDecorView()));
        assertTrue(screen.startsWith("Bradatec\n"));
        assertTrue(screen.contains(dataDir().getAbsolutePath()));
        assertTrue(screen.contains("ct_assets:      missing\nSteam margins:  none (optional)\n"
                + "save:           none"));
        assertTrue(button(setup, "Choose the game's files").isEnabled());
        assertFalse(button(setup, "Start the game").isEnabled());
    }

    @Test public void chosenFilesAreKeptByContentOrDeletedWithTheirReason() throws Exception {
        SetupActivity setup = launch();
        button(setup, "Choose the game's files").performClick();
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Six files in one result give six dialog lines, in picking order; the last file does not
        // exist, so copying it fails.
        String message = pick(setup, picker,
                file("pack", pack(SetupActivity.T_ASSET_TABLE, 64)),
                file("wide", wide(3)), file("save", new byte[8192]),
                file("rom", new byte[SetupActivity.ROM_BYTES]), file("other", new byte[100]),
                new File(dataDir(), "no such file"));
        String[] lines = message.split("\n");
        assertEquals(6, lines.length);
        assertEquals("Kept as ct_assets.dat.", lines[0]);
        assertEquals("Kept as ct_wide.dat.", lines[1]);
        assertEquals("Kept as ct_sram.srm.", lines[2]);
        assertTrue(lines[3].startsWith("Not kept: it looks like the ROM"));
        assertTrue(lines[4].startsWith("Not kept: it is not a ct_assets.dat"));
        assertTrue(lines[5].startsWith("Could not copy a file: "));
        // The ROM and the unknown file are not left in the folder. The listing is sorted, so the
        // order does not depend on the file system.
        assertEquals(List.of("ct_assets.dat", "ct_sram.srm", "ct_wide.dat"), dataFiles());
        // 44 bytes is the two-entry pack (12 + 2 × 16), 20 bytes is the wide file, and 8192 bytes
        // is the save; the three lines sit in one TextView.
        assertTrue(texts(setup.getWindow().getDecorView()).contains("ct_assets:      44 bytes\n"
                + "Steam margins:  20 bytes\nsave:           8192 bytes"));
        assertTrue(button(setup, "Start the game").isEnabled());
    }

    @Test public void startButtonStartsTheGameAndClosesSetup() throws Exception {
        SetupActivity setup = launch();
        button(setup, "Choose the game's files").performClick();
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        // A single pick may come through getData alone.
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.fromFile(file("pack", pack(SetupActivity.T_ASSET_TABLE, 64)))));
        button(setup, "Start the game").performClick();
        assertEquals(GameActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    // ---- the rules ----

    @Test public void ctasRejectsTruncatedAndOutOfRangePacks() throws Exception {
        // One entry makes 28 bytes: 11 bytes cuts into the 12-byte header, and 27 bytes cuts the
        // last byte of the entry.
        byte[] ok = pack(1);
        assertNotNull(SetupActivity.ctas(file("ok", ok)));
        assertNull(SetupActivity.ctas(file("short", java.util.Arrays.copyOf(ok, 11))));
        assertNull(SetupActivity.ctas(file("cut", java.util.Arrays.copyOf(ok, 27))));
        byte[] past = pack(1);
        // Offset 20 with size 9 ends at byte 29, past the 28-byte file, so it is rejected. Size 8
        // ends exactly at 28 and is accepted.
        le32(past, 12 + OFFSET, 20);
        le32(past, 12 + SIZE, 9);
        assertNull(SetupActivity.ctas(file("past", past)));
        le32(past, 12 + SIZE, 8);
        assertNotNull(SetupActivity.ctas(file("end", past)));
    }

    @Test public void ctasIdsFrom64To67AreOneRange() throws Exception {
        // Ids 64 to 67 together set tables and not assets; 65 to 67 without 64 do not set tables.
        // Id 63 and id 68 each count as assets, 68 clears romFree and 37 sets it.
        SetupActivity.Ctas tables = SetupActivity.ctas(file("t", pack(64, 65, 66, 67)));
        assertTrue(tables.tables);
        assertFalse(tables.assets);
        assertFalse(SetupActivity.ctas(file("r", pack(65, 66, 67))).tables);
        assertTrue(SetupActivity.ctas(file("lo", pack(63))).assets);
        SetupActivity.Ctas hi = SetupActivity.ctas(file("hi", pack(68)));
        assertTrue(hi.assets);
        assertFalse(hi.romFree);
        assertTrue(SetupActivity.ctas(file("free", pack(37))).romFree);
    }

    @Test public void assetsProblemNamesWhatIsWrong() throws Exception {
        SetupActivity setup = launch();
        // Nothing has been written yet, so the assets file is absent.
        assertEquals("missing", setup.assetsProblem());
        write(SetupActivity.ASSETS, new byte[100]);
        assertEquals("damaged, or not a ct_assets.dat", setup.assetsProblem());
        // A pack whose only entry is 64 gets the same answer as 100 zero bytes.
        write(SetupActivity.ASSETS, pack(64));
        assertEquals("damaged, or not a ct_assets.dat", setup.assetsProblem());
        write(SetupActivity.ASSETS, pack(1, 64));
        assertTrue(setup.assetsProblem().startsWith("an older ct_assets.dat that needs the ROM"));
        write(SetupActivity.ASSETS, pack(37));
        assertTrue(setup.assetsProblem().startsWith("it has no tables"));
        // A tables file holding only 65 does not clear the problem. The write below overwrites it
        // with 64, which does.
        write(SetupActivity.TABLES, pack(65));
        assertTrue(setup.assetsProblem().startsWith("it has no tables"));
        write(SetupActivity.TABLES, pack(64));
        assertNull(setup.assetsProblem());
    }

    @Test public void kindSortsEachPick() throws Exception {
        SetupActivity setup = launch();
        button(setup, "Choose the game's files").performClick();
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        // A cancelled pick shows no dialog at all.
        shadowOf(setup).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The file has the save's size, but its first 28 bytes are a pack with entry 64, and it is
        // kept as ct_tables.dat, so the content decides over the size.
        byte[] sram = new byte[SetupActivity.SRAM_BYTES];
        System.arraycopy(pack(64), 0, sram, 0, 28);
        String[] lines = pick(setup, picker,
                file("rom512", new byte[SetupActivity.ROM_BYTES + 512]),
                file("older", pack(1, 64)), file("wide2", wide(2)),
                file("sized", sram)).split("\n");
        assertTrue(lines[0].startsWith("Not kept: it looks like the ROM"));
        assertTrue(lines[1].startsWith("Not kept: an older ct_assets.dat that needs the ROM"));
        // Only wide version 3 is kept, as the earlier test shows; version 2 is rejected with the
        // same wording as an unknown file.
        assertTrue(lines[2].startsWith("Not kept: it is not a ct_assets.dat"));
        assertEquals("Kept as ct_tables.dat.", lines[3]);
        assertEquals(List.of("ct_tables.dat"), dataFiles());
    }

    // ---- helpers ----

    static SetupActivity launch() {
        // Going through the package manager's launch intent also checks that the manifest sends
        // the launcher to SetupActivity. setup() runs the activity through create, start and
        // resume.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.bradatec.ct");
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    /**
     * At least one file is needed, because the first one seeds the ClipData with an empty label.
     * The returned text is the message of the most recent AlertDialog.
     */
    static String pick(Activity setup, Intent picker, File... files) {
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, result);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static File dataDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private static List<String> dataFiles() {
        // File.list gives no set order, so the names are sorted before comparison.
        List<String> names = new ArrayList<>(List.of(dataDir().list()));
        java.util.Collections.sort(names);
        return names;
    }

    private static void write(String name, byte[] bytes) throws Exception {
        // The folder is created first because Files.write does not create parent folders.
        dataDir().mkdirs();
        Files.write(new File(dataDir(), name).toPath(), bytes);
    }

    /** A file outside the data folder, as the picker would hand back. */
    private static File file(String name, byte[] bytes) throws Exception {
        // The cache folder lies outside the data folder, so the activity has to copy each pick
        // rather than find it already in place.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A pack with one empty entry per id. */
    private static byte[] pack(int... ids) {
        // The size is 12 + 16 per id; for example pack(1) is 28 bytes and pack(1, 64) is 44.
        ByteBuffer b = ByteBuffer.allocate(12 + 16 * ids.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("CTAS".getBytes()).putInt(0).putInt(ids.length);
        for (int id : ids) b.putInt(id).putInt(0).putInt(0).putInt(0);
        return b.array();
    }

    /**
     * "CTWD" and the version fill 8 bytes, and the other 12 stay zero, giving 20 bytes.
     */
    private static byte[] wide(int version) {
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put("CTWD".getBytes()).putInt(version).array();
    }

    private static void le32(byte[] b, int at, int value) {
        // The absolute putInt writes 4 bytes at the given index of the array in place and leaves
        // the rest unchanged.
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(at, value);
    }

    /**
     * Collects every TextView's text, buttons included, depth first in child order.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static Button button(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case; the
        // first Button found is returned.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) return (Button) v;
        // A missing button fails the calling test with the label named, instead of a null pointer
        // later on.
        throw new AssertionError("no button " + label);
    }
}
