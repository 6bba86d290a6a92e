/*
 * Decides whether the game can start and, if not, helps the user supply its data files. onCreate
 * checks the assets pack with assetsProblem and goes straight to GameActivity when it passes;
 * otherwise it builds a scrollable screen with a status block and two buttons. Files chosen in the
 * system document picker are each copied to a temporary file, identified by content in kind()
 * (CTAS header, CTWD header, or exact size), then renamed to their fixed name or deleted.
 * refresh() re-runs the check after every pick and enables Start only when the pack passes.
 */
package org.bradatec.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shown while the game's data is missing or unusable: say what is wrong,
 * take the files, then start the game. */
public class SetupActivity extends Activity {
    /**
     * Exactly 4194304 bytes, or that plus 512, is recognised as a ROM so it can be rejected with a
     * hint.
     */
    static final int ROM_BYTES = 4 * 1024 * 1024;
    /**
     * A file of exactly 8192 bytes that is not a CTAS or wide file is kept as the battery save.
     */
    static final int SRAM_BYTES = 8192;
    static final String TABLES = "ct_tables.dat";
    /**
     * A pack entry with this id marks the pack as romFree.
     */
    static final int T_ASSET_TABLE = 37;
    static final String SRAM = "ct_sram.srm";
    /**
     * Ids 64 to 67 form one range: only 64 sets tables, and ids outside the range set assets.
     */
    static final int T_TABLES_HEADER = 64;
    static final String ASSETS = "ct_assets.dat";
    static final String WIDE = "ct_wide.dat";

    /**
     * Request code that onActivityResult matches against.
     */
    private static final int PICK_FILES = 1;

    /**
     * status and start are assigned in buildUi, and refresh dereferences them, so refresh must
     * only run after buildUi.
     */
    private TextView status;
    private Button start;

    /**
     * Uses the app's external files folder, or internal storage when that is unavailable; mkdirs
     * on each call makes sure later file writes have a folder.
     */
    private java.io.File dataDir() {
        java.io.File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        dir.mkdirs();
        return dir;
    }

    /** What a .ctas file carries, as read by ctas(). */
    static final class Ctas {
        /**
         * All three flags start false and are only ever set to true.
         */
        boolean assets, tables, romFree;
    }

    /** Parse the CTAS container: which packs it carries, and which of those
     * needs nothing from the ROM. null = not a readable CTAS. */
    static Ctas ctas(java.io.File file) {
        long len = file.length();
        // The 12-byte header holds the magic in bytes 0 to 3 and the entry count in bytes 8 to 11;
        // bytes 4 to 7 are not read.
        if (!file.isFile() || len < 12) return null;
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (head[0] != 'C' || head[1] != 'T' || head[2] != 'A' || head[3] != 'S')
                return null;
            long count = le32(head, 8);
            // Entries are 16 bytes each, so a count of 3 needs 12 + 48 = 60 bytes; the count is
            // computed as a long, which cannot overflow, and tying it to the file length bounds
            // the array allocated next.
            if (12 + 16 * count > len) return null;
            byte[] entries = new byte[(int) (16 * count)];
            in.readFully(entries);
            Ctas c = new Ctas();
            for (int i = 0; i < count; i++) {
                // Each entry keeps its id at byte 0, offset at 8 and size at 12; bytes 4 to 7 are
                // ignored.
                long id = le32(entries, 16 * i);
                long offset = le32(entries, 16 * i + 8);
                long size = le32(entries, 16 * i + 12);
                // One entry reaching past the end of the file rejects the whole file.
                if (offset + size > len) return null;
                if (id == T_TABLES_HEADER) c.tables = true;
                else if (id < T_TABLES_HEADER || id > T_TABLES_HEADER + 3) c.assets = true;
                if (id == T_ASSET_TABLE) c.romFree = true;
            }
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    /** Why the assets pack won't run, or null if it will. */
    String assetsProblem() {
        // Its answer decides both whether onCreate skips the screen and what refresh shows.
        java.io.File dir = dataDir();
        java.io.File assets = new java.io.File(dir, ASSETS);
        if (!assets.isFile()) return "missing";
        Ctas a = ctas(assets);
        if (a == null || !a.assets) return "damaged, or not a " + ASSETS;
        if (!a.romFree) return "an older " + ASSETS + " that needs the ROM: "
                + "make a new one with today's Bradatec";
        // The tables may sit inside the assets pack or come from a separate ct_tables.dat.
        if (!a.tables) {
            Ctas t = ctas(new java.io.File(dir, TABLES));
            if (t == null || !t.tables)
                return "it has no tables: make a new one with today's Bradatec";
        }
        return null;
    }

    /** Is 'file' a ct_wide.dat (shallow: magic and version only). */
    private static boolean wideOk(java.io.File file) {
        // At least 20 bytes are required, although only the first 8 are read.
        if (!file.isFile() || file.length() < 20) return false;
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
            byte[] head = new byte[8];
            in.readFully(head);
            // The version stored in bytes 4 to 7 must equal 3.
            return head[0] == 'C' && head[1] == 'T' && head[2] == 'W' && head[3] == 'D'
                    && le32(head, 4) == 3;
        } catch (Exception e) {
            return false;
        }
    }

