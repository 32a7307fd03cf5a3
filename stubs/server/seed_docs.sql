-- Demo sell and buy documents.

INSERT INTO DOC_TYPES VALUES
 ('PAV', 'purchase_invoice', '0', 'Pirkuma rēķins', 'Purchase invoice', '1', 'BUY', 1),
 ('PAS', 'purchase_order', '0', 'Pasūtījums', 'Purchase order', '0', 'BUY', 1);

-- The service jobs are work acts.
UPDATE SERVICES SET DOC_TYPE = 'AKT', SELL_DATE = DATE_START, DOC_PAY_TYPE = 'BANK', STOCK_NR = 1, PVN_ID = 1, USER_ID = 12;
UPDATE SERVICES_DETS SET SELL_PRICE_WO_DISCOUNT = (SELECT GOOD_SELL_PRICE FROM GOODS G WHERE G.GOOD_ID = SERVICES_DETS.GOOD_ID);

-- An invoice with a line from the central warehouse and a discounted work line.
INSERT INTO SERVICES (SELL_DOC_ID, DOC_NR, CLIENT_ID, CAR_ID, DATE_START, DATE_END, TIME_START, TIME_END, DESCRIPTION,
                      DOC_TYPE, DOC_SER_NR, SELL_DATE, NOTES, DOC_PAY_TYPE, STOCK_NR, PVN_ID, USER_ID) VALUES
 (510, '0007', 101, 302, '20.01.2025', '20.01.2025', '10:00', '11:00', '', 'RK', 'RK1', '20.01.2025', 'Paid at the desk', 'CASH', 1, 1, 12);
INSERT INTO SERVICES_DETS (SELL_DET_ID, SELL_DOC_ID, GOOD_ID, AMOUNT, CAR_ID, SELL_PRICE_WO_DISCOUNT, DISCOUNT, PVN_ID, STOCK_NR, STOCK_ID) VALUES
 (611, 510, 1002, '2', 302, '15.90', '0', 1, 1, 2),
 (612, 510, 1004, '1.5', 302, '35.00', '10', 1, 0, 0);

INSERT INTO GOOD_PACKAGES VALUES (1, 1003, 'canister 5 l', '5'), (2, 1003, 'barrel 200 l', '200'), (3, 1001, 'box 12 pcs', '12');

INSERT INTO BUY_DOCS VALUES
 (701, 'PAV', 'IC', '0012', 102, '10.01.2025', 'Monthly filters', 'BANK', 2, 21, 11);
INSERT INTO BUY_DETS VALUES
 (801, 701, 1001, 'MF-W712', 'Oil filter W712', '10', '4.10', '0', '21', 2, '4', '', 0, '0'),
 (802, 701, 1003, 'OIL-5W30', 'Engine oil 5W-30', '20', '6.00', '5', '21', 2, '20', '', 1, '4');
