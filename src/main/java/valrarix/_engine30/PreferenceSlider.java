/*
 * Keeps the stored string apart from the slider's position. getValue parses the string and clamps
 * it into min..max, and the dialog shows it as an offset from min. Closing with OK turns the
 * offset back into a number, which is stored only after the change listener accepts it.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference whose dialog holds a slider from min to max; the chosen number is stored as a
 * string. In xml, plain attributes min and max set the range, which also labels its ends.
 */
public class PreferenceSlider extends DialogPreference
{
	protected int min = 0;
	protected int max = 100;
	protected String minLabel = "";
	protected String maxLabel = "";
	protected String value;
	protected SeekBar seekBar;

	public PreferenceSlider(Context context)
	{
		this(context, null);
	}

	public PreferenceSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (attrs != null)
		{
			// Attributes are read with no namespace, so only plain min and max count. The labels
			// are set only when attrs is non-null, so the one-argument constructor leaves them
			// empty.
			if (attrs.getAttributeValue(null, "min") != null) min = Integer.parseInt(attrs.getAttributeValue(null, "min"));
			if (attrs.getAttributeValue(null, "max") != null) max = Integer.parseInt(attrs.getAttributeValue(null, "max"));
			minLabel = String.valueOf(min);
			maxLabel = String.valueOf(max);
		}
	}

	/**
	 * Neither setter changes the labels. A new range takes effect the next time the dialog view is
	 * built.
	 */
	public void setMin(int min)
	{
		this.min = min;
	}

	public void setMax(int max)
	{
		this.max = max;
	}

	public void setMinLabel(String label)
	{
		minLabel = label;
	}

	public void setMaxLabel(String label)
	{
		maxLabel = label;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// On restore, the current value is the fallback passed to getPersistedString. Otherwise
		// the xml default is stored at once, so later reads find it.
		value = restorePersistedValue ? getPersistedString(value) : (String) defaultValue;
		if (!restorePersistedValue) persistString(value);
	}

	protected int getValue()
	{
		try
		{
			// With min 10 and max 50, "70" gives 50. "abc" or null makes parseInt throw, which
			// gives 10.
			return Math.min(max, Math.max(min, Integer.parseInt(value)));
		}
		catch (NumberFormatException e)
		{
			return min;
		}
	}

	@Override
	protected View onCreateDialogView()
	{
		Context context = getContext();
		LinearLayout row = new LinearLayout(context);
		TextView low = new TextView(context);
		low.setText(minLabel);
		row.addView(low);
		seekBar = new SeekBar(context);
		// The bar starts at 0, so its range is the span max - min and its progress is an offset: a
		// value of 30 with min 10 sets progress 20.
		seekBar.setMax(max - min);
		row.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		TextView high = new TextView(context);
		high.setText(maxLabel);
		row.addView(high);
		row.setPadding(24, 24, 24, 24);
		seekBar.setProgress(getValue() - min);
		return row;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Read even on Cancel, but stored only on OK and only when the change listener returns
		// true.
		String chosen = String.valueOf(seekBar.getProgress() + min);
		if (positiveResult && callChangeListener(chosen))
		{
			value = chosen;
			persistString(value);
		}
	}
}
