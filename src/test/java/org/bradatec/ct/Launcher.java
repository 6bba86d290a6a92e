/*
 * Copies the files named in the push property into the app's external files folder, launches
 * SetupActivity through the same helper the tests use, and prints each screen as text. If the
 * activity finishes at once, the run follows its started intent and prints the next screen.
 * Otherwise it prints the setup screen, answers the picker with the pick files if there are any,
 * and prints the dialog. It then presses Start only if the button is enabled.
 */
package org.bradatec.ct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric: plays `adb push` (-Dpush=a,b copies those files into
 * the data folder), the launcher (starts SetupActivity from its launcher intent) and the document
 * picker (-Dpick=c,d hands those files back as its result), and prints what each screen shows.
 * Not a test: run it with mvn -B -q test -Dtest=Launcher [-Dpush=...] [-Dpick=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        // The copies land here before the launch so that SetupActivity sees them when it is
        // created.
        File data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (File f : files("push")) {
            System.out.println("adb push " + f + " " + data);
            // With REPLACE_EXISTING, a name listed twice keeps the last copy instead of throwing
            // FileAlreadyExistsException.
            Files.copy(f.toPath(), new File(data, f.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        SetupActivity setup = SetupActivityTest.launch();
        // Finishing at launch means the activity judged the pushed data usable and already started
        // the next screen, so there is nothing to press.
        if (setup.isFinishing()) {
            started(setup);
            return;
        }
        show(setup);
        File[] pick = files("pick");
        if (pick.length > 0) {
            System.out.println("> press \"Choose the game's files\"");
            SetupActivityTest.button(setup, "Choose the game's files").performClick();
            // The recorded request's intent is reused so that the result delivered by pick matches
            // what the activity asked for.
            Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
            System.out.println("started " + picker.getAction() + ", type " + picker.getType()
                    + ", several allowed: " + picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            System.out.println("> the picker hands back " + pick.length + " file(s)");
            System.out.println("dialog:\n" + SetupActivityTest.pick(setup, picker, pick));
            show(setup);
        }
        Button start = SetupActivityTest.button(setup, "Start the game");
        // Start stays disabled while the data is not usable; the run then ends after printing the
        // setup screen.
        if (start.isEnabled()) {
            System.out.println("> press \"Start the game\"");
            start.performClick();
            started(setup);
        }
    }

    /**
     * Splits a comma list into absolute files, resolved against the working folder; an unset or
     * empty property gives an empty array. For example, -Dpush=a.dat,b.srm gives two files, and
     * "a.dat," gives one because split drops trailing empty strings.
     */
    private static File[] files(String option) {
        String list = System.getProperty(option, "");
        if (list.isEmpty()) return new File[0];
        String[] names = list.split(",");
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) files[i] = new File(names[i]).getAbsoluteFile();
        return files;
    }

    /** Starts the activity that 'from' started, from that intent, and shows it. */
    private static void started(Activity from) throws Exception {
        // Robolectric only records started intents, so this takes the next recorded one and builds
        // that class by hand with the same intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        String name = next.getComponent().getClassName();
        System.out.println(from.getClass().getSimpleName() + (from.isFinishing() ? " finished" : "")
                + " and started " + name);
        show(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next)
                .setup().get());
    }

    private static void show(Activity a) {
        System.out.println("---- " + a.getClass().getSimpleName() + ": " + a.getTitle() + " ----");
        // android.R.id.content holds just the activity's own views; the title is printed
        // separately on the line above.
        print(a.findViewById(android.R.id.content));
        System.out.println("----");
    }

    private static void print(View v) {
        // Button is tested first because it is a TextView too; otherwise buttons would print
        // without their enabled state.
        if (v instanceof Button)
            System.out.println("[" + ((Button) v).getText() + "] "
                    + (v.isEnabled() ? "enabled" : "disabled"));
        else if (v instanceof TextView) System.out.println(((TextView) v).getText());
        // Walks children depth first in index order, so output follows the layout from top to
        // bottom.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
