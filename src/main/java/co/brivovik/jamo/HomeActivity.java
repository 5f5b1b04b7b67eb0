/*
 * Shows a pull-to-refresh list of workouts fetched from the server, optionally filtered by a query
 * from a search intent. onRefresh sends a GET as an AuthStringRequest through the application's
 * request queue. Its response replaces mWorkouts and notifies the adapter, so VolleyAdapter always
 * reads the current list. While the list is empty the adapter shows a single placeholder row.
 * onResume sends the user to StartActivity when there is no current user, and returning with
 * request code 1 triggers another refresh.
 */
package co.brivovik.jamo;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import co.brivovik.jamo.login.StartActivity;
import co.brivovik.jamo.model.Workout;
import co.brivovik.jamo.util.AuthStringRequest;
import co.brivovik.jamo.util.Util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.google.sample.castcompanionlibrary.cast.BaseCastManager;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HomeActivity extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener  {
    private String TAG = this.getClass().getSimpleName();

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private LayoutInflater layoutInflater;
	private VolleyAdapter volleyAdapter;
	private ImageLoader mImageLoader;
	private ArrayList<Workout> mWorkouts;
	private VideoCastManager mVideoCastManager;
	private String mQuery;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
     
		setContentView(R.layout.activity_home);
		BaseCastManager.checkGooglePlayServices(this);
		mVideoCastManager = ((MyApplication) getApplication()).getVideoCastManager(this);
		// Tries to resume an earlier cast session when the app starts.
		mVideoCastManager.reconnectSessionIfPossible(this, true, 10);
		
		// Starts empty so the adapter's placeholder row shows until the first response arrives.
		mWorkouts = new ArrayList<Workout>();
		volleyAdapter = new VolleyAdapter();
		layoutInflater = LayoutInflater.from(this);
		
		mImageLoader = ((MyApplication)getApplication()).getImageLoader();
        
        // Set OnRefreshListener on SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_container);
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        
        Intent intent = getIntent();
	    // A search launched from the action bar arrives with ACTION_SEARCH. The query is kept in
	    // mQuery and reused by every later refresh, including pull-to-refresh.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        mQuery = intent.getStringExtra(SearchManager.QUERY);
	    }
        
        // Starts the first fetch. Its response is delivered later, after the list and adapter
        // below are set up.
        onRefresh();
        
 		ListView listActivities = (ListView) findViewById(R.id.homeList);
		listActivities.setAdapter(volleyAdapter);
		listActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				
				// With an empty list, position 0 is the placeholder cell, not a workout, so taps
				// on it are ignored.
				if (mWorkouts != null && mWorkouts.size() != 0){
					Workout workout = mWorkouts.get(position);

					Intent intent = new Intent(getApplicationContext(), WorkoutPreviewActivity.class);
					intent.putExtra("workout", workout);
					startActivity(intent);
				}
			}
		});
	}
	
	
	@Override
	public void onRefresh() {
        Log.i(TAG, "refreshing");
		mSwipeRefreshLayout.setRefreshing(true);

		String url = "https://service.example/a/workouts/";
		if (mQuery != null){
			try {
				// The query is URL-encoded as UTF-8. Example: "core abs" becomes ?search=core+abs.
				// The raw text is used only if that encoding is refused.
				url += "?search=" + URLEncoder.encode(mQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				url += "?search=" + mQuery;
			}
		}
    
		AuthStringRequest jr = new	AuthStringRequest (Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse	(String response) {
						Log.i(TAG, response);
				    	// The parsed list replaces the old one rather than merging with it, so a
				    	// search refresh shows only the matches.
				    	mWorkouts = Util.parseResult(response,  "Workout");
						mSwipeRefreshLayout.setRefreshing(false);
						volleyAdapter.notifyDataSetChanged();

					}},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse	(VolleyError error) {
						Log.i(TAG, "error: " + error.getMessage());
						// On error the previous list is kept and only the spinner stops.
						mSwipeRefreshLayout.setRefreshing(false);
					}
				},
				null //params
			);

		// Add the request to the RequestQueue.
		((MyApplication)getApplication()).getRequestQueue().add(jr);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// With no current user, the user is sent to StartActivity. Request code 1 makes
		// onActivityResult refresh on return, whatever the resultCode is.
		if ( ((MyApplication)getApplication()).mMyself == null){
			Intent intent = new Intent(getApplicationContext(), StartActivity.class);
			startActivityForResult(intent, 1);
			
		} 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case (1) : {
			onRefresh();
			break;
		}
			default:
				break;
		}
	}
	
	public void onAuthorClicked(View view){
		// The tapped view carries its workout as a tag, which getView sets on the author area and
		// the preview button.
		Workout workout = (Workout)view.getTag();
		Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
		intent.putExtra("user", workout.user);
		startActivity(intent);
		
		

	}
	
	public void onPreviewHandler(View view){
    	Workout workout = (Workout)view.getTag();
    	Intent i = new Intent(this, VideoPreviewActivity.class);
    	i.putExtra("workout", workout);
    	startActivity(i);		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
	    MenuItem searchItem = menu.findItem(R.id.home_action_search);
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override		  
	public boolean onOptionsItemSelected(MenuItem item) {		       		    	
		int id = item.getItemId();
		if (id == R.id.menu_profile) {
			
			Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
			intent.putExtra("user", MyApplication.myApplication.mMyself);
			startActivity(intent);

			return true;
		}
		else if (id == R.id.menu_logout) {
			
			// Logout clears the user and reuses the sign-in flow with code 1, so the list is
			// fetched again on return.
			MyApplication.myApplication.clearUser();
			Intent intent = new Intent(getApplicationContext(), StartActivity.class);
			startActivityForResult(intent, 1);

			return true;		
		}			
		return super.onOptionsItemSelected(item);
	}
	
	class VolleyAdapter extends BaseAdapter {

		@Override
		public	int	getCount() {
			// Reports one row when the list is empty so the placeholder cell can render. getItem
			// returns a blank Workout for that row.
			int count = mWorkouts.size();
			if (count == 0) 
				count = 1; 
			return count;
		}

		@Override
		public	Object	getItem(int i) {
			return mWorkouts.size() == 0 ? new Workout () : mWorkouts.get(i);
		}

		@Override
		public	long	getItemId(int i) {
			return 0;
		}

		@Override
		public	View	getView(int i,	View	v,	ViewGroup	vg) {
			
			//Display loading message while we are still fetching.
			if(mWorkouts.size()	==	0)	{
				// The placeholder is inflated fresh and never tagged, so the reuse check below
				// replaces it rather than treating it as a cell. The loading text is set only
				// while refreshing; otherwise the layout's own text stays.
				v = layoutInflater.inflate(R.layout.home_empty_cell,	null);
				TextView	notice = (TextView)v.findViewById(R.id.homeEmptyNotice);
				if (mSwipeRefreshLayout.isRefreshing()){
					notice.setText(R.string.home_loading_notice);
				}
				
			} 
		//The actual	data	has	been	retrieved.
		else	{
				//Try	to	reuse	the	existing	view;	otherwise	
				//create a new one from the XML
				ViewHolder	holder;
				// A recycled view without a tag is a placeholder and must be replaced with a real
				// cell.
				if	(v	==	null	||	v.getTag()	==	null)	{
					v = layoutInflater.inflate(R.layout.home_cell,	null);
					holder	= new ViewHolder(v);
					v.setTag(holder);
				} else {
					holder = (ViewHolder)v.getTag();
				}
				
				final	Workout workout = mWorkouts.get(i);
				
				// onAuthorClicked and onPreviewHandler read these tags back to find the workout.
				v.findViewById(R.id.homeAuthor).setTag(workout);
				holder.previewBtn.setTag(workout);
				holder.workoutPic.setImageUrl(workout.getImageURL(), mImageLoader);
				holder.authorPic.setImageUrl(workout.user.getProfileURL(), mImageLoader);
				holder.workoutName.setText(workout.name);
				holder.authorName.setText("@" + workout.user.username);
				
				// Popular workouts show the featured label. INVISIBLE keeps the row layout the
				// same whether or not the label shows.
				if (workout.popular){
					holder.featured.setVisibility(View.VISIBLE);
				}
				else{
					holder.featured.setVisibility(View.INVISIBLE);
				}
				
				
				
			}
			return	v;	//Return	the	view	we've	constructed
		}

		/**
		 * Holds the cell's child views so that recycled rows skip the lookups.
		 */
		private	class ViewHolder	{
			
			protected	final	NetworkImageView workoutPic;
			protected	final	TextView	workoutName;
			protected	final	NetworkImageView authorPic;
			protected	final	TextView	authorName;
			protected	final TextView	featured;
			protected	final ImageButton previewBtn;
			
			public ViewHolder(View root)	{
				workoutPic = (NetworkImageView)root.findViewById(R.id.homeSongPic);
				workoutName = (TextView)root.findViewById(R.id.homeSongName);
				authorPic = (NetworkImageView)root.findViewById(R.id.homeAuthorPic);
				authorName = (TextView)root.findViewById(R.id.homeAuthorName);
				featured = (TextView)root.findViewById(R.id.homeFeatured);
				previewBtn = (ImageButton)root.findViewById(R.id.homePreviewBtn);
				
			}
		}
    }
}
