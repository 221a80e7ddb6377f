/*
 * Shows a read-only list of the tags passed in the "tags" extra, in descending tag-id order.
 * onCreate closes the screen when the intent is missing or the list is null or empty. Otherwise
 * showData sorts the list and binds a TagAdapter, using CUSTOMER as the module when none was
 * passed.
 */
package com.elvania.crm.activity.customer;

import android.os.Bundle;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.tag.TagAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagPreviewActivity extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(null, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.tag_selected);
        if(getIntent() != null) {
            // Both extras are cast without a check, and a missing "module" leaves module null.
            tags = (ArrayList<Tag>) getIntent().getSerializableExtra("tags");
            module = (Common.Module) getIntent().getSerializableExtra("module");
            if(tags != null && tags.size() > 0) {
                showData();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void findView() {
        super.findView();
        // listView must be set here before onCreate calls showData.
        listView = (ListView) findViewById(R.id.listview);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected void onTvLeftClick() {
        onBackPressed();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.act_tag_preview;
    }

    private ListView listView;

    private TagAdapter tagAdapter;

    private ArrayList<Tag> tags;

    private Common.Module module;

    private void showData() {
        Collections.sort(tags, new Comparator<Tag>() {
            @Override
            public int compare(Tag lhs, Tag rhs) {
                // Comparing rhs to lhs reverses the natural order, so tag ids 3, 7 and 5 are
                // listed as 7, 5, 3.
                return rhs.getTagid().compareTo(lhs.getTagid());
            }
        });
        tagAdapter = new TagAdapter(this, 3, module == null ? Common.Module.CUSTOMER : module, tags, null);
        listView.setAdapter(tagAdapter);
    }

}
