/*
 * Shows the issues stored in the local database as a grid, with the first issue featured in a
 * header above it. onCreateView reads the list once from DBHelper, fills the header from element 0
 * and gives the remaining issues to the grid adapter. Because of that split, grid position p maps
 * to list index p + 1 in onItemClick. Tapping the header image or a grid cell opens PagesActivity
 * with the issue's ID under the key "ISSUE". Pulling down to refresh starts ServiceCalls.getItems,
 * which fetches the issues again from the server.
 */
package com.taltevia.sportmagazine.app.Fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.sportmagazine.app.DBHelper;
import com.taltevia.sportmagazine.app.DownloadManager;
import com.taltevia.sportmagazine.app.GeneralAdapter;
import com.taltevia.sportmagazine.app.Issue;
import com.taltevia.sportmagazine.app.IssueGridView;
import com.taltevia.sportmagazine.app.Item;
import com.taltevia.sportmagazine.app.PagesActivity;
import com.taltevia.sportmagazine.app.R;
import com.taltevia.sportmagazine.app.ServiceCalls;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class IssueListFragment extends Fragment  implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
 	
	/**
	 * Filled once in onCreateView and never reordered. Index 0 is the featured header issue and
	 * indices 1 and up back the grid, which is the order the position arithmetic in onItemClick
	 * depends on.
	 */
	private ArrayList<Issue> issues;
	private ArrayList<Item> mItems;
	private ImageView headerImageView;
	private DBHelper db;
	LayoutInflater inflater;	
	/**
	 * Assigned only when a download is started, from the header button or from the dialog; each
	 * start creates a new manager that replaces the previous reference.
	 */
	private DownloadManager downloadManager;
	
	
	public IssueListFragment(){
		
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
	@Override
	public void onActivityCreated( @Nullable Bundle savedInstanceState ){
	
		super.onActivityCreated( savedInstanceState );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		

	    this.inflater = inflater;    
	    
	    // Getting the issues from database
	    db = new DBHelper(getActivity());
	    // A null result skips the whole block below, so the view comes back with an empty header
	    // and no adapter on the grid.
	    issues = db.getIssues();
	    db.close();
	    
	    mItems = new ArrayList<Item>();
	    
		View fragmentView = inflater.inflate(R.layout.fragment_gridview, container, false);		
		GridViewWithHeaderAndFooter gridView = (GridViewWithHeaderAndFooter) fragmentView.findViewById(R.id.gridview);
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		// Attaching a header to the gridview
		View header = inflater.inflate(R.layout.gridview_header, null);
		gridView.addHeaderView(header);		
		
		gridView.setOnItemClickListener(this);		
	   
	    // Header view content
	    headerImageView = (ImageView) header.findViewById(R.id.ivIcon);
	    TextView headerHeading = (TextView) header.findViewById(R.id.tvTitle);
	    TextView headerContent = (TextView) header.findViewById(R.id.description);
	    TextView help = (TextView) header.findViewById(R.id.instruction_help);
	    Button headerButton = (Button) header.findViewById(R.id.header_button);
	    headerButton.setVisibility(View.GONE); // Getting rid of the button	   
	   
	    if (issues != null) {
	    	 	
	    	// If there is an issues list
	    	// Get the first one to be featured on top 
	    	final Issue firstIssue = issues.get(0);
	    
		    // Displaying the featured issue's image
		    firstIssue.updateImageView(headerImageView);
		    
		    // The listener captures firstIssue, so it always opens the issue that was first when
		    // the view was built, even after a refresh changes the database.
		    headerImageView.setOnClickListener(new View.OnClickListener() {
		    	
				@Override
				public void onClick(View v) {
			    	Intent in = new Intent(getActivity(), PagesActivity.class);
			    	// Only the ID travels in the intent, under the same "ISSUE" key that
			    	// onItemClick uses.
			    	in.putExtra("ISSUE", firstIssue.getID());
			    	
			    	 startActivity(in);
				}
			});
		    
		    headerHeading.setText("New");
		    help.setVisibility(View.GONE);
		    
		    // Null and empty content both get the fixed teaser line instead of decoded text.
		    if (firstIssue.getContent() == null || firstIssue.getContent().isEmpty()) {
		    	headerContent.setText("Check out our brilliant featured issue this week.");
		    } else{
		    	// The content is decoded twice. The first pass turns escaped entities into markup
		    	// and the second renders it: "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>", then bold
		    	// x.
		    	headerContent.setText(Html.fromHtml(Html.fromHtml(firstIssue.getContent()).toString()));
		    }
		    
		    // Checking if the issue is already downloaded
		    if(firstIssue.isDownloaded()){		    	
		    	headerButton.setVisibility(View.GONE);
		    }else{
		    	headerButton.setText("Free");
		    	headerButton.setOnClickListener(new View.OnClickListener() {
			    	
					@Override
					public void onClick(View v) {
						// The download is started only for issues that carry pages; otherwise the
						// user just sees a short toast.
						if(firstIssue.hasPages()){
				    		downloadManager = new DownloadManager(getActivity());
				    		downloadManager.downloadIssue(firstIssue, true);
				    	}else{
				    		Toast.makeText(getActivity(), "No pages to download", Toast.LENGTH_SHORT).show();
				    	}
					}
					
				});
		    }
		    
		    
		    // Adding other issues to the grid view items list
		    for(int i = 1; i < issues.size(); i++){
		    	mItems.add(new IssueGridView(issues.get(i)));
		    }
		    
		    // The adapter gets the application context rather than the activity.
		    GeneralAdapter adapter = new GeneralAdapter(getActivity().getApplicationContext(), mItems);
		    gridView.setAdapter(adapter);
	    }
	    
	    return fragmentView;
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Example: tapping the first grid cell gives position 0, which opens issues[1], the second
		// issue in the stored list.
		Issue selectedIssue = issues.get(position + 1); // Adding one as the first one is shown at the header
		
		Intent in = new Intent(getActivity(), PagesActivity.class);
    	in.putExtra("ISSUE", selectedIssue.getID());
    	
    	 startActivity(in);
	}
	
	/**
	 * The two-argument AlertDialog.Builder constructor, which takes a theme, needs API level 11,
	 * hence the TargetApi annotation. OK starts a download only for issues with pages and
	 * otherwise shows a toast; Cancel only dismisses the dialog.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showDialog(final Issue issue){
		    	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
    
	    	builder.setTitle("Download");
	           
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                	
                	// Instantiating DownloadManager Class
                	if(issue.hasPages()){
                		downloadManager = new DownloadManager(getActivity());
                    	downloadManager.downloadIssue(issue, true);
                	}else{
                		Toast.makeText(getActivity(), "No pages to download", Toast.LENGTH_SHORT).show();
                	}
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                	// Do nothing
                }
            });
           
            AlertDialog alert = builder.create();
            
            alert.show();
		    
	}


	@Override
	public void onRefresh() {
		// Fetching all issues from web server
		ServiceCalls sC = new ServiceCalls(getActivity());
		// getItems returns right away, because the fetch runs in an AsyncTask.
		sC.getItems();
		// The fetch shows its own result (the issue list anew, or the failure dialog), so the pull's
		// indicator is turned off once the fetch has started.
		((SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh)).setRefreshing(false);
	}
	
	

	
}
