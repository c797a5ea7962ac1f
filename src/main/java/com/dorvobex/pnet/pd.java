/*
 * Builds a consent screen fragment whose look is set by overridable hooks. onCreateView inflates
 * the layout a subclass names and hands it to init. init reads the app label and applies the
 * background, width padding, text sizes, fonts and colours. It then lets the subclass fill in its
 * texts, and finally makes the tos view open the privacy policy address in a browser. Subclasses
 * override the get_ methods to change colours, fonts, ratios and which views are styled.
 */
package com.dorvobex.pnet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

// The consent screen's base: its layout comes from a variant (pd_s), which may change its colours, fonts, sizes and texts.
@SuppressLint("ValidFragment")
public abstract class pd extends Fragment
{
	/**
	 * Null until init runs, that is, until the view is created.
	 */
	protected String m_app_name;
	protected int m_bg_color;
	protected int m_app_name_color;

	public abstract int get_layout_id();

	public abstract void set_dynamic_strings(View v);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View v = inflater.inflate(get_layout_id(), container, false);
		init(v);
		return v;
	}

	/**
	 * Every id in both id lists, and R.id.tos, must exist in the inflated layout, since a null
	 * from findViewById makes the next call throw.
	 */
	public void init(View v)
	{
		Context ctx = v.getContext();
		m_app_name = shared.get_app_label(ctx, ctx.getPackageName());
		m_bg_color = get_default_bg_color();
		m_app_name_color = get_default_app_name_color();
		v.setBackgroundColor(m_bg_color);
		// a big screen shows the screen over part of its width, with its own text size
		boolean big = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (big)
		{
			// For example, a 1200-pixel-wide screen with ratio 0.8 gets 1200 * 0.2 / 2 = 120
			// pixels on each side, leaving 80% of the width; the base ratio of 1 gives 0.
			int pad = (int) (getResources().getDisplayMetrics().widthPixels * (1 - get_big_screen_ratio()) / 2);
			v.setPadding(pad, v.getPaddingTop(), pad, v.getPaddingBottom());
		}
		float ratio = (float) (big ? get_big_screen_text_ratio() : get_small_text_ratio());
		for (int id : get_text_view_ids())
		{
			TextView tv = v.findViewById(id);
			tv.setTypeface(get_font());
			// Scales the size the layout set, so 40 px with ratio 1.5 becomes 60 px; running init
			// twice on one view scales twice.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * ratio);
			set_text_color(v, id, get_default_txt_color());
		}
		// Must run after the first loop: cskd_peer_msg_1 is in both lists, and this pass replaces
		// its default font and colour with the accent font and the app name colour.
		for (int id : get_colored_text_view_ids())
		{
			((TextView) v.findViewById(id)).setTypeface(get_font_accent());
			set_text_color(v, id, m_app_name_color);
		}
		// Runs after the styling, so texts that a subclass sets or restyles here win over the
		// defaults above.
		set_dynamic_strings(v);
		build_hyperlink(v.findViewById(R.id.tos), get_privacy_policy_url());
	}

	public int apply_dark_mode(int light, int dark)
	{
		int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		// Only an explicit night mode picks dark; undefined or no night mode gives light.
		return (night == Configuration.UI_MODE_NIGHT_YES) ? dark : light;
	}

	public void build_hyperlink(TextView tv, String url)
	{
		tv.setOnClickListener(v -> open_browser(url));
	}

	public void open_browser(String url)
	{
		// Needs the fragment to be attached, and throws ActivityNotFoundException when no app can
		// view the address.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void set_text_color(View v, int id, int color)
	{
		((TextView) v.findViewById(id)).setTextColor(color);
	}

	public String get_string(int id)
	{
		return (getString(id));
	}

	public double get_big_screen_ratio()
	{
		return 1;
	}

	public double get_big_screen_text_ratio()
	{
		return 1;
	}

	public double get_small_text_ratio()
	{
		return 1;
	}

	public int[] get_text_view_ids()
	{
		return (new int[] { R.id.cskd_peer_msg_1, R.id.tos, R.id.more_top, R.id.more_bottom });
	}

	public int[] get_colored_text_view_ids()
	{
		return (new int[] { R.id.cskd_peer_msg_1 });
	}

	public int get_default_bg_color()
	{
		return (Color.BLACK);
	}

	public int get_default_app_name_color()
	{
		return (Color.WHITE);
	}

	public int get_default_txt_color()
	{
		return (Color.LTGRAY);
	}

	// the base has no fonts of its own: the system's are used
	public Typeface get_font()
	{
		return (null);
	}

	public Typeface get_font_accent()
	{
		return (null);
	}

	// the SDK's own policy address is a hidden string: blank
	public String get_privacy_policy_url()
	{
		return ("");
	}
}
