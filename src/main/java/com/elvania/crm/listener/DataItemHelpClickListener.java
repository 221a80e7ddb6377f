package com.elvania.crm.listener;

/**
 * 点击帮助监听
 *
 *
 */
public interface DataItemHelpClickListener {
    /**
     * 点击帮助后所作的操作
     *
     * @param helpImg
     */
    void onClickHelpImg(String helpImg);
}
