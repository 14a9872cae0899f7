/*
 * Launches the audio screen through Host, walks its visible views to print their texts, and draws
 * the whole window into a PNG. The NATIVE graphics mode lets the canvas draw real pixels rather
 * than leave them blank. Finally it prints how an AspectRatioImageView measures, using helpers
 * from AspectRatioImageViewTest.
 */
package com.miritix.alanjackson;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a user would: opens the launcher screen with Robolectric as its host, prints
 * the texts the screen shows and draws it to target/screen.png. Not part of the tests; run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        Audio540941 activity = new Host().launch();
        View screen = activity.getWindow().getDecorView();
        System.out.println("--- The audio screen shows:");
        printTexts(screen);

        // The bitmap matches the decor view's laid-out size, which the 400dp by 800dp qualifiers
        // set.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist or this throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- Drawn to target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");

        // The printed size is the view's measured width and height for an exact 300 by 200 spec
        // with a 100 by 50 drawable.
        View image = AspectRatioImageViewTest.inflate("width|height", null, null, null, true);
        System.out.println("--- An AspectRatioImageView (fit=\"width|height\", 100x50 drawable) in 300x200 measures "
            + AspectRatioImageViewTest.measure(image, 300, 200, View.MeasureSpec.EXACTLY));
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown())
            return;
        // Empty texts are skipped so only what the screen shows is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
