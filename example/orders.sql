-- Orders of company 1 go to data source erp1, of company 2 to erp2 (GroupConfig.xml, application.yml).
DELETE FROM TST_OrderDtl;
DELETE FROM TST_OrderHead;
INSERT INTO TST_OrderHead (OID, SOID, VERID, DVERID, Code, CompanyID, Amount) VALUES (101, 101, 1, 1, 'NO101', 1, 10.50);
INSERT INTO TST_OrderDtl (OID, SOID, POID, VERID, DVERID, Sequence, Quantity) VALUES (1011, 101, 101, 1, 1, 1, 2);
INSERT INTO TST_OrderDtl (OID, SOID, POID, VERID, DVERID, Sequence, Quantity) VALUES (1012, 101, 101, 1, 1, 2, 3);
INSERT INTO TST_OrderHead (OID, SOID, VERID, DVERID, Code, CompanyID, Amount) VALUES (102, 102, 1, 1, 'NO102', 2, 20.00);
INSERT INTO TST_OrderDtl (OID, SOID, POID, VERID, DVERID, Sequence, Quantity) VALUES (1021, 102, 102, 1, 1, 1, 5);
-- moves order 101 with its details from erp1 to erp2
UPDATE TST_OrderHead SET CompanyID = 2, Amount = 11.00 WHERE OID = 101;
SELECT h.Code, h.CompanyID, d.Sequence, d.Quantity FROM TST_OrderHead h JOIN TST_OrderDtl d ON d.SOID = h.OID ORDER BY h.Code, d.Sequence;
SELECT CompanyID, COUNT(*) AS Orders, SUM(Amount) AS Total FROM TST_OrderHead GROUP BY CompanyID;
DELETE FROM TST_OrderDtl WHERE SOID = 102;
DELETE FROM TST_OrderHead WHERE OID = 102;
SELECT OID, Code, CompanyID, Amount FROM TST_OrderHead;
