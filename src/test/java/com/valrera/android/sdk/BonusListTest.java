/*
 * Drives the dividend-record list screen against server settings changed per test, checking
 * paging, row rendering and the empty state. open builds the activity and waits until the count
 * label is filled, which marks the first page as loaded. The tests then read rows straight from
 * the list's adapter.
 */
package com.valrera.android.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.SdkTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BonusListTest extends SdkTest {

    private static BonusListActivity open() throws Exception {
        BonusListActivity screen = Robolectric.buildActivity(BonusListActivity.class).setup().get();
        TextView count = screen.findViewById(R.id.bonusCount);
        waitFor("the first page", () -> count.getText().length() > 0);
        return screen;
    }

    /**
     * Builds the row view for a position from the adapter without scrolling, then reads its rank
     * label.
     */
    private static String rank(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.rank)).getText().toString();
    }

    @Test
    public void pagesThroughTheDividendRecords() throws Exception {
        serveChanged(settings -> {
            JSONArray past = new JSONArray();
            // Sixty records make one full page of 50 and a second page with the remaining 10.
            for (int i = 1; i <= 60; i++) {
                JSONObject record = new JSONObject();
                record.put("nickName", "玩家" + i);
                record.put("imgUrl", "");
                record.put("ctimeStr", "2026-11-" + (10 + i % 20) + " 08:30");
                past.add(record);
            }
            settings.put("pastDividends", past);
        });
        BonusListActivity screen = open();
        ListView list = screen.findViewById(R.id.bonusUserList);
        assertEquals("累计领取分红人数：60", ((TextView) screen.findViewById(R.id.bonusCount)).getText().toString());
        // The adapter holds 50 rows from the first page, while the count label already reports all
        // 60.
        assertEquals(50, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // Rows run in reverse of the order the records were added: record 60 is on top and record
        // 1 ends up at position 59.
        assertEquals("玩家60", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("2026-11-10\n08 : 30", ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertNotNull(first.findViewById(R.id.rank).getBackground());
        // Position 2 shows no rank text and position 3 shows 4, so from there on the label is the
        // position plus one.
        assertEquals("", rank(list, 2));
        assertEquals("4", rank(list, 3));

        // Requests under a second apart are dropped.
        Thread.sleep(1100);
        // Scrolls one row at a time and idles the looper after each, until the list asks for the
        // next page. The loop stops early once 60 or more rows are in.
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 60; i++) {
            list.setSelection(i);
            shadowOf(getMainLooper()).idle();
        }
        // 61 is the 60 records plus the end-of-list footer view, which the wrapped adapter's count
        // includes.
        waitFor("the second page", () -> list.getAdapter().getCount() == 61);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("玩家1", ((TextView) list.getAdapter().getView(59, null, list).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aShortFirstPageIsTheLast() throws Exception {
        ListView list = open().findViewById(R.id.bonusUserList);
        // The default settings give three records, plus the footer added because a short page is
        // the last.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void noRecordsShowsTheEmptyTip() throws Exception {
        serveChanged(settings -> settings.put("pastDividends", new JSONArray()));
        BonusListActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyTip).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bonusUserList).getVisibility());
    }
}
