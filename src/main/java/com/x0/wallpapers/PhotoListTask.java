/*
 * Downloads the list of image names for one search type and id with Volley, and reports them
 * through PhotoListTaskListener. A task makes one request per execute call and gets one answer, or
 * none if canceled first. Network errors and empty responses both arrive as an empty list.
 */
package com.x0.wallpapers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PhotoListTask {

    private boolean isCanceled = false;
    private PhotoListTaskListener mListener;
    private RequestQueue mQueue;

    interface PhotoListTaskListener {
        void onComplete(ArrayList<String> result);
    }

    public PhotoListTask(Context context, PhotoListTaskListener listener){
        mQueue = Volley.newRequestQueue(context);
        mListener = listener;
    }

    void execute(int type, int id){
        // The type and id are sent as query parameters; for example, type 1 with id 5 adds
        // "?type=1&id=5".
        final String requestURL = "http://media.example/images/list.json" + "?type=" + type + "&id=" + id;
        final ArrayList<String> photoList = new ArrayList<>();

        JsonArrayRequest request = new JsonArrayRequest(requestURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // One task makes only one request, so its queue is stopped as soon as an
                        // answer comes.
                        mQueue.stop();
                        if (!isCanceled) {
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    // Each element must be an object with an "image_url" string,
                                    // and only that string is kept.
                                    final JSONObject photo = (JSONObject) response.get(i);
                                    final String image_url = photo.getString("image_url");

                                    photoList.add(image_url);
                                }
                            } catch (JSONException e) {
                                // do nothing
                            }

                            mListener.onComplete(photoList);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mQueue.stop();
                if (!isCanceled) {
                    // 空のリストを渡して失敗を通知する
                    mListener.onComplete(photoList);
                }
            }
        });

        mQueue.add(request);
    }

    /**
     * Once this runs, later responses are dropped without calling the listener.
     */
    void cancel(){
        isCanceled = true;
        mQueue.stop();
    }
}
