package com.seltedor.panacast;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: starts the app under Robolectric, the Android host here, with the cloud stand-in
 * running, and prints what the first screen shows (README). Surefire runs it only when asked by
 * name.
 */
public class StartApp extends PanacastTestCase {

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    @Test
    public void run() throws Exception {
        startCloud("QA523Z=Lobby", "QB111Z=Board:button");
        System.out.println("cloud stand-in: " + cloud.url());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartingActivity first = Robolectric.buildActivity(StartingActivity.class, launch).setup().get();
        System.out.println("first screen, " + first.getClass().getSimpleName() + ":");
        print(first.getWindow().getDecorView(), "  ");
    }
}
