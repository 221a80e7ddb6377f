/*
 * Reads and writes Territories rows through the ORMLite query builder inherited from
 * DbBaseDaoImpl, looking them up by the level column or by the parentId column. addTerritories
 * writes a whole list inside one batch task, and hasData tells whether any rows of level "3" are
 * stored. Each method catches SQLException, logs it and returns null or false instead of throwing,
 * so callers must be ready for a null list.
 */
package com.elvania.crm.storage.dao.approval;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 省市区 dao类
 */
public class TerritoriesDaoImpl extends DbBaseDaoImpl<Territories, Long> {
    
    private final Logger logger = LoggerFactory.getLogger(TerritoriesDaoImpl.class);
    
    public TerritoriesDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Territories.class);
        
    }
    
    /**
     * Returns every row whose level column equals the given string. A null level skips the query
     * and returns null, and a failed query also returns null; a query that finds nothing gives an
     * empty list from ORMLite.
     */
    public List<Territories> getTerritoriesByLevel(String level) {
        List<Territories> datas = null;
        if (level != null) {
            try {
                QueryBuilder<Territories, Long> query = queryBuilder();
                query.where().eq("level", level);
                datas = query.query();
            }
            catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
        return datas;
    }
    
    /**
     * Returns the children of one parent by matching the parentId column. A null parentId or a
     * SQLException gives null.
     */
    public List<Territories> getTerritoriesByParentId(Long parentId) {
        List<Territories> datas = null;
        if (parentId != null) {
            try {
                QueryBuilder<Territories, Long> query = queryBuilder();
                query.where().eq("parentId", parentId);
                datas = query.query();
            }
            catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
        return datas;
    }
    
    /**
     * Passes each element to saveData inside a single callBatchTasks callable, so the whole loop
     * runs as one ORMLite batch. Null elements and elements without an id are skipped: for [a (id
     * 5), null, b (no id)], only a reaches saveData.
     */
    public void addTerritories(final List<Territories> datas) {
        if (datas != null) {
            try {
                callBatchTasks(new Callable<Territories>() {
                    
                    @Override
                    public Territories call() {
                        for (int i = 0; i < datas.size(); i++) {
                            Territories data = datas.get(i);
                            if (data == null || data.getId() == null) {
                                continue;
                            }
                            saveData(data);
                        }
                        return null;
                    }
                });
            }
            catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
    }
    
    public boolean hasData() {
        try {
            QueryBuilder<Territories, Long> query = queryBuilder();
            // Returns true if at least one level "3" row exists. The query loads all such rows
            // only to check whether the list is non-empty.
            query.where().eq("level", "3");
            List<Territories> datas = query.query();
            if (datas != null && datas.size() > 0) {
                return true;
            }
        }
        catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return false;
    }
}
