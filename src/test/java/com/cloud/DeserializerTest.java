/*
 * Checks the two custom Gson deserializers: one turns a pod-manager response into an array of
 * camera records, and one turns a conference response into conference details. The shared gson
 * registers both adapters. Each helper wraps a JSON fragment in the response envelope its adapter
 * reads, so a test writes only the part it checks. pod() builds a complete camera record whose
 * rtsp_url ends with the id, which lets tests tell records apart.
 */
package com.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloud.PodMgrResponseDataSource.PodInfo.PodData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class DeserializerTest {
    /**
     * Built once and reused by every test, since a Gson instance can serve any number of parses.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(PodMgrResponseDataSource.class, new PodMgrDataSourceDeserializer())
            .registerTypeAdapter(ConfDataSource.class, new ConferenceDeserializer())
            .create();

    private static String pod(String id, String status) {
        return "{\"pod_id\":\"" + id + "\",\"pod_status\":\"" + status + "\",\"used_by_conference\":\"1000\",\"pod_alias\":\"Lobby\","
                + "\"mivp_ver\":\"m\",\"ip_addr\":\"10.0.0.5\",\"srtp_key\":\"k\",\"last_button_press\":\"100\",\"current_utc\":\"120\","
                + "\"sw_ver\":\"s\",\"netmask\":\"n\",\"rtsp_url\":\"rtsp://10.0.0.5/" + id + "\",\"udp_ping_status\":\"ok\",\"hw_ver\":\"h\","
                + "\"test_button\":\"1\",\"picture_format\":\"p\",\"being_used\":\"false\",\"fw_update_status\":\"none\","
                + "\"update_require\":\"false\",\"fw_download_progress\":\"40\",\"fw_writing_progress\":\"10\"}";
    }

    private static PodData[] pods(String podInfo) {
        // podInfo may be one object or an array and goes in as response.pod_info. Either way the
        // result is an array, so one bare object comes back with length one.
        return gson.fromJson("{\"response\":{\"pod_info\":" + podInfo + "}}", PodMgrResponseDataSource.class).response.pod_info;
    }

    private static ConfDataSource.ConferenceInfo.ConferenceData conference(String podIds, String attendees, String session) {
        // session is spliced in as raw text, so a non-empty value must end with a comma. An empty
        // string leaves session_id out of the JSON. podIds and attendees are raw JSON too: a
        // quoted string or an array.
        return gson.fromJson("{\"response\":{\"conference_info\":{\"start_time\":\"1\",\"conference_id\":\"1000\","
                + "\"audio_bridge_passcode\":\"4321\"," + session + "\"audio_bridge_sip_info\":\"sip\",\"location\":\"\","
                + "\"moderator_id\":\"ann@example.com\",\"duration\":\"5\",\"audio_bridge_num\":\"+1\",\"sip_calling_number\":\"+2\","
                + "\"pod_id\":" + podIds + ",\"attendee_id\":" + attendees + "}}}", ConfDataSource.class).response.conference_info;
    }

    @Test
    public void oneCameraOrSeveral() {
        PodData one = pods(pod("QA523Z", "connected"))[0];
        assertEquals("QA523Z", one.pod_id);
        assertEquals("Lobby", one.pod_alias);
        assertEquals("rtsp://10.0.0.5/QA523Z", one.rtsp_url);
        assertEquals("1", one.test_button);
        assertEquals("10", one.fw_writing_progress);
        assertEquals("40", one.fw_download_progress);

        PodData[] several = pods("[" + pod("QA523Z", "Connected") + "," + pod("QB111Z", "connected") + "]");
        assertEquals(2, several.length);
        assertEquals("QB111Z", several[1].pod_id);
        // An empty array gives a zero-length array, not null.
        assertEquals(0, pods("[]").length);
    }

    @Test
    public void cameraNotConnectedKeepsOnlyItsStatus() {
        // With status disconnected only pod_status is kept. Every other field falls back to a
        // default: the id and being_used become empty strings, and the progress becomes "0".
        PodData off = pods("[{\"pod_status\":\"disconnected\",\"pod_id\":\"QC222Z\"}]")[0];
        assertEquals("disconnected", off.pod_status);
        assertEquals("", off.pod_id);
        assertEquals("", off.being_used);
        assertEquals("0", off.fw_download_progress);
        // A connected record must carry every field, so these two fields alone must throw a
        // NullPointerException. If no exception is thrown, assertTrue(false) is reached and fails
        // the test. The input is a single object, which is also allowed.
        try {
            pods("{\"pod_status\":\"connected\",\"pod_id\":\"QA523Z\"}");
            assertTrue("a connected camera needs every field", false);
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void conferenceCamerasAndAttendeesAsOneValueOrAnArray() {
        // A single JSON string for pod_id or attendee_id becomes a one-element array.
        ConfDataSource.ConferenceInfo.ConferenceData single = conference("\"QA523Z\"", "\"ann@example.com\"", "\"session_id\":\"s1\",");
        assertArrayEquals(new String[]{"QA523Z"}, single.pod_id);
        assertArrayEquals(new String[]{"ann@example.com"}, single.attendee_id);
        assertEquals("s1", single.session_id);
        assertEquals("4321", single.audio_bridge_passcode);

        ConfDataSource.ConferenceInfo.ConferenceData arrays = conference("[\"QA523Z\",\"QB111Z\"]", "[]", "");
        assertArrayEquals(new String[]{"QA523Z", "QB111Z"}, arrays.pod_id);
        assertEquals(0, arrays.attendee_id.length);
        // When session_id is absent from the JSON, the field reads "NotFound".
        assertEquals("NotFound", arrays.session_id);
    }
}
