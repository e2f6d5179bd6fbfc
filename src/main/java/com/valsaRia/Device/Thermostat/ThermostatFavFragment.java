/*
 * Shows a titled dialog with four buttons. A tap passes that button's preset name to the host
 * activity and then dismisses the dialog.
 */
package com.valsaRia.Device.Thermostat;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsaRia.R;

/**
 * Dialog with the four presets (favourite, hot dog, ice cream, eco). The picked preset's name
 * goes back to the activity, which applies it.
 */
public class ThermostatFavFragment extends DialogFragment {

    /**
     * The host activity must implement this: bind casts getActivity() to it, so any other host
     * throws ClassCastException on the first tap.
     */
    public interface ThermoFavDialogListener {
        void onFinishFavDialog(String ibFav_resource_name);
    }

    private static final String ARG_TITLE = "title";

    /**
     * The empty constructor lets the system recreate the fragment, and the title then comes back
     * from the arguments.
     */
    public ThermostatFavFragment() {
    }

    public static ThermostatFavFragment newInstance(String title) {
        ThermostatFavFragment fragment = new ThermostatFavFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title line needs the arguments set by newInstance; without them getArguments()
        // returns null.
        View view = inflater.inflate(R.layout.fragment_thermostat_fav, container, false);
        ((TextView) view.findViewById(R.id.thermo_fav_title)).setText(getArguments().getString(ARG_TITLE));
        bind(view, R.id.thermo_fav_ib_favourite, "thermo_favourite");
        bind(view, R.id.thermo_fav_ib_hotdog, "thermo_hotdog");
        bind(view, R.id.thermo_fav_ib_icecream, "thermo_icecream");
        bind(view, R.id.thermo_fav_ib_eco, "thermo_eco");
        return view;
    }

    private void bind(View root, int id, final String presetName) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ThermoFavDialogListener) getActivity()).onFinishFavDialog(presetName);
                dismiss();
            }
        });
    }
}
