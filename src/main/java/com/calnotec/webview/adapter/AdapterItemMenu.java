/*
 * Feeds a list of ItemMenu entries to a RecyclerView, with one row per entry inflated from
 * ui_menu. Each row shows the entry title and an icon that Picasso loads from the entry's icon
 * value. A tap on the row's itemMenuUrl container makes the shared G.webView load that entry's
 * URL, then calls ActivityMain.toggleDrawer.
 */
package com.calnotec.webview.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calnotec.webview.R;
import com.calnotec.webview.config.G;
import com.calnotec.webview.model.ItemMenu;
import com.calnotec.webview.ui.CalnotecTextView;
import com.calnotec.webview.view.activity.ActivityMain;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterItemMenu extends RecyclerView.Adapter<AdapterItemMenu.ViewHolder> {

    /**
     * Replaced by the constructor argument, so the adapter shares the caller's list rather than
     * copying it; a null list fails in getItemCount.
     */
    ArrayList<ItemMenu> itemMenus = new ArrayList<>();

    public AdapterItemMenu(ArrayList<ItemMenu> itemMenus) {
        this.itemMenus = itemMenus;
    }

    @Override
    public AdapterItemMenu.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterItemMenu.ViewHolder holder, final int position) {
        ItemMenu itemMenu = itemMenus.get(position);
        holder.title.setText(itemMenu.getTitle());
        // Picasso loads asynchronously through the application context held in G.
        Picasso.with(G.context).load(itemMenu.getIcon()).into(holder.icon);

        holder.url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // G.webView must already be assigned elsewhere by the time a row is tapped.
                G.webView.loadUrl(itemMenus.get(position).getUrl());
                ActivityMain.toggleDrawer();
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemMenus.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public CalnotecTextView title;
        public AppCompatImageView icon;
        public LinearLayout url;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemMenuTitle);
            icon = itemView.findViewById(R.id.itemMenuIcon);
            url = itemView.findViewById(R.id.itemMenuUrl);
        }
    }
}
