package com.valralor.mobitrip.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.utils.Action;

import java.util.Locale;

/**
 * Dialog where the user types a position as WGS latitude and longitude in degrees. onAccept runs
 * when the dialog is confirmed; it then reads the values through getLat and getLon.
 */
public class LocationInputDialog {

	private AlertDialog dialog;
	private EditText latEdit;
	private EditText lonEdit;

	public LocationInputDialog(final Action onAccept, Context context) {
		latEdit = getPositionEdit(context);
		lonEdit = getPositionEdit(context);

		TextView latLabel = new TextView(context);
		latLabel.setText(R.string.location_input_latitude);
		TextView lonLabel = new TextView(context);
		lonLabel.setText(R.string.location_input_longitude);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding is given in raw pixels.
		layout.setPadding(10, 4, 10, 4);
		layout.addView(latLabel);
		layout.addView(latEdit);
		layout.addView(lonLabel);
		layout.addView(lonEdit);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.gps_position);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// onAccept may be null; then OK only closes the dialog.
				if (onAccept != null) {
					onAccept.doIt();
				}
			}
		});
		// No listener is needed: the button closes the dialog by itself.
		builder.setNegativeButton(android.R.string.cancel, null);
		// Built once; show() can be called again and the fields keep their text between shows.
		dialog = builder.create();
	}

	private EditText getPositionEdit(Context context) {
		EditText edit = new EditText(context);
		edit.setSingleLine(true);
		// A signed decimal keyboard, so south and west positions can be typed as negative numbers.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		// setFilters replaces the field's whole filter list.
		edit.setFilters(new InputFilter[] { new GeograficPositionInputFiltr() });
		return edit;
	}

	/**
	 * @return typed latitude in degrees, or null when the field is empty or holds no number.
	 */
	public Double getLat() {
		return parse(latEdit);
	}

	/**
	 * @return typed longitude in degrees, or null when the field is empty or holds no number.
	 */
	public Double getLon() {
		return parse(lonEdit);
	}

	/**
	 * A comma is taken as the decimal point too.
	 */
	private Double parse(EditText edit) {
		// Some keyboards type a comma as the decimal separator. No range check is made here.
		String text = edit.getText().toString().trim().replace(',', '.');
		if (text.length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Fills the fields with point's position, or empties them when point is null.
	 */
	public void setLonLat(WgsPoint point) {
		if (point == null) {
			latEdit.setText("");
			lonEdit.setText("");
		} else {
			// Locale.US writes a dot as the separator, so parse() reads the text back whatever the
			// device locale; six decimals are about 0.1 m of latitude.
			latEdit.setText(String.format(Locale.US, "%.6f", point.getLat()));
			lonEdit.setText(String.format(Locale.US, "%.6f", point.getLon()));
		}
	}

	public void show() {
		dialog.show();
	}
}
