/*
 * STAND-IN: the game itself is an engine that is not rebuilt here. This plain screen takes its
 * place so that SetupActivity can start it: it says that the game would start now and lists the
 * files in the data folder that SetupActivity fills.
 */
package org.bradatec.ct;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Stand-in for the game: shows that it would start, with the data folder's files. */
public class GameActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The same folder as SetupActivity.dataDir: external files, or internal storage.
        java.io.File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        StringBuilder text = new StringBuilder("The game would start now, with:\n");
        java.io.File[] files = dir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (java.io.File f : files)
                text.append("  ").append(f.getName()).append("  ").append(f.length()).append(" bytes\n");
        }
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
