/*
 * Shows a member's statement as a two-column list. The intent supplies a flat list of strings and
 * a member id: the id goes into a header text view, and the strings are paired into TwoValueModel
 * rows for a RecyclerView backed by ClaimAdapter.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brararia.aseelzameer.epfbalanceclaimstatus.adapter.ClaimAdapter;
import com.brararia.aseelzameer.epfbalanceclaimstatus.model.TwoValueModel;

import java.util.ArrayList;

public class ClaimDetailActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    public static ArrayList<String> statementItems = null;


    public String memberId = null;


    // items hold alternating title and value entries
    private void populateList(String[] items) {

        // Steps through the array two at a time, with items[i] as the first value and items[i + 1]
        // as the second, so {"Date", "01", "Amount", "500"} gives two rows; the array is expected
        // to have an even length.
        recyclerView = findViewById(R.id.detail_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        ArrayList<TwoValueModel> itemList = new ArrayList<>();

        for (int i = 0; i < items.length; i += 2) {

            TwoValueModel model = new TwoValueModel();

            model.setFirstValue(items[i]);
            model.setSecondValue(items[i + 1]);

            itemList.add(model);
        }

        ClaimAdapter adapter = new ClaimAdapter(ClaimDetailActivity.this, itemList);
        recyclerView.setAdapter(adapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pfpassbook);


        // The extra must be a serializable ArrayList of strings in title, value order; toArray
        // passes it to populateList unchanged.
        statementItems = (ArrayList<String>) getIntent().getSerializableExtra("statement");
        memberId = getIntent().getStringExtra("memid");

        TextView plate = findViewById(R.id.plate);
        plate.setText(memberId);

        populateList(statementItems.toArray(new String[0]));

        RelativeLayout relate = findViewById(R.id.relate);


    }
}
