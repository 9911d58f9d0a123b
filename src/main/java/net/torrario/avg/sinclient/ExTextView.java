/*
 * Shows script text with inline images: setExText turns control codes into HTML with
 * ExUtils.convertTag and parses it with Html.fromHtml, and exGetter resolves each img source as a
 * drawable resource of that name, scaled by 1.25.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends TextView {
	
	/**
	 * Kept to supply the package name for resource lookup.
	 */
	private Context context;
   
	// インライン画像の取得
	private Html.ImageGetter exGetter = new Html.ImageGetter() {
		@Override 
		public Drawable getDrawable(String source) { 
			// The source must name an existing drawable; otherwise getIdentifier returns 0 and
			// getDrawable throws.
			int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
			Drawable character = getResources().getDrawable(id);
		 
			// Drawn at 1.25 times intrinsic size, e.g. 32x32 becomes 40x40.
			int w = (int)(character.getIntrinsicWidth() * 1.25);
			int h = (int)(character.getIntrinsicHeight() * 1.25);
			// サイズをセット
			character.setBounds(0, 0, w, h);
			return character; 
		}
	}; 
	
	/**
	 * コンストラクタ
	 */
	public ExTextView(Context context) {
		super(context);
		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setExText(String str) {
		CharSequence text = Html.fromHtml(ExUtils.convertTag(str), exGetter, null);
		setText(text);
	}
	
	
}
