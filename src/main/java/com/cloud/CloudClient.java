package com.cloud;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Requests to the PanaCast cloud. The conference manager for a user or a pod is asked of the server
 * the app is set to; every other request goes to the conference manager host it names, on the
 * scheme and port of that setting. Operations that take an AsyncHttpResponseHandler hand the raw
 * answer to it; the others parse it and call back the CloudResponseHandler given here, with an
 * error code of that interface on failure.
 */
public class CloudClient
{
	private static final String TAG = CloudClient.class.getSimpleName();
	/**
	 * The library runs every request with the client's one context, where each stores its
	 * connection; two requests at once (an alias and an add_pod) then read each other's, already
	 * released ("Connection has been shut down"). Each gets its own context over the shared one.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected void sendRequest(DefaultHttpClient httpClient, HttpContext shared, HttpUriRequest request,
				String contentType, AsyncHttpResponseHandler h, Context context) {
			super.sendRequest(httpClient, new BasicHttpContext(shared), request, contentType, h, context);
		}
	};
	private static final Gson gson = getGson();
	/**
	 * Texts of the error codes of CloudResponseHandler, by code.
	 */
	private static final String[] ERROR_TEXT = {
			null,
			"Cannot connect to PanaCast. Please check your Internet connection",
			"The meeting is over",
			"Got an invalid response from the Cloud",
			"Camera is currently not connected to the cloud",
			"Camera is currently being used in another meeting"
	};
	/**
	 * The server setting, scheme://host[:port].
	 */
	private static String server = null;

	private final CloudResponseHandler handler;

	public CloudClient(CloudResponseHandler handler)
	{
		this.handler = handler;
	}

	public static void setServer(String url)
	{
		server = url;
	}

	public static Reader stringToReader(String inString)
	{
		return inString == null ? null : new StringReader(inString);
	}

	private static Gson getGson()
	{
		GsonBuilder b = new GsonBuilder();
		b.registerTypeAdapter(PodMgrResponseDataSource.class, new PodMgrDataSourceDeserializer());
		b.registerTypeAdapter(ConfDataSource.class, new ConferenceDeserializer());
		return b.create();
	}

	/**
	 * A conference manager host gets the server setting's scheme and port, since a join link's
	 * host arrives without a port. A null host is the server itself.
	 */
	private static String base(String host)
	{
		URI s = URI.create(server);
		return s.getScheme() + "://" + (host == null ? s.getHost() : host) + (s.getPort() == -1 ? "" : ":" + s.getPort());
	}

	private static String url(String host, String operation)
	{
		return base(host) + "/api/" + operation;
	}

	/**
	 * The link that invites to a conference, in the form StartingActivity takes.
	 */
	public static String getJoinUrl(String confMgr, String confId)
	{
		return base(confMgr) + "/join?mid=" + confId;
	}

	/**
	 * No HTTP status means no answer at all. 404 is an unknown or ended conference, 409 a camera
	 * in use and 410 a disconnected camera.
	 */
	private static int errorCode(Throwable error)
	{
		if (!(error instanceof HttpResponseException))
			return CloudResponseHandler.INTERNET_CONNECTION_ERROR;
		switch (((HttpResponseException) error).getStatusCode()) {
			case 404: return CloudResponseHandler.CONFERENCE_IS_OVER;
			case 409: return CloudResponseHandler.CAMERA_BEING_USED;
			case 410: return CloudResponseHandler.CAMERA_DISCONNECTED;
			default: return CloudResponseHandler.INVALID_RESPONSE;
		}
	}

	// Requests answered to the caller's handler

	public void getConfMgrForPod(String podId, TimeoutAsyncHttpResponseHandler h)
	{
		client.get(url(null, "conference_manager"), new RequestParams("pod_id", podId), h);
	}

	public void getPodInfo(String confMgr, String podId, AsyncHttpResponseHandler h)
	{
		client.get(url(confMgr, "pod_info"), new RequestParams("pod_id", podId), h);
	}

	public void fetchConference(String confMgr, String confId, AsyncHttpResponseHandler h)
	{
		client.get(url(confMgr, "conference"), new RequestParams("conference_id", confId), h);
	}

	public void setPodAlias(String confMgr, String podId, String alias, AsyncHttpResponseHandler h)
	{
		client.post(url(confMgr, "set_pod_alias"), new RequestParams("pod_id", podId, "pod_alias", alias), h);
	}

