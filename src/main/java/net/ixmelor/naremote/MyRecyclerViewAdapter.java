/*
 * Lists Device objects in a RecyclerView, one row per device showing its description, its serial
 * prefixed by #, and a nested vertical RecyclerView of command buttons. Each bind builds a
 * DeviceButtonsRowRecyclerAdapter from that device's command list and row position and gives it
 * the button listener received in the constructor, so every row's buttons report to the same
 * listener. Clicks on a whole row go to the separately set ItemClickListener.
 */
package net.ixmelor.naremote;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>
{
    /**
     * Holds only the adapter built by the latest onBindViewHolder call.
     */
    DeviceButtonsRowRecyclerAdapter                     buttonsAdapter;
    DeviceButtonsRowRecyclerAdapter.ItemClickListener   buttonClickListener;
    private List<Device> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    Context mContext;

    // data is passed into the constructor
    MyRecyclerViewAdapter(Context context, List<Device> data, DeviceButtonsRowRecyclerAdapter.ItemClickListener clickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.buttonClickListener = clickListener;
        this.mContext = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.device_list_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the device data and its command buttons to each row
    @Override
    public void onBindViewHolder(MyRecyclerViewAdapter.ViewHolder holder, int position) {
        Device device = mData.get(position);

        holder.deviceName.setText(device.getDescript());
        holder.serialName.setText("#"+device.getSerial());

        // A new layout manager and button adapter are made on every bind, because a recycled row
        // must show the commands of its new device.
        LinearLayoutManager buttonsLayoutManager
                = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        // The row position goes to the button adapter so a button click can be tied back to its
        // device in mData.
        buttonsAdapter = new DeviceButtonsRowRecyclerAdapter(mContext, device.getAvailableCommandList(), position);
        buttonsAdapter.setClickListener(buttonClickListener);
        holder.recyclerViewButtons.setAdapter(buttonsAdapter);
        holder.recyclerViewButtons.setLayoutManager(buttonsLayoutManager);

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView 							deviceName;
        TextView                            serialName;
        TextView							output;
        RecyclerView						recyclerViewButtons;

        ViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.deviceName);
            serialName = itemView.findViewById(R.id.deviceSerial);

            output = itemView.findViewById(R.id.output);
            recyclerViewButtons = itemView.findViewById(R.id.recyclerView_buttons);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; it is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    String getItem(int id) {
        // Returns the serial of the device at that position; an index out of range throws from the
        // list.
        return mData.get(id).getSerial();
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // responds to click events on a row
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
