/*
 * Shows each Pattern as a row with a radio button and a play icon. lastCheckedPosition makes the
 * radio buttons act as one group. A tap stores the row, reports the pattern to the listener and
 * rebinds every row so only that one is checked. The play icon previews the pattern once through a
 * FlashJobRunner. All rows share one LEDController, which destroy() releases.
 */
package com.valrarix.flashoncall;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.valrarix.flashJob.FlashJob;
import com.valrarix.flashJob.Pattern;
import com.valrarix.flashJob.PredefinedJobs;

import java.util.List;

public class AdapterPatterns extends RecyclerView.Adapter<AdapterPatterns.ViewHolder> {
    private List<Pattern> patterns;
    private Pattern current;
    private Context context;
    private FragmentPatternSetup.PatternChangeListener listener;

    private String settingName;
    /**
     * Stays -1, with no row checked, when the current pattern is null or not in the list.
     */
    private int lastCheckedPosition = -1;

    private static final String TAG = "PatternsAdapter";

    private LEDController ledController;
    private FlashJobRunner runner;

    /**
     * Create Adapter with current pattern highlight
     * @param context
     * @param patterns list of available patterns
     * @param current current pattern
     * @param setting name of pattern pick screen shows
     * @param listener trigger to respond on new pattern choice
     */
    public AdapterPatterns(Context context, List<Pattern> patterns, Pattern current, String setting, FragmentPatternSetup.PatternChangeListener listener){
        this.patterns = patterns;
        this.context = context;
        this.settingName = setting;
        this.listener = listener;
        this.current = current;
        // Compares by identity, which is exact for enum constants; the first match wins.
        for(int i = 0; i < patterns.size(); i++){
            if(patterns.get(i) == current){
                lastCheckedPosition = i;
                break;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_flash_pattern, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Pattern pattern = patterns.get(position);
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        holder.patternName.setText(pattern.visibleName);
        // The checked state is set both ways on every bind because a recycled RadioButton keeps
        // the state of the row it showed before.
        if(position == lastCheckedPosition){
            holder.patternName.setChecked(true);
        } else {
            holder.patternName.setChecked(false);
        }

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getJobFor returns a new job, so shortening it for the preview leaves other jobs'
                // pause and repeat count unchanged.
                FlashJob preview = PredefinedJobs.getJobFor(pattern);
                preview.setPause(1); //preview should works faster
                preview.setRepeatCount(1); //only one loop

                try {
                    // The controller is created on the first preview and again whenever the
                    // current one reports itself broken. Otherwise every preview reuses it.
                    if(ledController == null || ledController.isBroken()) ledController = new LEDController(context, null, null);
                    FlashJobRunner runner = new FlashJobRunner(preview, ledController, null, 0L);
                    runner.start();
                } catch (Exception e) {
                    Log.d(TAG, "Error at preview AdapterPatterns LED Controller");
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return patterns.size();
    }

    /**
     * Does nothing when no listener was given, but the selection still changes on screen.
     */
    private void setNewPattern(Pattern pattern){
        if(this.listener != null) {
            listener.onPatternChange(pattern);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView playButton;
        public RadioButton patternName;

        public ViewHolder(View itemView) {
            super(itemView);

            playButton = itemView.findViewById(R.id.image_play);
            patternName = itemView.findViewById(R.id.radio_button_pattern);

            patternName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one row is checked at a time; a full rebind clears the previous check.
                    // A tap during a layout change has no position and is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    lastCheckedPosition = position;
                    setNewPattern(patterns.get(position));
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Call when the adapter is no longer in use. If no preview ever ran there is no controller,
     * and this only logs.
     */
    public void destroy(){
        Log.d(TAG, "Destroy LED Controller in the Adapter");
        if(ledController != null) ledController.destroy();
    }
}
