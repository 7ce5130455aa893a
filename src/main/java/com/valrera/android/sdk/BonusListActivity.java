/*
 * Shows a paged list of users who received a dividend, loaded from the "vx/dividend" request.
 * initData asks for the first page with cursor 0. The scroll listener asks for the next page,
 * using the id of the last loaded record as the cursor, once two items remain below the screen.
 * getBonusUserList drops calls that come too fast, repeat the pending cursor or arrive after the
 * end is reached. Responses are appended to curRecords, which the adapter reads directly.
 */
package com.valrera.android.sdk;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrera.android.sdk.bean.BonusUser;
import com.valrera.android.sdk.bean.BonusUserListBean;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BonusListActivity extends BaseActivity {

    private View emptyView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bonus_layout;
    }

    /**
     * Holds -1 while no request is pending; otherwise it holds the cursor in flight, and
     * onUpdateListOver resets it.
     */
    private long loadingMaxId = -1;
    /**
     * Once true, no further page is requested for the life of the activity.
     */
    private boolean hasGotOver;
    private ListView lvBonusUser;
    /**
     * Backing list shared with the adapter; the code here only appends to it.
     */
    private List<BonusUser> curRecords = new ArrayList<>();
    private BonusUserAdapter bonusUserAdapter;
    private TextView tvBonusCount;
    /**
     * Records each call that passes the one-second check, even when the call is then dropped for a
     * repeated cursor or for hasGotOver.
     */
    private long lastReqTime = 0;

    @Override
    protected void initData() {
        getBonusUserList(0);
    }

    @Override
    protected void initView() {
        super.initView();
        tvBonusCount = findViewById(R.id.bonusCount);
        emptyView = findViewById(R.id.emptyTip);
        lvBonusUser = findViewById(R.id.bonusUserList);
        bonusUserAdapter = new BonusUserAdapter();
        lvBonusUser.setAdapter(bonusUserAdapter);
        lvBonusUser.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Uses exact equality, so it fires only when two items lie below the last visible
                // one. With 20 items, first visible 10 and 8 visible, 20 - 18 = 2 triggers it.
                // onScroll fires often, so getBonusUserList must filter repeats.
                if (totalItemCount - (firstVisibleItem + visibleItemCount) == 2) {
                    getBonusUserList(getMaxId());
                }
            }
        });
    }

    /**
     * Rank badges for positions 0 to 2, indexed directly by position in getView.
     */
    private int[] userRankRes = {R.mipmap.ic_bonus_user1, R.mipmap.ic_bonus_user2, R.mipmap.ic_bonus_user3};

    private class BonusUserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return curRecords.size();
        }

        @Override
        public BonusUser getItem(int i) {
            return curRecords.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(BonusListActivity.this).inflate(R.layout.item_bonususer_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.tvRank = view.findViewById(R.id.rank);
                holder.tvDate = view.findViewById(R.id.date);
                holder.tvName = view.findViewById(R.id.name);
                holder.ivAvatar = view.findViewById(R.id.avatar);
                holder.itemView = view.findViewById(R.id.container);
                view.setTag(holder);
            }
            BonusUser bonusUser = getItem(i);
            ViewHolder holder = (ViewHolder) view.getTag();
            // Only the last row gets a 10dp bottom margin. Recycled views keep their old margin,
            // so other rows reset it to 0. The cast requires the container's parent to be a
            // FrameLayout.
            if (i == getCount() - 1) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                ((FrameLayout.LayoutParams) lp).bottomMargin = Utils.dip2px(BonusListActivity.this, 10);
                holder.itemView.setLayoutParams(lp);
            } else {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                ((FrameLayout.LayoutParams) lp).bottomMargin = 0;
                holder.itemView.setLayoutParams(lp);
            }
            // The top three rows show a badge with no text. Later rows clear the badge and show a
            // 1-based rank, so position 3 shows "4".
            if (i < 3) {
                holder.tvRank.setText("");
                holder.tvRank.setBackgroundResource(userRankRes[i]);
            } else {
                holder.tvRank.setBackground(null);
                holder.tvRank.setText("" + (i + 1));
            }
            Glide.with(BonusListActivity.this).load(bonusUser.imgUrl).into(holder.ivAvatar);
            // String concatenation shows a null nickName as the text "null".
            holder.tvName.setText("" + bonusUser.nickName);
            if (!TextUtils.isEmpty(bonusUser.ctimeStr)) {
                // A value like "D T:M" becomes "D", a line break, then "T : M".
                String temp = bonusUser.ctimeStr.replace(" ", "\n");
                temp = temp.replace(":", " : ");
                holder.tvDate.setText(temp);
            } else {
                holder.tvDate.setText("");
            }
            return view;
        }

        private class ViewHolder {
            public TextView tvRank;
            public TextView tvDate;
            public TextView tvName;
            public ImageView ivAvatar;
            public View itemView;
        }
    }

    private void updateBonusCount(int count) {
        tvBonusCount.setText("累计领取分红人数：" + count);
    }

    private void getBonusUserList(final long maxId) {
        // Calls within a second of the last accepted one are dropped, not queued.
        if (System.currentTimeMillis() - lastReqTime < 1000) {
            return;
        }
        lastReqTime = System.currentTimeMillis();
        // The same cursor as the pending request is ignored. hasGotOver is checked only for a new
        // cursor.
        if (maxId == loadingMaxId) {
            return;
        } else {
            if (hasGotOver) {
                return;
            }
            loadingMaxId = maxId;
        }

        // Cursor 0 is the first page and shows the loading indicator; later pages load without it.
        final boolean silence = maxId != 0;
        Map<String, Object> map = new HashMap<>();
        map.put("maxId", maxId);
        if (!silence) {
            showLoading();
        }
        postRequest("vx/dividend", map, new RequestHandler<BonusUserListBean>() {
            @Override
            public void onPostRequestSuccess(String action, final BonusUserListBean respData, String msg) {
                // The request stays marked as loading until its records are appended on the UI
                // thread, so a scroll in between cannot ask for the same cursor again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            if (respData.data != null) {
                                updateBonusCount(respData.data.nums);
                                if (respData.data.userDailyDividends != null) {
                                    updateRecordList(respData.data.userDailyDividends);
                                }
                            }
                        }
                        // Runs even when the activity is finishing, so the indicator is hidden and
                        // the pending cursor cleared.
                        onUpdateListOver(silence);
                    }
                });
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                // Clearing the pending cursor lets the same page be asked for again after the
                // throttle window.
                onUpdateListOver(silence);
            }

            @Override
            public void onPostRequestServerError(String action, String errCode, String msg) {
                onUpdateListOver(silence);
            }
        });
    }

    /**
     * Receives the silence flag, so the indicator is hidden only for the first page, which is the
     * only one that showed it.
     */
    private void onUpdateListOver(boolean isLoadingNextPage) {
        if (!isLoadingNextPage) {
            hideLoading();
        }
        loadingMaxId = -1;
    }

    /**
     * Returns 0 when the list is empty or its last entry is null. A scroll then asks for the first
     * page again, with the loading indicator.
     */
    private long getMaxId() {
        if (!curRecords.isEmpty()) {
            BonusUser bonusUser = curRecords.get(curRecords.size() - 1);
            if (bonusUser != null) {
                return bonusUser.id;
            }
        }
        return 0;
    }

    private void updateRecordList(List<BonusUser> data) {
        if (data != null && !data.isEmpty()) {
            lvBonusUser.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            curRecords.addAll(data);
            bonusUserAdapter.notifyDataSetChanged();
            // A page of fewer than 50 records is taken as the last one.
            if (data.size() < 50) {
                hasGotOver = true;
                // Checking the footer count keeps the end-of-list footer from being added twice.
                if (lvBonusUser.getFooterViewsCount() == 0) {
                    lvBonusUser.addFooterView(getFootView());
                }
            }
        } else {
            // An empty first page shows the empty tip; an empty later page marks the end.
            if (curRecords.isEmpty()) {
                lvBonusUser.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                hasGotOver = true;
                if (lvBonusUser.getFooterViewsCount() == 0) {
                    lvBonusUser.addFooterView(getFootView());
                }
            }
        }
    }

    private TextView getFootView() {
        TextView footView = new TextView(this);
        footView.setTextColor(Color.GRAY);
        footView.setText("以上是全部记录");
        footView.setGravity(Gravity.CENTER);
        footView.setPadding(0, 0, 0, Utils.dip2px(this, 15));
        footView.setTextSize(14);
        return footView;
    }
}
