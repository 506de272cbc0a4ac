/*
 * Lists jobs with a name and a logo, and lets exactly one be chosen, shown by a check mark on that
 * row. The choice lives only in selectedPosition, which starts at -1 for none; the JobBean items
 * themselves are never changed. A tap stores the new position, calls the optional callback, then
 * redraws the previous row and the new row so the mark moves without a full refresh. setJobs
 * replaces the list and redraws everything.
 */
package app.ui.choice;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.model.JobBean;

import app.util.ImageLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class JobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<JobBean> jobs;
    /**
     * -1 means nothing has been chosen yet; callers read it through getSelectedPosition.
     */
    public int selectedPosition = -1;
    public Function1<? super Integer, Unit> itemClickListener;

    @Nullable
    public final List<JobBean> getJobs() {
        return jobs;
    }

    public final int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return jobs == null ? 0 : jobs.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void setJobs(@Nullable List<JobBean> jobs) {
        this.jobs = jobs;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        ((AppCompatTextView) itemView.findViewById(R.id.tv_job_name)).setText(jobs == null ? null : jobs.get(position)!=null?jobs.get(position).getName():null);
        ImageLoader.INSTANCE.loadImage(MyApplication.Companion.getContext(),jobs == null ? null : jobs.get(position)!=null?jobs.get(position).getLogo():null,(AppCompatImageView) itemView.findViewById(R.id.iv_job_icon),16);
        // The check mark appears only on the stored position; every other row hides it, including
        // recycled views.
        if (getSelectedPosition() == position) {
            ((AppCompatImageView) itemView.findViewById(R.id.iv_job_check)).setVisibility(View.VISIBLE);
        } else {
            ((AppCompatImageView) itemView.findViewById(R.id.iv_job_check)).setVisibility(View.GONE);
        }
        itemView.setOnClickListener(view -> {
            // Saved before being overwritten, so the old row can be redrawn without its check
            // mark.
            int previousPosition = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            if (itemClickListener != null) {
                itemClickListener.invoke(position);
            }
            // For example, moving the choice from row 2 to row 5 redraws just rows 2 and 5.
            notifyItemChanged(previousPosition);
            notifyItemChanged(position);
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collect_job, parent, false);
        return new JobViewHolder(itemView);
    }

    public static final class JobViewHolder extends RecyclerView.ViewHolder {

        public JobViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