    /** The name 'file' should be kept under, or null with the reason in why[0]. */
    private static String kind(java.io.File file, String[] why) {
        // Content checks run before the size checks, so an 8192-byte CTAS is still sorted by its
        // entries, and a pack carrying both assets and tables is kept as ASSETS.
        Ctas c = ctas(file);
        if (c != null && c.assets && c.romFree) {
            return ASSETS;
        }
        if (c != null && c.assets) {
            why[0] = "an older " + ASSETS + " that needs the ROM: "
                    + "make a new one with today's Bradatec";
            return null;
        }
        if (c != null && c.tables) return TABLES;
        if (wideOk(file)) return WIDE;
        long n = file.length();
        if (n == SRAM_BYTES) return SRAM;
        if (n == ROM_BYTES || n == ROM_BYTES + 512) {
            why[0] = "it looks like the ROM; the app takes the " + ASSETS
                   + " a computer made from it";
        } else {
            why[0] = "it is not a " + ASSETS + ", a " + WIDE + " or an "
                   + SRAM_BYTES + "-byte battery save";
        }
        return null;
    }

    /**
     * Reads an unsigned little-endian 32-bit value; masking with 0xffL stops sign extension, so
     * bytes 03 00 00 00 give 3 and FF FF FF FF gives 4294967295.
     */
    private static long le32(byte[] b, int o) {
        return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8)
               | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (assetsProblem() == null) {
            startGame();
            return;
        }
        buildUi();
    }

    private void startGame() {
        startActivity(new Intent(this, GameActivity.class));
        // Finishing here means Back from the game does not return to this screen.
        finish();
    }

    private Button button(LinearLayout col, String text, android.view.View.OnClickListener go) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(go);
        col.addView(b, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    private void buildUi() {
        // Converts 16 dp to pixels, for example 32 px at a density of 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Bradatec");
        title.setTextSize(22);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        col.addView(title);

        TextView info = new TextView(this);
        info.setText("This app does not include the game. Its data is made on a computer"
                + " from your own dump of the US ROM: Bradatec for Windows or Linux makes"
                + " it when you choose the ROM on its first screen. Copy from Bradatec's"
                + " own folder (beside Bradatec.exe; up to 0.5.0,"
                + " %APPDATA%\\BradatecProject\\Bradatec\\ or"
                + " ~/.local/share/BradatecProject/Bradatec/) to this device:\n"
                + "  " + ASSETS + "  the game's data (needed)\n"
                + "  " + WIDE + "  the Steam release's widescreen margins (optional; "
                + "made when Steam's copy is installed)\n"
                + "  " + SRAM + "  your battery save (optional)\n"
                + "then choose them below, all at once or one by one. Each file is "
                + "checked before it is kept. They are copied into:\n"
                + dataDir().getAbsolutePath() + "\n"
                + "(you can also copy them there by hand with adb push).");
        info.setPadding(0, pad / 2, 0, pad / 2);
        col.addView(info);

        status = new TextView(this);
        status.setTypeface(android.graphics.Typeface.MONOSPACE);
        status.setPadding(0, 0, 0, pad / 2);
        col.addView(status);

        button(col, "Choose the game's files", v -> pick());
        // The button is kept so that refresh can enable or disable it.
        start = button(col, "Start the game", v -> startGame());

        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        setContentView(scroll);
        // Runs only after status and start have been assigned above.
        refresh();
    }

    private void refresh() {
        java.io.File dir = dataDir();
        java.io.File assets = new java.io.File(dir, ASSETS);
        java.io.File wide = new java.io.File(dir, WIDE);
        java.io.File sram = new java.io.File(dir, SRAM);
        String problem = assetsProblem();
        status.setText(
                "ct_assets:      " + (problem == null ? assets.length() + " bytes" : problem) + "\n"
                + "Steam margins:  " + (wideOk(wide) ? wide.length() + " bytes" : "none (optional)") + "\n"
                + "save:           " + (sram.isFile() ? sram.length() + " bytes" : "none"));
        // The game can only be started while the assets check passes.
        start.setEnabled(problem == null);
    }

    private void pick() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted because files are identified by their content, not by MIME type.
        pick.setType("*/*");
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(pick, PICK_FILES);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or an unrelated request code changes nothing.
        if (request != PICK_FILES || result != RESULT_OK || data == null) return;

        java.util.List<Uri> picked = new java.util.ArrayList<>();
        // Several selections arrive as ClipData, while a single one may come only through getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }

        /* Copy each pick to a temporary file, check it, and keep it under the
         * name of what it is; anything else is deleted. */
        StringBuilder report = new StringBuilder();
        for (int i = 0; i < picked.size(); i++) {
            // Temporary names use the pick index so they do not clash, and they live in the data
            // folder so renameTo stays within one folder.
            java.io.File temp = new java.io.File(dataDir(), "picked-" + i + ".part");
            try {
                copy(picked.get(i), temp);
                String[] why = new String[1];
                String keep = kind(temp, why);
                if (keep == null) {
                    temp.delete();
                    report.append("Not kept: ").append(why[0]).append(".\n");
                } else {
                    java.io.File dest = new java.io.File(dataDir(), keep);
                    // The old file is removed first because File.renameTo behaves differently
                    // across platforms when the target exists; when two picks match the same kind,
                    // the later one replaces the earlier.
                    if (dest.exists() && !dest.delete())
                        throw new Exception("cannot replace " + dest);
                    if (!temp.renameTo(dest))
                        throw new Exception("cannot write " + dest);
                    report.append("Kept as ").append(keep).append(".\n");
                }
            } catch (Exception e) {
                // A failed copy or rename removes the temporary file and reports the exception
                // message.
                temp.delete();
                report.append("Could not copy a file: ").append(e.getMessage()).append("\n");
            }
        }
        // The builder collects kept and not-kept lines alike, so the dialog appears whenever at
        // least one pick was handled.
        if (report.length() > 0) message(report.toString().trim());
        refresh();
    }

    private void copy(Uri uri, java.io.File out) throws Exception {
        try (java.io.InputStream in = getContentResolver().openInputStream(uri);
             java.io.OutputStream dst = new java.io.FileOutputStream(out)) {
            // openInputStream may return null; the check sits inside the try so the output file
            // already created is still closed, and the caller then deletes it.
            if (in == null) throw new Exception("no stream");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) dst.write(buf, 0, n);
        }
    }

    /**
     * A message dialog with a single OK button that simply closes it.
     */
    private void message(String text) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
