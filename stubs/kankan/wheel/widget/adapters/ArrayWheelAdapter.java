// Stands in for kankan.wheel.widget.adapters.ArrayWheelAdapter of the android-wheel library (not served).
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The items a WheelView shows, as text, and the size of that text in sp.
 */
public class ArrayWheelAdapter<T> {

	private final T[] items;
	private int textSize = 24;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/** The text of the item at index, "" for an index outside the items or a null item. */
	public CharSequence getItemText(int index) {
		// The library's adapter gives null for an index outside the items, not "".
		if (index < 0 || index >= getItemsCount() || items[index] == null) {
			return "";
		}
		return items[index].toString();
	}
}
