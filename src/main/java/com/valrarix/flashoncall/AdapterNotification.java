/*
 * Lists apps as icon-and-name rows in a RecyclerView. Tapping a row opens
 * FragmentSettingsIndividualApp with KEY_IS_NEW_APP false, plus the package name, the app name and
 * the row's adapter position. The fragment replaces the content view and is added to the back
 * stack under the same tag the add-app list uses.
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

public class AdapterNotification extends RecyclerView.Adapter<AdapterNotification.ViewHolder> {

    private static final String TAG = "AppsAdapterTag";
    private List<AppInfo> packages;

    private Context context;

    public AdapterNotification(Context context, List<AppInfo> packages){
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
        // Recycled rows keep the last app's name and icon, so both are overwritten on every bind.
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

            // The click listener is created once per holder, not per bind. It reads the data at
            // tap time, so a recycled row opens the app it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Click on item");
                    Log.d(TAG, "Position : " + getAdapterPosition());
                    FragmentSettingsIndividualApp app = new FragmentSettingsIndividualApp();
                    Bundle bundle = new Bundle();
                    // The position is read once for all fields; a tap during a layout change has
                    // none and is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    AppInfo appInfo = packages.get(position);
                    bundle.putBoolean("KEY_IS_NEW_APP", false);
                    bundle.putString("KEY_PACKAGE_NAME", appInfo.getPackageName());
                    bundle.putString("KEY_APP_NAME", appInfo.getAppName());
                    // KEY_ADAPTER_POSITION carries the position as it was at tap time. Later
                    // insertions or removals can make it point to a different row.
                    bundle.putInt("KEY_ADAPTER_POSITION", position);
                    // The transaction below casts the row's context to AppCompatActivity, so this
                    // list must be shown inside one or a ClassCastException is thrown.
                    app.setArguments(bundle);
                    ((AppCompatActivity)(view.getContext())).getSupportFragmentManager().beginTransaction()
                            .addToBackStack("fragment_selected_app_setting")
                            .replace(R.id.content, app, "fragment_selected_app_setting")
                            .commit();
                }
            });
        }
    }
}
