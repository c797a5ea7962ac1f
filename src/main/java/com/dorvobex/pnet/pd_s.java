/*
 * Customizes a `pd` screen for a simple layout. Colors pass this class's own parsed color and a
 * fallback, usually the parent's default, to apply_dark_mode. Fonts prefer the parent's font and
 * otherwise use a typeface built here. Extra text view ids are appended to the parent's lists.
 * init runs the parent's setup before coloring the bottom strip and link views, and a URL stored
 * by set_pp_link, when non-empty, replaces the parent's privacy policy URL.
 */
package com.dorvobex.pnet;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

@SuppressLint("ValidFragment")
public class pd_s extends pd
{
	private String m_pp_url = "";

	/**
	 * The parent's font wins whenever it is non-null; def is returned only when the parent gives
	 * null, so get_font and get_font_accent build their fallback typeface on every call.
	 */
	private Typeface get_font(Typeface def)
	{
		// use default
		Typeface font = super.get_font();
		return (font == null) ? def : font;
	}

	/**
	 * Builds a new array of one's elements followed by two's and leaves both inputs unchanged; for
	 * example, lengths 3 and 1 give a length-4 result with two's element at index 3.
	 */
	private int[] merge_arrays(int[] one, int[] two)
	{
		int size = one.length + two.length;
		int[] ar = new int[size];

		System.arraycopy(one, 0, ar, 0, one.length);
		System.arraycopy(two, 0, ar, one.length, two.length);

		return ar;
	}

	private void openBrowserSafely(String url, View v)
	{
		try
		{
			// A ScreenNullPointerException from open_browser is swallowed here, so it never leaves
			// the click handler.
			open_browser(url);
		}
		catch (ScreenNullPointerException ignore) {
		}
	}

	@Override
	public void
	build_hyperlink(TextView tv, String url)
	{
		// A null view gets no listener and the call returns without effect.
		if (tv == null)
		{
			return;
		}

		// The lambda captures url, so every click opens the URL given when the link was built.
		tv.setOnClickListener(v -> openBrowserSafely(url, v));
	}

	@Override
	public double
	get_big_screen_ratio()
	{
		return 0.9;
	}

	@Override
	public double
	get_big_screen_text_ratio()
	{
		return 0.5;
	}

	@Override
	public int[]
	get_colored_text_view_ids()
	{
		// cskd_peer_msg_1_2 goes after the parent's ids, so it receives the same colored-text
		// handling as they do.
		int[] additional = {
			R.id.cskd_peer_msg_1_2,
		};
		return (merge_arrays(super.get_colored_text_view_ids(), additional));
	}

	@Override
	public int
	get_default_app_name_color()
	{
		// apply_dark_mode receives this class's color first and the parent's default second, and
		// it decides which of the two to use.
		return (apply_dark_mode(Color.parseColor(StringDecoder.decode(66, "")), super.get_default_app_name_color()));
	}

	@Override
	public int get_default_bg_color()
	{
		String color_code = StringDecoderHelper.decode("", 117);
		return (apply_dark_mode(Color.parseColor(color_code), super.get_default_bg_color()));
	}

	@Override
	public int get_default_txt_color()
	{
		String color_code = StringDecoderHelper.decode("", 5);
		// Unlike the other colors, the second argument here is a locally parsed color, not the
		// parent's default.
		return (apply_dark_mode(Color.parseColor(color_code), Color.parseColor(StringDecoderHelper.decode("", 76))));
	}

	@Override
	public Typeface
	get_font()
	{
		return (get_font(Typeface.create(StringDecoder.decode(5, ""), Typeface.NORMAL)));
	}

	@Override
	public Typeface
	get_font_accent()
	{
		return (get_font(Typeface.create(StringDecoder.decode(3, ""), Typeface.BOLD)));
	}

	@Override
	public int
	get_layout_id()
	{
		return (R.layout.cskd_main_simple);
	}

	public int
	get_links_color()
	{
		String str = StringDecoderHelper.decode("", 5);
		// m_app_name_color is the second argument, so links share the app name color in whichever
		// case apply_dark_mode picks it.
		return (apply_dark_mode(Color.parseColor(str), m_app_name_color));
	}

	@Override
	public String
	get_privacy_policy_url()
	{
		try
		{
			// A null or empty stored URL falls through to the parent's URL.
			if (m_pp_url != null && !m_pp_url.isEmpty())
			{
				return (m_pp_url);
			}
			else
			{
				return (super.get_privacy_policy_url());
			}
		}
		catch (ScreenNullPointerException ignore) {
			// If the parent lookup throws ScreenNullPointerException, callers get null instead of
			// the exception.
			return (null);
		}
	}

	@Override
	public double
	get_small_text_ratio()
	{
		return 0.9;
	}

	@Override
	public int[]
	get_text_view_ids()
	{
		try
		{
			int[] additional = {
				R.id.cskd_peer_msg_1_2,
			};
			return (merge_arrays(super.get_text_view_ids(), additional));
		}
		catch (ScreenNullPointerException ignore) {
			// As in get_privacy_policy_url, a ScreenNullPointerException from the parent turns
			// into a null result.
			return (null);
		}
	}

	@Override
	public void
	init(View v)
	{
		// The parent's init runs first, and the steps below use the inherited m_bg_color.
		super.init(v);

		View tmp_v = null;
		int[] tmp_ids = null;

		// bottom
		tmp_v = v.findViewById(R.id.cskd_bg_bottom);
		tmp_v.setBackgroundColor(m_bg_color);

		tmp_ids = new int[] {
			R.id.tos,
			R.id.more_bottom,
			R.id.more_top,
		};
		// The three link views each get get_links_color, which is recomputed on every pass.
		for (int id : tmp_ids)
		{
			set_text_color(v, id, get_links_color());
		}
	}

	@Override
	public void
	set_dynamic_strings(View v)
	{
		// The resource is a format string; m_app_name fills its placeholder before the text is set
		// on cskd_peer_msg_1.
		String str = get_string(R.string.cskd_fdfebf0706f6fa0238f5365e9f96da33ae364c28a37bb1e5efd62ffb97c2d21b);
		TextView tv = v.findViewById(R.id.cskd_peer_msg_1);
		str = String.format(str, m_app_name);
		tv.setText(str);
	}

	public void
	set_pp_link(String str)
	{
		try
		{
			// The stored value is read by get_privacy_policy_url; null or empty keeps the parent's
			// URL in use.
			m_pp_url = str;
		}
		catch (ScreenNullPointerException ignore) {
		}
	}
}
