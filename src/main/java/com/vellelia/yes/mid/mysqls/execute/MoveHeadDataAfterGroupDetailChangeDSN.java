/*
 * Records, per head table and SOID, which data sources a grouped detail table was inserted into or
 * deleted from, so the head row can later be moved to match its details. InsertExecute feeds
 * addInsertDSNTableName, addDeleteDSNTableName fills the other list of the same DSNTableName, and
 * removeMoveHead cancels an SOID and marks it deleted. For each pending SOID, submit queries every
 * recorded data source's detail table to see where rows still exist, rewrites the SOID's placement
 * in the OID pool, and calls UpdateExecute.moveData when that placement changes. Full submit and
 * rollback both discard all pending state.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.oidpool.OIDPool;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MoveHeadDataAfterGroupDetailChangeDSN {

    /**
     * Maps the head table name (ignoring case) to SOID and then to the recorded data sources;
     * delete calls use addDSNName and insert calls use addNewDSNName. Null means nothing is
     * pending.
     */
    HashMapIgnoreCase<Map<Long, DSNTableName>> data;

    /**
     * Head SOIDs passed to removeMoveHead, per table; submit skips them even if they are recorded
     * again afterwards.
     */
    HashMapIgnoreCase<Set<Long>> deletedHeadOIDGroupByDetail;

    /**
     * Read-only lookup that creates nothing and returns null when the table or SOID has no pending
     * entry.
     */
    public DSNTableName calcDSNTableName(String tableName, Long soid) {
        if (data == null) {
            return null;
        }
        Map<Long, DSNTableName> dsnTableNames = data.get(tableName);
        if (dsnTableNames == null) {
            return null;
        }
        DSNTableName result = dsnTableNames.get(soid);
        return result;
    }

    /**
     * Get-or-create at each of the three levels, re-checking under a lock on the class before
     * creating a map or DSNTableName for a key.
     */
    private DSNTableName getDSNTableName(String tableName, Long soid) {
        if (data == null) {
            synchronized (MoveHeadDataAfterGroupDetailChangeDSN.class) {
                if (data == null) {
                    data = new HashMapIgnoreCase<Map<Long, DSNTableName>>();
                }
            }
        }
        Map<Long, DSNTableName> dsnTableNames = data.get(tableName);
        if (dsnTableNames == null) {
            synchronized (MoveHeadDataAfterGroupDetailChangeDSN.class) {
                dsnTableNames = data.get(tableName);
                if (dsnTableNames == null) {
                    dsnTableNames = new HashMap<Long, DSNTableName>();
                    data.put(tableName, dsnTableNames);
                }
            }
        }
        DSNTableName result = dsnTableNames.get(soid);
        if (result == null) {
            synchronized (MoveHeadDataAfterGroupDetailChangeDSN.class) {
                result = dsnTableNames.get(soid);
                if (result == null) {
                    result = new DSNTableName();
                    dsnTableNames.put(soid, result);
                }
            }
        }
        return result;
    }

    void addInsertDSNTableName(String tableName, Long soid, String dsnName) {
        DSNTableName result = getDSNTableName(tableName, soid);
        result.addNewDSNName(dsnName);
    }

    void addDeleteDSNTableName(String tableName, Long soid, String dsnName) {
        DSNTableName result = getDSNTableName(tableName, soid);
        result.addDSNName(dsnName);
    }

    /**
     * Drops any pending move for the SOID and adds the SOID to the deleted set, so entries
     * recorded for it after this call are skipped at submit as well.
     */
    public void removeMoveHead(String tableName, Long soid) {
        if (data != null) {
            Map<Long, DSNTableName> dsnTableNames = data.get(tableName);
            if (dsnTableNames != null) {
                dsnTableNames.remove(soid);
            }
        }
        if (deletedHeadOIDGroupByDetail == null) {
            deletedHeadOIDGroupByDetail = new HashMapIgnoreCase<Set<Long>>();
        }
        Set<Long> oids = deletedHeadOIDGroupByDetail.get(tableName);
        if (oids == null) {
            oids = new HashSet<Long>();
            deletedHeadOIDGroupByDetail.put(tableName, oids);
        }
        oids.add(soid);
    }

    /**
     * Processes every pending table and then clears both maps; if a move throws, the clearing is
     * skipped and the state is left for rollback.
     */
    public void submit(MultiDBManager dbm) throws Throwable {
        if (data != null) {
            for (Entry<String, Map<Long, DSNTableName>> entry : data.entrySet()) {
                String tableName = entry.getKey();
                Map<Long, DSNTableName> dsnTableNames = entry.getValue();
                // 处理已经改为删除的数据
                if (deletedHeadOIDGroupByDetail != null) {
                    Set<Long> deleteOIDs = deletedHeadOIDGroupByDetail.get(tableName);
                    if (deleteOIDs != null) {
                        for (Long oid : deleteOIDs) {
                            dsnTableNames.remove(oid);
                        }
                    }
                }
                // 提交剩余的数据
                submit(dbm, tableName, dsnTableNames);
            }
        }
        data = null;
        deletedHeadOIDGroupByDetail = null;
    }

    /**
     * Processes one table and removes only its entry from data; the deleted set is kept, so its
     * SOIDs stay skipped in later submits.
     */
    public void submit(MultiDBManager dbm, String tableName) throws Throwable {
        if (data != null) {
            Map<Long, DSNTableName> dsnTableNames = data.get(tableName);
            if (dsnTableNames != null) {
                // 处理已经改为删除的数据
                if (deletedHeadOIDGroupByDetail != null) {
                    Set<Long> deleteOIDs = deletedHeadOIDGroupByDetail.get(tableName);
                    if (deleteOIDs != null) {
                        for (Long oid : deleteOIDs) {
                            dsnTableNames.remove(oid);
                        }
                    }
                }
                // 提交剩余的数据
                submit(dbm, tableName, dsnTableNames);
                data.remove(tableName);
            }
        }
    }

    private void submit(MultiDBManager dbm, String tableName, Map<Long, DSNTableName> dsnTableNames) throws Throwable {
        for (Entry<Long, DSNTableName> entry : dsnTableNames.entrySet()) {
            submit(dbm, tableName, entry.getKey(), entry.getValue());
        }
    }

    private void submit(MultiDBManager dbm, String tableName, Long soid, DSNTableName dsnTableName) throws Throwable {
        TableGroupProp tableGroupProp = TableGroupProps.getInstance().getTableGroupProp(tableName);
        // The head table must have a group property with a detail table, and that detail table is
        // where the rows are looked for.
        String detailTableName = tableGroupProp.getGroupDetailTable().getTableName();

        // A data source is valid when its detail table still holds a row with this SOID.
        // checkedDSNNames makes each source queried at most once across both lists: deletes from A
        // plus inserts into B and A query A and B once each.
        List<String> validDSNNames = new ArrayList<String>();
        List<String> checkedDSNNames = new ArrayList<String>();
        // 先计算出所有有效的服务器节点
        if (dsnTableName.getDsnNames() != null) {
            for (String dsnName : dsnTableName.getDsnNames()) {
                if (!checkedDSNNames.contains(dsnName)) {
                    checkedDSNNames.add(dsnName);
                    if (this.isValidDSNName(dbm, dsnName, detailTableName, soid)) {
                        validDSNNames.add(dsnName);
                    }
                }
            }
        }
        if (dsnTableName.getNewDSNNames() != null) {
            for (String dsnName : dsnTableName.getNewDSNNames()) {
                if (!checkedDSNNames.contains(dsnName)) {
                    checkedDSNNames.add(dsnName);
                    if (this.isValidDSNName(dbm, dsnName, detailTableName, soid)) {
                        validDSNNames.add(dsnName);
                    }
                }
            }
        }
        // 获取旧的数据库节点，一旦有效的服务器节点和原始的不一样，则需要更新表头表的服务器节点，并移动数据
        OIDPool oidPool = dbm.getOIDToDSNName();
        // The current placement comes from the OID pool, and its first data source is taken as the
        // read source before the lists below change the placement.
        DSNTableName oldDSNTableName = oidPool.getDSNTableName(soid, tableGroupProp);
        String queryDSNName = oldDSNTableName.getDsnNames().getValue(0);
        List<String> deleteDSNNames = new ArrayList<String>();
        // Delete-side sources whose detail rows are gone lose the head row and are removed from
        // the placement.
        if (dsnTableName.getDsnNames() != null) {
            for (String dsnName : dsnTableName.getDsnNames()) {
                if (!validDSNNames.contains(dsnName)) {
                    deleteDSNNames.add(dsnName);
                    oldDSNTableName.getDsnNames().removeValue(dsnName);
                }
            }
        }
        List<String> insertDSNNames = new ArrayList<String>();
        // Insert-side sources that have detail rows but do not yet hold the head are added. From
        // placement [A], with A emptied and B holding rows, this yields delete [A], insert [B],
        // and placement [B].
        if (dsnTableName.getNewDSNNames() != null) {
            for (String dsnName : dsnTableName.getNewDSNNames()) {
                if (validDSNNames.contains(dsnName) && !oldDSNTableName.getDsnNames().hasValue(dsnName)) {
                    insertDSNNames.add(dsnName);
                    oldDSNTableName.getDsnNames().addValue(dsnName);
                }
            }
        }
        // When the placement is unchanged, nothing is written to the pool and no data is moved.
        if (deleteDSNNames.size() > 0 || insertDSNNames.size() > 0) {
            oidPool.setOIDDSNName(soid, oldDSNTableName);
            // 将数据移动到新的服务器节点
            UpdateExecute.moveData(dbm, tableName, soid, queryDSNName, deleteDSNNames, insertDSNNames);
        }
    }

    // 该节点的明细表中存在此SOID的数据时，节点有效
    private boolean isValidDSNName(MultiDBManager dbm, String dsnName, String detailTableName, Long soid)
            throws Throwable {
        // Runs SELECT SOID FROM detail WHERE SOID=? LIMIT 1 on that one data source, and first()
        // is true when a row comes back.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append("SOID");
        sql.append(" FROM ").append(detailTableName);
        sql.append(" WHERE ").append("SOID").append("=?");
        sql.append(" LIMIT 1");
        Object[] parameters = new Object[] { soid };
        DataTable dataTable = dbm.execPrepareQuery(dsnName, sql.toString(), parameters);
        return dataTable.first();
    }

    public void rollback() {
        // Discards all pending moves and deleted marks without querying or writing to any
        // database.
        data = null;
        deletedHeadOIDGroupByDetail = null;
    }
}
