/*
 * Replaces the stored administrative regions with a fresh list. The old rows are deleted first.
 * Then each region has its center coordinates copied into flat lng and lat fields and is inserted,
 * all inside one ORMLite batch task.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.AdministrativeRegion;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministrativeDaoImpl extends DbBaseDaoImpl<AdministrativeRegion, Long> {
    private Logger logger = LoggerFactory.getLogger(AdministrativeDaoImpl.class);

    public AdministrativeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, AdministrativeRegion.class);
    }
    
    /**
     * A null list leaves the table untouched, but an empty list deletes every row and saves
     * nothing. The delete has no dbId filter and runs before the batch, not inside it.
     */
    public void saveAllData(final List<AdministrativeRegion> regionList) {
        if(regionList == null) {
            return;
        }
        try {
            // 删除所有数据
            DeleteBuilder<AdministrativeRegion, Long> builder = deleteBuilder();
            builder.delete();
            
            // 批量保存数据
            Callable<AdministrativeRegion> callable = new Callable<AdministrativeRegion>() {
                @Override
                public AdministrativeRegion call() throws Exception {
                    for(int i = 0; i < regionList.size(); i++) {
                        AdministrativeRegion region = regionList.get(i);
                        // A region without a center keeps whatever lng and lat it already carries.
                        if(region.getCenter() != null) {
                            region.setLng(region.getCenter().getLng());
                            region.setLat(region.getCenter().getLat());
                        }
                        // saveData logs and swallows its own errors, so one failed row does not
                        // stop the loop. SQLExceptions reaching the catch below come from the
                        // delete or the batch call.
                        saveData(region);
                    }
                    return null;
                }
            };
            callBatchTasks(callable);
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }
    
}
