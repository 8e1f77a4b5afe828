/*
 * When invoked, builds one MetaMaterializedQuery named EMM_MQTest from a fixed SQL text and stores
 * it in the static field mq, replacing the previous one on each call. The SQL links purchase order
 * lines to material document lines through SrcPOBillDtlID, and those to incoming invoice lines
 * through SrcMSEGBillDtlID, using full joins. It takes the material from whichever of the three
 * sides matches and keeps only rows whose material is enabled.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.base.IStartListener;
import com.vellelia.yigo.mid.base.DefaultContext;

public class InitMaterializedQuery implements IStartListener {

	public InitMaterializedQuery() {
	}

	/**
	 * Public and static, so callers read the query without an instance; it stays null until invoke
	 * has run.
	 */
	public static MetaMaterializedQuery mq; 
	
	@Override
	public void invoke(DefaultContext context) throws Throwable {

String sql ="select EMM_PurchaseOrderHead.DocumentNumber, EMM_PurchaseOrderHead.DocumentDate, \r\n" + 
		"BK_Material.OID, BK_Material.Code, \r\n" + 
		"EMM_PurchaseOrderDtl.BaseQuantity, EMM_PurchaseOrderDtl.OrderAmount,\r\n" + 
		"EMM_MaterialDocumentHead.DocumentNumber, EMM_MaterialDocument.BaseQuantity,\r\n" + 
		"case when EMM_MaterialDocument.Direction=1 then EMM_MaterialDocument.BaseQuantity else 0 end BaseQuantity_In,\r\n" + 
		"EMM_IncomingInvoiceHead.DocumentNumber, EMM_IncomingInvoiceDtl.Quantity, EMM_IncomingInvoiceDtl.Money\r\n" + 
		"from EMM_PurchaseOrderHead join EMM_PurchaseOrderDtl on EMM_PurchaseOrderHead.oid = EMM_PurchaseOrderDtl.soid and EMM_PurchaseOrderHead.enable = 1\r\n" + 
		"full join EMM_MaterialDocument on EMM_PurchaseOrderDtl.oid = Emm_materialDocument.SrcPOBillDtlID left join EMM_MaterialDocumentHead on EMM_MaterialDocumentHead.oid = EMM_MaterialDocument.soid\r\n" + 
		"full join EMM_IncomingInvoiceDtl on EMM_IncomingInvoiceDtl.SrcMSEGBillDtlID = Emm_materialDocument.OID left join EMM_IncomingInvoiceHead on EMM_IncomingInvoiceDtl.SOID = EMM_IncomingInvoiceHead.soid\r\n" + 
		"left join BK_Material on (BK_Material.OID = EMM_PurchaseOrderDtl.MaterialID or BK_Material.OID = EMM_MaterialDocument.MaterialID or BK_Material.OID = EMM_IncomingInvoiceDtl.MaterialID)\r\n" + 
		"where BK_Material.Enable = 1";

		mq = new MetaMaterializedQuery("EMM_MQTest", sql);
	}

}
