/*
 * Shows apps as icon-and-name rows in a RecyclerView. Tapping a row opens
 * FragmentSettingsIndividualApp for that app's package with KEY_IS_NEW_APP set to true. The
 * fragment replaces the view with id content and is pushed on the back stack, so Back returns to
 * this list.
 */
package com.valrarix.flashoncall;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrarix.domain.AppInfo;

import java.util.List;

public class AdapterAddApp extends RecyclerView.Adapter<AdapterAddApp.ViewHolder> {

    private static final String TAG = "AppsAdapterTag";
    private List<AppInfo> packages;

    private Context context;

    public AdapterAddApp(Context context, List<AppInfo> packages){
        this.packages = packages;
        this.context = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notifications_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both views are set on every bind because recycled rows still hold the previous app's
        // name and icon.
        AppInfo info = packages.get(position);
        holder.appName.setText(info.getAppName());
        holder.appIcon.setImageDrawable(info.getIcon());
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView appIcon;
        public TextView appName;

        public ViewHolder(View itemView) {

            super(itemView);

            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);

            // The listener is set once per holder and reads the row's position at tap time. It
            // stays correct after the row is rebound to another app.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Click on item");
                    Log.d(TAG, "Position : " + getAdapterPosition());
                    // A tap during a layout change has no position and is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    FragmentSettingsIndividualApp app = new FragmentSettingsIndividualApp();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("KEY_IS_NEW_APP", true);
                    bundle.putString("KEY_PACKAGE_NAME", packages.get(position).getPackageName());
                    // The cast below needs the row's context to be an AppCompatActivity; any other
                    // context throws ClassCastException.
                    app.setArguments(bundle);
                    ((AppCompatActivity)(view.getContext())).getSupportFragmentManager().beginTransaction()
                            .addToBackStack("fragment_selected_app_setting")
                            .replace(R.id.content, app, "fragment_selected_app_setting")
                            .commit();
                }
            });
        }
    }

    /**
     * Only swaps the list reference. The RecyclerView shows the new apps after the caller triggers
     * a notify method.
     */
    public void setNewData(List<AppInfo> apps){
        this.packages = apps;
    }
}
