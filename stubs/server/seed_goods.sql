-- Goods module data: a serial-numbered good and today's loadup for janis's van (stock 2).
INSERT INTO SUBGROUPS VALUES (132, 'Brake sensors', 13);
INSERT INTO GOODS (GOOD_ID, SUBGROUP_ID, NAME, NAME2, CODE1, OUR_PRICE, OUR_PRICE_CURRENCY, GOOD_SELL_PRICE,
                   PROFIT_PERCENT, BARCODE, IS_SER_NR, MANUFACTURER) VALUES
 (1007, 132, 'ABS sensor front', 'ABS sensors priekšā', 'ABS-F10', '30.00', '30.00', '48.00', '60.00', '4047024000107', 'T', 'Bosch');
INSERT INTO STOCK (STOCK_ID, STOCK_NR, GOOD_ID, AMOUNT) VALUES (10, 1, 1007, '3'), (11, 2, 1007, '1');
INSERT INTO GOOD_SER_NRS VALUES ('SN-A1', 1007, 1), ('SN-A2', 1007, 1), ('SN-A3', 1007, 1), ('SN-B1', 1007, 2);

INSERT INTO LOADUP_LINES (SELL_DET_ID, DAY, STOCK_NR, FROM_STOCK_NR, CLIENT_ID, GOOD_ID, AMOUNT, SELL_PRICE_WO_DISCOUNT, CHANGE_STATUS) VALUES
 (5001, strftime('%d.%m.%Y', 'now', 'localtime'), 2, 1, 101, 1001, 2, '7.50', 'S'),
 (5002, strftime('%d.%m.%Y', 'now', 'localtime'), 2, 1, 101, 1003, 5, '10.80', 'S'),
 (5003, strftime('%d.%m.%Y', 'now', 'localtime'), 2, 1, 102, 1002, 30, '15.90', 'S');
