/*
 * Shows a list of notices fetched from a web service, each row expanding to show its title, date
 * and content. onShow resets the close guard and starts an HTTP GET through a shared Volley queue.
 * The response listener parses a JSON object and, when RESULT is 0, rebuilds the shared notices
 * list and notifies the adapter. The adapter reads that same list for counts and binding, shows an
 * empty placeholder whenever it holds nothing, and keeps at most one row expanded by tracking a
 * single selected position. Back presses and the title bar's back button both close the screen
 * through a retrying removal loop.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import net.cachapa.expandablelayout.ExpandableLayout;
import net.selladex.HttpClientProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeListScreen extends TitleBarScreen implements View.OnClickListener {
    private ScreenNavigator screenHost = null;
    private View rootView = null;

    /**
     * Made visible by the adapter's getItemCount whenever the list is empty, which includes the
     * time before the first response arrives.
     */
    private FrameLayout emptyView;
    /**
     * Written only by the response listener and read by the adapter; the same instance is kept so
     * the adapter always sees the current entries.
     */
    private ArrayList<NoticeItem> notices = new ArrayList<>();
    private RecyclerView noticeList;

    private boolean closeScheduled = false;

    private NoticeAdapter noticeAdapter;


    public NoticeListScreen(@NonNull BaseActivity activity, ScreenNavigator navi)
    {
        super(activity);
        screenHost = navi;

        View root = View.inflate(activity, R.layout.layout_setting_notice, null);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootView = root.findViewById(R.id.lay_root);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        noticeList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        emptyView = (FrameLayout) rootView.findViewById(R.id.lay_nodata);

        noticeList.setLayoutManager(new LinearLayoutManager(activity));
        // Given the RecyclerView so that a row click can find the view holder of the previously
        // expanded row.
        noticeAdapter = new NoticeAdapter(context, noticeList);
        noticeList.setAdapter(noticeAdapter);

        setTitle(getResources().getString(R.string.str_716));        // Title Bar 설정

        // Back공통버튼 생성
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
    }

    /**
     * Only one close retry loop runs at a time. It retries every 100 ms until the navigator
     * removes the view, and onShow clears the flag.
     */
    private void scheduleClose()
    {
        if(!closeScheduled)
        {
            closeScheduled = true;
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The Runnable reposts itself after 100 ms each time removeVisibleView returns
                    // false, so the screen closes as soon as the navigator accepts.
                    if(!screenHost.removeVisibleView())
                    {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    private void getNotices()
    {
        // Method 0 is Volley's GET, which sends no request body, so the language parameter has to
        // travel in the URL through the getUrl override below.
        StringRequest request = new StringRequest(0, "https://notices.example/service/app_notice_list.jsp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            logger.logDebug(tag, "Response = " + response);

                            JSONObject jsonData = new JSONObject(response);
                            // Any RESULT other than 0 leaves the current list and adapter
                            // untouched; a missing RESULT or DATA key throws and is caught below.
                            int nResult = jsonData.getInt("RESULT");
                            if (nResult == 0) {
                                JSONArray jsonArray = jsonData.getJSONArray("DATA");

                                // Cleared just before rebuilding so that a repeated onShow
                                // replaces the entries instead of appending duplicates.
                                notices.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String title   = obj.getString("title");
                                    String uptime  = obj.getString("uptime");
                                    // A missing key throws a JSONException, which ends parsing at
                                    // that entry and skips the adapter notification.
                                    String message = obj.getString("content");

                                    NoticeItem item = new NoticeItem(title, uptime, message);
                                    notices.add(item);
                                }

                                // One full refresh because the whole list was rebuilt; the empty
                                // placeholder is recomputed inside getItemCount.
                                noticeAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }){
            @Override
            public String getUrl(){
                // Builds the query from getParams, so under a German default locale the request
                // goes to the base URL followed by "?LANGAGE=de".
                return super.getUrl() + "?LANGAGE=" + getParams().get("LANGAGE");
            }

            @Override
            protected Map<String ,String> getParams(){

                Map<String ,String> params = new HashMap<>();
                try
                {
                    // getLanguage gives the default locale's language code; if the lookup throws,
                    // "en" is used instead.
                    params.put("LANGAGE", Locale.getDefault().getLanguage());
                }
                catch (Exception e)
                {
                    params.put("LANGAGE", "en");
                }

                return params;
            }
        };

        // The request runs asynchronously, and Volley delivers the response on the main thread, so
        // the listener can touch the adapter directly.
        HttpClientProvider.getInstance(context).getClient().add(request);
    }

    @Override
    public void onShow()
    {
        closeScheduled = false;

        // Each show refetches the list, so returning to the screen picks up new notices.
        getNotices();
    }

    @Override
    public boolean onBackPressed()
    {
        scheduleClose();

        return true;
    }

    @Override
    public void  onClick(View view)
    {
        switch (view.getId())
        {
            // Only the title bar's back button is handled; clicks on the root view fall through
            // with no effect.
            case R.id.img_titlebase_left:
                scheduleClose();
                break;
        }
    }

    private class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder>{

        private Context context;
        private RecyclerView recyclerView;
        /**
         * Holds the adapter position of the one expanded row; -1 is the value of
         * RecyclerView.NO_POSITION and means none is expanded.
         */
        private int selectedPosition = -1;

        public NoticeAdapter(Context context, RecyclerView recyclerView){
            this.context = context;
            this.recyclerView = recyclerView;
        }

        public class NoticeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

            private ExpandableLayout expandableLayout;
            private LinearLayout expandLayout;
            private ImageView arrowImage;
            private TextView expandTitle;

            private TextView noticeTitle;
            private TextView noticeDate;
            private TextView noticeContent;


            public NoticeViewHolder(View itemView) {
                super(itemView);

                expandableLayout = (ExpandableLayout)itemView.findViewById(R.id.expandable_layout);
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);

                expandLayout = (LinearLayout)itemView.findViewById(R.id.lay_expand);
                expandLayout.setOnClickListener(this);
                arrowImage = (ImageView)itemView.findViewById(R.id.img_arrow);
                expandTitle = (TextView)itemView.findViewById(R.id.expand_title);

                noticeTitle = (TextView)itemView.findViewById(R.id.notice_title);
                noticeDate = (TextView)itemView.findViewById(R.id.notice_date);
                noticeContent = (TextView)itemView.findViewById(R.id.notice_content);
            }

            public void bind()
            {
                int pos = getAdapterPosition();

                // A row is expanded only when it is the one stored in selectedPosition, so a
                // recycled holder shows its new row collapsed unless that row is the selected one.
                boolean selected = (pos == selectedPosition);
                NoticeItem item = notices.get(pos);

                expandLayout.setSelected(selected);
                expandTitle.setText(item.getTitle());
                expandableLayout.setExpanded(selected);

                noticeTitle.setText(item.getTitle());
                noticeDate.setText(item.getUptime());
                noticeContent.setText(item.getContent());
            }

            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                // Only state values 2 and 1 change the arrow; any other state leaves the image set
                // by the last of these.
                if(state == 2)
                {
                    arrowImage.setImageResource(R.drawable.arw_top);
                }
                else if(state == 1)
                {
                    arrowImage.setImageResource(R.drawable.arw_bottom);
                }
            }

            @Override
            public void onClick(View view) {
                // The holder of the row expanded so far is null when that row is off screen or
                // nothing is selected; in the off-screen case bind later shows it collapsed
                // because selectedPosition changes below.
                NoticeAdapter.NoticeViewHolder holder =
                        (NoticeAdapter.NoticeViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedPosition);

                if(holder != null)
                {
                    holder.expandLayout.setSelected(false);
                    holder.expandableLayout.collapse();
                }

                int pos = getAdapterPosition();
                // Tapping the expanded row again only collapses it (done above, since its holder
                // is this one) and leaves no row selected.
                if(pos == selectedPosition)
                {
                    selectedPosition = RecyclerView.NO_POSITION;
                }
                else
                {
                    // Otherwise this row expands and becomes the only selected one; with row 2
                    // open, tapping row 5 collapses row 2 and sets selectedPosition to 5.
                    expandLayout.setSelected(true);
                    expandableLayout.expand();
                    selectedPosition = pos;
                }
            }
        }

        @Override
        public int getItemCount() {
            int nCount = notices.size();
            // Toggling the placeholder here runs on every count query, so it follows the list
            // without a separate update.
            emptyView.setVisibility(nCount > 0 ? View.GONE : View.VISIBLE);

            return nCount;
        }

        @Override
        public void onBindViewHolder(@NonNull NoticeViewHolder noticeViewHolder, int i) {
            // The position argument is unused; bind reads the position from the holder itself.
            noticeViewHolder.bind();
        }

        @NonNull
        @Override
        public NoticeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated against the parent for its layout params but not attached, since
            // RecyclerView attaches it itself.
            View view = LayoutInflater.from(context).inflate(R.layout.notice_item, viewGroup,false);
            NoticeViewHolder noticeViewHolder = new NoticeViewHolder(view);
            return noticeViewHolder;
        }
    }

    /**
     * Plain value holder with no setters for one parsed notice: title, uptime string and content.
     */
    public static class NoticeItem {
        private String title;
        private String uptime;
        private String content;


        public NoticeItem(String title, String uptime, String content){
            this.title = title;
            this.uptime = uptime;
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public String getUptime() {
            return uptime;
        }

        public String getTitle() {
            return title;
        }
    }

}
