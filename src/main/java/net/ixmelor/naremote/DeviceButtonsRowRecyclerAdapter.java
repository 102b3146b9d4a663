/*
 * Shows a device's commands as a row of buttons, one per Command in the list it was given. Each
 * button is disabled and its progress bar shown while the command awaits a reply. Clicks go to the
 * registered listener with the stored device position and the clicked row's position. The list is
 * held by reference, so changes appear after the owner calls a notify method.
 */
package net.ixmelor.naremote;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class DeviceButtonsRowRecyclerAdapter extends RecyclerView.Adapter<DeviceButtonsRowRecyclerAdapter.ViewHolder> {

    private ArrayList<Command> mItems;
    private ItemClickListener mClickListener;
    Context mContext;
    int mDevPosition;

    /**
     * dev_position is stored once and passed unchanged with every click.
     */
    public DeviceButtonsRowRecyclerAdapter(Context context, ArrayList<Command> data, int dev_position) {
        this.mContext = context;
        this.mItems = data;
        this.mDevPosition = dev_position;
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public DeviceButtonsRowRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives correct layout params, and RecyclerView
        // attaches the view itself.
        View view = inflater.inflate(R.layout.device_list_row_buttons, parent, false);
        DeviceButtonsRowRecyclerAdapter.ViewHolder holder = new DeviceButtonsRowRecyclerAdapter.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceButtonsRowRecyclerAdapter.ViewHolder holder, int position) {
        Command command = mItems.get(position);

        holder.button.setText(command.getTitle());
        holder.button.setEnabled(!command.isAwaitingResponse());
        // Both branches set visibility because holders are reused, so a recycled row could
        // otherwise keep the previous command's spinner.
        if (command.isAwaitingResponse()) {
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        if (mItems.isEmpty()) {
            return 0;
        } else {
            return mItems.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Button button;
        public ProgressBar progressBar;
        public View rootView;

        public ViewHolder(View itemView){
            super(itemView);
            rootView = itemView;
            button = itemView.findViewById(R.id.button);
            progressBar = itemView.findViewById(R.id.button_progress_bar);
            // The listener is set once per holder; the row position is looked up at click time,
            // not bind time.
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while no listener has been set.
            if (mClickListener != null) mClickListener.onButtonClick(view, mDevPosition, getAdapterPosition());
        }
    }

    public Command getButtonCommand(int id){
        return mItems.get(id);
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        /**
         * dev is the device position given to the adapter; command is the clicked button's adapter
         * position.
         */
        void onButtonClick(View view, int dev, int command);
    }
}
