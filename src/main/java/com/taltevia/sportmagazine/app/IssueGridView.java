/*
 * Binds one magazine issue to a grid cell through the Item contract. getView reuses the recycled
 * view when it carries this class's tag, and otherwise inflates the cell layout. It then fills in
 * the title, the thumbnail and a price label, which shows "Read" in green once the issue is
 * downloaded. Every instance reports view type 0.
 */
package com.taltevia.sportmagazine.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class IssueGridView implements Item {

    final String TAG = "IssueGridView";
    public Drawable icon;
    public String title;
    private Issue issue;

    public IssueGridView(Drawable icon, String text) {
        this.icon = icon;
        this.title = text;
    }

    public IssueGridView(Issue issue){
        this.issue = issue;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // The tag is this class's own constant, so a view that another item type tagged or left
        // untagged is inflated fresh rather than reused.
        if (convertView == null || convertView.getTag() != TAG) {
            view = inflater.inflate(R.layout.issue_grid_item, null);

            view.setTag(TAG);
        } else {
            view = convertView;
        }

        ImageView icon = (ImageView) view.findViewById(R.id.ivIcon);
        TextView text = (TextView) view.findViewById(R.id.tvTitle);
        TextView price = (TextView) view.findViewById(R.id.price);
        ImageView read = (ImageView) view.findViewById(R.id.read);
        ProgressBar mLoadingImage = (ProgressBar) view.findViewById(R.id.image_loading);

        read.setVisibility(View.GONE);
        // The spinner is hidden only once a thumbnail exists; otherwise it keeps the visibility
        // the view already had.
        if(issue.hasThumb()){
            mLoadingImage.setVisibility(View.GONE);
        }
        if(issue.isDownloaded()){
            price.setText("Read");
            price.setTextColor(0xFF00AA00);
        }else{
            // A recycled cell may still have the green of a downloaded issue: back to the
            // default colour, which the title keeps.
            price.setTextColor(text.getTextColors());
            // An absent or empty price leaves the label with whatever text the view already holds.
            if(issue.getPrice() != null && !issue.getPrice().isEmpty()){
                price.setText(issue.getPrice());
            }
            read.setVisibility(View.GONE);
        }

        // The issue fills the icon view itself.
        issue.updateImageView(icon);
        if(issue.getName() != null){
            text.setText(issue.getName());
        }
        return view;
    }
}
