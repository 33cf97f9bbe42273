/*
 * Checks that ClaimDetailActivity shows the member id and turns a flat list of strings into
 * title/value rows taken two at a time. It also provides shown(), which CaptchaJobsTest uses to
 * read BalanceActivity's list.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClaimDetailActivityTest {

    /** The member id in "plate", then each laid-out row of the list as "title = value". */
    static List<String> shown(Activity activity) {
        // Idling first lets the RecyclerView lay out its rows, because only laid-out children are
        // read below.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) activity.findViewById(R.id.plate)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.detail_recyclerview);
        // getChildCount counts only attached rows, so a list taller than the screen would be read
        // short here.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText() + " = "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.item_value)).getText());
        }
        return shown;
    }

    @Test
    public void showsTheMemberIdAndOneRowATitleAndValuePair() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimDetailActivity.class)
                .putExtra("statement", new ArrayList<>(Arrays.asList("Claim Id", "MHBAN250300012345", "Status", "Settled")))
                .putExtra("memid", "MHBAN00123450000012345");
        ClaimDetailActivity activity = Robolectric.buildActivity(ClaimDetailActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("MHBAN00123450000012345", "Claim Id = MHBAN250300012345", "Status = Settled"),
                shown(activity));
    }
}
