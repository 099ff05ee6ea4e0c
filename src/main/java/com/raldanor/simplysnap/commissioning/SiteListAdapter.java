/*
 * Shows the DataManager's sites in RecyclerView rows by index, without a copy of its own, so the
 * owner must send notify calls after changing the list. Each row gets the two listeners passed in,
 * one for the row and one for its menu icon, and finds its site through the row tag. A count badge
 * shows unexported lights in one style, otherwise the total light count in another.
 */
package com.raldanor.simplysnap.commissioning;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SiteListAdapter
        extends RecyclerView.Adapter<SiteListAdapter.ViewHolder>
{
    private DataManager      mDataManager;
    private View.OnClickListener mItemOnClickListener;
    private View.OnClickListener mItemMenuOnClickListener;

    /**
     * Looks up the row's views once and loads both badge backgrounds for each holder, so a bind
     * only swaps drawables.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView mSiteNameTextView;
        public TextView mSiteDescriptionTextView;
        public TextView mSiteLightCountTextView;
        public ImageView mBulbImageView;
        public Drawable mUnexportedBackgroundDrawable;
        public Drawable mExportedBackgroundDrawable;

        public ViewHolder(View v)
        {
            super(v);
            mSiteNameTextView = (TextView) v.findViewById(R.id.siteNameTextView);
            mSiteDescriptionTextView = (TextView) v.findViewById(R.id.siteDescriptionTextView);
            mSiteLightCountTextView = (TextView) v.findViewById(R.id.siteListLightCountTextView);
            mBulbImageView = (ImageView) v.findViewById(R.id.siteListBulbImageView);

            mUnexportedBackgroundDrawable = v.getContext().getResources().getDrawable(R.drawable.unexported_light_count_background);
            mExportedBackgroundDrawable = v.getContext().getResources().getDrawable(R.drawable.exported_light_count_background);
        }
    }

    public SiteListAdapter(DataManager dataManager, View.OnClickListener itemListener, View.OnClickListener menuListener)
    {
        mItemOnClickListener = itemListener;
        mItemMenuOnClickListener = menuListener;
        mDataManager = dataManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.site_list_item, parent, false);
        // Listeners are attached once when the view is created, not on each bind. They find the
        // site through the row tag set in onBindViewHolder.
        v.setOnClickListener(mItemOnClickListener);
        ImageView v2 = (ImageView) v.findViewById(R.id.siteListMenuImageView);
        v2.setOnClickListener(mItemMenuOnClickListener);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        SiteData siteData = mDataManager.getSiteDataByIndex(position);
        holder.mSiteNameTextView.setText(siteData.mSiteName);
        holder.mSiteDescriptionTextView.setText(siteData.mSiteDescription);
        // Set again on every bind, because a recycled holder can show a different site.
        holder.itemView.setTag(siteData);
        // For example, 3 unexported out of 10 lights gives an orange bulb and badge "3". With 0
        // unexported out of 10, the bulb is grey and the badge reads "10". With no lights at all,
        // the badge is made INVISIBLE and keeps its space in the layout.
        if (siteData.getNumUnexportedLights() > 0) {
            holder.mBulbImageView.setImageResource(R.drawable.bulb_orange);
            holder.mSiteLightCountTextView.setBackground(holder.mUnexportedBackgroundDrawable);
            holder.mSiteLightCountTextView.setText(Integer.toString(siteData.getNumUnexportedLights()));
            holder.mSiteLightCountTextView.setVisibility(View.VISIBLE);
        }
        else {
            holder.mBulbImageView.setImageResource(R.drawable.bulb_grey);
            holder.mSiteLightCountTextView.setBackground(holder.mExportedBackgroundDrawable);

            if (siteData.numLights() > 0) {
                holder.mSiteLightCountTextView.setText(Integer.toString(siteData.numLights()));
                holder.mSiteLightCountTextView.setVisibility(View.VISIBLE);
            }
            else {
                holder.mSiteLightCountTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the DataManager, matching the indexes that
        // onBindViewHolder looks up.
        return mDataManager.numSites();
    }
}
