/*
 * Resolves the data source targets of a select statement with the same rules used for deletes.
 */
package com.vellelia.yes.mid.mysqls.dsntablename;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.oidpool.OIDPool;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yigo.mid.connection.IDBManager;

public class SelectDSNTableNameCalc {

    /**
     * The select info is passed where the delete calculation expects its input, so any change to
     * DeleteDSNTableNameCalc routing also changes select routing.
     */
    public static OneOrMultiValue<DSNTableName> calcDSNTableName(TableGroupProp tableGroupProp, SelectSqlInfo selectSqlInfo, Parameters args, OIDPool oidPool,
            IDBManager dbm) throws Throwable {
        return DeleteDSNTableNameCalc.calcDSNTableName(tableGroupProp, selectSqlInfo, args, oidPool, dbm);
    }

}
