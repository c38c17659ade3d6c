/*
 * Shows a static manufacturer information page under a title bar with a back button. The
 * constructor builds the whole page once. It inflates the layout, renders an HTML string resource
 * into a text view whose links open through an ACTION_VIEW intent, hides two images and fills two
 * UDI text fields. Back presses and the title bar's back button both go through scheduleClose,
 * which keeps asking the ScreenNavigator to remove the visible view until it succeeds. onShow
 * re-arms that close each time the screen is shown again.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;

public class ManufacturerInfoScreen extends TitleBarScreen implements View.OnClickListener
{
    private ScreenNavigator screenHost = null;
    private View rootView = null;

    private boolean closeScheduled = false;

    public ManufacturerInfoScreen(@NonNull BaseActivity activity, ScreenNavigator navi)
    {
        super(activity);
        screenHost = navi;

        // Inflated with no parent, then added to this screen so that it fills it in both
        // directions.
        View root = View.inflate(activity, R.layout.layout_setting_manufacturer, null);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootView = root.findViewById(R.id.lay_root);
        rootView.setSoundEffectsEnabled(false);
        // Clicks on the root reach onClick but match no case there, so they do nothing.
        rootView.setOnClickListener(this);

        setTitle(R.string.str_303);

        // Back공통버튼 생성
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        setHtmlText((TextView)root.findViewById(R.id.txt_manufacturer), context.getString(R.string.str_323));

        TextView tvUdiIdentifier = (TextView) findViewById(R.id.txt_udi_identifier);
        View imgCE     = findViewById(R.id.img_ce);
        View imgAgency = findViewById(R.id.img_agency);
        // INVISIBLE keeps the CE image's space in the layout, while GONE drops the agency image's
        // space altogether.
        imgCE.setVisibility(View.INVISIBLE);
        imgAgency.setVisibility(View.GONE);

        String udi_identifier = "(01) 08809220584749";

        // Dots are stripped before the prefix is added, so "3.0.0" becomes "300" and the field
        // reads "(10) A300".
        String udi_application = "3.0.0".replace(".","");
        udi_application = "(10) A" + udi_application;

        tvUdiIdentifier.setText(udi_identifier);
        ((TextView)findViewById(R.id.txt_udi_application)).setText(udi_application);

    }

    private void scheduleClose()
    {
        // The flag stops repeated back presses from queuing more than one retry loop. onShow
        // clears it so the screen can close again after it is re-entered.
        if(!closeScheduled)
        {
            closeScheduled = true;
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The same Runnable reposts itself every 100 ms for as long as
                    // removeVisibleView reports false.
                    if(!screenHost.removeVisibleView())
                    {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    // Swaps a URL span for a clickable span that opens the link in a viewer activity
    protected void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Start, end and flags are read before the swap so the clickable span covers exactly the
        // same text with the same span behavior as the link it replaces.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL())));
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setHtmlText(TextView view, String html)
    {
        // The spanned result is copied into a SpannableStringBuilder so its URL spans can be
        // replaced in place.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            replaceUrlSpan(strBuilder, span);
        }
        view.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan
        // objects.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onShow()
    {
        applyTheme();

        closeScheduled = false;
    }

    @Override
    public boolean onBackPressed()
    {
        scheduleClose();

        // Returning true consumes the back press; the screen closes itself through the delayed
        // removal loop instead.
        return true;
    }

    @Override
    public void  onClick(View view)
    {
        switch (view.getId())
        {
            // Only the title bar's back button closes the screen; any other view id does nothing.
            case R.id.img_titlebase_left:
                if(!closeScheduled)
                {
                    scheduleClose();
                }
                break;
        }
    }

    public void applyTheme()
    {
        // Only delegates to TitleBarScreen; onShow calls it each time the screen appears.
        super.applyTheme();
    }
}
