/*
 * Shows a paged, pull-to-refresh list of members the user has referred, filtered by a level and a
 * VIP flag taken from the launching intent. onCreate reads title, level and vip before calling
 * initViews, because initViews shows the title and starts the first request with those filters.
 * loadReferrals fetches 20 referrals per page. It replaces the shared referrals list on the first
 * load or a pull-down, appends on a pull-up, sets the pull modes from the server's page count and
 * calls setupList to redraw. An empty-state layout appears whenever the list ends up empty.
 */
package com.bellerio.fangsgou.Activity.Invite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.InviteeInfo;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendActivity extends Activity {

    /**
     * Assigned in onCreate before initViews runs, because it is the context for preferences, the
     * inflater and the progress dialog.
     */
    private Activity activity;

    private TextView titleText;

    private PullToRefreshListView listView;
    private FriendAdapter adapter;
    /**
     * The one list shared with the adapter. Loads change it in place, and its size gives the next
     * page number.
     */
    private List<InviteeInfo> referrals;

    private LinearLayout warnLayout;

    private FangsgouApplication app;
    private Preferences prefs;

    /**
     * Filled from the intent extras in onCreate. The title labels the screen, and level and vip
     * are sent as the level and is_vip request parameters. A missing extra leaves the field null.
     */
    private String title;
    private String level;
    private String vip;

    /**
     * Turns referrals into rows that show an avatar, a nickname, the pre-nickname, and the level
     * with the invite date. Rows are reused through a ViewHolder kept in the row tag.
     */
    private class FriendAdapter extends BaseAdapter {

        private class ViewHolder {
            private ImageView avatarView;
            private TextView nameText;
            private TextView pnameText;
            private TextView timeText;
        }

        private List<InviteeInfo> items;

        public FriendAdapter(List<InviteeInfo> referrals) {
            // A null argument becomes an empty list. Otherwise the caller's list is kept, so
            // in-place changes appear after notifyDataSetChanged.
            items = referrals == null ? new ArrayList<InviteeInfo>() : referrals;
        }

        public InviteeInfo getReferral(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getReferral(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its four views are looked up once. A recycled row gets its
            // holder back from the tag set below.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_friend_item, null);
                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.friend_item_avatar_imageview);
                holder.nameText = (TextView) convertView.findViewById(R.id.friend_item_name_textview);
                holder.pnameText = (TextView) convertView.findViewById(R.id.friend_item_pname_textview);
                holder.timeText = (TextView) convertView.findViewById(R.id.friend_item_time_textview);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setTag(holder);

            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // The avatar_female drawable is shown while loading, for an empty URL and on failure.
            // The view is reset before loading so a recycled row never keeps the previous avatar.
            // Images are cached in memory and on disk, stretched to the view, decoded as RGB_565
            // and shown with a zero-length fade.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.avatar_female);
            builder.showImageForEmptyUri(R.drawable.avatar_female);
            builder.showImageOnFail(R.drawable.avatar_female);
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.delayBeforeLoading(0);
            builder.resetViewBeforeLoading(true);
            builder.displayer(new FadeInBitmapDisplayer(0));
            // Loads asynchronously into this holder's image view.
            ImageLoader.getInstance().displayImage(getReferral(position).getAvatar(), holder.avatarView, builder.build());
            holder.nameText.setText(getReferral(position).getNickname());
            // Level plus the date part (first 10 characters) of the invite time
            holder.timeText.setText(getReferral(position).getLevel() + "级会员  " + getReferral(position).getInvitedTime().substring(0, 10));
            // An empty pre-nickname clears the text explicitly, because a recycled row could still
            // show the previous row's value.
            if (getReferral(position).getPreNickname().length() > 0) {
                holder.pnameText.setText(getReferral(position).getPreNickname());
            }
            else {
                holder.pnameText.setText("");
            }

            return convertView;
        }

    }

    /**
     * Needs title to be set already and the content view to be in place.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        titleText = (TextView) findViewById(R.id.friend_title_textview);
        titleText.setText(title);

        warnLayout = (LinearLayout) findViewById(R.id.friend_warn_layout);
        listView = (PullToRefreshListView) findViewById(R.id.friend_listview);


        referrals = new ArrayList<InviteeInfo>();

        // The adapter is bound to the empty list before the first request, so the callbacks always
        // have a list and an adapter to update.
        setupList();

        // The first load shows the progress dialog.
        loadReferrals(1);
    }

    /**
     * The first call creates the adapter on the shared list. Later calls only report that the list
     * changed. The refresh listener is set again on every call.
     */
    private void setupList() {
        if (adapter == null) {
            adapter = new FriendAdapter(referrals);
            listView.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-down reloads page 1 and replaces the list.
                loadReferrals(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-up fetches the next page and appends it.
                loadReferrals(3);
            }
        });
    }

    // type: 1 = first load, 2 = pull-down refresh, 3 = load more.
    public void loadReferrals(final int type) {
        if (type == 1) {
            ProgressDialog2.show(activity).show();
        }
        int page = 1;
        // Example: with 20 referrals loaded, load-more asks for page 20 / 20 + 1 = 2. With 25
        // loaded it also asks for page 2, because integer division rounds down.
        if (type == 3) {
            // 20 referrals per page; request the page after the loaded ones
            page = referrals.size() / 20 + 1;
        }
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        // The level and vip extras become the server's filters. They stay the same for every page
        // of this screen.
        params.addParam(level, "level", 0);
        params.addParam(vip, "is_vip", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);
        // Copied to a final local so the callback can compare it with the server's total page
        // count.
        final int currentPage = page;

        AsyncHttpClient client = new AsyncHttpClient();
        // The member's in-memory auth value takes priority over the one saved in preferences. If
        // neither is set, no Authorization header is sent.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://www.shop-app.example/v3/member/referrals", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                // Stops the pull animation. A failure leaves the list unchanged, and only the
                // empty-state view and the adapter are refreshed.
                listView.onRefreshComplete();
                if (referrals.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures whose body is not JSON go to the JSON failure handler with a null body.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());
                // The list changes only when errno is 0, and optInt also reads a missing errno as
                // 0.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        // The referrals are parsed into a separate list first, so a parse error
                        // partway through leaves referrals untouched.
                        List<InviteeInfo> items = new ArrayList<InviteeInfo>();
                        for (int i = 0; i < data.length(); i ++) {
                            JSONObject tmp = new JSONObject(data.getString(i));
                            InviteeInfo referral = new InviteeInfo();
                            referral.parseJson(tmp);
                            items.add(referral);
                        }
                        // Types 1 and 2 replace the list with page 1, and type 3 appends the new
                        // page.
                        if (type == 1 || type == 2) {
                            referrals.clear();
                        }
                        referrals.addAll(items);

                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // On the last page, or when total_pages is missing and reads as 0, only
                        // pull-down stays enabled. Example: page 2 of 2 gives PULL_FROM_START, and
                        // page 1 of 2 gives BOTH.
                        if (currentPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Shows the empty-state layout only when no referrals are loaded.
                if (referrals.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else {
                    warnLayout.setVisibility(View.GONE);
                }
                // Redraws the list after its contents change.
                setupList();
            }
        });
    }

    /**
     * Closes the screen. It takes a View so it can serve as a click handler.
     */
    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        level = intent.getStringExtra("level");
        vip = intent.getStringExtra("vip");

        activity = this;
        initViews();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Ends the analytics page under the same name that onResume starts, so the two names must
        // stay equal.
        MobclickAgent.onPageEnd("购物银行详情界面");
    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart("购物银行详情界面");
    }

}
