/*
 * Shows a daily sign-in screen: a header with the member's avatar, nickname, sign-in counts and a
 * sign button, above a pull-to-refresh ranking list. onCreate builds the views, then
 * loadTaskDetail fetches the member's task state and, on any successful HTTP response, calls
 * loadRanking, which refills the shared items list and refreshes RankingAdapter. Tapping the sign
 * button runs executeSign; when the server answers with errno 0 it reruns loadTaskDetail, so the
 * header and then the ranking reload in that order. All three requests pick the authorization
 * header the same way and share the static progress dialog, which each callback dismisses.
 */
package com.bellerio.fangsgou.Activity.Ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.InviteStats;
import com.bellerio.fangsgou.Model.TaskDetail;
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

public class SignActivity extends Activity {

    /**
     * Set to this in onCreate before initViews runs; used as the context for inflating,
     * preferences, dialogs and toasts.
     */
    private Activity             activity;


    /* 网络请求 */
    private FangsgouApplication  application;
    /**
     * Supplies the stored auth token only when the in-memory member info has an empty one.
     */
    private Preferences          accountPrefs;

    /* 界面控件 */

    //排行榜
    private PullToRefreshListView rankingListView;

    /**
     * The same list instance is handed to RankingAdapter, so loadRanking changes what the adapter
     * shows by mutating it in place and then notifying.
     */
    private List<InviteStats> items;

    private TextView              signTextView;       //签到
    private TextView              totalTextView;        //总数
    private TextView              integralTextView;       //积分
    private TextView              peopleTextView;       //签到人数
    private ImageView             avatarImageView;       //头像
    private TextView              nameTextView;       //昵称


    /**
     * The button and signImageView are shown one at a time, switched by the isDone flag in
     * loadTaskDetail.
     */
    private Button                signButton;

    private ImageView             signImageView;

    /**
     * Null until the first refreshAdapter call, which both creates and attaches it.
     */
    private RankingAdapter adapter;


    /**
     * Needs setContentView to have run, since it looks views up in the activity layout, and needs
     * items created before refreshAdapter hands it to the adapter.
     */
    private void initViews() {

        accountPrefs = Preferences.getInstance(activity);
        application = FangsgouApplication.getInstance();

        rankingListView = (PullToRefreshListView) findViewById(R.id.sign_ranking_listview);

        items = new ArrayList<>();


        LinearLayout   signHeadView;
        //排行榜
        signHeadView = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.activity_sign_head, null);
        // The header is added before refreshAdapter calls setAdapter; older ListView versions
        // refuse addHeaderView once an adapter is set.
        rankingListView.getRefreshableView().addHeaderView(signHeadView);

        signTextView = (TextView) signHeadView.findViewById(R.id.sign_head_sign_textview);
        totalTextView = (TextView) signHeadView.findViewById(R.id.sign_head_total_textview);
        integralTextView = (TextView) signHeadView.findViewById(R.id.sign_head_integral_textview);
        peopleTextView = (TextView) signHeadView.findViewById(R.id.sign_head_people_textview);
        avatarImageView = (ImageView) signHeadView.findViewById(R.id.sign_head_avatar_imageview);
        nameTextView = (TextView) signHeadView.findViewById(R.id.sign_head_name_textview);

        signButton = (Button) signHeadView.findViewById(R.id.sign_head_sign_button);

        signImageView = (ImageView) signHeadView.findViewById(R.id.sign_head_sign_imageview);

        // The female avatar drawable stands in while loading, for an empty URI and on failure;
        // RGB_565 uses two bytes per pixel instead of four, and a zero-length fade shows the image
        // at once.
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
        // Loads the signed-in member's own avatar into the header using the options built above.
        ImageLoader.getInstance().displayImage(
                application.getMemberInfo().getAvatar(),
                avatarImageView,
                builder.build());

          nameTextView.setText(application.getMemberInfo().getNickname());




