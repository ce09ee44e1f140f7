/*
 * Lists only the downloaded issues from the local database in a grid, with no header. The list is
 * read once in onCreateView, and each issue becomes one grid cell in the same order, so a grid
 * position is also the list index. Tapping a cell opens PagesActivity with that issue's ID under
 * "ISSUE". Pulling down to refresh starts the same server fetch as the issue list, through
 * ServiceCalls.getItems.
 */
package com.taltevia.sportmagazine.app.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.taltevia.sportmagazine.app.DBHelper;
import com.taltevia.sportmagazine.app.GeneralAdapter;
import com.taltevia.sportmagazine.app.Issue;
import com.taltevia.sportmagazine.app.IssueGridView;
import com.taltevia.sportmagazine.app.Item;
import com.taltevia.sportmagazine.app.PagesActivity;
import com.taltevia.sportmagazine.app.R;
import com.taltevia.sportmagazine.app.ServiceCalls;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class LibraryListFragment extends Fragment  implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
 	
	/**
	 * Read from getDownloadedIssues in onCreateView; its order must match the grid cells for
	 * onItemClick to open the right issue.
	 */
	private ArrayList<Issue> issues;
	private ArrayList<Item> mItems;		
	private DBHelper db;
	
	LayoutInflater inflater;	
	
	public LibraryListFragment(){
		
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
	    
	    // Getting the downloaded issues from database
	    db = new DBHelper(getActivity());
	    // A null result leaves the grid without an adapter, so the screen shows nothing.
	    issues = db.getDownloadedIssues();
	    db.close();
	    
	    mItems = new ArrayList<Item>();
	    
		View fragmentView = inflater.inflate(R.layout.fragment_gridview, container, false);		
		GridViewWithHeaderAndFooter gridView = (GridViewWithHeaderAndFooter) fragmentView.findViewById(R.id.gridview);
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		gridView.setOnItemClickListener(this);		
	   
	   
	    if (issues != null) {	    		    	
		    
		    // Adding the issues to the grid view items list
		    for(int i = 0; i < issues.size(); i++){
		    	mItems.add(new IssueGridView(issues.get(i)));
		    }
		    
		    GeneralAdapter adapter = new GeneralAdapter(getActivity().getApplicationContext(), mItems);
		    gridView.setAdapter(adapter);
	    }
	    
	    return fragmentView;
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent in = new Intent(getActivity(), PagesActivity.class);
    	// No offset is needed here: position 0 is issues[0].
    	in.putExtra("ISSUE", issues.get(position).getID());
    	
    	 startActivity(in);
	}

	@Override
	public void onRefresh() {
		// Fetching all issues from web server
		ServiceCalls sC = new ServiceCalls(getActivity());
		sC.getItems();
		// The fetch shows its own result (the issue list anew, or the failure dialog), so the pull's
		// indicator is turned off once the fetch has started.
		((SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh)).setRefreshing(false);
	}
	
	

	
}
