/*
 * Tests CloudClient against a local CloudStandIn server holding three cameras, one usable, one
 * disconnected and one busy, and records every CloudResponseHandler callback through a proxy. Each
 * test sends requests, then waits for the recorded calls while idling the main looper so that
 * posted answers run. The tests cover the success chain, how HTTP statuses map to the interface's
 * error codes, the time-out handler, and link building.
 */
package com.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    private CloudStandIn cloud;
    private final List<String> calls = new ArrayList<String>();
    /** Records each callback as "name [arguments]". */
    private final CloudResponseHandler recorder = (CloudResponseHandler) Proxy.newProxyInstance(
            CloudResponseHandler.class.getClassLoader(), new Class<?>[]{CloudResponseHandler.class}, (proxy, method, args) -> {
                synchronized (calls) {
                    calls.add(method.getName() + " " + Arrays.deepToString(args));
                }
                return null;
            });
    private final CloudClient cc = new CloudClient(recorder);

    @Before
    public void startCloud() throws Exception {
        // Port 0 lets the system pick a free port; the second and third cameras are the
        // disconnected and busy ones that the failure test uses.
        cloud = CloudStandIn.start("127.0.0.1", 0, "QA523Z=Lobby", "QC222Z=Hall:disconnected", "QD333Z=Desk:busy");
        CloudClient.setServer(cloud.url());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * Polls every 25 ms, idling the main looper each time, until done holds or millis have passed,
     * then fails if it still does not hold.
     */
    private static void await(BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String nextCall() {
        await(() -> !calls.isEmpty(), 10000);
        return calls.remove(0);
    }

    @Test
    public void meetingIsCreatedAndItsTranscoderStarted() {
        cc.getConfmgrFromUserId("ann@example.com");
        assertEquals("onGetConfmgrFromUserIdSuccess [ann@example.com, 127.0.0.1]", nextCall());

        cc.createConference("127.0.0.1", "ann@example.com", "QA523Z");
        String created = nextCall();
        String confId = CurrentConferenceInfo.getInstance().get_confID();
        assertTrue(created, created.matches("onCreateConferenceSuccess \\[.*, \\d+, \\w+, ann@example.com, rtsp://127.0.0.1/QA523Z, sip:"
                + confId + "@127.0.0.1, false, \\+1-555-0100\\]"));

        // After splitting on ", ", the third piece is the sessionID, coming after the pods and the
        // start time.
        String session = created.split(", ")[2];
        cc.startTranscoder("127.0.0.1", confId, session, "QA523Z");
        String started = nextCall();
        // audioPort joins the receive and transmit ports as "20000;20001"; videoPort stays null.
        assertTrue(started, started.startsWith("onStartTranscoderSuccess [" + confId + ", " + session + ", QA523Z, false, 127.0.0.1, null, 20000;20001, rtsp://127.0.0.1/conference/" + confId + "/" + session));
        assertTrue(started, started.matches(".*, audio/opus, \\w+, null\\]"));

        cc.joinConference("127.0.0.1", confId, "bob@example.com");
        String joined = nextCall();
        assertTrue(joined, joined.matches("onJoinConferenceSuccess \\[\\d+, \\w+, rtsp://127.0.0.1/QA523Z, false\\]"));
        // A joiner gets a session of its own, different from the moderator's.
        assertTrue(!joined.contains(session));
    }

    @Test
    public void failuresCarryTheInterfaceErrorCodes() throws Exception {
        cc.createConference("127.0.0.1", "ann@example.com", "QC222Z");
        // Status 410 maps to code 4 and its text, and the error page comes through as the reason.
        assertEquals("onCreateConferenceFailure [4, Camera is currently not connected to the cloud, "
                + "<html><body><h1>Error</h1><p>410 Gone: camera disconnected</p></body></html>]", nextCall());
        cc.createConference("127.0.0.1", "ann@example.com", "QD333Z");
        assertTrue(nextCall().startsWith("onCreateConferenceFailure [5, Camera is currently being used in another meeting"));
        cc.joinConference("127.0.0.1", "999", "bob@example.com");
        // An unknown conference gets 404, which maps to code 2, "The meeting is over".
        assertTrue(nextCall().startsWith("onJoinConferenceFailure [2, The meeting is over"));
        cc.startTranscoder("127.0.0.1", "999", "s", null);
        assertTrue(nextCall().startsWith("onStartTranscoderFailure [2, "));

        // Answering {} with 200 leaves response null; the dereference throws, confMgr stays null,
        // and the failure reports the invalid-response text.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        other.start();
        CloudClient.setServer("http://127.0.0.1:" + other.getAddress().getPort());
        cc.getConfmgrFromUserId("ann@example.com");
        assertEquals("onGetConfmgrFromUserIdFailure [Got an invalid response from the Cloud]", nextCall());
        other.stop(0);
        // With the server stopped there is no HTTP status, so the connection error text is
        // reported.
        cc.getConfmgrFromUserId("ann@example.com");
        assertEquals("onGetConfmgrFromUserIdFailure [Cannot connect to PanaCast. Please check your Internet connection]", nextCall());
    }

    @Test
    public void noAnswerInTimeRunsTheTimeout() throws Exception {
        final List<String> events = new ArrayList<String>();
        // A backlog-1 socket that never accepts lets the connection in but sends no answer, so the
        // first request can only time out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CloudClient.setServer("http://127.0.0.1:" + silent.getLocalPort());
            cc.getConfMgrForPod("QA523Z", new CloudClient.TimeoutAsyncHttpResponseHandler(() -> events.add("timeout")) {
                @Override
                public void onFailure(Throwable error, String content) {
                    events.add("failure");
                }
            });
            // The URL is built when the request is sent, so switching back affects only the second
            // request.
            CloudClient.setServer(cloud.url());
            cc.getConfMgrForPod("QA523Z", new CloudClient.TimeoutAsyncHttpResponseHandler(() -> events.add("late")) {
                @Override
                public void onSuccess(String content) {
                    events.add("answer");
                }
            });
            await(() -> events.contains("timeout"), 8000);
            // The second request is answered well before the first's 5 s timeout; the second
            // handler's "late" never runs and no "failure" arrives after the timeout.
            assertEquals(Arrays.asList("answer", "timeout"), events);
        }
    }

    @Test
    public void linksAndReaders() throws Exception {
        CloudClient.setServer("https://panacast.net:8443");
        // The port of the server setting is kept on the conference manager host; without one, none
        // is added.
        assertEquals("https://10.1.2.3:8443/join?mid=1000", CloudClient.getJoinUrl("10.1.2.3", "1000"));
        CloudClient.setServer("https://panacast.net");
        assertEquals("https://10.1.2.3/join?mid=1000", CloudClient.getJoinUrl("10.1.2.3", "1000"));
        assertNull(CloudClient.stringToReader(null));
        char[] text = new char[2];
        CloudClient.stringToReader("{}").read(text);
        assertEquals("{}", new String(text));
    }
}
