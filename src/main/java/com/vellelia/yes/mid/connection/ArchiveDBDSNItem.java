package com.vellelia.yes.mid.connection;

import com.vellelia.yes.mid.base.DBDSNItem;

//归档的数据库
public class ArchiveDBDSNItem extends DBDSNItem {

}
