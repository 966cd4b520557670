package com.miravo.viewer;

import static com.miravo.viewer.stubs.ViewerStart.*;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.miravo.viewer.stubs.RemoteStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/** What the session tests share: the stand-in with screens of two colours, a connected viewer. */
abstract class StandInSession {
    static final String LINK = "https://appviewer/?g=" + GUID + "&s=Office-PC&u=Ann&w=acct-1";
    /** Its base64 holds a '+'. */
    static final String PASSWORD = "se>cret";
    static final int RED = 0xFFC62828, BLUE = 0xFF1565C0, GREEN = 0xFF2E7D32, YELLOW = 0xFFF9A825;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    RemoteStandIn remote;

    /**
     * A stand-in whose monitors show the colour pairs given: left half, right half. The top 40 rows
     * are noise, so that a frame does not fit one packet.
     */
    RemoteStandIn standIn(int... halves) throws Exception {
        File[] screens = new File[halves.length / 2];
        Random noise = new Random(1);
        for (int i = 0; i < screens.length; i++) {
            BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 160; x++) {
                for (int y = 0; y < 100; y++) image.setRGB(x, y, y < 40 ? noise.nextInt() : halves[2 * i + (x < 80 ? 0 : 1)]);
            }
            screens[i] = folder.newFile("screen" + i + ".png");
            ImageIO.write(image, "png", screens[i]);
        }
        remote = new RemoteStandIn(GUID, "Office-PC", PASSWORD, screens);
        remote.start();
        return remote;
    }

    /** Launches the app, follows the link, types the password, waits for the remote screen. */
    void connectTo(String link) {
        launch();
        openLink(link);
        connect(PASSWORD);
        assertTrue(waitFor(() -> screenShown() && remote.lines().contains("sync")));
    }

    /** The colour drawn at a point of the screen view, given as fractions of its size. */
    static int pixelAt(float fx, float fy) {
        View view = MainActivity.sScreenFragment.screenView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (fx * view.getWidth()), (int) (fy * view.getHeight()));
    }

    /** Half a second of idling, for what must not happen. */
    static void settle() {
        for (int i = 0; i < 50; i++) idle();
    }

    long count(String line) {
        return remote.lines().stream().filter(line::equals).count();
    }

    @After
    public void end() throws Exception {
        finish();
        if (remote != null) remote.stop();
    }
}
