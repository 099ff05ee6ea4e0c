package com.raldanor.simplysnap.commissioning;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the lights of one SiteData and reads the list live. After changing mLightData, notify the
 * adapter, because getItemCount and binding read the list directly.
 */
public class LightListAdapter extends RecyclerView.Adapter<LightListAdapter.ViewHolder> {
    private SiteData mSiteData;

    private View.OnClickListener mItemOnClickListener;

    // Provides a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mLightNameTextView;
        public TextView mLightDescriptionTextView;
        public ImageView mBulbImageView;

        public ViewHolder(View v) {
            super(v);
            mLightNameTextView = (TextView) v.findViewById(R.id.lightNameTextView);
            mLightDescriptionTextView = (TextView) v.findViewById(R.id.lightDescriptionTextView);
            mBulbImageView = (ImageView) v.findViewById(R.id.lightListBulbImageView);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public LightListAdapter(SiteData siteData, View.OnClickListener clickListener) {
        // The same listener goes on every row. The listener can find the clicked light through the
        // view tag set in onBindViewHolder.
        mItemOnClickListener = clickListener;
        mSiteData = siteData;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.light_list_item, parent, false);
        // The listener is attached once per created view, not per bind, because recycled views
        // keep it.
        v.setOnClickListener(mItemOnClickListener);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get element type from your dataset at this position
        // replace the contents of the view with that element
        LightData lightData = mSiteData.getLightDataByIndex(position);
        // The tag is reset on every bind so a recycled row always points to the light it now
        // shows.
        holder.itemView.setTag(lightData);
        holder.mLightNameTextView.setText(lightData.mLightName);
        holder.mLightDescriptionTextView.setText(lightData.mLightDescription);
        // Choose bulb image to indicate current status
        if (lightData.mLightExported) {
            holder.mBulbImageView.setImageResource(R.drawable.bulb_grey);
        } else if (lightData.mLightExportErrorMessage.length() > 0) {
            holder.mBulbImageView.setImageResource(R.drawable.upload_error);
        } else {
            holder.mBulbImageView.setImageResource((R.drawable.bulb_orange));
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mSiteData.numLights();
    }
}
