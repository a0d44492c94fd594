/*
 * Builds choice-dialog rows from the platform's select_dialog_item layout and puts the icon at the
 * same position in images to the left of each label's text. A row past the end of images, or one
 * whose entry is null, gets no icon.
 */
package ArrayAdapterWithIcon;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the option dialogs: one row per label, with the icon of the same index
 * drawn left of the text.
 */
public class ArrayAdapterWithIcon_2 extends ArrayAdapter<String> {

	private Integer[] images;

	public ArrayAdapterWithIcon_2(Context context, String[] items, Integer[] images) {
		super(context, android.R.layout.select_dialog_item, items);
		this.images = images;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		// Rows are recycled, so the else branch clears any icon a reused row still carries from an
		// earlier position.
		if (images != null && position < images.length && images[position] != null) {
			textView.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// 12dp converted to pixels for this display, e.g. 24 px at a density of 2.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
		textView.setCompoundDrawablePadding(padding);
		return view;
	}
}
