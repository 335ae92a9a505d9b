/*
 * Builds a dialog that edits an OverlaySettings object in place through three checkboxes, a
 * sensitivity seek bar and a spinner of input bindings. Each control's handler writes one settings
 * field and then hands the same object to the SettingsListener, so the caller sees every change as
 * it happens and the close button only dismisses. The constructor inflates the layout, attaches
 * all handlers and finally calls syncViews to load the current values into the views.
 */
package com.callalia.remotr.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.callalia.remotr.R;
import com.callalia.remotr.model.OverlaySettings;

public final class AccelerometerDialog extends Dialog {
	/**
	 * Shared with the caller and written directly by every handler; the dialog keeps no copy, so
	 * there is nothing to commit or roll back on close.
	 */
	private final OverlaySettings settings;
	private final Context context;
	
	
	public interface SettingsListener {
		public void onSettingsChanged(OverlaySettings settings);
	}
	
	/**
	 * Called by each handler with no null check, so the constructor expects a non-null listener.
	 */
	private SettingsListener listener = null;
	
	private CheckBox enabledBox;
	private CheckBox invertXBox;
	private CheckBox invertYBox;
	private SeekBar sensitivitySeekBar;
	private Spinner bindingSpinner;
	
	private String[] bindingNames;
	
	
	public AccelerometerDialog(Context context, OverlaySettings settings, SettingsListener listener) {
		super(context);
		
		this.settings = settings;
		this.listener = listener;
		this.context = context;
		
		// Array order fixes the spinner positions and differs from the gridSize codes: position 0
		// (mouse move) maps to code 4, while left stick at position 6 maps to code 0.
		bindingNames = new String[] {
				context.getString(R.string.mouse_move),
				context.getString(R.string.mouse_move_plus_left_button),
				context.getString(R.string.mouse_move_plus_middle_button),
				context.getString(R.string.mouse_move_plus_right_button),
				context.getString(R.string.arrows),
				context.getString(R.string.wasd),
				context.getString(R.string.left_stick),
				context.getString(R.string.right_stick),
			};
		
		// The layout must be set before the findViewById calls below, which look up views inside
		// it.
		setContentView(R.layout.accelerometer_dialog);
		setTitle(R.string.accelerometer_dialog_title);
		
		Button closeButton = findViewById(R.id.close);
		enabledBox = findViewById(R.id.enabled);
		invertXBox = findViewById(R.id.invertX);
		invertYBox = findViewById(R.id.invertY);
		sensitivitySeekBar = findViewById(R.id.sensitivity);
		
		bindingSpinner = findViewById(R.id.bindingList);
		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, bindingNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bindingSpinner.setAdapter(spinnerAdapter);
	
		bindingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int item, long itemID) {
				// Matches the chosen entry by its localized text rather than by position, so
				// reordering bindingNames does not change the codes; for example picking WASD at
				// position 5 stores gridSize 3.
				if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.left_stick))) {
					AccelerometerDialog.this.settings.gridSize = 0;
				}
				else if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.right_stick))) {
					AccelerometerDialog.this.settings.gridSize = 1;
				}
				else if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.arrows))) {
					AccelerometerDialog.this.settings.gridSize = 2;
				}
				else if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.wasd))) {
					AccelerometerDialog.this.settings.gridSize = 3;
				}
				else if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.mouse_move))) {
					AccelerometerDialog.this.settings.gridSize = 4;
				}
				else if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.mouse_move_plus_left_button))) {
					AccelerometerDialog.this.settings.gridSize = 5;
				}
				else if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.mouse_move_plus_middle_button))) {
					AccelerometerDialog.this.settings.gridSize = 6;
				}
				else if(bindingNames[item].equals(AccelerometerDialog.this.context.getString(R.string.mouse_move_plus_right_button))) {
					AccelerometerDialog.this.settings.gridSize = 7;
				}
				
				// Fires for every selection, including one that leaves gridSize unchanged.
				AccelerometerDialog.this.listener.onSettingsChanged(AccelerometerDialog.this.settings);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					AccelerometerDialog.this.dismiss();
			}
		});
		
		enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				AccelerometerDialog.this.settings.enabled = isChecked;
				AccelerometerDialog.this.listener.onSettingsChanged(AccelerometerDialog.this.settings);
			}
		});
		
		invertXBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				// The X box writes snapToGrid, and syncViews reads the box back from that same
				// field, so the two stay paired.
				AccelerometerDialog.this.settings.snapToGrid = isChecked;
				AccelerometerDialog.this.listener.onSettingsChanged(AccelerometerDialog.this.settings);
			}
		});
		
		invertYBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				AccelerometerDialog.this.settings.showLabels = isChecked;
				AccelerometerDialog.this.listener.onSettingsChanged(AccelerometerDialog.this.settings);
			}
		});
		
		sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps progress 0..max onto a scale from 0 to 3; with a max of 100, progress 50
				// gives 1.5.
				AccelerometerDialog.this.settings.scale = ((float) progress * 3.0f) / (float) sensitivitySeekBar.getMax();
				AccelerometerDialog.this.listener.onSettingsChanged(AccelerometerDialog.this.settings);
			}
		});
		
		// Runs after the handlers are attached, so setting the views here can trigger them and
		// report the loaded values to the listener.
		syncViews();
	}
	
	private void syncViews() {
		enabledBox.setChecked(settings.enabled);
		invertXBox.setChecked(settings.snapToGrid);
		invertYBox.setChecked(settings.showLabels);
		
		// Stays empty when gridSize is outside 0 to 7, so the search below finds no entry and the
		// spinner selection is left as it is.
		String bindingName = "";
		
		switch(settings.gridSize) {
			case 0: bindingName = context.getString(R.string.left_stick); break;
			case 1: bindingName = context.getString(R.string.right_stick); break;
			case 2: bindingName = context.getString(R.string.arrows); break;
			case 3: bindingName = context.getString(R.string.wasd); break;
			case 4: bindingName = context.getString(R.string.mouse_move); break;
			case 5: bindingName = context.getString(R.string.mouse_move_plus_left_button); break;
			case 6: bindingName = context.getString(R.string.mouse_move_plus_middle_button); break;
			case 7: bindingName = context.getString(R.string.mouse_move_plus_right_button); break;
		}
	
		// The position is found by text so that it agrees with the lookup in onItemSelected.
		for(int i = 0; i < bindingNames.length; ++i) {
			if(bindingNames[i].equals(bindingName)) {
				bindingSpinner.setSelection(i);
				break;
			}
		}
		
		// Inverse of the formula in onProgressChanged, truncated to an int: with a max of 100,
		// scale 1.0 gives progress 33, which that handler turns back into 0.99 if it fires.
		sensitivitySeekBar.setProgress((int) ((settings.scale / 3.0f) * (float) sensitivitySeekBar.getMax()));
	}
}
