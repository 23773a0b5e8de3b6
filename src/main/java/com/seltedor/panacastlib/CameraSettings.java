/*
 * Controls a networked camera through its RTSP address. The constructor takes the HTTP host from
 * that URL. The bitrate and exposure setters and getters send GET requests to one calibration
 * endpoint on that host: with a null handler they block on a sync client, otherwise they hand the
 * request to the caller's async handler. JSON replies are parsed by Gson into small holder classes
 * and mapped to enums, falling back to LOW or E4 when parsing fails. A reachability probe sends an
 * RTSP DESCRIBE over a raw socket. Static helpers cut two bands from a wrapped frame and lay them
 * side by side.
 */
package com.seltedor.panacastlib;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class CameraSettings {
    private static final String TAG = CameraSettings.class.getSimpleName();
    public static final String version = "1.9";

    /**
     * Only the host name is kept, not the port, so HTTP requests go to the default HTTP port
     * whatever port the RTSP URL names.
     */
    private String host;
    /**
     * Kept verbatim; the DESCRIBE request in isCameraConnected repeats it as the request target.
     */
    private String podUrl;

    /**
     * Default-configured Gson, static so every instance shares one parser.
     */
    private static final GsonBuilder builder = new GsonBuilder();
    private static final Gson gson = builder.create();

    /**
     * Gson target for a bitrate reply such as {"br":"1000"}; the value is a string and is parsed
     * to an int afterwards.
     */
    public class BitrateDataSource {
        @SerializedName("br")
        public String br;
    }

    public class ExposureDataSource {
        @SerializedName("exp")
        public String exp;
    }

    /**
     * Sent as 500, 1000 and 1500 by setBitrate.
     */
    public enum bitRateEnum {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Each step maps to a two-digit hex code in getExposureCode, and E4 is the fallback wherever a
     * reply cannot be mapped.
     */
    public enum exposureEnum {
        E0,
        E1,
        E2,
        E3,
        E4,
        E5,
        E6,
        E7,
        E8
    }

    public static final int LOW_BITRATE = 1;
    public static final int MED_BITRATE = 2;

    public CameraSettings(String url) throws Exception {
        try {
            if (!url.startsWith("rtsp://")) {
                throw new Exception("Need RTSP url");
            }
            this.podUrl = url;

            // java.net.URL has no rtsp handler and would throw MalformedURLException, so the
            // scheme is swapped to http just to parse out the host.
            URL u = new URL( url.replace("rtsp", "http") );
            this.host = u.getHost();
        } catch (Exception e) {
            Log.d(TAG, "caught exception " + e);
            throw e;
        }
    }

    /**
     * Encodes the string as UTF-8 bytes and wraps them in a reader that decodes with the platform
     * default charset. It returns null only if UTF-8 encoding fails, and a null input throws.
     */
    private static Reader stringToReader(String inString) {
        String charset = "UTF-8";
        InputStreamReader reader = null;
        byte[] bytes = null;

        try {
            bytes = inString.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (bytes != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            reader = new InputStreamReader(stream);
        }

        return reader;
    }

    /**
     * In async mode this returns true as soon as the request is queued, because the outcome
     * reaches the handler. In sync mode it is true only for a non-null body with status 200.
     * Example: HIGH sends br=1500.
     */
    public boolean setBitrate(bitRateEnum bRate, AsyncHttpResponseHandler ra) {
        int bitrate = 1000;

        switch (bRate)
        {
            case LOW:
                bitrate = 500;
                break;

            case MEDIUM:
                bitrate = 1000;
                break;

            case HIGH:
                bitrate = 1500;
                break;

            default:
                break;
        }

        // Setters and getters share this endpoint; the br value selects the action, a number to
        // set or "get" to read.
        String url = "http://" + host + "/cgi-bin/calibration/setCamParams";
        RequestParams params = new RequestParams();
        params.put("br", "" + bitrate);

        Log.d(TAG, "setBitrate: url: " + url + " bitrate = " + bitrate);
        if (ra == null) {
            // This client's onRequestFailed override returns null, which the null check below
            // treats as failure.
            SyncHttpClient _client = CameraSettings.getSyncClient();
            String response = _client.get(url, params);
            if (response != null && _client.getResponseCode() == 200) return true;
            else return false;
        }
        else {
            AsyncHttpClient _client = CameraSettings.getClient();
            _client.get(url, params, ra);
            return true;
        }
    }

    /**
     * Example: {"br":"1000"} parses to 1000, which maps to MEDIUM. A missing key leaves br.br
     * null, and parseInt throws, giving LOW. Empty input makes Gson return null, so br.br throws
     * and is caught, also giving LOW.
     */
    public bitRateEnum responseToBitRate(String inString) {
        Reader reader = CameraSettings.stringToReader(inString);
        bitRateEnum bre;

        if (reader != null) {
            BitrateDataSource br = gson.fromJson(reader, BitrateDataSource.class);

            try {
                int bitrate = Integer.parseInt(br.br);
                bre = bitrateToBitrateEnum(bitrate);
            }
            catch (Exception e) {
                bre = bitRateEnum.LOW;
            }
        } else {
            bre = bitRateEnum.LOW;
        }

        return bre;
    }

    /**
     * LOW is returned both on sync failure and in async mode, where the request has only been
     * queued. An async handler gets the raw body, which responseToBitRate can convert.
     */
    public bitRateEnum getBitrate(AsyncHttpResponseHandler ra) {
        String url = "http://" + host + "/cgi-bin/calibration/setCamParams";
        RequestParams params = new RequestParams();
        params.put("br", "get");
        bitRateEnum bre = bitRateEnum.LOW;

        Log.d(TAG, "getBitrate: url: " + url);
        if (ra == null) {
            SyncHttpClient _client = CameraSettings.getSyncClient();
            String response = _client.get(url, params);
            if (response != null && _client.getResponseCode() == 200) {
                bre = responseToBitRate(response);
            }
        }
        else {
            AsyncHttpClient _client = CameraSettings.getClient();
            _client.get(url, params, ra);
        }

        return bre;
    }

    /**
     * Thresholds sit midway between the 500/1000/1500 settings: 749 is LOW, 750 is MEDIUM, 1250
     * and up is HIGH. Zero or negative values fall to LOW.
     */
    private bitRateEnum bitrateToBitrateEnum(int bitrate) {
        if (bitrate > 0 && bitrate < 750) {
            return bitRateEnum.LOW;
        }
        else if (bitrate >= 750 && bitrate < 1250) {
            return bitRateEnum.MEDIUM;
        }
        else if (bitrate >= 1250) {
            return bitRateEnum.HIGH;
        }
        else return bitRateEnum.LOW;
    }

    /**
     * Same sync/async contract as setBitrate. Example: E1 sends exp=C0.
     */
    public boolean setExposure(exposureEnum code, AsyncHttpResponseHandler ra) {
        String exposure = getExposureCode(code);
        String url = "http://" + host + "/cgi-bin/calibration/setCamParams";
        RequestParams params = new RequestParams();
        params.put("exp", "" + exposure);

        Log.d(TAG, "setExposure: url: " + url + " bitrate = " + exposure);
        if (ra == null) {
            SyncHttpClient _client = CameraSettings.getSyncClient();
            String response = _client.get(url, params);
            if (response != null && _client.getResponseCode() == 200) return true;
            else return false;
        }
        else {
            AsyncHttpClient _client = CameraSettings.getClient();
            _client.get(url, params, ra);
            return true;
        }
    }

    /**
     * Example: {"exp":"C0"} gives E1. A missing key passes null to parseInt inside
     * getExposureEnum, which catches it and returns E4. Empty input makes Gson return null, and
     * the resulting exception is caught here, also giving E4.
     */
    public exposureEnum responseToExposureEnum(String inString) {
        Reader reader = CameraSettings.stringToReader(inString);
        exposureEnum ee;

        if (reader != null) {
            ExposureDataSource exp = gson.fromJson(reader, ExposureDataSource.class);

            try {
                String exposure = exp.exp;
                ee = getExposureEnum(exposure);
            }
            catch (Exception e) {
                ee = exposureEnum.E4;
            }
        } else {
            ee = exposureEnum.E4;
        }

        return ee;
    }

    /**
     * E4 comes back on sync failure and in async mode alike; an async handler can pass the body to
     * responseToExposureEnum.
     */
    public exposureEnum getExposure(AsyncHttpResponseHandler ra) {
        String url = "http://" + host + "/cgi-bin/calibration/setCamParams";
        RequestParams params = new RequestParams();
        params.put("exp", "get");
        exposureEnum ee = exposureEnum.E4;

        Log.d(TAG, "getExposure: url: " + url);
        if (ra == null) {
            SyncHttpClient _client = CameraSettings.getSyncClient();
            String response = _client.get(url, params);
            if (response != null && _client.getResponseCode() == 200) {
                ee = responseToExposureEnum(response);
            }
        }
        else {
            AsyncHttpClient _client = CameraSettings.getClient();
            _client.get(url, params, ra);
        }

        return ee;
    }

    /**
     * Inverse of getExposureEnum; the default branch is not reached for a non-null enum.
     */
    private String getExposureCode(exposureEnum code) {
        String s;

        switch(code) {
            case E0:
                s = "80";
                break;
            case E1:
                s = "C0";
                break;
            case E2:
                s = "D0";
                break;
            case E3:
                s = "F0";
                break;
            case E4:
                s = "01";
                break;
            case E5:
                s = "20";
                break;
            case E6:
                s = "40";
                break;
            case E7:
                s = "60";
                break;
            case E8:
                s = "7F";
                break;
            default:
                s = "01";
                break;
        }


        return s;
    }

    /**
     * Parsing in base 16 ignores case and leading zeros, so "c0" and "C0" both give E1, and "1"
     * and "01" both give E4. Unknown or unparsable codes also give E4, so a genuine E4 reply
     * cannot be told apart from bad input.
     */
    private exposureEnum getExposureEnum(String exp) {
        exposureEnum ee;

        try {
            int code = Integer.parseInt(exp, 16);
            switch (code) {
                case 0x80:
                    ee = exposureEnum.E0;
                    break;
                case 0xC0:
                    ee = exposureEnum.E1;
                    break;
                case 0xD0:
                    ee = exposureEnum.E2;
                    break;
                case 0xF0:
                    ee = exposureEnum.E3;
                    break;
                case 0x01:
                    ee = exposureEnum.E4;
                    break;
                case 0x20:
                    ee = exposureEnum.E5;
                    break;
                case 0x40:
                    ee = exposureEnum.E6;
                    break;
                case 0x60:
                    ee = exposureEnum.E7;
                    break;
                case 0x7F:
                    ee = exposureEnum.E8;
                    break;
                default:
                    ee = exposureEnum.E4;
            }
        }
        catch (Exception e) {
            ee = exposureEnum.E4;
        }
        return ee;
    }

    public String getRtspUrl() {
        return podUrl;
    }

    /**
     * Connect and each read are each bounded by timeoutMsec, so the total wait can exceed it. A
     * reply without "200 OK", for example a 401, counts as unreachable even though the camera
     * answered. Any exception, including a timeout, yields false.
     */
    public boolean isCameraConnected(int timeoutMsec) {
        Socket s = new Socket();
        boolean reachable = false;

        try {
            URL u = new URL( podUrl.replace("rtsp", "http") );
            // getPort returns -1 when the URL names no port; 554 is the standard RTSP port.
            int port = (u.getPort() == -1 ? 554 : u.getPort());
            Log.d(TAG, "isCameraConnected: host " + u.getHost() + " port " + port);
            s.setSoTimeout(timeoutMsec);
            s.connect(new InetSocketAddress(u.getHost(), port), timeoutMsec);
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            s.setTcpNoDelay(true);
            s.setSoTimeout(timeoutMsec);

            String resp = "";

            /* send a query and see if we get a response */
            String req = "DESCRIBE " + podUrl + " RTSP/1.0\r\nCSeq: 1\r\n\r\n";

            Log.d(TAG, "isCameraConnected: requesting " + req);
            os.write(req.getBytes());

            // Chunks are appended to resp before searching, because "200 OK" may be split across
            // two reads.
            byte b[] = new byte[256];

            for (;;) {
                int lenRead = is.read(b);

                // A read returns -1 once the peer closes the connection, which ends the wait
                // without a match.
                if (lenRead <= 0) {
                    break;
                }

                resp += new String(b, 0, lenRead);

                if (resp.contains("200 OK")) {
                    reachable = true;
                    break;
                }
            }

            if(reachable) {
                Log.d(TAG, "isCameraConnected: " + podUrl + " is reachable");
            } else {
                Log.d(TAG, "isCameraConnected: " + podUrl + " is *not* reachable");
            }


        } catch(Exception e) {
            Log.e(TAG, "isCameraConnected: caught exception " + e.getMessage(), e);
        } finally {
            // Close errors are ignored so they cannot change the result already computed.
            try {s.close();} catch(Exception e) {}
        }
        return reachable;
    }


    /* The following code is for camera bitmap unwrapping */
    
    private static class unwrapInfo {
        /**
         * Output bitmap width and height, plus the divisor that maps a 1920-pixel-wide reference
         * layout onto the actual input width.
         */
        int w;
        int h;
        double scale;
    };
    
    /**
     * Pixel rectangle: top-left corner x,y and size w,h.
     */
    private static class rect {
        int x;
        int y;
        int w;
        int h;
    };
    
    /**
     * In the reference layout the output is 1888+792 = 2680 wide and 540 tall. Example:
     * wrappedWidth 960 gives scale 2, so the output is 944+396 = 1340 by 270. The scale is capped
     * at 12, which is reached for inputs narrower than 160 pixels.
     */
    private static unwrapInfo getUnwrapInfo(int wrappedWidth) {
        unwrapInfo i = new unwrapInfo();
        
        double _scale = 1920.0 / wrappedWidth;
        
        if (_scale > 12.0)
            _scale = 12.0;
        
        i.w = (int) ((1888.0/ _scale) + (792.0/_scale)); /* output width is sum of areas width */
        i.h = (int) (540.0  / _scale); /* output height is the height of one area */
        i.scale = _scale;

        return i;
    }
    
    /**
     * The bottom band starts at row 540/scale, directly under the top band. Example at scale 2:
     * the bands are (0,0,944,270) and (16,270,396,270).
     */
    private static rect[] getUnwrapSourceRectangles(double scale) {
        int nRect = 2;
        
        rect src[] = new rect[nRect];
        
        for (int k = 0; k < nRect; k++) {
            src[k] = new rect();
        }
        
        src[0].x = 0;
        src[0].y = 0;
        src[0].w = (int) (1888.0 / scale);
        src[0].h = (int) (540.0 / scale);
        
        src[1].x = (int) (32.0 / scale);  /* skip 32 pixels to cut out the line dividing the two images in the input */
        src[1].y = (int) (540.0 / scale);
        src[1].w = (int) (792.0 / scale);
        src[1].h = (int) (540.0 / scale);
        
        return src;
    }
    
    /**
     * The second band sits on row 0 immediately to the right of the first, so the two bands form
     * one wide strip.
     */
    private static rect[] getUnwrapDestRectangles(double scale) {
        int nRect = 2;
        
        rect dst[] = new rect[nRect];
        
        for (int k = 0; k < nRect; k++) {
            dst[k] = new rect();
        }
        
        dst[0].x = 0;
        dst[0].y = 0;
        dst[0].w = (int) (1888.0 / scale);
        dst[0].h = (int) (540.0 / scale);
        
        dst[1].x = (int) (1888.0 / scale);  
        dst[1].y = 0;
        dst[1].w = (int) (792.0 / scale);
        dst[1].h = (int) (540.0 / scale);
        
        return dst;
    }
    
    /**
     * Both arrays are row-major, with pixel (x,y) at index x + y*width. Each row is one arraycopy,
     * and both offsets then advance by their own stride. Example at scale 2 with inW 960: the
     * second source rectangle starts at 16 + 270*960 = 259216. A mismatch aborts all remaining
     * copies and leaves those output pixels 0. Rectangles reaching past either array make
     * arraycopy throw.
     */
    private static void copyRectangles(int _in[], int inW, int _out[], int outW, rect src[], rect dst[]) {
        if (!(src.length == dst.length)) {
            Log.d(TAG, "copyRectangles: invalid length of src rect (" + src.length + ") and dst rect (" + dst.length + ")");
            return;
        }

        for (int r = 0; r < src.length; r++) {
            int _swidth = src[r].w;
            int _sheight = src[r].h;
            int _dwidth = dst[r].w;
            int _dheight = dst[r].h;
            int _srcx = src[r].x;
            int _srcy = src[r].y;
            int _dstx = dst[r].x;
            int _dsty = dst[r].y;
            
            if (!((_swidth == _dwidth) && (_sheight == _dheight))) {
                Log.d(TAG, String.format("copyRectangles: nonmatching wxh src:%dx%d, dst:%dx%d\n", _swidth, _sheight, _dwidth, _dheight));
                return;
            }
            
            int _src_off = _srcx + (_srcy * inW);
            int _dst_off = _dstx + (_dsty * outW);

            Log.d(TAG, String.format("copyRectangles: copying from src: %d,%d of size %dx%d to dst: %d,%d\n", _srcx, _srcy, _swidth, _sheight, _dstx, _dsty));
 
            for (int y = 0; y < _dheight; y++) {
                System.arraycopy(_in, _src_off, _out, _dst_off, _dwidth);
                _dst_off += outW;
                _src_off += inW;
            }
        }
    }

    /**
     * The output size depends only on the input width, so the input must be at least 2*540/scale
     * rows tall. The output reuses the input's bitmap config.
     */
    public static Bitmap unwrapBitmap(Bitmap in) {
        int inW = in.getWidth();
        int inH = in.getHeight();

        int inPixels[] = new int[inW * inH];

        in.getPixels(inPixels, 0, inW , 0, 0, inW, inH);

        unwrapInfo i = getUnwrapInfo(inW);

        int outPixels[] = new int[i.w * i.h];

        rect src[] = getUnwrapSourceRectangles(i.scale);
        rect dst[] = getUnwrapDestRectangles(i.scale);

        copyRectangles(inPixels, inW, outPixels, i.w, src, dst);

        Bitmap out = Bitmap.createBitmap(outPixels, i.w, i.h, in.getConfig());

        return out;
    }

    /**
     * Each call builds a new client with basic auth and a 10-second timeout; nothing is reused
     * between requests.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient c = new AsyncHttpClient();
        c.setBasicAuth("appuser", "<CAMERA_PASSWORD>");
        c.setTimeout(10000);
        return c;
    }

    /**
     * Basic auth and the 10-second timeout match getClient. The onRequestFailed override makes a
     * failed request return null, which callers check for.
     */
    private static SyncHttpClient getSyncClient() {
        SyncHttpClient c = new SyncHttpClient() {
            @Override
            public String onRequestFailed(Throwable throwable, String s) {
                return null;
            }
        };
        c.setBasicAuth("appuser", "<CAMERA_PASSWORD>");
        c.setTimeout(10000);
        return c;
    }

    public static final String getVersion() {
        return version;
    }

}
