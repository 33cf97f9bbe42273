/*
 * Shows a member's passbook balance as a list of title/value rows. onCreate puts the "memid" extra
 * in the plate view and adds three balance rows from extras, then a header row. It then adds one
 * row per group of the "statement" list and hands itemList to ClaimAdapter for the RecyclerView to
 * draw.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brararia.aseelzameer.epfbalanceclaimstatus.adapter.ClaimAdapter;
import com.brararia.aseelzameer.epfbalanceclaimstatus.model.TwoValueModel;

import java.util.ArrayList;
import java.util.List;

public class BalanceActivity extends AppCompatActivity {

    /**
     * Rows in display order. The adapter keeps this same list, so every row is added before
     * setAdapter; rows added later would need a notify call to appear.
     */
    private final ArrayList<TwoValueModel> itemList = new ArrayList<>();

    private void addRow(String title, String value) {
        TwoValueModel model = new TwoValueModel();
        model.setFirstValue(title);
        model.setSecondValue(value);
        itemList.add(model);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pfpassbook);

        ArrayList<String> statementItems = (ArrayList<String>) getIntent().getSerializableExtra("statement");

        TextView plate = findViewById(R.id.plate);
        plate.setText(getIntent().getStringExtra("memid"));

        addRow(getString(R.string.employee_share), getIntent().getStringExtra("empbal"));
        addRow(getString(R.string.employer_share), getIntent().getStringExtra("emrbal"));
        addRow(getString(R.string.total_balance), getIntent().getStringExtra("totalbal"));
        addRow(getString(R.string.wage_month), getString(R.string.statement_columns));

        // items are read in groups of five: month/year, cont1, cont2, interest, transfer;
        // a shorter last group, such as "No Record(s) Found", shows what it has
        for (int i = 0; i < statementItems.size(); i += 5) {
            // Trace: with ten items, i=0 joins items 1..4 and i=5 joins items 6..9. A one-item
            // list gives subList(1,1), so its row has an empty value.
            List<String> amounts = statementItems.subList(i + 1, Math.min(i + 5, statementItems.size()));
            addRow(statementItems.get(i), TextUtils.join(" | ", amounts));
        }

        RecyclerView recyclerView = findViewById(R.id.detail_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new ClaimAdapter(this, itemList));
    }
}
