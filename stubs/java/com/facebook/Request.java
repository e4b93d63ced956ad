// Stand-in for the Facebook SDK 3.x Request: runs Graph requests on local data instead of the network.
// "me" is the open session's stand-in user; a POST keeps its parameters in memory under its path and
// answers a new id; a GET answers {"data": [...]} with what was posted to that path (so "me/friends"
// is empty). A request without an open session fails.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	/**
	 * Static and only ever added to, so every post stays visible to any session while this class
	 * is loaded; the SDK's Graph lives on Facebook's servers instead.
	 */
	private static final Map<String, JSONArray> graph = new HashMap<String, JSONArray>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getError() == null ? user(response.getGraphObject().getInnerJSONObject()) : null, response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getError() == null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						users.add(user(data.optJSONObject(i)));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	public Response executeAndWait() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(190, "An active access token must be used to query information about the current user."));
		}
		try {
			JSONObject result;
			JSONObject user = session.getUser();
			if ("me".equals(graphPath)) {
				result = new JSONObject(user.toString());
			} else if (httpMethod == HttpMethod.POST) {
				JSONObject posted = new JSONObject().put("from", user);
				// A POST with a null Bundle throws NullPointerException here, while the SDK's
				// Request treats null parameters as an empty Bundle.
				for (String key : parameters.keySet()) {
					posted.put(key, parameters.get(key));
				}
				synchronized (graph) {
					if (!graph.containsKey(graphPath)) {
						graph.put(graphPath, new JSONArray());
					}
					posted.put("id", user.getString("id") + "_" + (graph.get(graphPath).length() + 1));
					graph.get(graphPath).put(posted);
				}
				result = new JSONObject().put("id", posted.getString("id"));
			} else {
				synchronized (graph) {
					JSONArray data = graph.get(graphPath);
					result = new JSONObject().put("data", new JSONArray(data != null ? data.toString() : "[]"));
				}
			}
			return new Response(graphObject(result), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(-1, e.toString()));
		}
	}

	void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	private static GraphObject graphObject(final JSONObject json) {
		return new GraphObject() {
			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}

	private static GraphUser user(final JSONObject json) {
		return new GraphUser() {
			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public String getId() {
				return json.optString("id");
			}

			@Override
			public String getName() {
				return json.optString("name");
			}
		};
	}
}
