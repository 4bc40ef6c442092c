/*
 * The start (the host's part, not a test): brings MainActivity up under Robolectric with the
 * engine stand-in, as Android would through the manifest, prints the window's view tree and what
 * the engine was told, and saves a PNG of the screen as target/start.png. See README.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    /**
     * The class runs through JUnitCore, so the Robolectric runner prepares the environment that a
     * plain main could not. The exit code is 0 only if the start succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ProgramStart.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();

        System.out.println("== The window's views");
        printTree(root, "");

        System.out.println("== What the engine was told");
        // Repeated lines that follow each other are folded. For example, three nativeUpdate calls
        // in a row print one line and then "... 2 more".
        String last = null;
        int repeats = 0;
        for (EngineLog.Call call : EngineLog.calls()) {
            String line = call.toString();
            if (line.equals(last)) {
                repeats++;
                continue;
            }
            if (repeats > 0)
                System.out.println("  ... " + repeats + " more");
            System.out.println(line);
            last = line;
            repeats = 0;
        }
        // This flushes the count for a run that reaches the end of the log.
        if (repeats > 0)
            System.out.println("  ... " + repeats + " more");

        // The bitmap takes the decor view's size. The NATIVE graphics mode on the class is what
        // lets draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, or FileOutputStream throws and the start fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== The screen: target/start.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    static void printTree(View view, String indent) {
        Rect frame = new Rect();
        // The hit rect is in the parent's coordinates. Children are printed with two more spaces
        // of indent per level.
        view.getHitRect(frame);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + " " + frame.toShortString() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTree(group.getChildAt(i), indent + "  ");
        }
    }
}