        // Signing only starts from this button; the result is shown by the header reload that
        // executeSign triggers.
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               executeSign();

            }
        });



        // Creates the adapter over the still-empty list, so the list shows only the header until
        // the ranking arrives.
        refreshAdapter();


        // Starts the request chain: task detail first, then the ranking from its success callback.
        loadTaskDetail();

    }



    /* 适配器 */
    private void refreshAdapter() {
        // The first call attaches a new adapter; later calls only notify, because the adapter
        // already holds the same items list that loadRanking refilled.
        if (adapter == null) {
            adapter = new RankingAdapter(items);
            rankingListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }



    /**
     * Binds each InviteStats entry to a row with avatar, nickname, day count, points and a rank
     * badge.
     */
    private class RankingAdapter extends BaseAdapter {

        private List<InviteStats> items;

        public RankingAdapter(List<InviteStats> items) {
            // A null list is replaced with an empty one so getCount returns 0; here it always
            // receives the activity's list, so both share one instance.
            this.items = (items == null ? new ArrayList<InviteStats>() : items);
        }

        public InviteStats getEntry(int location) {
            return items.get(location);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getEntry(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the id, so ids are not stable across a ranking reload.
            return i;
        }

        private class ViewHolder {

            private ImageView             avatarImageView;       //头像
            private TextView              nameTextView;       //昵称
            private TextView              dayTextView;        //天数
            private TextView              integralTextView;       //积分
            private TextView              rankingTextView;

            private LinearLayout        rankingLayout;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated and its child views looked up once; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {




                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_sign_item, null);

                holder = new ViewHolder();
                holder.avatarImageView = (ImageView) convertView.findViewById(R.id.sign_item_avatar_imageview);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.sign_item_name_textview);
                holder.dayTextView = (TextView) convertView.findViewById(R.id.sign_item_day_textview);
                holder.integralTextView = (TextView) convertView.findViewById(R.id.sign_item_jifen_textview);
                holder.rankingTextView = (TextView) convertView.findViewById(R.id.sign_item_ranking_textview);

                holder.rankingLayout = (LinearLayout) convertView.findViewById(R.id.sign_item_ranking_layout);


            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Runs for both branches, so a recycled row simply keeps its own holder.
            convertView.setTag(holder);

            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });


            // resetViewBeforeLoading puts the placeholder into a recycled row at once, so the
            // previous entry's avatar does not linger while the new one loads.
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
            ImageLoader.getInstance().displayImage(
                    getEntry(position).getAvatar(),
                    holder.avatarImageView,
                    builder.build());




            holder.nameTextView.setText(getEntry(position).getNickname());

            // Concatenating with an empty string turns the count into text, so setText takes a
            // CharSequence and does not read an int as a resource id.
            holder.dayTextView.setText("" + getEntry(position).getCounts() + "");
            // Points are shown with a leading plus, so a total of 30 displays as "+30".
            holder.integralTextView.setText("+" + getEntry(position).getTotal());



            // Ranks 1 to 3 get their own badge backgrounds and every other rank the plain one;
            // rank 2 gets ranking_2, rank 7 gets ranking.
            if (getEntry(position).getRank() == 1){
                holder.rankingLayout.setBackgroundResource(R.drawable.ranking_1);
            }else if (getEntry(position).getRank() == 2){
                holder.rankingLayout.setBackgroundResource(R.drawable.ranking_2);
            }else if (getEntry(position).getRank() == 3){
                holder.rankingLayout.setBackgroundResource(R.drawable.ranking_3);
            }else {
                holder.rankingLayout.setBackgroundResource(R.drawable.ranking);
            }
            // The rank comes from loadRanking, which numbers entries from 1 in server order.
            holder.rankingTextView.setText("" + getEntry(position).getRank());



            return convertView;
        }
    }

    /**
     * 签到详情
     */
    public void loadTaskDetail() {

        // Each request shows the shared dialog; every callback path dismisses it, including the
        // string-body failure that delegates below.
        ProgressDialog2.show(activity).show();

        SignedParams params = new SignedParams();
        params.addParam("1", "id", 10000);


        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        // Prefers the token in the in-memory member info, falls back to the stored preference, and
        // sends no Authorization header when both are empty.
        if (application.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", application.getMemberInfo().getAuth());
        } else if (accountPrefs.getAuth().length() > 0) {
            client.addHeader("Authorization", accountPrefs.getAuth());
        }

        client.get("https://www.api.example/v3/tasks/detail", params.getParams(), new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body is routed to the JSON overload with a null
                // response, so dismissal happens in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                               JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());

                // Only errno 0 updates the header; any other value leaves the previous texts and
                // button state as they were.
                if (response.optInt("errno") == 0) {
                    try
                    {
                        // result is read as a string and parsed again, and so is data inside it; a
                        // missing or malformed field throws and is caught below.
                        JSONObject joResult = new JSONObject(
                                response.optString("result"));
                        JSONObject joData = new JSONObject(
                                joResult.getString("data"));
                        TaskDetail item = new TaskDetail();

                        item.parseJson(joData);

                       signTextView.setText(item.getDays());
                        totalTextView.setText(item.getMemberTaskTotal().getCounts());

                        integralTextView.setText(item.getMemberTaskTotal().getIntegral());


                        peopleTextView.setText(item.getTaskToday().getCounts());


                        // A finished task hides the button and shows the signed image; otherwise
                        // the button reappears, so a reload after signing flips the header.
                        if (item.isDone()){
                            signButton.setVisibility(View.GONE);
                            signImageView.setVisibility(View.VISIBLE);
                        }else {

                            signButton.setVisibility(View.VISIBLE);
                            signImageView.setVisibility(View.GONE);
                        }





                    } catch (Exception e) {
                        // A parse failure is only printed; the header stays unchanged and the
                        // ranking is still loaded.
                        e.printStackTrace();
                    }
                }

                // Called for every successful HTTP response whatever the errno; after a failure
                // the ranking is not requested.
                loadRanking();
            }
        });


    }


    /**
     * 排行榜
     */
    public void loadRanking() {

        // Runs after loadTaskDetail has dismissed its dialog, so the dialog reappears for the
        // second request.
        ProgressDialog2.show(activity).show();

        SignedParams params = new SignedParams();
        params.addParam("1", "id", 10000);


        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        if (application.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", application.getMemberInfo().getAuth());
        } else if (accountPrefs.getAuth().length() > 0) {
            client.addHeader("Authorization", accountPrefs.getAuth());
        }

        client.get("https://www.api.example/v3/tasks/ranking", params.getParams(), new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                               JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());

                if (response.optInt("errno") == 0) {
                    try
                    {
                        JSONObject joResult = new JSONObject(
                                response.optString("result"));
                        // data must be a JSON array of objects, each element read back as a string
                        // and parsed into its own object.
                        JSONArray jaData = new JSONArray(
                                joResult.getString("data"));
                        // Entries are collected in a separate list so the shown ranking is
                        // replaced only after the whole array has parsed; an exception part-way
                        // leaves the old rows intact.
                        List<InviteStats> entries = new ArrayList<>();
                        for (int i = 0; i < jaData.length(); i++){
                            JSONObject joData = new JSONObject(
                                    jaData.getString(i));
                            InviteStats entry = new InviteStats();
                            entry.parseJson(joData);
                            // Rank is assigned from array position: the first element is rank 1,
                            // the fifth is rank 5.
                            entry.setRank(i + 1);
                            entries.add(entry);
                        }

                        // Clearing and refilling keeps the list instance the adapter already
                        // references.
                        items.clear();
                        items.addAll(entries);



                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Runs even when errno is non-zero or parsing failed, redrawing the unchanged list
                // in that case.
                refreshAdapter();

            }
        });


    }


    /**
     * Has the View-taking signature Android uses for click handlers named in a layout; it just
     * closes the screen.
     */
    public void backOnClick(View view) {

        finish();
    }

    /**
     * Posts the sign-in for the current member; the header and ranking change only through the
     * loadTaskDetail rerun on success.
     */
    public void executeSign(){

        ProgressDialog2.show(activity).show();

        SignedParams params = new SignedParams();

        // Sends the member's uuid alongside the same id parameter the two GET requests use.
        params.addParam(application.getMemberInfo().getUuid(),"uuid",0);
        params.addParam("1", "id", 10000);


        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        if (application.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", application.getMemberInfo().getAuth());
        } else if (accountPrefs.getAuth().length() > 0) {
            client.addHeader("Authorization", accountPrefs.getAuth());
        }

        // Unlike the two reads, this goes out as a POST to the execute endpoint.
        client.post("https://www.api.example/v4/tasks/execute", params.getParams(), new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                               JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());

                // Only errno 0 shows the toast and reloads; any other value just leaves the dialog
                // dismissed and the screen unchanged.
                if (response.optInt("errno") == 0) {

                    AppUtils.showToast(activity, "");

                    loadTaskDetail();

                }

            }
        });


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views in it.
        setContentView(R.layout.activity_sign);

        // Assigned before initViews because every helper uses this field as its context.
        activity = this;


        initViews();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics session and the page timer, using the same page name that onResume
        // starts, so the two pair up.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("每日签到界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session and page timer each time the screen returns to the
        // foreground.
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("每日签到界面");
    }

}
