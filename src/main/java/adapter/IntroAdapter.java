/*
 * Shows each IntroItem as one pager page. onCreateViewHolder inflates item_intro, and SlideHolder
 * looks up its image, title and description views. onBindViewHolder then fills those views from
 * the item at that position. The list is kept by reference, so the page count is whatever size the
 * caller's list has at the time.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.soltara.security.applock.R;

import java.util.List;

import model.IntroItem;

/**
 * The intro slides, one page each, for the intro's ViewPager2.
 */
public class IntroAdapter extends RecyclerView.Adapter<IntroAdapter.SlideHolder> {
    private final List<IntroItem> items;

    /** The pager is the one that shows the slides; binding them does not need it. */
    public IntroAdapter(List<IntroItem> items, ViewPager2 viewPager) {
        this.items = items;
    }

    @NonNull
    @Override
    public SlideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SlideHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_intro, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SlideHolder holder, int position) {
        // Position runs from 0 to items.size() - 1, as bounded by getItemCount.
        IntroItem item = items.get(position);
        holder.image.setImageResource(item.image);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SlideHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView description;

        /**
         * The three views are found once per holder, so binding a page does not search the layout
         * again. If item_intro lacks one of these ids, the field stays null and binding fails.
         */
        SlideHolder(View view) {
            super(view);
            image = view.findViewById(R.id.intro_image);
            title = view.findViewById(R.id.intro_title);
            description = view.findViewById(R.id.intro_description);
        }
    }
}
