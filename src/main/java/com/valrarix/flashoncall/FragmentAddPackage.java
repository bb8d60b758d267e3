/*
 * Shows a searchable list of installed apps, loading it once on a background task into a static
 * list that later fragment instances reuse. onCreateView builds the views and adapter, then
 * initAppList starts the loader, hands a running loader this instance's views and adapter, or just
 * shows the data already loaded. The loader scans installed packages off the UI thread and skips
 * any package that already has an individual setting in the configuration. On the UI thread it
 * merges the results into the static list and sorts them by label. The search listener filters
 * that same list by app name.
 */
package com.valrarix.flashoncall;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.domain.AppInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FragmentAddPackage extends Fragment {

    /**
     * Static so loaded apps outlive the fragment; it is filled only in onPostExecute, so a new
     * load starts only while it is still empty.
     */
    public static List<AppInfo> appsInfo = new ArrayList<>();
    AdapterAddApp adapter;
    private static final String TAG = "FragmentAddPackage";
    RecyclerView rvApps;
    SearchView searchView;
    ProgressBar progressBar;
    /**
     * Static so a recreated fragment can find a load already under way; onPostExecute sets it back
     * to null, so a later empty list starts a fresh task.
     */
    static LoadAllAppsTask task;


    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen to Firebase Analytics on every resume, named by this class's simple
        // name.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), null /* class override */);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_add_app, container, false);

        rvApps = v.findViewById(R.id.rv_apps);
        progressBar = v.findViewById(R.id.app_load_progressbar);
        searchView = v.findViewById(R.id.search_view);


        // The adapter starts on the static list itself, so later additions to it show after a
        // notify.
        adapter = new AdapterAddApp(getContext(), appsInfo);
        rvApps.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvApps.getContext(),
                new LinearLayoutManager(getContext()).getOrientation());
        rvApps.addItemDecoration(dividerItemDecoration);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        rvApps.setLayoutManager(mLayoutManager);

        // Without an activity the action bar cannot be set and no load is started, so the list
        // stays empty and no search listener is attached.
        if (getActivity() == null)
            return v;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.add_application).toUpperCase());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initAppList();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, newText);
                // An empty query puts the full static list back into the adapter.
                if (newText.equals("")) {
                    adapter.setNewData(appsInfo);
                    adapter.notifyDataSetChanged();
                    return false;
                } else {

                    List<AppInfo> searchAppList = new ArrayList<>();

                    // Both sides are lowercased, so a query "MAP" matches "Google Maps"; matches
                    // keep the sorted order of the full list.
                    for (int i = 0; i < appsInfo.size(); i++) {
                        if (appsInfo.get(i).getAppName().toLowerCase().contains(newText.toLowerCase())) {
                            searchAppList.add(appsInfo.get(i));
                        }
                    }

                    adapter.setNewData(searchAppList);
                    adapter.notifyDataSetChanged();

                    return false;
                }
            }
        });

        if (appsInfo.size() > 0) {
            progressBar.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
        }


        return v;
    }

    private void initAppList() {

        Log.d(TAG, "initAppList");

        // A load is considered only while both the static list and the adapter are empty.
        if (appsInfo != null && appsInfo.size() == 0 &&
                adapter.getItemCount() == 0) {

            // Starting a task needs the host to be a MainActivity, since its configuration is read
            // through that cast.
            if (task == null) {
                Log.d(TAG, "task == null");
                // The task keeps the package manager, configuration and adapter strongly until it
                // ends, and keeps only the two views weakly.
                task = new LoadAllAppsTask(getContext().getPackageManager(), ((MainActivity) getActivity()).getConfig(), adapter, progressBar, searchView);
                task.execute();
            } else {
                Log.d(TAG, "task != null");
                // A running task still points at the previous fragment's views and adapter;
                // rebinding them here lets onPostExecute update the screen now shown. A task in
                // any other state is left alone.
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.d(TAG, "Task running");
                    task.setProgressBar(progressBar);
                    task.setSearchView(searchView);
                    task.adapter = adapter;
                }
            }

        } else {
            // Reached once apps are loaded, so the spinner is hidden and search is offered at
            // once.
            Log.d(TAG, "Data exists, just notify adapter");
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static nested, so it holds no hidden reference to the fragment.
     */
    private static class LoadAllAppsTask extends AsyncTask<Void, Void, Set<AppInfo>> {

        private PackageManager pm;
        private AdapterAddApp adapter;
        private Configuration configuration;
        private WeakReference<ProgressBar> progressBar;
        private WeakReference<SearchView> searchView;

        LoadAllAppsTask(PackageManager pm, Configuration configuration, AdapterAddApp adapter, ProgressBar progressBar, SearchView searchView) {
            this.pm = pm;
            this.configuration = configuration;
            this.adapter = adapter;
            this.progressBar = new WeakReference<>(progressBar);
            this.searchView = new WeakReference<>(searchView);
        }

        public void setProgressBar(ProgressBar progressBar) {
            this.progressBar = new WeakReference<>(progressBar);
        }

        public void setSearchView(SearchView searchView) {
            this.searchView = new WeakReference<>(searchView);
        }

        @Override
        protected void onPreExecute() {
            // The views are held weakly and may already be collected, so each use is null-checked.
            if (progressBar.get() != null)
                progressBar.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected Set<AppInfo> doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground");

            // Packages with an individual setting are left out, so apps already configured are not
            // offered again.
            Map<String, IndividualAppSetting> packageIndividualSettings = configuration.getPackageIndividualSettings();


            // Results are gathered in a set first and only then added to the shared list in one
            // step, on the UI thread that reads the list.
            Set<AppInfo> loaded = new HashSet<>();
            final List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            Set<String> keys = packageIndividualSettings.keySet();
            for (ApplicationInfo ai : installedApps) {

                // An updated system app is kept, any other system app is dropped, and every
                // non-system app is kept; for example a preinstalled app that received an update
                // carries both flags and is taken by this first branch.
                if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {

                    if (!keys.contains(ai.packageName)) {
                        try {
                            // Looking the icon up by package name can throw if the package is
                            // removed mid-scan; that app is then skipped and the scan goes on.
                            loaded.add(new AppInfo(ai.packageName, pm.getApplicationLabel(ai).toString(), pm.getApplicationIcon(ai.packageName)));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                } else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    if (!keys.contains(ai.packageName))
                        try {
                            // Same entry as the updated-system case, for ordinary apps without a
                            // setting.
                            loaded.add(new AppInfo(ai.packageName, pm.getApplicationLabel(ai).toString(), pm.getApplicationIcon(ai.packageName)));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();

                        }

                }
            }


            return loaded;
        }

        @Override
        protected void onPostExecute(Set<AppInfo> loaded) {
            Log.d(TAG, "onPostExecute");
            // Runs on the UI thread, so the shared list is changed only where the adapter and
            // search filter read it.
            appsInfo.addAll(loaded);
            Collections.sort(appsInfo, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo o1, AppInfo o2) {
                    // String.compareTo is case-sensitive, so "Zoom" sorts before "maps" because
                    // uppercase letters come first.
                    return o1.getAppName().compareTo(o2.getAppName());
                }
            });
            // The finished task lets go of the adapter and its context.
            task = null;
            adapter.notifyDataSetChanged();
            // Either view may be gone if its fragment was destroyed while loading; only those
            // still alive are updated.
            if (progressBar.get() != null)
                progressBar.get().setVisibility(View.GONE);
            if (searchView.get() != null)
                searchView.get().setVisibility(View.VISIBLE);
            super.onPostExecute(loaded);
        }
    }
}
