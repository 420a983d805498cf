/*
 * Launches the main activity with the launcher intent on a 360 × 640 dp screen at xhdpi, with
 * native graphics so drawing yields real pixels. It prints the window title and the text of each
 * shown button. It then draws the whole decor view into a bitmap of its laid-out size and saves it
 * as a PNG.
 */
package ru.dorvevio.job;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/** Starts the app as the launcher does, under Robolectric (its host here): prints the main menu, writes target/sbjob.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws IOException {
        Host.link();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // visible() lays the window out, so the decor view has the width and height the bitmap
        // needs.
        SBJob main = Robolectric.buildActivity(SBJob.class, launch).setup().visible().get();
        View root = main.getWindow().getDecorView();
        System.out.println(main.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("../sbjob.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // The walk enters every group, hidden or not. isShown keeps out buttons that are inside a
        // hidden parent.
        if (view instanceof Button && view.isShown()) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
