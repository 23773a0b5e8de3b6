package com.seltedor.panacastlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.seltedor.panacastlib.CameraSettings.bitRateEnum;
import com.seltedor.panacastlib.CameraSettings.exposureEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private CameraStandIn camera;
    private CameraSettings settings;

    @Before
    public void startCamera() throws Exception {
        camera = CameraStandIn.start("127.0.0.2", 8554);
        settings = new CameraSettings("rtsp://127.0.0.2:8554/stream");
    }

    @After
    public void stopCamera() throws Exception {
        camera.stop();
    }

    @Test
    public void bitrateAndExposureAreSetAndRead() {
        // CameraStandIn starts at br 1000, which falls in the 750 to 1249 MEDIUM band checked at
        // 244.
        assertEquals(bitRateEnum.MEDIUM, settings.getBitrate(null));
        assertTrue(settings.setBitrate(bitRateEnum.HIGH, null));
        assertEquals(bitRateEnum.HIGH, settings.getBitrate(null));
        assertTrue(settings.setExposure(exposureEnum.E6, null));
        assertEquals(exposureEnum.E6, settings.getExposure(null));
        assertEquals(bitRateEnum.HIGH, settings.getBitrate(null));

        final String[] answer = new String[1];
        settings.setBitrate(bitRateEnum.LOW, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                answer[0] = content;
            }
        });
        // The callback arrives on the main looper, which runs only when idled here, so this loop
        // waits up to 200 rounds of 25 ms, about five seconds.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A request that sets a value gets every value back, so one answer gives both LOW and the
        // E6 set earlier.
        assertEquals(bitRateEnum.LOW, settings.responseToBitRate(answer[0]));
        assertEquals(exposureEnum.E6, settings.responseToExposureEnum(answer[0]));
    }

    @Test
    public void answersAreReadByRange() {
        // Each pair is the input and then the expected enum, and the input is also the failure
        // message. Below 750 is LOW, 750 to 1249 is MEDIUM, and 1250 and up is HIGH, while 0 and a
        // non-number fall to LOW.
        String[][] bitrates = {{"1", "LOW"}, {"749", "LOW"}, {"750", "MEDIUM"}, {"1249", "MEDIUM"}, {"1250", "HIGH"}, {"0", "LOW"}, {"fast", "LOW"}};
        for (String[] b : bitrates) {
            assertEquals(b[0], bitRateEnum.valueOf(b[1]), settings.responseToBitRate("{\"br\":\"" + b[0] + "\"}"));
        }
        // Inputs outside the table, 33 and zz, fall to E4, the same as 01.
        String[][] exposures = {{"80", "E0"}, {"C0", "E1"}, {"01", "E4"}, {"7F", "E8"}, {"33", "E4"}, {"zz", "E4"}};
        for (String[] e : exposures) {
            assertEquals(e[0], exposureEnum.valueOf(e[1]), settings.responseToExposureEnum("{\"exp\":\"" + e[0] + "\"}"));
        }
    }

    @Test
    public void cameraReachability() throws Exception {
        assertTrue(settings.isCameraConnected(1000));
        assertFalse(new CameraSettings("rtsp://127.0.0.2:8555/stream").isCameraConnected(1000));
        try {
            new CameraSettings("http://127.0.0.2/stream");
            // An AssertionError is not an Exception, so it escapes the catch and fails the test
            // when no exception is thrown.
            assertTrue("an RTSP url is needed", false);
        } catch (Exception expected) {
            assertEquals("Need RTSP url", expected.getMessage());
        }
    }

    @Test
    public void panoramaIsUnwrappedIntoOneStrip() {
        // A 1920x1080 frame holds the panorama in two rows: 1888 px on top, 792 px below
        int[] pixels = new int[1920 * 1080];
        // Each pixel holds its own index under full alpha. The largest index, 2,073,599, fits in
        // 24 bits, so every pixel is distinct and a misplaced copy shows.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | i;
        Bitmap in = Bitmap.createBitmap(pixels, 1920, 1080, Bitmap.Config.ARGB_8888);
        Bitmap out = CameraSettings.unwrapBitmap(in);
        assertEquals(1888 + 792, out.getWidth());
        assertEquals(540, out.getHeight());
        assertEquals(in.getPixel(0, 0), out.getPixel(0, 0));
        assertEquals(in.getPixel(1887, 539), out.getPixel(1887, 539));
        // The lower row follows, past the 32 px that divide the two rows
        assertEquals(in.getPixel(32, 540), out.getPixel(1888, 0));
        // Lower-row column 791 lands at 1888 + 791 = 2679, read from input column 823 of row 1079,
        // which becomes output row 539.
        assertEquals(in.getPixel(32 + 791, 1079), out.getPixel(2679, 539));
    }
}
