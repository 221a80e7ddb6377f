/*
 * Shows one opportunity competitor record passed in the launching Intent under the key
 * "competiterData". onCreate sets the title and back button, reads the serialized CustomerBase,
 * and hands its items and entity to a CustomDataView; the back button closes the screen.
 */
package com.elvania.crm.activity.opportunity;

import android.content.Intent;
import android.os.Bundle;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OppoCompetitorDetailActivity extends CommonActivity {

  private Logger        logger            = LoggerFactory.getLogger(OppoCompetitorDetailActivity.class);
  private CustomDataView dataView;
  private CustomerBase oppoCompetitorList;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getTopbarTitle().setText(R.string.oppo_competitor_detail_title);
    setTvLeft(0, R.mipmap.common_back);
    Intent intent = getIntent();
    if (intent != null) {
      // The extra must be a CustomerBase or absent; when absent the cast yields null and setData
      // shows nothing.
      oppoCompetitorList = (CustomerBase) intent.getSerializableExtra("competiterData");
      setData(oppoCompetitorList);
    }
  }
  
  @Override
  protected int getLayoutResID() {
    return R.layout.oppo_competitor_detail_layout;
  }

  @Override
  protected void findView() {
    super.findView();
    dataView = (CustomDataView) findViewById(R.id.oppo_compatitor_detail);
  }

  /**
   * Needs dataView already assigned by findView, since it is dereferenced here without a check.
   */
  private void setData(CustomerBase oppoCompetitorList){
    if(oppoCompetitorList!=null){
      dataView.addFromItem(oppoCompetitorList.getItems(),oppoCompetitorList.getEntity(), this, 3);
    }
  }
  
  @Override
  protected void onTvLeftClick() {
    // The left topbar button acts as back and ends this activity.
    finish();
  }
  
}
