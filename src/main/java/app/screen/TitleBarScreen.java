/*
 * Places a screen's content under a shared title bar with left and right image buttons. The first
 * call to addView, removeView or removeAllViews inflates the title layout into the screen and
 * looks up its parts. After that, those calls act on the lay_titlebase_root frame inside the
 * layout, so subclasses add content as usual and it lands inside the title layout. applyTheme
 * tints the bar from the theme's main colour.
 */
package app.screen;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;

import app.theme.ThemeColors;

import util.BitmapUtils;
import util.DrawableUtils;

/**
 * A basic screen with a title bar and two buttons
 */
public abstract class TitleBarScreen extends BaseScreen {
	/**
	 * Guards the one-time inflate; it is cleared before the super call, so any re-entry into these
	 * overrides skips the inflate.
	 */
	private boolean needsTitleInflate = true;
	/**
	 * Null until the first inflate; applyTheme checks it and skips the tint before then.
	 */
	private View titleBar = null;
	private ImageView titleLeftBtn = null;
	private ImageView titleRightBtn = null;
	private TextView titleText = null;
	private FrameLayout titleRoot = null;

	public TitleBarScreen(BaseActivity activity) {
		super(activity);
	}

	/**
	 * Whichever of the two addView overrides, removeView or removeAllViews runs first does the
	 * inflate, since each holds the same block.
	 */
	@Override
	public void addView(View child) {
		if (needsTitleInflate) {
			needsTitleInflate = false;
			super.addView(View.inflate(this.context, R.layout._title_base_layout, null),
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			this.titleBar = this.findViewById(R.id.lay_titlebase);
			this.titleLeftBtn = (ImageView)this.findViewById(R.id.img_titlebase_left);
			this.titleRightBtn = (ImageView)this.findViewById(R.id.img_titlebase_right);
			this.titleText = (TextView)this.findViewById(R.id.txt_titlebase_title);
			this.titleRoot = (FrameLayout)this.findViewById(R.id.lay_titlebase_root);
		}
		// Content goes into titleRoot, not into this view, so it sits inside the inflated layout
		// rather than over it.
		this.titleRoot.addView(child);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams layout) {
		if (needsTitleInflate) {
			needsTitleInflate = false;
			super.addView(View.inflate(this.context, R.layout._title_base_layout, null),
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			this.titleBar = this.findViewById(R.id.lay_titlebase);
			this.titleLeftBtn = (ImageView)this.findViewById(R.id.img_titlebase_left);
			this.titleRightBtn = (ImageView)this.findViewById(R.id.img_titlebase_right);
			this.titleText = (TextView)this.findViewById(R.id.txt_titlebase_title);
			this.titleRoot = (FrameLayout)this.findViewById(R.id.lay_titlebase_root);
		}
		this.titleRoot.addView(child, layout);
	}

	/**
	 * Returns null until one of the add or remove overrides has run.
	 */
	public ImageView getTitleLeftBtn() {
		return this.titleLeftBtn;
	}

	public ImageView getTitleRightBtn() {
		return this.titleRightBtn;
	}

	@Override
	public void removeAllViews() {
		if (needsTitleInflate) {
			needsTitleInflate = false;
			super.addView(View.inflate(this.context, R.layout._title_base_layout, null),
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			this.titleBar = this.findViewById(R.id.lay_titlebase);
			this.titleLeftBtn = (ImageView)this.findViewById(R.id.img_titlebase_left);
			this.titleRightBtn = (ImageView)this.findViewById(R.id.img_titlebase_right);
			this.titleText = (TextView)this.findViewById(R.id.txt_titlebase_title);
			this.titleRoot = (FrameLayout)this.findViewById(R.id.lay_titlebase_root);
		}
		// Clears only the content frame; the title bar stays.
		this.titleRoot.removeAllViews();
	}

	@Override
	public void removeView(View view) {
		if (needsTitleInflate) {
			needsTitleInflate = false;
			super.addView(View.inflate(this.context, R.layout._title_base_layout, null),
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			this.titleBar = this.findViewById(R.id.lay_titlebase);
			this.titleLeftBtn = (ImageView)this.findViewById(R.id.img_titlebase_left);
			this.titleRightBtn = (ImageView)this.findViewById(R.id.img_titlebase_right);
			this.titleText = (TextView)this.findViewById(R.id.txt_titlebase_title);
			this.titleRoot = (FrameLayout)this.findViewById(R.id.lay_titlebase_root);
		}
		this.titleRoot.removeView(view);
	}

	@Override public void applyTheme() {
		super.applyTheme();
		if (this.titleBar != null) {
			// Uses the same blend with black as ScreenNavigator.applyTheme uses for the status
			// bar, so the bar and the status bar match.
			int color = Color.parseColor(ThemeColors.getInstance(this.context).mainColor);
			this.titleBar.setBackgroundColor(BitmapUtils.blendColors(color, 0xff000000, 0.2f));
		}
	}

	/**
	 * This and the setters below need the title views, which exist only after the first add or
	 * remove call; before that they throw NullPointerException.
	 */
	public void setOnTitleLeftBtnClick(View.OnClickListener listener) {
		this.titleLeftBtn.setOnClickListener(listener);
	}
	public void setOnTitleRightBtnClick(View.OnClickListener listener) {
		this.titleRightBtn.setOnClickListener(listener);
	}

	public void setTitle(final int ID) {
		this.titleText.setText(ID);
	}

	public void setTitle(final String title) {
		this.titleText.setText(title);
	}

	public void setTitleLeftBtnAlpha(float alpha) {
		this.titleLeftBtn.setAlpha(alpha);
	}
	/**
	 * Sets the image and also passes the same resource to DrawableUtils.applyPressedResource.
	 */
	public void setTitleLeftBtnImage(int resID) {
		this.titleLeftBtn.setImageResource(resID);
		DrawableUtils.applyPressedResource(this.titleLeftBtn, resID);
	}
	/**
	 * Takes a View visibility constant such as View.GONE.
	 */
	public void setTitleLeftBtnVisible(int visible) {
		this.titleLeftBtn.setVisibility(visible);
	}

	public void setTitleRightBtnAlpha(float alpha) {
		this.titleRightBtn.setAlpha(alpha);
	}
	public void setTitleRightBtnImage(int resID) {
		this.titleRightBtn.setImageResource(resID);
		DrawableUtils.applyPressedResource(this.titleRightBtn, resID);
	}
	public void setTitleRightBtnVisible(int visible) {
		this.titleRightBtn.setVisibility(visible);
	}
}