	public void addPod(String confMgr, String confId, String podId, AsyncHttpResponseHandler h)
	{
		client.post(url(confMgr, "add_pod"), new RequestParams("conference_id", confId, "pod_id", podId), h);
	}

	public void setActivePod(String confMgr, String confId, String sessionId, String podId, String[] allPodIds, AsyncHttpResponseHandler h)
	{
		StringBuilder ids = new StringBuilder();
		for (String id : allPodIds) {
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		client.post(url(confMgr, "set_active_pod"), new RequestParams("conference_id", confId, "session_id", sessionId,
				"pod_id", podId, "pod_ids", ids.toString()), h);
	}

	public void endConference(String confMgr, String confId, String userId, AsyncHttpResponseHandler h)
	{
		client.post(url(confMgr, "end_conference"), new RequestParams("conference_id", confId, "user_id", userId), h);
	}

	public void leaveConference(String confMgr, String confId, String sessionId, AsyncHttpResponseHandler h)
	{
		client.post(url(confMgr, "leave_conference"), new RequestParams("conference_id", confId, "session_id", sessionId), h);
	}

	public void requestIFrame(String confMgr, String podId, AsyncHttpResponseHandler h)
	{
		client.post(url(confMgr, "request_iframe"), new RequestParams("pod_id", podId), h);
	}

	// Requests answered to the CloudResponseHandler

	public void getConfmgrFromUserId(final String userId)
	{
		client.get(url(null, "conference_manager"), new RequestParams("user_id", userId), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				String confMgr = null;
				try {
					confMgr = gson.fromJson(stringToReader(content), ConfMgrResponseDataSource.class).response.conference_manager;
				} catch (RuntimeException e) {
					Log.d(TAG, "getConfmgrFromUserId: cannot parse " + content);
				}
				if (confMgr == null)
					handler.onGetConfmgrFromUserIdFailure(ERROR_TEXT[CloudResponseHandler.INVALID_RESPONSE]);
				else
					handler.onGetConfmgrFromUserIdSuccess(userId, confMgr);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onGetConfmgrFromUserIdFailure(ERROR_TEXT[errorCode(error)]);
			}
		});
	}

	/**
	 * Creates a conference moderated by userId, with the camera podId when it is not null. The new
	 * conference's ID goes to CurrentConferenceInfo; the conference is then fetched for the
	 * moderator's session.
	 */
	public void createConference(final String confMgr, final String userId, String podId)
	{
		RequestParams params = new RequestParams("user_id", userId);
		if (podId != null)
			params.put("pod_id", podId);
		client.post(url(confMgr, "create_conference"), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				String confId = null;
				try {
					confId = gson.fromJson(stringToReader(content), CreateConfREsponseDataSource.class).response.conference_id;
				} catch (RuntimeException e) {
					Log.d(TAG, "createConference: cannot parse " + content);
				}
				if (confId == null) {
					handler.onCreateConferenceFailure(CloudResponseHandler.INVALID_RESPONSE, ERROR_TEXT[CloudResponseHandler.INVALID_RESPONSE], content);
					return;
				}
				CurrentConferenceInfo.getInstance().set_confID(confId);
				client.get(url(confMgr, "conference"), new RequestParams("conference_id", confId, "user_id", userId),
						new ConferenceHandler() {
					@Override
					void onConference(ConfDataSource.ConferenceInfo.ConferenceData c, PodMgrResponseDataSource pods) {
						handler.onCreateConferenceSuccess(pods, c.start_time, c.session_id, c.moderator_id, rtsp(pods),
								c.audio_bridge_sip_info, pods.response.pod_info.length == 0, c.audio_bridge_num);
					}

					@Override
					void onError(int code, String content) {
						handler.onCreateConferenceFailure(code, ERROR_TEXT[code], content);
					}
				});
			}

			@Override
			public void onFailure(Throwable error, String content) {
				int code = errorCode(error);
				handler.onCreateConferenceFailure(code, ERROR_TEXT[code], content);
			}
		});
	}

	public void joinConference(String confMgr, String confId, String userId)
	{
		client.post(url(confMgr, "join_conference"), new RequestParams("conference_id", confId, "user_id", userId),
				new ConferenceHandler() {
			@Override
			void onConference(ConfDataSource.ConferenceInfo.ConferenceData c, PodMgrResponseDataSource pods) {
				handler.onJoinConferenceSuccess(c.start_time, c.session_id, rtsp(pods), pods.response.pod_info.length == 0);
			}

			@Override
			void onError(int code, String content) {
				handler.onJoinConferenceFailure(code, ERROR_TEXT[code], content);
			}
		});
	}

	/**
	 * audioPort carries the cloud's two audio RTP ports, "recvPort;xmitPort", and password the
	 * transcoder's SRTP key. Settings the answer does not hold are null.
	 */
	public void startTranscoder(final String confMgr, final String confId, final String sessionId, final String podId)
	{
		RequestParams params = new RequestParams("conference_id", confId, "session_id", sessionId);
		if (podId != null)
			params.put("pod_id", podId);
		client.post(url(confMgr, "start_transcoder"), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				TranscoderDataSource.Response r = null;
				try {
					r = gson.fromJson(stringToReader(content), TranscoderDataSource.class).response;
				} catch (RuntimeException e) {
					Log.d(TAG, "startTranscoder: cannot parse " + content);
				}
				if (r == null || r.rtsp_url == null || r.audioParams == null) {
					handler.onStartTranscoderFailure(CloudResponseHandler.INVALID_RESPONSE, ERROR_TEXT[CloudResponseHandler.INVALID_RESPONSE], content);
					return;
				}
				TranscoderDataSource.Response.AudioParams a = r.audioParams;
				handler.onStartTranscoderSuccess(confId, sessionId, podId, false, a.audio_ip_addr, null,
						a.audio_rtp_cloud_recv_port + ";" + a.audio_rtp_cloud_xmit_port, r.rtsp_url, null, null, null, null,
						null, null, null, null, null, a.audio_codec, r.auth_token, null);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				int code = errorCode(error);
				handler.onStartTranscoderFailure(code, ERROR_TEXT[code], content);
			}
		});
	}

	/**
	 * The first camera's stream, or "" for a conference without one.
	 */
	private static String rtsp(PodMgrResponseDataSource pods)
	{
		return pods.response.pod_info.length == 0 ? "" : pods.response.pod_info[0].rtsp_url;
	}

	/**
	 * Parses a conference answer, which carries conference_info and pod_info.
	 */
	private abstract static class ConferenceHandler extends AsyncHttpResponseHandler
	{
		abstract void onConference(ConfDataSource.ConferenceInfo.ConferenceData c, PodMgrResponseDataSource pods);

		abstract void onError(int code, String content);

		@Override
		public void onSuccess(String content) {
			ConfDataSource.ConferenceInfo.ConferenceData conf;
			PodMgrResponseDataSource pods;
			try {
				conf = gson.fromJson(stringToReader(content), ConfDataSource.class).response.conference_info;
				pods = gson.fromJson(stringToReader(content), PodMgrResponseDataSource.class);
			} catch (RuntimeException e) {
				Log.d(TAG, "ConferenceHandler: cannot parse " + content);
				onError(CloudResponseHandler.INVALID_RESPONSE, content);
				return;
			}
			onConference(conf, pods);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			onError(errorCode(error), content);
		}
	}

	/**
	 * Runs onTimeout when no answer has come within TIMEOUT_MS of the request's start; an answer
	 * that comes later is dropped.
	 */
	public static class TimeoutAsyncHttpResponseHandler extends AsyncHttpResponseHandler
	{
		private static final long TIMEOUT_MS = 5000;
		private final Runnable onTimeout;
		private final AtomicBoolean answered = new AtomicBoolean(false);
		private Timer timer;

		public TimeoutAsyncHttpResponseHandler(Runnable onTimeout)
		{
			this.onTimeout = onTimeout;
		}

		/**
		 * True only for the first of the answer and the time-out; either stops the timer.
		 */
		private boolean first()
		{
			timer.cancel();
			return answered.compareAndSet(false, true);
		}

		@Override
		protected void sendStartMessage()
		{
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (first())
						onTimeout.run();
				}
			}, TIMEOUT_MS);
			super.sendStartMessage();
		}

		@Override
		protected void sendSuccessMessage(int statusCode, String responseBody)
		{
			if (first())
				super.sendSuccessMessage(statusCode, responseBody);
		}

		@Override
		protected void sendFailureMessage(Throwable e, String responseBody)
		{
			if (first())
				super.sendFailureMessage(e, responseBody);
		}

		@Override
		protected void sendFailureMessage(Throwable e, byte[] responseBody)
		{
			if (first())
				super.sendFailureMessage(e, responseBody);
		}
	}
}
