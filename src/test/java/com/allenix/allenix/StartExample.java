/*
 * Walks a user's path through the app under Robolectric, against the stub content and Pusher
 * servers. It chooses the only event, accepts the live content download, opens the drawer and
 * settings, then enters the event. At each screen it waits until the state it needs is shown, then
 * show() prints the visible texts and writes a PNG. It asserts nothing.
 */
package com.allenix.allenix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.ui.LuminaireActivity;
import com.allenix.allenix.ui.MainActivity;
import com.allenix.stubs.ContentServer;
import com.allenix.stubs.PusherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, under Robolectric: the stub servers (content and Pusher), then the app as Android starts it. It
 * walks the screens a user reaches, prints each one's visible texts and saves a screenshot of it
 * to target/screens/. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ContentServer contentServer = new ContentServer(ContentServer.DEFAULT_DATA);
        contentServer.start(ContentServer.DEFAULT_PORT);
        PusherServer pusherServer = new PusherServer(PusherServer.DEFAULT_PORT);
        pusherServer.start();
        // The finally stops both servers even when a step throws, so their ports are free for
        // later tests.
        try {
            MainActivity main = AppStart.launch().get();
            AppStart.waitFor(() -> AppStart.chooser(main) != null);
            show("event-chooser", AppStart.chooser(main).getDialog().getWindow().getDecorView());

            RecyclerView events = AppStart.chooser(main).getDialog().findViewById(R.id.events_rv);
            // Position 0 must already be laid out, or findViewHolderForAdapterPosition gives null.
            events.findViewHolderForAdapterPosition(0).itemView.performClick();
            AppStart.waitFor(() -> ContentPackJobTest.isShowing("Update Live Content"));
            show("update-live-content", ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
            // Accepting starts the download that the next wait depends on.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.waitFor(() -> DataManager.getInstance().getColors().size() > 0);
            // Waiting for the poster as well keeps the screenshot from catching a half-filled
            // screen.
            AppStart.waitFor(() -> AllenixManager.getInstance().getEventManager().getActiveEvent() != null
                    && main.findViewById(R.id.enter_event_btn).getVisibility() == View.VISIBLE
                    && ((android.widget.ImageView) main.findViewById(R.id.event_poster_iv)).getDrawable() != null);
            show("event-details", main.getWindow().getDecorView());

            DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
            // Opened without animation, so one idle settles it.
            drawer.openDrawer(GravityCompat.START, false);
            ShadowLooper.idleMainLooper();
            show("drawer", main.findViewById(R.id.nav_view));
            // Calls the activity's handler directly with the settings item instead of tapping the
            // menu.
            main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                    main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
            ShadowLooper.idleMainLooper();
            show("settings", main.getWindow().getDecorView());
            // Goes back to the event screen, where the enter button is.
            main.getSupportFragmentManager().popBackStack();
            ShadowLooper.idleMainLooper();

            main.findViewById(R.id.enter_event_btn).performClick();
            ShadowLooper.idleMainLooper();
            // Robolectric records the started intent instead of launching it, so the luminaire is
            // built from that intent by hand. setup() takes it through create, start and resume.
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            Activity luminaire = Robolectric.buildActivity(LuminaireActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper();
            show("program-guide", luminaire.getWindow().getDecorView());
        } finally {
            contentServer.stop();
            pusherServer.stop();
        }
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name + " ==");
        printTexts(root);
        // A view that is not yet laid out has 0 size, which createBitmap rejects, so the size
        // falls back to 1080 by 1920.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        // The folder is relative to the working directory; mkdirs does nothing when it already
        // exists.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks depth-first in child order. A view that is not VISIBLE hides its whole subtree, and
     * buttons print too since they are TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
