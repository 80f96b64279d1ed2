/*
 * Flattens an ordered map of sections into one RecyclerView list, where each section takes one
 * header row followed by size() item rows. getItemCount, getItemViewType and onBindViewHolder each
 * walk the sections in insertion order, subtracting each section's span until the position falls
 * inside one. The three must therefore see the same section sizes between counting and binding.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soltara.security.applock.R;

import java.util.LinkedHashMap;

import section.AppSection;

/**
 * A list of sections, each shown as a header row followed by its app rows, in the order the
 * sections were added. Sections are keyed by tag ("advance", "system", "third").
 */
public class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private final LinkedHashMap<String, AppSection> sections = new LinkedHashMap<>();

    /**
     * Putting a tag that is already present replaces its section but keeps its place in the order.
     * Nothing here refreshes the list afterwards.
     */
    public void addSection(String tag, AppSection section) {
        sections.put(tag, section);
    }

    /** Does nothing when no section has this tag. */
    public void removeSection(String tag) {
        sections.remove(tag);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (AppSection section : sections.values()) {
            count += 1 + section.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (AppSection section : sections.values()) {
            // Example: with sections of sizes 2 and 3 there are 7 rows. For position 4, 4 > 2, so
            // 3 is subtracted and 1 is left. That is ≤ 3 and not 0, so the row is an item.
            // Position 3 reduces to 0, which is the second header.
            if (position <= section.size()) {
                return position == 0 ? TYPE_HEADER : TYPE_ITEM;
            }
            position -= 1 + section.size();
        }
        // This is reached only for positions past the last row.
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.item_app_section_header : R.layout.item_app;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The holder keeps no fields because each section binds straight onto itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        for (AppSection section : sections.values()) {
            if (position <= section.size()) {
                if (position == 0) {
                    section.bindHeader(holder.itemView);
                } else {
                    // Subtracting 1 skips the header, so a section's items are indexed from 0.
                    section.bindItem(holder.itemView, position - 1);
                }
                return;
            }
            position -= 1 + section.size();
        }
    }
}
