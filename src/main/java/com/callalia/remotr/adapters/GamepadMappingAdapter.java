/*
 * Lists gamepad controls with a readable name for what each is bound to. Each control is a
 * NamedValue: its label is shown and its value is a key into the ControllerMapper. The hat and
 * both sticks are read directly from the mapper's fields. Every other key goes through lookup,
 * which returns a ";"-separated code string, and only its first code is shown. That code is
 * matched against the keys of a keyboard layout built from R.xml.keyboard; matches use the key's
 * label, and other codes fall back to a fixed table of mouse and special-key names.
 */
package com.callalia.remotr.adapters;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.gamepad.ControllerMapper;
import com.callalia.remotr.model.NamedValue;

public final class GamepadMappingAdapter extends ArrayAdapter<NamedValue> implements ListAdapter {

    private final Context context;
    /**
     * Source of the current bindings, read on every getView call, so rows reflect changes after
     * notifyDataSetChanged.
     */
    private ControllerMapper mappingStore;
    /**
     * Built lazily on the first default-case row that has a binding, then reused for every later
     * row.
     */
    private Keyboard keyboard = null;

    /**
     * No item list is passed, so the adapter starts empty; the -1 layout id is not used by
     * getView, which inflates gamepad_mapping_item itself.
     */
    public GamepadMappingAdapter(final Context context, final ControllerMapper mappingStore) {
        super(context, -1);
        this.context = context;
        this.mappingStore = mappingStore;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder vh;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gamepad_mapping_item, parent, false);
            vh = new ViewHolder();
            convertView.setTag(vh);

            vh.label = convertView.findViewById(R.id.labelView);
            vh.mapping = convertView.findViewById(R.id.mappingView);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // These null checks let the row layout lack either view without a crash.
        if (vh.label != null) {
            vh.label.setText(getItem(position).label);
        }

        if (vh.mapping != null) {

            // For these three controls, joystickType -1 means nothing is bound.
            switch (getItem(position).value) {
                case "hat_controller":
                {
                    if (mappingStore.hat.joystickType == -1) {
                        vh.mapping.setText(R.string.undefined);
                    } else {
                        vh.mapping.setText(mappingStore.hat.getMappingLabel());
                    }
                } break;

                case "left_stick_controller":
                {
                    if (mappingStore.leftStick.joystickType == -1) {
                        vh.mapping.setText(R.string.undefined);
                    } else {
                        vh.mapping.setText(mappingStore.leftStick.getMappingLabel());
                    }
                } break;

                case "right_stick_controller":
                {
                    if (mappingStore.rightStick.joystickType == -1) {
                        vh.mapping.setText(R.string.undefined);
                    } else {
                        vh.mapping.setText(mappingStore.rightStick.getMappingLabel());
                    }
                } break;

                default:
                {
                    // A null result means the control has no binding.
                    String mapping = mappingStore.lookup(getItem(position).value);

                    if (mapping == null) {
                        vh.mapping.setText(R.string.undefined);
                    } else {

                        if (keyboard == null) {
                            keyboard = new Keyboard(context, R.xml.keyboard, R.integer.ModeNormal);
                        }

                        String theMapping = null;

                        // Only the first code is used, so "57;42" shows the name for 57. If the
                        // string holds only separators, split returns an empty array, code stays
                        // 0, and the fallback table gives the undefined label.
                        final String[] codes = mapping.split(";");
                        int code = 0;

                        if (codes.length > 0) {
                            code = Integer.parseInt(codes[0]);

                            // The scan does not stop at a match, so if several keys share a code,
                            // the last one in the layout wins. If that key has no label,
                            // theMapping stays null and the table below is used.
                            for (final Keyboard.Key key : keyboard.getKeys()) {
                                for (final int i : key.codes) {
                                    if (i == code) {
                                        theMapping = (String) key.label;
                                    }
                                }
                            }
                        }

                        // codes not on the keyboard layout: mouse buttons and a few special keys
                        if (theMapping == null) {
                            // Consulted only when no keyboard key supplied a label; codes missing
                            // here too show as undefined.
                            switch (code) {
                                case -20 : theMapping = context.getResources().getString(R.string.mouse_wheel_forward); break;
                                case -21 : theMapping = context.getResources().getString(R.string.mouse_wheel_backward); break;
                                case -1  : theMapping = context.getResources().getString(R.string.left_mouse_button); break;
                                case -2  : theMapping = context.getResources().getString(R.string.right_mouse_button); break;
                                case -3  : theMapping = context.getResources().getString(R.string.middle_mouse_button); break;
                                case 14  : theMapping = "Backspace"; break;
                                case 15  : theMapping = "Tab"; break;
                                case 42  : theMapping = "Shift"; break;
                                case 56  : theMapping = "Alt"; break;
                                case 57  : theMapping = context.getResources().getString(R.string.space); break;
                                case 28  : theMapping = "Enter"; break;
                                default  : theMapping = context.getResources().getString(R.string.undefined); break;
                            }
                        }

                        vh.mapping.setText(theMapping);
                    }
                }
            }
        }

        return convertView;
    }

    private final class ViewHolder {
        TextView label;
        TextView mapping;

        private ViewHolder() {
        }
    }
}
