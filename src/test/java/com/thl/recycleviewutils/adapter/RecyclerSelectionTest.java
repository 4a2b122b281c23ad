/*
 * Covers the two selection adapters through their public methods. The check adapter toggles an
 * item on each click and returns the selection in list order whatever the click order. It enables
 * the two action views only while something is selected, and reports the selection size after
 * every change. The radio adapter keeps one holder in state 1 and, through the holders' item
 * callbacks, reports unchecking the old item before checking the new one.
 */
package com.thl.recycleviewutils.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.RecyclerViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerSelectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both the size listener and the holders' onItemCheck write here, so the list records the
     * order of both kinds of events.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void checkAdapterTracksSelectionAndItsButtons() {
        RecyclerCheckAdapter<String> adapter = new RecyclerCheckAdapter<>(context);
        adapter.setDataHolders(holders("a", "b", "c"));
        adapter.setSizeChange(size -> events.add("size " + size));
        View del = new View(context);
        View send = new View(context);

        // Clicking 2 before 0 still gives a, c, because the selection comes back in list order.
        adapter.clickPosition(2, del, send);
        adapter.clickPosition(0, del, send);
        assertEquals(Arrays.asList("a", "c"), adapter.getSelectData());
        // Any non-empty selection enables both views.
        assertTrue(del.isEnabled() && send.isEnabled());

        // A second click toggles an item off again; when the last one goes, both views are
        // disabled.
        adapter.clickPosition(2, del, send);
        adapter.clickPosition(0, del, send);
        assertTrue(adapter.getSelectData().isEmpty());
        assertFalse(del.isEnabled() || send.isEnabled());

        // selectAll reports the full size 3 in one event, and clearAll a single 0, not one event
        // per item.
        adapter.selectAll(del, send);
        assertEquals(Arrays.asList("a", "b", "c"), adapter.getSelectData());
        adapter.clearAll(del, send);
        assertTrue(adapter.getSelectData().isEmpty());
        assertFalse(del.isEnabled());
        // Trace: click 2 gives 1, click 0 gives 2, click 2 gives 1, click 0 gives 0, selectAll
        // gives 3, clearAll gives 0.
        assertEquals(Arrays.asList("size 1", "size 2", "size 1", "size 0", "size 3", "size 0"), events);
    }

    @Test
    public void radioAdapterKeepsOneSelectionAndReportsIt() {
        RecyclerRadioAdapter adapter = new RecyclerRadioAdapter(context);
        List<RecyclerDataHolder> holders = holders("month", "year");
        adapter.setDataHolders(holders);

        // The first select checks month alone; moving to 1 unchecks month before it checks year.
        adapter.selectPosition(0);
        adapter.selectPosition(1);

        // State 1 marks the selected holder, and 0 the others.
        assertEquals(0, holders.get(0).getHolderState());
        assertEquals(1, holders.get(1).getHolderState());
        // Only holder callbacks write here, since no size listener is set on the radio adapter.
        assertEquals(Arrays.asList("month true", "month false", "year true"), events);
    }

    /**
     * Wraps each value in a TextHolder whose onItemCheck logs the value and its checked flag;
     * clicks are ignored.
     */
    private List<RecyclerDataHolder> holders(String... values) {
        List<RecyclerDataHolder> list = new ArrayList<>();
        for (String value : values) {
            TextHolder holder = new TextHolder(value);
            holder.setItemCallBack(new RecycleItemCallBack<String>() {
                @Override
                public void onItemClick(int position, String data, int viewId) {
                }

                @Override
                public void onItemCheck(int position, String data, boolean isChecked) {
                    events.add(data + " " + isChecked);
                }
            });
            list.add(holder);
        }
        return list;
    }

    /**
     * A holder with a bare view and no binding is enough to test adapter logic without a layout.
     */
    private static class TextHolder extends RecyclerDataHolder<String> {
        TextHolder(String data) {
            super(data);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int position) {
            return new RecyclerViewHolder(new View(context));
        }

        @Override
        public void onBindViewHolder(Context context, int position, RecyclerView.ViewHolder vHolder, String data) {
        }
    }
}
