package net.ixmelor.naremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceListFragment extends Fragment implements MyRecyclerViewAdapter.ItemClickListener, DeviceButtonsRowRecyclerAdapter.ItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * The same list instance is given to the adapter. Socket callbacks change it on the UI
     * thread, then call notifyDataSetChanged.
     */
    ArrayList<Device> devices;
    RecyclerView recyclerView;
    MyRecyclerViewAdapter adapter;
    ProgressBar progressBar;
    SwipeRefreshLayout mSwipeRefreshLayout;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    SharedPreferences sharedPref;
    private DrawerLayout mDrawerLayout;

    TextView mMenuHeaderText;
    String user;
    String api_key;
    Socket mSocket;
    Feathers mFeathers;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    Device current_device;
    Command current_cmd;

    private OnFragmentInteractionListener mListener;

    public DeviceListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DeviceListFragment.
     */
    public static DeviceListFragment newInstance(String param1, String param2) {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((StartActivity) getActivity()).getSupportActionBar().setTitle(R.string.device_list);

        sharedPref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        mFeathers = Feathers.getInstance();
        mSocket = mFeathers.getSocket();

        devices = new ArrayList<>();
        // The request starts before onCreateView. Its reply touches adapter, recyclerView,
        // progressBar and mSwipeRefreshLayout, which are created there.
        getDeviceList();

        // listen for resource and execute updates
        // The socket comes from a shared instance, so handlers from an earlier fragment may
        // still be attached. Removing them first means each event is handled once. A fragment
        // recreated from saved state registers them again, and onDestroy removes them.
        mSocket.off("resources created");
        mSocket.off("resources removed");
        mSocket.off("executes patched");

        // The payload must carry descript, name, string and instructions. If any is missing,
        // the device is not added and no snackbar is shown, but the refresh still runs.
        mSocket.on("resources created", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {
                // Socket.IO listeners run off the main thread. The list that the adapter reads is
                // changed, and RecyclerView notified, on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject responseData = (JSONObject) args[0];
                        try {
                            addDevice(responseData.getString("descript"), responseData.getString("name"),
                                    responseData.getString("string"), responseData.getJSONArray("instructions"));
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    "Aktualizacja (dodano urządzenia)",
                                    Snackbar.LENGTH_LONG)
                                    .show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // Removes every listed device matching both name (the serial) and string.
        mSocket.on("resources removed", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {
                Log.d("socketio", "resources removed...");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject responseData = (JSONObject) args[0];
                        try {
                            removeDevice(responseData.getString("name"), responseData.getString("string"));
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    "Aktualizacja (usunięto urządzenia)",
                                    Snackbar.LENGTH_LONG)
                                    .show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // The pressed command stops awaiting and the list is refreshed.
        // Status "ok" shows data.message when present, otherwise the default text. Any other
        // status shows the failure snackbar. A missing id, result or status throws, and the
        // event is only logged.
        mSocket.on("executes patched", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                Log.d("socketio", "Executes updated");
                try {
                    current_cmd.resetAwaitingResponse();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    JSONObject responseData = (JSONObject) args[0];
                    Integer id = responseData.getInt("id");
                    Log.d("socketio", "Executes patched: " + responseData.toString());
                    JSONObject result = responseData.getJSONObject("result");
                    Log.d("socketio", "Result: " + result.getString("status"));
                    Snackbar snack;
                    if (result.getString("status").equals("ok")) {
                        String message = "Plecenie zrealizowano";
                        if (result.has("data"))
                            if (result.getJSONObject("data").has("message"))
                                message = result.getJSONObject("data").getString("message");
                        // setDuration(8000) overrides LENGTH_LONG, so the success message
                        // stays 8 s. It may wrap to 3 lines.
                        snack = Snackbar.make(getActivity().findViewById(android.R.id.content),
                                message,
                                Snackbar.LENGTH_LONG)
                                .setDuration(8000);

                        View sbView = snack.getView();
                        int maxLines = 3;
                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                        textView.setMaxLines(maxLines);
                        sbView.setBackgroundColor(getResources().getColor(R.color.success));
                        snack.show();
                    } else {
                        snack = Snackbar.make(getActivity().findViewById(android.R.id.content),
                                "Niepowodzenie!",
                                Snackbar.LENGTH_LONG);
                        snack.getView().setBackgroundColor(getResources().getColor(R.color.failure));
                        snack.show();
                    }
                } catch (Exception e) {
                    Log.e("socketio", "Error fetching patched execute: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSocket.off("resources created");
        mSocket.off("resources removed");
        mSocket.off("executes patched");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipetorefresh_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(android.R.color.holo_green_dark),
                getResources().getColor(android.R.color.holo_orange_dark),
                getResources().getColor(android.R.color.holo_blue_dark));

        progressBar = rootView.findViewById(R.id.device_load_progressbar);

        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = rootView.findViewById(R.id.rvDevices);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        // The adapter shares the devices list, so later changes need notifyDataSetChanged.
        adapter = new MyRecyclerViewAdapter(getActivity(), devices, this);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The host activity must implement OnFragmentInteractionListener, or attaching fails.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onButtonClick(View view, final int dev, int command) {
        // dev and command are adapter positions from the button row. The command is resolved at
        // click time from the current list.
        current_device = devices.get(dev);
        current_cmd = devices.get(dev).getCommand(command);
        // Its button stays disabled, with its spinner, until the result or an error arrives.
        current_cmd.setAwaitingResponse();
        adapter.notifyDataSetChanged();
        // getParameters() is dereferenced here. Commands added through addDevice always have a
        // JSONObject, possibly empty.
        Log.d("socketio", current_cmd.getParameters().toString());

        JSONObject execute = new JSONObject();
        JSONObject resource = new JSONObject();
        JSONObject action = new JSONObject();

        // Builds {"resource":{"name":serial}, "action":{"name":instruction, "parameters":{...}},
        // "string":string}. A JSONException is logged and the partly filled object is still sent.
        try {
            resource.put("name", current_device.getSerial());
            action.put("name", current_cmd.getInstruction());

            action.put("parameters", current_cmd.getParameters());

            execute.put("resource", resource);
            execute.put("action", action);
            execute.put("string", current_device.getString());
        } catch (JSONException e) {
            Log.e("socketio", "Problem preparing 'execute' object: " + e.getMessage());
            e.printStackTrace();
        }

        mSocket.emit("create", "executes", execute, new Ack() {
                    @Override
                    public void call(Object... args) {
                        Log.d("socketio", "Response received");
                        int argsCount = args.length;
                        // A single ack argument is treated as an error. Otherwise args[1] is the
                        // created record and its id is logged. The result itself arrives later as
                        // "executes patched". An error ends the command's wait.
                        if (argsCount == 1) {
                            JSONObject response = (JSONObject) args[0];
                            Log.e("socketio", "Error executing: " + response.toString());
                            current_cmd.resetAwaitingResponse();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            JSONObject msg = (JSONObject) args[1];
                            try {
                                Integer id = msg.getInt("id");
                                Log.d("socketio", "Execute created with ID: " + id);
                            } catch (Exception e) {
                                Log.e("socketio", e.toString());
                            }
                        }
                    }
                }
        );
    }

    /**
     * Hides the list and shows the spinner; the fetch reply restores both and stops the refresh
     * indicator.
     */
    public void onRefresh() {
        recyclerView.setVisibility(View.GONE);
        getDeviceList();
        progressBar.setVisibility(View.VISIBLE);
    }

    public void removeDevice(String serial, String string){
        Log.d("socketio", "Removing: " + serial + " " + string);
        // iter.remove() is used because removing through the list while looping would throw
        // ConcurrentModificationException. A device with a null serial or string throws here.
        Iterator<Device> iter = devices.iterator();
        while (iter.hasNext()) {
            Device mdev = iter.next();
            if (mdev.getSerial().equals(serial)) {
                if (mdev.getString().equals(string)){
                    iter.remove();
                }

            }
        }
    }

    /**
     * Any malformed instruction throws and aborts the whole device, so nothing is added for it.
     * The list is kept in CustomComparator's order.
     */
    public void addDevice(String descript, String name, String string, JSONArray instructions) throws JSONException {
        Log.d("socketio", "Adding: " + descript);
        Device device = new Device();
        device.setDescript(descript);
        device.setSerial(name);
        device.setString(string);
        if (instructions.length() > 0) {
            for (int i = 0; i < instructions.length(); i++) {
                JSONObject instruction = instructions.getJSONObject(i);
                String title = instruction.getString("title");
                String instruction_descript = instruction.getString("descript");
                String instruction_name = instruction.getString("name");
                // A JSON null params reads back as the text "null" and becomes an empty object, so
                // parameters are never null. Any other text must parse as a JSON object, or the
                // exception propagates.
                String params = instruction.getString("params");
                JSONObject jsonParams = new JSONObject();
                if (!"null".equals(params)) {
                    jsonParams = new JSONObject(params);
                }
                device.addAvailableCommand(title, instruction_descript, instruction_name, jsonParams);
            }
        }
        devices.add(device);
        Collections.sort(devices, new CustomComparator());
    }

    public void getDeviceList() {
        // The list is cleared at once, not when the reply arrives. It stays empty or partly filled
        // until the ack completes.
        devices.clear();

        // A null query is sent for "find" on resources. As with "create", a one-argument ack is an
        // error and args[1] holds the result, with records under "data".
        mSocket.emit("find", "resources", null, new Ack() {
                    @Override
                    public void call(final Object... args) {
                        // The ack runs off the main thread. The list, the adapter and the views
                        // are only changed inside runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int argsCount = args.length;
                                if (argsCount == 1) {
                                    JSONObject response = (JSONObject) args[0];
                                    Log.e("socketio", response.toString());
                                } else {
                                    JSONObject response = (JSONObject) args[1];

                                    try {
                                        // A JSONException stops the loop. Devices added before it
                                        // stay.
                                        JSONArray resources = response.getJSONArray("data");
                                        Log.d("socketio", "Fetched " + resources.length() + " resources");
                                        for (int i=0; i < resources.length(); i++) {

                                            JSONObject resource = resources.getJSONObject(i);

                                            addDevice(resource.getString("descript"),
                                                    resource.getString("name"),
                                                    resource.getString("string"),
                                                    resource.getJSONArray("instructions"));
                                        }
                                    } catch (JSONException e) {
                                        Log.e("socketio", "Error fetching resources: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                                // An error reply or an unreadable record also ends the wait, and
                                // the list is shown as it stands.
                                adapter.notifyDataSetChanged();
                                recyclerView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
    }
}
