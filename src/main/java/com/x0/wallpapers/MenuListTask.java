/*
 * Downloads the category list JSON with Volley and turns each entry into a MenuListItem for the
 * drawer menu. A task makes one request per execute call and reports exactly once through its
 * listener. It reports nothing if it was canceled first. Failures are reported as an empty list,
 * so the caller tells success from failure only by the list's size.
 */
package com.x0.wallpapers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MenuListTask {

    private RequestQueue mQueue;
    private MenuListTaskListener mListener;
    private boolean isCanceled = false;

    interface MenuListTaskListener {
        void onComplete(ArrayList<MenuListItem> result);
    }

    public MenuListTask(Context context, MenuListTaskListener listener){
        // Each task creates its own request queue, so every execute call uses a new queue. It is
        // stopped once the request has its answer, or when the task is canceled.
        mQueue = Volley.newRequestQueue(context);
        mListener = listener;
    }

    /**
     * Sends the request without blocking; the result comes back later through the listener.
     */
    void execute() {
        final String requestURL = "http://media.example/images/menu.json";

        // Both callbacks share this list; the error path passes it on while it is still empty.
        final ArrayList<MenuListItem> menuList = new ArrayList<>();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestURL,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(final JSONObject response) {
                        // The queue is stopped before anything else, since the task never sends a
                        // second request.
                        mQueue.stop();
                        if (!isCanceled) {
                            try {
                                // The expected form is an object whose "category" array holds
                                // objects with "id", "name" and "count". Any missing key or wrong
                                // type throws JSONException.
                                final JSONArray categoryList = response.getJSONArray("category");
                                for (int i = 0; i < categoryList.length(); i++) {
                                    final JSONObject category = (JSONObject) categoryList.get(i);
                                    final int id = category.getInt("id");
                                    final String name = category.getString("name");
                                    final int count = category.getInt("count");

                                    menuList.add(createItem(id, name, count));
                                }
                            } catch (JSONException e) {
                                // do nothing
                            }

                            mListener.onComplete(menuList);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mQueue.stop();
                        if (!isCanceled) {
                            // 空のリストを渡して失敗を通知する
                            mListener.onComplete(menuList);
                        }
                    }
                }
        );

        mQueue.add(request);
    }

    /**
     * After this call neither callback notifies the listener, even if a response is already in
     * flight.
     */
    void cancel() {
        isCanceled = true;
        mQueue.stop();
    }

    /**
     * Copies the three parsed values into a new MenuListItem through its setters.
     */
    private MenuListItem createItem(int id, String title, int count) {
        final MenuListItem item = new MenuListItem();
        item.setId(id);
        item.setTitle(title);
        item.setCount(count);

        return item;
    }
}
