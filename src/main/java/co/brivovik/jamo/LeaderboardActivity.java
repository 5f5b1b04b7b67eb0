/*
 * Shows the top ten scores for one workout. onCreate reads the Workout passed in the intent and
 * binds a LeaderAdapter over the shared mLeaders list. It then queues a GET request whose success
 * handler appends the parsed leaders and tells the adapter to redraw. The adapter and the request
 * callback both read the same mLeaders instance, so that list must only ever be changed in place,
 * never reassigned.
 */
package co.brivovik.jamo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.brivovik.jamo.model.Workout;
import co.brivovik.jamo.model.WorkoutLeader;
import co.brivovik.jamo.util.AuthStringRequest;
import co.brivovik.jamo.util.Util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LeaderboardActivity extends ActionBarActivity {

    private String TAG = this.getClass().getSimpleName();

    private Workout mWorkout;
    /**
     * The adapter is built over this same instance, so rows appear only because onResponse adds
     * into it and then calls notifyDataSetChanged.
     */
    private List<WorkoutLeader> mLeaders = new ArrayList<WorkoutLeader>();

    public class LeaderAdapter extends ArrayAdapter<WorkoutLeader> {
        Activity mContext;

        public LeaderAdapter(Context context, List<WorkoutLeader> values) {
            super(context, R.layout.leaderboard_cell, values);
            mContext = (Activity) context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View cellView = convertView;
            if (cellView == null) {
                cellView = inflater.inflate(R.layout.leaderboard_cell, parent, false);
            }

            // Reads the outer mLeaders rather than getItem; both refer to the list handed to the
            // constructor in onCreate.
            WorkoutLeader leader = mLeaders.get(position);

            TextView rank = (TextView) cellView.findViewById(R.id.leaderRank);
            // The rank is the 1-based position in the order the response listed the leaders, with
            // no sorting here, so position 0 shows "1".
            rank.setText(Integer.toString(position+1));

            ImageLoader imageLoader = ((MyApplication) mContext.getApplication()).getImageLoader();
            NetworkImageView leaderPic = (NetworkImageView) cellView.findViewById(R.id.leaderPic);
            String url = null;
            // An uploaded picture file wins when it is non-empty, otherwise the Facebook graph
            // picture for facebookId is used; with neither, the row's picture is cleared.
            if (leader.pictureFile != null && leader.pictureFile.length() > 0)
                url = "http://images.example/" + leader.pictureFile;
            else if (leader.facebookId != null)  {
                url = "http://graph.facebook.com/" + leader.facebookId + "/picture?type=square";
            }

            // The url is set on every bind, even when it is null, so a recycled row never keeps
            // the request from its previous leader.
            leaderPic.setImageUrl(url, imageLoader);

            TextView leaderName = (TextView) cellView.findViewById(R.id.leaderName);
            leaderName.setText("@" + leader.username);

            TextView leaderScore = (TextView) cellView.findViewById(R.id.leaderScore);
            leaderScore.setText(Integer.toString(leader.score));

            return cellView;
        }
    }

    private LeaderAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        // The intent must carry a "workout" extra, because its id is read below without a null
        // check.
        mWorkout = (Workout) getIntent().getSerializableExtra("workout");

        ListView list = (ListView) this.findViewById(R.id.leaderList);

        mAdapter = new LeaderAdapter(this, mLeaders);
        list.setAdapter(mAdapter);

        String url = "https://app.example/a/actions/leader/";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The workout id and a limit of 10 are handed to AuthStringRequest as name/value pairs.
        params.add(new BasicNameValuePair("workout_id", Integer.toString(mWorkout.id)));
        params.add(new BasicNameValuePair("limit", "10"));

        AuthStringRequest jr = new AuthStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Appends rather than replaces, so the rows from every successful response
                        // accumulate in the list.
                        mLeaders.addAll(Util.<WorkoutLeader>parseResult(response, "WorkoutLeader"));
                        mAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, and the list stays as it was, empty on first
                        // load.
                        Log.i(TAG, "error: " + error.getMessage());
                    }
                }, params);

        ((MyApplication) getApplication()).getRequestQueue().add(jr);
    }
}
