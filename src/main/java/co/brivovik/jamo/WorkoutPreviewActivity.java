/*
 * Shows one workout passed in the launching Intent and lets the user act on it. onCreate fills a
 * list header with the workout's pictures, author, date, description, like and comment counts and
 * like button, then attaches a CommentAdapter backed by mComments. Comments arrive one page at a
 * time: loadComments fetches a page, and the adapter calls it again each time the last row is
 * drawn, until no next-page URL is left. The click handlers start other activities, send a like or
 * unlike request, post a comment from a dialog, or send a play command before opening the player.
 */
package co.brivovik.jamo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.brivovik.jamo.model.Workout;
import co.brivovik.jamo.model.WorkoutComment;
import co.brivovik.jamo.util.AuthStringRequest;
import co.brivovik.jamo.util.MultipartRequest;
import co.brivovik.jamo.util.Util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class WorkoutPreviewActivity extends Activity {
    /**
     * Used as the log tag in every Log call in this class, including those inside the adapter and
     * the request listeners.
     */
    private String TAG = this.getClass().getSimpleName();
    private Workout mWorkout;
    private Button mLikeBtn;
    private TextView mCount;
    private CommentAdapter mAdapter;
    /**
     * The adapter is built on this same list object, so adding to it and then calling
     * notifyDataSetChanged is how new comments reach the screen.
     */
    private ArrayList<WorkoutComment> mComments = new ArrayList<WorkoutComment>();
    /**
     * Holds the next-page URL from the last comment response; null before the first load and again
     * once the last page has been read.
     */
    private String mNextComment = null;
    /**
     * Set while a comment request is in flight so repeated getView calls on the last row do not
     * queue duplicate requests.
     */
    private boolean mCommentLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_preview);
        Intent intent = getIntent();

        // Every later step dereferences mWorkout and mWorkout.user, so the caller must put a
        // Workout under the key "workout".
        mWorkout = (Workout)intent.getSerializableExtra("workout");

        ListView list = (ListView)findViewById(R.id.detailList);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the list as parent but attachToRoot false gives the header the list's
        // layout params without adding it as a child; addHeaderView then places it above the
        // comment rows.
        View header = inflater.inflate(R.layout.activity_workout_preview_header, list, false);
        list.addHeaderView(header);

        ImageLoader imageLoader = ((MyApplication)getApplication()).getImageLoader();
        NetworkImageView workoutPic = (NetworkImageView) findViewById(R.id.detailWorkoutPic);
        workoutPic.setImageUrl(mWorkout.getImageURL(), imageLoader);
        NetworkImageView authorPic = (NetworkImageView) findViewById(R.id.detailAuthorPic);
        authorPic.setImageUrl(mWorkout.user.getProfileURL(), imageLoader);

        TextView authorname = (TextView) findViewById(R.id.detailAuthorName);
        authorname.setText("@"+mWorkout.user.username);

        TextView timeLabel = (TextView) findViewById(R.id.detailTime);
        // The trailing 'Z' is matched as literal text, so the parsed time is read in UTC. Only the
        // day in the device's time zone is shown.
        DateFormat idf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        idf.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat odf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        try {
            // If date_added is missing or not in the expected form, parse throws, the error is
            // logged and the label keeps its layout text.
            Date workoutDate = idf.parse(mWorkout.date_added);
            timeLabel.setText(odf.format(workoutDate));
        } catch (Exception e) {
            Log.e(TAG, "workout date exception "+ e);
        }

        TextView description = (TextView) findViewById(R.id.detailDescription);
        description.setText(mWorkout.details);

        mCount = (TextView) findViewById(R.id.detailCount);
        // With numLikes 3 and numComments 5 this reads "3 " plus the detail_likes string, then " -
        // 5 " plus the detail_comments string. The same text is rebuilt after each like or unlike.
        mCount.setText(mWorkout.numLikes+" "+getResources().getString(R.string.detail_likes)
                +" - "+mWorkout.numComments+" "+getResources().getString(R.string.detail_comments));


        mLikeBtn = (Button)findViewById(R.id.detailLikeBtn);
        if (mWorkout.likedByMe) {
            Drawable img = getResources().getDrawable(R.drawable.detail_like_active);
            // setCompoundDrawables draws a drawable only within the bounds already set on it, so
            // the 26 by 24 pixel bounds must be set first; the like handlers repeat this for the
            // same reason.
            img.setBounds(0,0,26,24);
            mLikeBtn.setCompoundDrawables(img, null, null, null);
        } else {
            Drawable img = getResources().getDrawable(R.drawable.detail_like);
            img.setBounds(0,0,26,24);
            mLikeBtn.setCompoundDrawables(img, null, null, null);
        }

        mAdapter = new CommentAdapter(this, mComments );
        list.setAdapter(mAdapter);

        // load comments
        loadComments();
    }

    /***************************************************************************************
     - load the next page of comments
     ***************************************************************************************/
    private void loadComments() {
        String url = mNextComment;
        // The first page is requested only when no next URL is stored and nothing has been loaded
        // yet. After a page comes back with no next URL, url stays null and the method returns.
        if (mNextComment == null && mComments.size() == 0) {
            url = "https://app.example/a/workouts/"+mWorkout.id+"/comments/";
        }

        if (url == null || mCommentLoading) {
            return;
        }

        // The flag is cleared in both the success and error listeners, so a failed request leaves
        // mNextComment unchanged and the next draw of the last row tries the same page again.
        mCommentLoading = true;
        AuthStringRequest jr = new AuthStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCommentLoading = false;
                        Log.i(TAG, response);
                        // The page is appended and the next URL stored before
                        // notifyDataSetChanged, because the redraw it triggers may call
                        // loadComments again and must see the new URL.
                        mComments.addAll(Util.parseResult(response, "WorkoutComment"));
                        mNextComment = Util.parseResultNext(response, "WorkoutComment");
                        mAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mCommentLoading = false;
                        Log.i(TAG, "error: "+ error.getMessage());
                    }
                }, null);
        ((MyApplication) getApplication()).getRequestQueue().add(jr);
    }

    /***************************************************************************************
     - handle play button click
     ***************************************************************************************/
    public void onPlayClicked(View v) {
        MyApplication myApplication = (MyApplication) this.getApplication();
        // When the screen configuration has changed, the user is sent to ConfigScreenActivity with
        // the workout instead of the player.
        if (myApplication.isScreenConfigChanged()){
            Intent intent = new Intent(this, ConfigScreenActivity.class);
            intent.putExtra("workout", mWorkout);
            this.startActivity(intent);
        } else {
            // Only in the web screen state is a loadPlay command with the workout id and video URL
            // sent ahead of opening the player.
            if (myApplication.mCurrentScreenConfig == MyApplication.ScreenConfigState.ScreenConfiguredWeb) {

                try {
                    JSONObject cmd = new JSONObject();
                    cmd.put("type", "loadPlay");
                    cmd.put("workoutid", mWorkout.id);
                    cmd.put("videoURL", mWorkout.videoURL);
                    ((MyApplication)getApplication()).sendAckedMessage(cmd, true, new Callback() {
                        @Override
                        public void successCallback(String channel, Object response) {
                        }

                        @Override
                        public void errorCallback(String c, PubnubError error) {
                            // Shows the channel string passed to the callback and resets the
                            // shared screen state to ScreenNotConfigured, so the next play click
                            // no longer sends the web command.
                            Toast.makeText(getApplicationContext(), c, Toast.LENGTH_LONG).show();
                            ((MyApplication)getApplication()).mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenNotConfigured;
                        }
                    });
                } catch (Exception e) {
                    // A JSONException from building the command lands here and is only logged; the
                    // player activity below is still started.
                    Log.d(TAG, "preloadWebVideo error "+e);
                }
            }

            // Reached in both screen states once the command call has returned, so WiiActivity
            // opens without checking whether the command went through.
            Intent intent = new Intent(this, WiiActivity.class);
            intent.putExtra("workout", mWorkout);
            this.startActivity(intent);
        }
    }

    /***************************************************************************************
     - handle preview clicked
     ***************************************************************************************/
    public void onPreviewClicked(View v) {
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        intent.putExtra("workout", mWorkout);
        this.startActivity(intent);
    }

    public void onLeaderClicked(View v) {
        Intent intent = new Intent(this, LeaderboardActivity.class);
        intent.putExtra("workout", mWorkout);
        this.startActivity(intent);
    }

    public void onFlagClicked(View v) {

    }

    public void onAuthorClicked(View v) {
        Intent myIntent = new Intent(getApplicationContext(), ProfileActivity.class);
        // The author User object goes to ProfileActivity as an extra, as the workout is passed to
        // the other activities.
        myIntent.putExtra("user", mWorkout.user);
        startActivity(myIntent);
    }

    /***************************************************************************************
     - handle like clicked
     ***************************************************************************************/
    public void onLikeClicked(View v) {
        // likedByMe picks the request: DELETE on the likes/1/ URL to remove the like, POST on the
        // likes URL to add one.
        if ( mWorkout.likedByMe) {
            String url = "https://app.example/a/workouts/" + mWorkout.id +"/likes/1/";
            AuthStringRequest jr = new AuthStringRequest(Request.Method.DELETE, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The icon, likedByMe and numLikes change only after the server
                            // answers with success; on error they stay as they were and the error
                            // is only logged.
                            Drawable img = getResources().getDrawable(R.drawable.detail_like);
                            img.setBounds(0,0,26,24);
                            mLikeBtn.setCompoundDrawables(img, null, null, null);
                            mWorkout.likedByMe = false;
                            // With numLikes 4 this shows 3 in the count label; the comment count
                            // part is rebuilt unchanged.
                            mWorkout.numLikes -= 1;
                            mCount.setText(mWorkout.numLikes + " "+getResources().getString(R.string.detail_likes)
                                    +" - "+mWorkout.numComments+" "+getResources().getString(R.string.detail_comments));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(TAG, "error: "+ error.getMessage());
                        }
                    }, null);
            ((MyApplication) getApplication()).getRequestQueue().add(jr);
        } else {
            String url = "https://app.example/a/workouts/" + mWorkout.id +"/likes/";
            AuthStringRequest jr = new AuthStringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Drawable img = getResources().getDrawable(R.drawable.detail_like_active);
                            img.setBounds(0,0,26,24);
                            mLikeBtn.setCompoundDrawables(img, null, null, null);
                            mWorkout.likedByMe = true;
                            // With numLikes 3 this shows 4 in the count label.
                            mWorkout.numLikes += 1;
                            mCount.setText(mWorkout.numLikes + " "+getResources().getString(R.string.detail_likes)
                                    +" - "+mWorkout.numComments+" "+getResources().getString(R.string.detail_comments));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(TAG, "error: " + error.getMessage());
                        }
                    }, null);
            MyApplication.myApplication.getRequestQueue().add(jr);
        }
    }

    /***************************************************************************************
     - handle comment clicked
     ***************************************************************************************/
    public void onCommentClicked(View v) {
        // The EditText is final so the OK listener can read its text after the dialog closes.
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.detail_comment_title))
                .setView(input)
                .setPositiveButton(getResources().getString(R.string.detail_comment_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        final String comment = input.getText().toString().trim();
                        // After trim, a comment of only spaces is empty and is neither sent nor
                        // added.
                        if (comment.length() == 0)
                            return;

                        String url = "https://app.example/a/workouts/"+mWorkout.id+"/comments/";
                        HashMap<String, String> param = new HashMap<String, String>();
                        // The comment is sent as the "text" field of the multipart POST.
                        param.put("text", comment);
                        MultipartRequest jr = new MultipartRequest(url, null, Request.Method.POST,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // On success the comment is built locally rather than
                                        // reloaded: only text and user are set, with the user
                                        // taken from the application's mMyself.
                                        WorkoutComment newcomment = new WorkoutComment();
                                        newcomment.text = comment;
                                        newcomment.user = MyApplication.myApplication.mMyself;
                                        // Index 0 puts the new comment at the top of the list.
                                        mComments.add(0, newcomment);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.i(TAG, "error: "+ error.getMessage());
                                    }
                                }, param);
                        MyApplication.myApplication.getRequestQueue().add(jr);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.detail_comment_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        // Do nothing.
                    }
                }).show();
    }

    /***************************************************************************************
     - adapter for comment list
     ***************************************************************************************/
    public class CommentAdapter extends ArrayAdapter<WorkoutComment> {

        /**
         * The adapter's context cast to Activity; the constructor throws ClassCastException if
         * given any other Context.
         */
        Activity mContext = null;

        public CommentAdapter(Context context, List<WorkoutComment> values) {
            super(context, R.layout.activity_workout_preview_cell, values);
            this.mContext = (Activity)context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Drawing the last loaded comment asks for the next page; loadComments itself returns
            // at once when a request is running or no pages remain.
            if ( position == mComments.size()-1 ) {
                loadComments();
            }
            // Rows scrolled off screen come back as convertView and are reused instead of inflated
            // again, so every field below must be set on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_workout_preview_cell, parent, false);
            }

            WorkoutComment comment = mComments.get(position);

            ImageLoader imageLoader = ((MyApplication)mContext.getApplication()).getImageLoader();
            NetworkImageView commenterPic = (NetworkImageView) convertView.findViewById(R.id.detailCommenterPic);
            // Each comment must carry a non-null user, since its picture URL and username are read
            // without a check.
            commenterPic.setImageUrl(comment.user.getProfileURL(), imageLoader);

            TextView commenterName = (TextView) convertView.findViewById(R.id.detailCommenterName);
            commenterName.setText("@"+comment.user.username);

            TextView timeLabel = (TextView) convertView.findViewById(R.id.detailCommentTime);
            DateFormat idf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            idf.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateFormat odf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            try {
                Date commentDate = idf.parse(comment.date_added);
                timeLabel.setText(odf.format(commentDate));
            } catch (Exception e) {
                // Clearing the label matters because a recycled row would otherwise still show the
                // previous comment's date.
                timeLabel.setText("");
                Log.e(TAG, "comment date exception "+ e);
            }

            TextView commentLabel = (TextView) convertView.findViewById(R.id.detailComment);
            commentLabel.setText(comment.text);

            return convertView;
        }
    }

}
