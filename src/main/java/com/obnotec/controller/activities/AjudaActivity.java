package com.obnotec.controller.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.accounts.list.HelpAdapter;

/**
 * Help screen, opened from the help item of the menus: a list of help topics, each a title with
 * its picture, shown through HelpAdapter.
 */
public class AjudaActivity extends BaseActivity {
    private static final int[] TITLES = {R.string.txt_ajuda_contas, R.string.txt_ajuda_cartoes,
            R.string.txt_ajuda_transacoes, R.string.txt_ajuda_orcamentos, R.string.txt_ajuda_sonhos};
    private static final int[] IMAGES = {R.drawable.img_ajuda_contas, R.drawable.img_ajuda_cartoes,
            R.drawable.img_ajuda_transacoes, R.drawable.img_ajuda_orcamentos, R.drawable.img_ajuda_sonhos};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajuda);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<Map<String, Object>> topics = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            Map<String, Object> topic = new HashMap<>();
            topic.put("title", TITLES[i]);
            topic.put("image", IMAGES[i]);
            topic.put("transition_key", "ajuda_" + i);
            topics.add(topic);
        }
        HelpAdapter adapter = new HelpAdapter();
        adapter.addItems(topics);

        RecyclerView list = findViewById(R.id.list_ajuda);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
